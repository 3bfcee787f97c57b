/*
 * Replaces the browser login with native Google sign-in when a server client id is configured and
 * the context is an activity. launchBrowser registers this provider as the activity's result
 * listener, signs out any cached Google account and starts the sign-in intent.
 * handleActivityResult passes the result to handleSignInResult. That method posts the server auth
 * code through postToTokenUrl, with the source saved in pendingSource. Failures are logged, shown
 * as a toast when an application context exists, and broadcast as a failed result.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.StringUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleAuthProvider extends AuthProvider implements BaseActivity.OnActivityResultListener {
    /**
     * Request code that identifies the sign-in result in handleActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "GoogleAuthProvider";
    /**
     * Source of the login in flight, kept from launchBrowser until the activity result arrives.
     */
    private String pendingSource = null;

    private boolean hasServerClientId() {
        return StringUtils.hasText(serverClientId);
    }

    private void handleSignInResult(final Task<GoogleSignInAccount> completedTask) {
        try {
            final GoogleSignInAccount signInAccount = completedTask.getResult(ApiException.class);
            final String code = signInAccount.getServerAuthCode();
            // The server auth code is posted as form field code. The response is then handled like
            // a sap-token exchange and reaches completeLogin on status 200.
            final String postParams = String.format("%s=%s", "code", code);
            postToTokenUrl(postParams, pendingSource);
        } catch (ApiException e) {
            String guidance = "";
            // Status 10 adds a setup hint to the log only; the toast shows just the status code.
            if (e.getStatusCode() == 10) {
                guidance = "The keystore hash is likely missing or misconfigured in GCP";
            }
            String text = String.format("signInResult:failed, message: \"%s\", code: %d, guidance: %s, references: %s and %s",
                    e.getLocalizedMessage(),
                    e.getStatusCode(),
                    guidance,
                    "https://developers.google.com/android/reference/com/google/android/gms/common/api/CommonStatusCodes.html",
                    "https://developers.google.com/android/reference/com/google/android/gms/auth/api/signin/GoogleSignInStatusCodes"
            );
            Log.e(TAG, text);
            Context context = TheChurchApp.getAppContext();
            if (context != null) {
                text = String.format("Unable to login with Google. Error code: %s",
                        e.getStatusCode());
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
            finish(false);
        } catch (Exception e) {
            Log.e(TAG, "signInResult:failed, message:" + e.getLocalizedMessage());
            Context context = TheChurchApp.getAppContext();
            if (context != null) {
                Toast.makeText(context, String.format("Unable to login with Google"), Toast.LENGTH_LONG).show();
            }
            finish(false);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean consumed = false;
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
        // Cleared for every request code, after handleSignInResult has already used it.
        pendingSource = null;

        return consumed;
    }

    @Override
    public void launchBrowser(final Context context, final String source) {
        if (hasServerClientId()) {
            // A context that is not an activity falls back to the browser flow.
            if (!(context instanceof AppCompatActivity)) {
                super.launchBrowser(context, source);
                return;
            }
            pendingSource = source;
            // Requesting a server auth code ties sign-in to serverClientId; the email is requested
            // too.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestServerAuthCode(serverClientId)
                    .build();
            try {
                ((BaseActivity) context).setActivityResultListener(this);
            } catch (Exception e) {
                pendingSource = null;
                Log.d(TAG, e.getLocalizedMessage());
                finish(false);
                return;
            }
            final GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
            final Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The sign-in intent starts only after sign-out completes, whether or not sign-out
            // succeeded, so the last account is not reused silently.
            mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> completedTask) {
                    ((AppCompatActivity) context).startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            });
        } else {
            // Without a server client id, the generic browser login runs.
            super.launchBrowser(context, source);
        }
    }
}
