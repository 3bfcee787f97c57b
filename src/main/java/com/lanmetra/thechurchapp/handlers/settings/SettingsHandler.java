/*
 * Holds the settings screen's configuration parsed from a feed: the rows, the app key and the URLs
 * for push tokens and uploads. parseJson adds a master push switch at the top when any row is a
 * notifications channel, then records a JSON snapshot of the row states. uploadSettings later
 * compares the current snapshot with the recorded one and sends the states only when they differ.
 * It also creates and caches the SettingsFragment and parcels the key and the URLs.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.os.Parcel;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;

import app.structure.StringResources;

import java.util.List;

public class SettingsHandler extends NavigationHandler
{
	@Expose
	public String updateUrl;
	@SerializedName("push_token_url")
	@Expose
	public String pushTokenUrl;
	@SerializedName("appkey")
	@Expose
	public String appKey;
	/**
	 * Filled by Gson through the setting type adapter factory registered below; parseJson may
	 * insert the master row at index 0.
	 */
	@SerializedName("items")
	@Expose
	public List<SettingsRow> tableRows;
	/**
	 * Cached system notification setting, refreshed in loadData and by the fragment, which
	 * compares it on resume to detect changes.
	 */
	public boolean isPushNotificationsEnabled = false;
	public boolean hasNotificationSettings = false;
	/**
	 * When false, the fragment ignores taps on non-master switches.
	 */
	public boolean itemsEnabled = true;
	/**
	 * JSON of the row states from the first parse, replaced after each detected change;
	 * uploadSettings uses it to detect edits.
	 */
	private String initialSettingStatesJson;

	/**
	 * Created lazily by getFragment and cleared by resetFragment.
	 */
	protected SettingsFragment fragment = null;
	
	public SettingsHandler()
	{
		super();
		this.type = HandlerType.Settings;
	}

	@Override
	public GsonBuilder createBaseGsonBuilder() {
		return super.createBaseGsonBuilder()
				.registerTypeAdapterFactory(SettingTypeAdapters.FACTORY);
	}

	/**
	 * Builds the master switch for an app key. It starts from whether PushUtil reports the app as
	 * registered, and then applySavedValue runs on it, so the returned value may differ from that
	 * default.
	 */
	public static BooleanSetting getMasterSetting(String appKey) {
		AppHandler appHandler = new AppHandler(appKey);
		BooleanSetting setting = new BooleanSetting(PushUtil.isRegistered(appHandler));
		setting.featureType = Setting.FeatureType.MASTER;
		setting.appKey = appKey;
		setting.applySavedValue();
		return setting;
	}

	public AppHandler getAssociatedAppHandler() {
		// With no app key there is no app to build, so callers get null.
		if (appKey == null) {
			return null;
		}
		AppHandler appHandler = new AppHandler(appKey);
		appHandler.setPushTokenUrl(pushTokenUrl);
		return appHandler;
	}

	@Override
	public boolean loadData()
	{
		// Read before loading so the itemsEnabled calculation in parseJson can use the current
		// value.
		isPushNotificationsEnabled = PushUtil.isSystemNotificationEnabled();
		return super.loadData(getFeedSource());
	}
	
	@Override
	public boolean parseJson(String json)
	{
		//settings configuration
		boolean success = super.parseJson(json);

		if (success) {
			if (tableRows != null) {
				for (SettingsRow row : tableRows) {
					if (row.setting != null && row.setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL) {
						hasNotificationSettings = true;
						break;
					}
				}
			}

			// The master row is added only when at least one notifications channel row exists.
			// Other switches are then enabled only if system notifications are on and the master
			// switch is on; for example, system on with master off leaves them disabled.
			if (hasNotificationSettings) {
				if (StringUtils.isEmpty(updateUrl)) {
					//fall back to the default update url if push settings are present
					updateUrl = FeedService.getInstance().getSettingsUrl();
				}
				BooleanSetting masterSetting = getMasterSetting(appKey);
				tableRows.add(0, new SettingsRow(masterSetting));
				itemsEnabled = isPushNotificationsEnabled && masterSetting.getBooleanValue();
			}

			// The snapshot is taken only on the first successful parse, so a reload does not hide
			// changes made before it.
			if (tableRows != null && initialSettingStatesJson == null) {
				//check if settings changed at the time user leaves activity, to see if we need to upload
				initialSettingStatesJson = getSettingStatesJson();
			}
		}
		return success;
	}

	@Override
	public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
		// The read order must match writeToParcel: app key, push token URL, then update URL.
		this.appKey = in.readString();
		this.pushTokenUrl = in.readString();
		this.updateUrl = in.readString();
	}

	@Override
	public HandlerFragment getFragment()
	{
		return (fragment != null) ? fragment : (fragment = new SettingsFragment(this));
	}

	@Override
	public void resetFragment()
	{
		this.fragment = null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(appKey);
		dest.writeString(this.pushTokenUrl);
		dest.writeString(this.updateUrl);
	}

	@Override
	public void clearData()
	{
		super.clearData();
		this.tableRows = null;
	}
	
	@Override
	public Class<?> getTargetActivityClass()
	{
		return SettingsActivity.class;
	}

	@Override
	public String getTitle() {
		if (getHeaderStyle() == Header.HeaderStyle.ICON) {
			// With an ICON header the title is the name of the first header item.
			return header.getItem(0).getName();
		}
		return super.getTitle();
	}

	private String getSettingStatesJson() {
		if (tableRows == null) {
			return null;
		}
		return new SettingStates(tableRows, appKey).toJson();
	}

	public void uploadSettings() {
		//only upload to server when a change is made
		String currentSettingStatesJson = getSettingStatesJson();
		// Missing snapshots hash as 0; equal hashes count as no change, and nothing is sent.
		int newHash = (currentSettingStatesJson == null) ? 0 : currentSettingStatesJson.hashCode();
		if (newHash == ((initialSettingStatesJson == null) ? 0 : initialSettingStatesJson.hashCode())) {
			return;
		}
		// The snapshot moves forward before sending, so the same states are not sent again on the
		// next pause, even when no URL is set or the request fails.
		initialSettingStatesJson = currentSettingStatesJson;
		if (updateUrl == null) {
			return;
		}
		AsyncDataUploader.QueueItem item = new AsyncDataUploader.QueueItem();
		item.userId = authProviderId;
		item.body = currentSettingStatesJson;
		item.retryOnFailure = false;
		item.url = this.updateUrl;
		item.listener = new AsyncDataUploader.QueueItem.QueueItemListener() {
			@Override
			public void onQueueItemComplete(AsyncDataUploader.QueueItem item, byte[] data) {
				// A response body is parsed as table JSON and its navigation items are dispatched;
				// empty or unparsable data is ignored.
				TableHandler navHandler = new TableHandler();
				if (data != null && navHandler.safeParseJson(new String(data))) {
					navHandler.dispatchNavigationItems();
				}
			}

			@Override
			public void onQueueItemFailed(AsyncDataUploader.QueueItem item, byte[] data) {
				AppUtil.showToastMessage(TheChurchApp.getAppContext().getResources().getString(StringResources.error_something_went_wrong));
			}
		};
		// POST when the screen has notification channel settings, otherwise PUT.
		if (hasNotificationSettings) {
			item.method = "POST";
		} else {
			item.method = "PUT";
		}
		item.transmit();
	}
}
