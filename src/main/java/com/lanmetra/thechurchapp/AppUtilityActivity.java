package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageLoader;

import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.StringResources;

import java.util.Calendar;

public class AppUtilityActivity extends AppCompatActivity implements AppLoadListener {
    /**
     * These static accessors let the anonymous listeners reach the private helpers through the
     * activity instance.
     */
    static ImageButton submitButtonOf(AppUtilityActivity appUtilityActivity) {
        return appUtilityActivity.getSubmitButton();
    }

    static void triggerSubmit(AppUtilityActivity appUtilityActivity) {
        appUtilityActivity.submitCode();
    }

    private void setupInput() {
        this.getInputField().setInputType(524289);
        this.getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only editor action id 4 clicks the submit button, but every action is reported
                // as handled by returning true.
                if (actionId == 4) {
                    AppUtilityActivity.submitButtonOf(AppUtilityActivity.this).performClick();
                }
                return true;
            }
        });
        // Prefills the field with the last submitted code, or with empty text when none has been
        // saved yet.
        this.getInputField().setText(this.getLastCode());
    }

    private void setupSubmitButton() {
        this.getSubmitButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtilityActivity.triggerSubmit(AppUtilityActivity.this);
            }
        });
    }

    private void showCopyright() {
        TextView textView = (TextView) this.findViewById(IdRes.utility_copyright);
        if (textView != null) {
            textView.setText(String.format(this.getResources().getString(StringResources.utility_copyright), new Object[]{Integer.valueOf(Calendar.getInstance().get(1))}));
        }
    }

    private void showVersion() {
        TextView textView = (TextView) this.findViewById(IdRes.utility_version);
        if (textView != null) {
            textView.setText(String.format(this.getResources().getString(StringResources.utility_version), new Object[]{"6.12.2"}));
        }
    }

    private EditText getInputField() {
        return (EditText) this.findViewById(IdRes.utility_input);
    }

    private ImageButton getSubmitButton() {
        return (ImageButton) this.findViewById(IdRes.utility_submit);
    }

    private String getLastCode() {
        return TheChurchApp.getPreferences().getString("apputility_last_code", "");
    }

    private void submitCode() {
        TheChurchApp.updateActivityContext(this);
        // The code is upper-cased before it is saved and launched, so entries that differ only by
        // case lead to the same code.
        String upperCase = this.getInputField().getText().toString().toUpperCase();
        this.saveLastCode(upperCase);
        MainActivity.start(upperCase, this, 0);
    }

    private void prepareInput() {
        AppUtil.showKeyboard(this.getInputField(), this);
    }

    private void saveLastCode(String str) {
        SharedPreferences.Editor edit = TheChurchApp.getPreferences().edit();
        edit.putString("apputility_last_code", str);
        // commit writes synchronously, so the code is stored before MainActivity is started.
        edit.commit();
    }

    @Override
    public void onAppInstanceChanged(ApplicationInstance applicationInstance) {
    }

    @Override
    public void onAppLoadError(ApplicationInstance applicationInstance, AppLoadContext appLoadContext, Exception exc) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!DeviceUtils.isTablet()) {
            this.setRequestedOrientation(7);
        }
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        // Activates the app through FeedService only when no ApplicationInstance exists yet. This
        // activity is passed as the load listener, and its callbacks do nothing.
        if (ApplicationInstance.getInstanceCount() <= 0) {
            FeedService.getInstance().activateApp(this, "YOUR_APP_KEY", this);
        }
        // The content view must be set before the helpers below, because they look up views by id.
        this.setContentView(LayoutRes.utility);
        this.prepareInput();
        this.setupSubmitButton();
        this.setupInput();
        this.showVersion();
        this.showCopyright();
        ImageLoader.init();
        TheChurchApp.incrementLaunchCount();
        // handlers are waiting to be opened: submit the last code right away
        if (TheChurchApp.launchLog.size() > 0) {
            submitCode();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pops the application instance only when the activity is really finishing, not when it is
        // recreated for a configuration change.
        if (this.isFinishing()) {
            ApplicationInstance.popInstance();
        }
    }
}
