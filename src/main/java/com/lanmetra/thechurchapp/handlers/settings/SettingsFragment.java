/*
 * Shows a settings list inside a coordinator layout with a collapsing toolbar, driven by a
 * SettingsHandler that supplies the rows and the flags. onCreateView sets up the toolbar and
 * registers a local broadcast receiver. initializeContent then builds the optional icon header,
 * the list divider and the row adapter, in that order. Row clicks either navigate to a nested
 * handler or flip a boolean setting through the adapter. Push state is rechecked on resume and
 * after a permission result, the handler uploads settings on pause, and the receiver is
 * unregistered in onDestroy.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Constants;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.TopBarColorizer;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.HeaderView;

import app.structure.ColorRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

public class SettingsFragment extends HandlerListFragment
{
	/**
	 * Kept across content refreshes so phones can reuse it; cleared in onDestroy and rebuilt every
	 * time on tablets by setupTableRowAdapter.
	 */
	private SettingsAdapter adapter;
	/**
	 * Same object as the inherited handler, typed as SettingsHandler; stays null when the
	 * no-argument constructor is used, which the null checks in the lifecycle methods allow for.
	 */
	private SettingsHandler settingsHandler = null;
	//colors to apply to collapsing toolbar; if handler 
	//has no header assets, provide default values
	private ColorPalette customActionBarPalette = null;
	/**
	 * A single instance is reused so setupHeaderView can remove it before adding it again, keeping
	 * the app bar from holding duplicates.
	 */
	private ToolbarScrollListener toolbarScrollListener = new ToolbarScrollListener();
	private class ToolbarScrollListener implements AppBarLayout.OnOffsetChangedListener {
		/**
		 * Last collapsed state seen, so the title is only rewritten when the state flips.
		 */
		boolean collapsed = false;
		/**
		 * Cached total scroll range of the app bar; -1 means it has not been read yet.
		 */
		int scrollRange = -1;
		/**
		 * Forces the range to be reread and the title to be set on the next callback;
		 * setupHeaderView sets it again when it replaces a header.
		 */
		boolean firstOffset = true;

		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
			if (scrollRange == -1 || firstOffset) {
				scrollRange = appBarLayout.getTotalScrollRange();
			}
			// The bar counts as fully collapsed when the offset has used up the whole range: a
			// range of 300 with an offset of -300 gives 0, while an offset of -299 still counts as
			// expanded.
			boolean isCollapsed = scrollRange + verticalOffset == 0;
			// Also runs on the first callback, even when the state matches the initial false, so
			// the title starts out empty instead of keeping its earlier text.
			if (collapsed != isCollapsed || firstOffset) {
				//change title when the toolbar is collapsed
				setTitle(isCollapsed ? handler.getTitle() : "");
				collapsed = isCollapsed;
				if (firstOffset) {
					firstOffset = false;
				}
			}
		}
	}
	/**
	 * Listens for the local action pushRegEvent; on a successful platform endpoint it marks the
	 * handler's data as invalidated and reloads it, so the rows follow the new registration.
	 */
	private BroadcastReceiver PUSH_REG_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PushUtil.PushEventType pushEventType = (PushUtil.PushEventType) intent.getSerializableExtra(PushUtil.eventTypeExtra);
			switch (pushEventType) {
				case PLATFORM_ENDPOINT_SUCCESS: {
					SettingsHandler settingsHandler = getSettingsHandler(SettingsFragment.this);
					if (settingsHandler != null) {
						settingsHandler.dataState = ContentHandler2.DataState2.INVALIDATED;
						settingsHandler.loadData();
					}
					break;
				}
			}
		}
	};

	/**
	 * Static accessor the anonymous receiver uses to reach this instance's handler field.
	 */
	static SettingsHandler getSettingsHandler(SettingsFragment settingsFragment) {
		return settingsFragment.settingsHandler;
	}

	@SuppressLint("ValidFragment")
	public SettingsFragment(NavigationHandler handler)
	{
		super(handler);
		// The cast assumes the handler passed in is a SettingsHandler; any other NavigationHandler
		// throws ClassCastException here.
		this.settingsHandler = (SettingsHandler) handler;
	}

	public SettingsFragment()
	{
		super();
	}

	@Override
	public void onClick(View v)
	{
		//for handling events like changes to switches,
		//e.g. those which affect settings
		if (!canClickItem(v))
		{
			return;
		}
		
		// Row views must carry their SettingsRow as the view tag, or this cast fails.
		SettingsRow placeholder = (SettingsRow) v.getTag();
		FragmentActivity activity = getActivity();
		
		switch (placeholder.style)
		{
			case NAVIGATION:
			{
				// Only rows whose handler is a NavigationHandler open a new screen; other
				// navigation rows do nothing.
				if (placeholder.getHandler() instanceof NavigationHandler)
				{
					NavigationHandler navHandler = (NavigationHandler) placeholder.getHandler();
					navHandler.navigate(activity);
				}
				break;
			}
			case SWITCH:
				// The master switch can always be toggled, while other switches respond only when
				// itemsEnabled is set, which parseJson ties to push being enabled and to the
				// master value.
				if (placeholder.setting instanceof BooleanSetting && (placeholder.setting.featureType == Setting.FeatureType.MASTER || settingsHandler.itemsEnabled)) {
					boolean boolValue = ((BooleanSetting) placeholder.setting).getBooleanValue();
					// Passes the inverted current value, so a tap flips the switch.
					adapter.setToggleChecked(v, !boolValue);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public int getBackgroundResourceId()
	{
		return ColorRes.plain_background;
	}

	/**
	 * Refreshes the cached push flag from the system setting. When push is enabled and PushUtil
	 * reports the app as registered, registration is requested again, and a success broadcast
	 * later reloads the data. Otherwise the list is only redrawn, so the switch states follow the
	 * new flag.
	 */
	private void handlePushPermissionChange() {
		if (settingsHandler != null) {
			settingsHandler.isPushNotificationsEnabled = PushUtil.isSystemNotificationEnabled();
			AppHandler appHandler = settingsHandler.getAssociatedAppHandler();
			if (settingsHandler.isPushNotificationsEnabled && PushUtil.isRegistered(appHandler)) {
				PushUtil.registerForPush(appHandler);
			} else if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void registerPushRegReceiver() {
		// Registers with the application context rather than the activity; the matching unregister
		// happens in onDestroy.
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(PUSH_REG_RECEIVER, new IntentFilter("pushRegEvent"));
	}

	@Override
	public int getRootLayoutResourceId()
	{
		return LayoutRes.activity_coordinator_layout;
	}

	@Override
	public int getLayoutResourceId() {
		return LayoutRes.settings;
	}
	
	@Override
	public int getRowLayoutResourceId()
	{
		return LayoutRes.settings_row;
	}

	/**
	 * set up fragment-level resources and anything else that might affect the
	 * entire fragment at once
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base view must exist first, because setupCollapsingToolbar searches viewPort.
		View root = super.onCreateView(inflater, container, savedInstanceState);
		setupCollapsingToolbar();
		registerPushRegReceiver();
		return root;
	}

	private void setupCollapsingToolbar() {
		ViewGroup collapsingToolbar = viewPort.findViewById(IdRes.collapsing_toolbar);
		ViewUtils.applyInsets(collapsingToolbar, true);
		Toolbar toolbar = collapsingToolbar.findViewById(IdRes.toolbar);
		// The action bar is replaced only for BaseActivity hosts that have a toolbar inside the
		// collapsing layout.
		if (toolbar != null && getActivity() instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) getActivity();
			activity.setSupportActionBar(toolbar);
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void initializeContent()
	{
		if (handler != null)
		{
			// With an ICON header the toolbar listener shows the title instead, and only once the
			// bar collapses.
			if (handler.getHeaderStyle() != Header.HeaderStyle.ICON) {
				setTitleInViewPort(handler.getTitle());
			}
			// The header goes first because it sets the custom palette and the listener; the
			// divider and adapter follow, then the content is revealed.
			setupHeaderView();
			setupRecyclerView();
			setupTableRowAdapter();
			showContent();
		}
	}

	private void setupHeaderView() {
		if (handler != null && handler.header != null) {
			Header.HeaderStyle headerStyle = handler.getHeaderStyle();
			switch (headerStyle) {
				case ICON:
					AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(IdRes.app_bar);
					CollapsingToolbarLayout collapsingToolbar = appBarLayout.findViewById(IdRes.collapsing_toolbar);
					ViewGroup frame = collapsingToolbar.findViewById(IdRes.toolbar_content);
					//a header from an earlier setup is being replaced, so the title must be refreshed on the next offset
					if (frame.getChildCount() > 0) {
						toolbarScrollListener.firstOffset = true;
					}
					HeaderView headerView = new HeaderView.HeaderBuilder(getActivity())
							.setTargetViewId(IdRes.collapsing_background)
							.setHeader(handler.header)
							.setLayoutId(LayoutRes.settings_icon_header)
							.build();
					// Clearing before adding keeps at most one header view in the frame across
					// repeated initializeContent calls.
					frame.removeAllViews();
					frame.addView(headerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					ViewUtils.applyInsets(collapsingToolbar, true);
					// Nested scrolling on the list lets its scrolling drive the collapsing app
					// bar.
					ViewCompat.setNestedScrollingEnabled(findViewById(IdRes.recycler_view), true);
					// The palette comes from the header's scrim color with a white accent and is
					// stored so getThemeBuilderForTopBar uses it instead of the topBar key.
					ColorPalette palette = new ColorPalette();
					palette.primary = ColorUtils.toHexColor(headerView.getScrimColor());
					palette.primaryAccent = ColorUtils.toHexColor(Color.WHITE);
					customActionBarPalette = palette;
					TopBarColorizer.Builder themeBuilder = getThemeBuilderForTopBar();
					themeBuilder.build();
					// Removing before adding attaches the listener exactly once, even when the
					// header is set up again.
					appBarLayout.removeOnOffsetChangedListener(toolbarScrollListener);
					appBarLayout.addOnOffsetChangedListener(toolbarScrollListener);
					break;
				default:
					break;
			}
		}
	}

	private void setupRecyclerView() {
		// Dividers are used only when rows exist and none of them is the master switch; with no
		// rows the method returns early and leaves the decorations alone.
		boolean includeDivider = false;
		if (settingsHandler.tableRows != null) {
			includeDivider = true;
			for (SettingsRow row : settingsHandler.tableRows) {
				if (row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER) {
					includeDivider = false;
					break;
				}
			}
		} else {
			return;
		}
		if (includeDivider) {
			DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
			recyclerView.addItemDecoration(itemDecoration);
		}
	}

	private void unregisterPushRegReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(PUSH_REG_RECEIVER);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterPushRegReceiver();
		// Dropping the adapter makes the next setupTableRowAdapter build a fresh one.
		this.adapter = null;
	}

	@Override
	public TopBarColorizer.Builder getThemeBuilderForTopBar() {
		TopBarColorizer.Builder builder = super.getThemeBuilderForTopBar();
		// Set only after an ICON header was built; otherwise the shared topBar palette key colors
		// the app bar.
		if (customActionBarPalette != null) {
			//override theme colors via palette
			return builder.setPrimaryColor(null)
					.setPrimaryAccentColor(null)
					.setPaletteKey(null)
					.setPalette(customActionBarPalette)
					.setTarget(getActivity().findViewById(IdRes.app_bar));
		} else {
			return builder.setPrimaryColor(null)
					.setPrimaryAccentColor(null)
					.setPaletteKey("topBar")
					.setTarget(getActivity().findViewById(IdRes.app_bar));
		}
	}

	@Override
	protected boolean supportsConnectionBar() {
		return false;
	}

	/**
	 * grab table row adapter instance and set up its data according to content
	 */
	protected void setupTableRowAdapter()
	{
		if (settingsHandler.tableRows != null)
		{
			// On tablets the adapter is rebuilt on every call rather than reused.
			if (DeviceUtils.isTablet(getActivity()))
			{
				//reset adapter
				this.adapter = null;
			}
						
			if (this.adapter == null)
			{
				this.adapter = new SettingsAdapter(getActivity(), this,
						this.getRowLayoutResourceId(), settingsHandler);
			}
			else
			{
				// The adapter gets a null header when the host is a SettingsActivity, and the
				// handler's header otherwise.
				this.adapter.setHeader((getActivity() instanceof SettingsActivity) ? null : settingsHandler.header);
				//change values without needing to create a new one
				this.adapter.setItems(settingsHandler.tableRows);
			}
			
			// Runs for both new and reused adapters; when there are no rows, no adapter is bound
			// at all.
			setRecyclerViewAdapter(adapter);
		}
	}

	@Override
	public boolean suppressMainToolbar() {
		return true;
	}

	@Override
	protected void setTitle(String title) {
		// Looks up the toolbar in the activity and the title view by a shared constant id; if
		// either is absent this does nothing.
		Toolbar toolbar = getActivity().findViewById(IdRes.toolbar);
		if (toolbar != null) {
			FadingTextView titleView = toolbar.findViewById(Constants.INSTANCE.getACTIONBAR_TITLE_ID());
			if (titleView != null) {
				titleView.setText(title);
			}
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateViewStatesLayoutParams() {
		// The scrolling behavior keeps these views below the app bar.
		CoordinatorLayout.LayoutParams coordParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
		coordParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
		return coordParams;
	}

	@Override
	public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Request code 3 is the only code that triggers the push refresh here; the base class
			// handles all codes first.
			case 3:
				handlePushPermissionChange();
				break;
			default:
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (settingsHandler != null) {
			// Changes are sent when leaving the screen; uploadSettings skips the request if
			// nothing changed.
			settingsHandler.uploadSettings();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Acts only if the system notification setting changed while the fragment was away, for
		// example a cached true against a current false.
		if (settingsHandler != null && settingsHandler.isPushNotificationsEnabled != PushUtil.isSystemNotificationEnabled()) {
			handlePushPermissionChange();
		}
	}
}
