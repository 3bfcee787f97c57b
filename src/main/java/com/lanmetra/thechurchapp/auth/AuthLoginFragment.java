/*
 * Login screen with one button per enabled provider of its AuthLoginHandler; a tap starts that
 * provider through the AuthManager. While alive it listens for "authProviderEvent" broadcasts and
 * acts only on those whose hash_code equals the hashCode of the provider for its handler's id; a
 * LOADING or FINISHED event marks the login as not cancelled and closes the activity. When
 * destroyed before such an event, it finishes the handler's provider with false. A restored
 * instance closes its activity at once.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.GuestTokenProvider;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TopBarColorizer;
import com.lanmetra.widgets.KitButton;

import app.structure.DimenRes;
import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.StringResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public class AuthLoginFragment extends HandlerFragment implements View.OnClickListener {

	//
	// Constants
	//
	private static final String KEY_IS_AUTH_CANCELED_ONDESTROY = "isCanceledOnDestroy";

	//
	// Members
	//
	private AuthLoginHandler authLoginHandler;
	/**
	 * Stays true until a matching event arrives; onDestroy uses it to decide whether to abandon
	 * the login.
	 */
	private boolean isAuthCanceledOnDestroy = true;
    private BroadcastReceiver PROVIDER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,  Intent intent) {
            if (handler == null) {
                return;
            }

            AuthManager authManager = GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager();
            AuthProvider provider = authManager.findProvider(handler.authProviderId);

            // A missing extra reads as -1; only events for this exact provider object go further.
            int hashCode = intent.getIntExtra("hash_code", -1);
            if (provider != null && provider.hashCode() == hashCode) {
                AuthProvider.EventType eventType = (AuthProvider.EventType)intent.getSerializableExtra("eventType");
                // The event must carry an eventType, since a switch on null throws.
                switch (eventType) {
                    case LOADING:
                        isAuthCanceledOnDestroy = false;
                        if(getActivity() != null)
                            getActivity().finish();
                        break;
                    case FINISHED:
                        isAuthCanceledOnDestroy = false;
                        if(getActivity() != null)
                            getActivity().finish();
                        break;
                    default:
                        break;
                }
            }
        }
    };

	//
	// Methods
	//

	private void registerProviderReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
	}

	private void unregisterProviderReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(PROVIDER_RECEIVER);
	}

	//
	//	Construction & constants
	//
	public AuthLoginFragment(NavigationHandler theHandler) {
		super(theHandler);
		// The handler must be an AuthLoginHandler, or this cast throws.
		authLoginHandler = (AuthLoginHandler)theHandler;
	}

	// Required empty constructor
	public AuthLoginFragment() {}

	//
	// HandlerFragment Overrides
	//

	@Override
	public TopBarColorizer.Builder getThemeBuilderForTopBar() {
		return super.getThemeBuilderForTopBar()
				.setPaletteKey(null)
				.setPrimaryColor(Color.WHITE)
				.setPrimaryAccentColor(Color.BLACK);
	}

	//
	// View.OnClickListener
	//

	@Override
	public void onClick(View view) {
		// The tag is the provider attached to the button in onCreateView.
		AuthProvider provider = (AuthProvider)view.getTag();
		GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager().startProvider(getActivity(), handler.authProviderId, authLoginHandler.sapId, null, provider);
	}

	//
	// Fragment Overrides
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance closes its activity and returns before registering the receiver.
		if (savedInstanceState != null) {
			isAuthCanceledOnDestroy = savedInstanceState.getBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY);
			
			// Finish this activity when it is being restored.
			getActivity().finish();
			return;
		}

		registerProviderReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.auth_login, null);

		int resId = getBackgroundResourceId();
		view.setBackgroundResource(resId);

		// Without a handler, as after the empty constructor, only the background is shown.
		if (authLoginHandler == null) {
			return view;
		}

		LinearLayout buttonContainer = (LinearLayout)view.findViewById(IdRes.button_container);
		
		// Let the buttons draw outside the container's padding
		buttonContainer.setClipToPadding(false);
		buttonContainer.setClipChildren(false);
		
		// height=dimen  width=fill parent
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(DimenRes.auth_login_button_height));	
		// Each button fills the width at a fixed height with a bottom margin; one params object is
		// shared by all buttons.
		params.bottomMargin = (int) getResources().getDimension(DimenRes.auth_login_button_margin);

		// Create buttons for auth providers
		List<AuthProvider> providers = authLoginHandler.getEnabledProviders();
		for(AuthProvider provider : providers) {
			String title = provider.loginTitle;
			// A blank loginTitle falls back to the format string applied to the provider's title.
			if (!StringUtils.hasText(title)) {
				String format = getResources().getString(StringResources.auth_login_button_format);
				title = String.format(format, provider.title);
			}

			KitButton button = new KitButton(getContext());

            button.setText(title);
			button.setContentDescription(title);
			button.setBackgroundColor(ColorUtils.parseColor(provider.color));
			button.setTag(provider);
			button.setOnClickListener(this);

			String icon = provider.icon;
			if (icon != null) {
				Context context = TheChurchApp.getAppContext();
				// The drawable is found by name, "icon_account_" plus the icon value;
				// getIdentifier returns 0 when no such drawable exists.
				String id = String.format("icon_account_%s", icon);
				int drawable = context.getResources().getIdentifier(id, "drawable", context.getPackageName());
	
				// Set the icon (image view)
				button.setImage(drawable);
			}

			buttonContainer.addView(button, params);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		unregisterProviderReceiver();

		// The handler is null after the empty constructor, so then nothing is finished.
		if (isAuthCanceledOnDestroy && handler != null) {
			// Make sure an in-process login is not left behind.
			AuthManager authManager = GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager();
			authManager.finishProvider(handler.authProviderId, false);
		}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saved so the flag survives recreation, which onCreate then reads back.
		savedInstanceState.putBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY, isAuthCanceledOnDestroy);
		super.onSaveInstanceState(savedInstanceState);
	}
}
