/*
 * Gathers static helpers for Android chores: launching dialer, browser and email intents; showing
 * toasts and the soft keyboard; managing notification channels and the security provider; and
 * reading install ids from preferences. Most helpers reach the platform through TheChurchApp's
 * shared context, preferences and current activity rather than holding state of their own, so they
 * need the application to be set up first. The intent-launching helpers catch launch failures and
 * fall back to a toast plus a log entry instead of throwing. The class is abstract and its helpers
 * live in the companion, most marked @JvmStatic so Java callers can reach them directly.
 */
package com.lanmetra.util

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.edit
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.UUID
import app.structure.StringResources

abstract class AppUtil {

    //region Functions
    companion object {
        @JvmStatic
        fun restoreLauncherTask() {
            val tag = "AppUtil"
            val defaultErrorMessage = "Could not restore launcher task"
            // The cast is nullable, so a missing service leads to the early return below instead
            // of a crash.
            val activityManager = TheChurchApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            //bail early if we can't find the activity manager
            if(activityManager == null) {
                Log.e(tag, "ActivityManager unavailable")
                return
            }
            try {
                // Walks this app's own tasks and brings to the front the first one whose base
                // intent carries the launcher category. If none matches, the loop ends and the
                // error below is logged.
                for (task in activityManager.appTasks) {
                    val itemBaseIntent = task.taskInfo.baseIntent
                    val itemCategories = itemBaseIntent.categories
                    if (itemCategories != null && itemCategories.contains(Intent.CATEGORY_LAUNCHER)) {
                        task.moveToFront();
                        return
                    }
                }
                Log.e(tag, defaultErrorMessage)
            } catch (e: Exception) {
                Log.e(tag, (e.localizedMessage ?: defaultErrorMessage))
            }
        }

        @JvmStatic
        fun callNumber(context: Context, number: String) {
            // Every non-digit is stripped before dialing, so "(12) 345-67" becomes "1234567", and
            // a leading + is dropped too.
            val cleanedNumber = number.replace("\\D".toRegex(), "")
            try {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call. If no app can handle it, startActivity throws and the toast below is
                // shown.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$cleanedNumber")
                context.startActivity(intent)
            } catch (e: Exception) {
                showToast(context, context.getString(StringResources.error_cannot_place_call))
                Log.e("AppUtil", "Call failed to $cleanedNumber", e)
            }
        }

        @JvmStatic
        fun isPlayServicesAvailable(context: Context?): Boolean {
            if (context == null) return false
            val playServicesManager = com.google.android.gms.common.GoogleApiAvailability.getInstance()
            val result = playServicesManager.isGooglePlayServicesAvailable(context)
            // a result of 0 means success
            return result == 0
        }

        @JvmStatic
        fun deleteOldNotificationChannels() {

            // Notification channels exist only from Android O on, so older devices have nothing to
            // delete.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return

            val notificationManager = TheChurchApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // delete the old channel
            notificationManager.deleteNotificationChannel("sap")

            // check if the push channel exists and delete it if the importance is not high
            val pushChannel = notificationManager.getNotificationChannel("sapPushNotifications")
            // An app can't raise a channel's importance once the channel exists, so a channel
            // below high importance is deleted. A channel that is absent or already high is left
            // alone.
            if(pushChannel != null && pushChannel.importance != NotificationManager.IMPORTANCE_HIGH) {
                notificationManager.deleteNotificationChannel("sapPushNotifications")
            }
        }

        fun initSecurityProvider(context: Context?) {
            if(context == null)
                return

            // Without Play Services the provider is not updated at all. With it, any failure of
            // installIfNeeded is only logged.
            if(isPlayServicesAvailable(context)) {
                try {
                    com.google.android.gms.security.ProviderInstaller.installIfNeeded(context)
                } catch (ge: Exception) {
                    Log.e("SecurityException", "Could not update Security Provider.")
                }
            }
        }

        fun stubMessage(context: Context?, s: String?) {
        }

        fun stubMessageDefault(msg: String?) {
            stubMessage(TheChurchApp.getAppContext(), msg)
        }

        fun hideKeyboard(context: Context?) {

            // A non-Activity context or a window without a decor view makes this a silent no-op.
            // The decor view's window token tells the input method which window to hide the
            // keyboard from.
            val activity = context as? Activity ?: return
            val activityRootView = activity.window?.decorView ?: return

            val inputMethodManager = TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(activityRootView.windowToken, 0)
        }

        fun openChatIfEnabled() {
            val chatProviderInstance = ApplicationInstance.getChatProviderInstance()
            // Nothing happens when chat is disabled or when no handler exists for the chat route.
            if (!chatProviderInstance.isChatEnabled()) return

            val handler = NavigationHandler.CreateHandler("chat", null as Uri?)
            if (handler != null) {
                // Both extras are set before navigate, so the destination receives the root app
                // and chat associations.
                handler.setExtraWithRootAppAssociation()
                handler.setExtraWithChatAssociation()
                handler.navigate(TheChurchApp.getCurrentActivity())
            }
        }

        @JvmStatic
        fun dispatchTriggersWhenReady() {
            val currentActivity = TheChurchApp.getCurrentActivity()
            // Triggers are dispatched at once only when MainActivity is current. Otherwise a new
            // TriggerActivityCallbacks is registered on the application for activity lifecycle
            // events, one more for each such call.
            if (currentActivity is MainActivity) {
                ApplicationInstance.getCurrentInstance().dispatchTriggers()
            } else {
                val application = TheChurchApp.getInstance()
                application.registerActivityLifecycleCallbacks(TriggerActivityCallbacks())
            }
        }

        @JvmStatic
        fun getAssociatedInstance(context: Context?) : ApplicationInstance? {

            // Returns null unless the context is an Activity whose intent carries a non-empty
            // associated_appkey extra that matches a known instance.
            if (context !is Activity) return null

            val bundle = context.intent.getStringExtra("associated_appkey")
            if(!StringUtils.isNotEmpty(bundle))
                return null

            return if (ApplicationInstance.hasInstanceForKey(bundle)) {
                ApplicationInstance.getInstance(bundle)
            } else null

        }

        @JvmStatic
        fun getAppContext(): Context {
            return TheChurchApp.getAppContext()
        }

        @JvmStatic
        fun getDimensionFloat(resId: Int): Float {
            val value = TypedValue()
            // The true flag resolves resource references. Any value whose type is not float, such
            // as a dimension, falls back to 1.0.
            TheChurchApp.getAppContext().getResources().getValue(resId, value, true)
            if (value.type == TypedValue.TYPE_FLOAT) {
                return value.getFloat()
            }
            return 1.0F
        }

        @JvmStatic
        fun getAppInstallUid(): String? {
            val pref = TheChurchApp.getPreferences()
            val key = "app_install_uid"
            // Zero is the default for a missing key, so a missing, zero or negative stored value
            // all yield null, while 42 yields "42".
            val uid = pref.getLong(key, 0L)
            return if (uid > 0) uid.toString() else null
        }

        /**
         * Returns the per-app user install ID from the "no-backup" prefs, moving it
         * over from the regular prefs if it is still stored there. If no ID can be
         * found, a new UUID is created, stored and returned.
         */
        @JvmStatic
        fun getUserInstallId(): String? {
            val pref = TheChurchApp.getNoBackupPreferences()
            val key = "user_install_id"
            var id = pref.getString(key, null)
            // Migration runs before generation, so an id kept in the regular prefs survives. If
            // the regular prefs lack it too, putString with null removes the key, and the block
            // below then creates and stores a UUID.
            if (id == null) {
                val basePref = TheChurchApp.getPreferences()
                id = basePref.getString(key, null)
                basePref.edit().remove(key).apply()
                pref.edit().putString(key, id).apply()
            }
            if (id == null) {
                id = UUID.randomUUID().toString()
                pref.edit { putString(key, id) }
            }
            return id
        }

        @JvmStatic
        fun getCurrentTimeMillis(): Long {
            // Reads the time through getCurrentDate, so both helpers share one clock source.
            return getCurrentDate().time
        }

        @JvmStatic
        fun isEnabled(): Boolean {
            return true
        }

        @JvmStatic
        fun openUrl(context: Context?, urlString: String?) {

            // A malformed URL is logged and leaves url null, so openBrowser still runs and shows
            // its failure toast.
            var url: URL? = null
            try {
                url = URL(urlString)
            } catch (e: MalformedURLException) {
                val errTag = "AppUtil"
                Log.e(errTag, "Malformed URL", e)
            }

            openBrowser(context, url)
        }

        fun openBrowser(context: Context?, url: URL?) {
            // Either missing input ends in the same toast as a failed launch.
            if (context == null || url == null) {
                showToast(context, "Could not launch browser")
                return
            }

            try {
                val i = Intent(Intent.ACTION_VIEW)
                // toExternalForm gives the URL's full string form, which Uri.parse turns back into
                // the intent's data.
                i.data = Uri.parse(url.toExternalForm())
                context.startActivity(i)
            } catch (e: Exception) {
                val errTag = "AppUtil"
                showToast(context, "Could not launch browser")
                Log.e(errTag, "Intent calling external browser failed", e)
            }
        }

        @JvmStatic
        fun getCurrentDate(): Date {
            return Calendar.getInstance().time
        }

        /**
         * Shows the keyboard on the given text field
         *
         * @param text    The EditText widget to show keyboard for
         * @param context Current activity context
         */
        @JvmStatic
        fun showKeyboard(text: EditText?, context: Context) {
            if (text == null) return
            val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(text, 1)
        }

        @JvmStatic
        fun setMarginEnd(p: ViewGroup.MarginLayoutParams?, size: Int) {
            // Null layout params are ignored. Otherwise only the end margin changes and the other
            // margins keep their values.
            if (p == null) return
            p.marginEnd = size
        }

        @JvmStatic
        fun setMarginStart(p: ViewGroup.MarginLayoutParams?, size: Int) {
            if (p == null) return
            p.marginStart = size
        }

        @JvmStatic
        fun sendEmail(context: Context, subject: String?, text: String?) {
            // Subject and text extras are added only when non-null. The cast of context to
            // Activity sits inside this try, so a non-Activity context ends in the catch toast
            // rather than a crash.
            try {
                val sendIntent = Intent("android.intent.action.SEND")
                if (subject != null) {
                    sendIntent.putExtra("android.intent.extra.SUBJECT", subject)
                }
                if (text != null) {
                    sendIntent.putExtra("android.intent.extra.TEXT", text)
                }
                sendIntent.type = "plain/text"
                (context as Activity).startActivity(Intent.createChooser(sendIntent, context.getString(StringResources.email_chooser)))
            } catch (e: Exception) {
                val errTag = "AppUtil"
                showToast(context, "Could not launch email application")
                Log.e(errTag, "Could not send email", e)
            }
        }

        @JvmStatic
        fun showToast(context: Context?, message: String?) {
            // Uses the given context as-is, while showToastMessage below always uses the
            // application context.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun showToastMessage(message: String?) {
            Toast.makeText(TheChurchApp.getAppContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show()
        }

    }
    //endregion
}
