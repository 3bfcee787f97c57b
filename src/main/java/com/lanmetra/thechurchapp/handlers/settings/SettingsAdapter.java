/*
 * Binds the settings handler's table rows to list views, picking one of four row layouts by row
 * style and filling each recycled view with text, an optional cached thumbnail and, for boolean
 * settings, a freshly created switch. The handler's itemsEnabled flag is shared state: it dims
 * non-master rows to 25% opacity and disables their switches. The master switch's listener
 * rewrites that flag and then calls notifyDataSetChanged, so every row is rebound with the new
 * state. bindItemView runs its steps in order: background and alpha, then text, thumbnail and
 * finally the switch. An icon-style header can be shown at position 0, but never when the context
 * is a SettingsActivity.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.EditTextIme;
import com.lanmetra.widgets.HeaderView;

import app.structure.ScheduleThemes;

import app.structure.ColorRes;
import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.StringResources;

public class SettingsAdapter extends BaseArrayAdapter
{
    private Context context;
    /**
     * Supplies the rows, the header and the itemsEnabled and isPushNotificationsEnabled flags that
     * are read again on every bind.
     */
    private SettingsHandler settingsHandler;

    public SettingsAdapter(Context context, View.OnClickListener clickListener, int rowResourceId, SettingsHandler settingsHandler)
    {
        // Inside a SettingsActivity no header is passed, so headerViewEnabled is false there.
        super(context, clickListener, rowResourceId, settingsHandler.tableRows, context instanceof SettingsActivity ? null : settingsHandler.header);
        this.context = context;
        this.settingsHandler = settingsHandler;
    }

    /**
     * Maps a row's style to a layout resource. A null row is treated as NONE and, like every style
     * other than HEADER, SWITCH and TEXT_INPUT, gets the plain settings_row layout.
     */
    private int getRowLayoutId(SettingsRow row)
    {
        SettingsRow.RowStyle rowStyle = (row == null) ? SettingsRow.RowStyle.NONE : row.style;

        switch (rowStyle)
        {
            case HEADER:
                return LayoutRes.settings_row_header;

            case SWITCH:
                return LayoutRes.settings_toggle_row;

            case TEXT_INPUT:
                return LayoutRes.settings_text_input;

            default:
                return LayoutRes.settings_row;
        }
    }

    /**
     * Only boolean settings get a switch; other rows are left as inflated. The container's
     * children are replaced on every bind, so a recycled view never keeps the switch or listener
     * of the row it showed before.
     */
    private void bindSwitchRow(final SettingsRow row, View rowView)
    {
        if (row != null && row.setting != null && row.setting instanceof BooleanSetting)
        {
            ViewGroup container = (ViewGroup) rowView.findViewById(IdRes.setting_control_container);
            // Wraps the context in the theme resource so the new switch takes its styling from
            // that theme rather than from the row's context.
            ContextThemeWrapper context = new ContextThemeWrapper(getContext(), ScheduleThemes.Theme_AppCompat_Light_DarkActionBar);
            SwitchCompat toggle = new SwitchCompat(context);

            // Inject our own switch
            if (container != null)
            {
                container.removeAllViews();
                container.addView(toggle);
            }

            // Keeps the switch from taking focus away from the list row.
            toggle.setFocusable(false);
            // This fixed id is what setToggleChecked searches for later.
            toggle.setId(IdRes.toggle_switch);

            // Always enable the master switch
            final BooleanSetting booleanSetting = (BooleanSetting) row.setting;
            if (booleanSetting.featureType == Setting.FeatureType.MASTER)
            {
                toggle.setEnabled(true);
                toggle.setClickable(true);
                // The master shows as on only when push notifications are enabled in the handler
                // and the stored value is true; for example, a stored true with pushes disabled
                // shows as off.
                toggle.setChecked(settingsHandler.isPushNotificationsEnabled && booleanSetting.getBooleanValue());
            }
            else
            {
                // Dependent switches follow the shared itemsEnabled flag, which only the master's
                // listener changes in this class.
                toggle.setEnabled(settingsHandler.itemsEnabled);
                toggle.setClickable(settingsHandler.itemsEnabled);
                toggle.setFocusable(!settingsHandler.itemsEnabled);

                toggle.setChecked(booleanSetting.getBooleanValue());
            }

            // Only the master, or any switch while items are enabled, gets a listener; a disabled
            // dependent switch has its listener cleared.
            if (booleanSetting.featureType == Setting.FeatureType.MASTER || settingsHandler.itemsEnabled)
            {
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Every change is written to the in-memory setting, but only the master is
                        // saved here.
                        booleanSetting.setBooleanValue(isChecked);

                        if (booleanSetting.featureType == Setting.FeatureType.MASTER)
                        {
                            booleanSetting.saveValue();

                            // Turning the master on for a setting with an app key first makes sure
                            // the app is registered for push. If it is already registered but
                            // notifications are off at system level, the system notification
                            // settings are opened instead.
                            if (isChecked && booleanSetting.appKey != null)
                            {
                                AppHandler appHandler = settingsHandler.getAssociatedAppHandler();
                                if (appHandler != null && appHandler.supportsPushNotifications())
                                {
                                    if (!PushUtil.isRegistered(appHandler))
                                    {
                                        PushUtil.registerForPush(appHandler);
                                    }
                                    else if (!PushUtil.isSystemNotificationEnabled())
                                    {
                                        PushUtil.openNotificationSettings();
                                    }
                                }
                            }

                            // Setting the shared flag before notifying means the rebind re-dims or
                            // re-enables the dependent rows and switches the master's label
                            // between on and off.
                            settingsHandler.itemsEnabled = isChecked;

                            notifyDataSetChanged();
                        }
                    }
                });
            }
            else
            {
                toggle.setOnCheckedChangeListener(null);
            }
        }
    }

    /**
     * For TEXT_INPUT rows, binds up to two string settings to the name and alt edit fields: a row
     * with three settings binds only the first two, and a row with none binds nothing. Other
     * styles show name and alternative text.
     */
    private void bindRowText(final SettingsRow row, View rowView)
    {
        // Adjust the "on" and "off" state for the master switch
        if (row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER)
        {
            // The master row's label comes from itemsEnabled, not from the switch's stored value,
            // so it always matches the dependent rows' enabled state.
            row.setName(context.getResources().getString(settingsHandler.itemsEnabled ? StringResources.on : StringResources.off));
        }

        switch (row.style)
        {
            case TEXT_INPUT:
                int[] editTextIds = new int[] { IdRes.row_name, IdRes.row_alt };
                int numberOfSettings = Math.min(2, row.settings != null ? row.settings.size() : 0);
                for (int i = 0; i < numberOfSettings; i++)
                {
                    // Assumes each of the first two settings in a TEXT_INPUT row is a
                    // StringSetting.
                    final StringSetting stringSetting = (StringSetting) row.settings.get(i);
                    final EditTextIme editText = (EditTextIme) rowView.findViewById(editTextIds[i]);
                    Object previousWatcher = editText.getTag(editTextIds[i]);
                    if (previousWatcher instanceof TextWatcher)
                    {
                        editText.removeTextChangedListener((TextWatcher) previousWatcher);
                    }
                    // The old watcher was removed above and the new one is added only after this
                    // call, so loading the stored value does not write into any setting through a
                    // watcher.
                    ViewUtils.setText(rowView, editTextIds[i], stringSetting.getStringValue(), false);
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {
                            // On Done the keyboard is hidden and focus is cleared. Returning false
                            // still lets the default editor action handling run.
                            if (actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                InputMethodManager mgr = (InputMethodManager) TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                editText.clearFocus();
                            }
                            return false;
                        }
                    });

                    editText.setOnImeListener(new EditTextIme.OnImeListener()
                    {
                        @Override
                        public void onImeKey(int keyCode, KeyEvent event)
                        {
                            // Back on key release, or Enter on key press, drops focus from the
                            // field.
                            if ((event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                                    || (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER))
                            {
                                editText.clearFocus();
                            }
                        }
                    });

                    // A listener is added on every bind and kept in a tag, so the next bind of a
                    // recycled view removes it before the text is replaced.
                    TextWatcher textWatcher = new TextWatcher()
                    {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {
                            // Each change copies the whole current text into the setting.
                            stringSetting.setStringValue(s.toString());
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {
                        }

                        @Override
                        public void afterTextChanged(Editable s)
                        {
                        }
                    };
                    editText.addTextChangedListener(textWatcher);
                    editText.setTag(editTextIds[i], textWatcher);
                }

                break;

            default:
                ViewUtils.setText(rowView, IdRes.row_name, row.getName(), true);

                String alternativeText;
                // A non-empty sapPropertyKey takes precedence: the alt text becomes the
                // application constant under that key instead of the row's own alternative text.
                if (StringUtils.isNotEmpty(row.sapPropertyKey))
                {
                    alternativeText = ApplicationInstance.getCurrentInstance().getConstant(row.sapPropertyKey);
                }
                else
                {
                    alternativeText = row.getAlternative();
                }

                ViewUtils.setText(rowView, IdRes.row_alt, alternativeText, true);
                break;
        }
    }

    /**
     * The image key is chosen for the thumbnail view's layout width, and the bitmap is taken only
     * from the local cache.
     */
    private void bindThumbnail(SettingsRow row, View rowView)
    {
        // Load the thumbnail bitmap for this row
        ImageView thumbView = (ImageView) rowView.findViewById(IdRes.row_thumbnail);
        if (thumbView != null)
        {
            String imageKey = row.getOptimalKey(thumbView.getLayoutParams().width, 0, null);

            // If we have a valid image key, check the cache
            if (imageKey != null)
            {
                // Apply the cached bitmap
                Bitmap imageBitmap = LocalCache.getCachedBitmap(imageKey, thumbView.getLayoutParams().width);
                thumbView.setImageBitmap(imageBitmap);
            }
            else
            {
                // With no image key the row_indicator view is hidden. This expects every layout
                // that has a thumbnail to also contain that indicator.
                rowView.findViewById(IdRes.row_indicator).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void bindItemView(int position, View convertView, Object objectToBind)
    {
        super.bindItemView(position, convertView, objectToBind);

        SettingsRow row = settingsHandler.tableRows.get(position);

        if (row.setting != null)
        {
            // The master row gets its own background and is always fully opaque. Other setting
            // rows clear the background and drop to 25% opacity while items are disabled.
            if (row.setting.featureType == Setting.FeatureType.MASTER)
            {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), ColorRes.settings_row_master_background));
                ViewUtils.setAlpha(convertView, 1f);
            }
            else
            {
                convertView.setBackgroundColor(0);
                ViewUtils.setAlpha(convertView, settingsHandler.itemsEnabled ? 1f : 0.25f);
            }
        }

        bindRowText(row, convertView);
        bindThumbnail(row, convertView);

        bindSwitchRow(row, convertView);
    }

    @Override
    protected View createHeaderView(ViewGroup parent, Header.HeaderStyle headerStyle)
    {
        // Always builds the header into the icon header layout, whatever headerStyle is requested.
        HeaderView.HeaderBuilder hb = new HeaderView.HeaderBuilder(getContext());
        return hb.setTargetViewId(IdRes.header_content)
                .setHeader(getHeader())
                .setLayoutId(LayoutRes.settings_icon_header)
                .build();
    }

    @Override
    public View createItemView(final ViewGroup parent, int layoutId)
    {
        // Inflate the row layout
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is false because the list attaches the row itself.
        return inflater.inflate(layoutId, parent, false);

    }

    @Override
    public int getItemViewType(int position)
    {
        // Position 0 is type 1 only while an icon header is shown. Every other position reports
        // its row's layout resource id as the type, with itemIndexOffset subtracted to find the
        // row.
        if (position == 0 && headerViewEnabled())
        {
            return 1;
        }
        else
        {
            return getRowLayoutId(settingsHandler.tableRows.get(position - itemIndexOffset()));
        }
    }

    @Override
    protected boolean headerViewEnabled()
    {
        // Only an ICON-style header counts; a header of any other style gets no header view.
        return this.getHeader() != null && (getHeader().getStyle() == Header.HeaderStyle.ICON);
    }

    /**
     * Does nothing for rows without a switch. setChecked fires any attached listener, so on the
     * master row this also saves the value and rebinds the list.
     */
    public void setToggleChecked(View rowView, boolean toggled)
    {
        SwitchCompat toggle = (SwitchCompat) rowView.findViewById(IdRes.toggle_switch);

        if (toggle != null)
        {
            toggle.setChecked(toggled);
        }
    }
}
