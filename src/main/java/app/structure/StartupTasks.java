package app.structure;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppUtil;

/**
 * Work done once when the app starts (TheChurchApp.onCreate), before the first request.
 */
public class StartupTasks
{
    /**
     * This uses TheChurchApp.getAppContext(), so it must not run before that context is available.
     */
    public static void run()
    {
        // Brings the security provider up to date, so the first feed requests use current TLS.
        AppUtil.Companion.initSecurityProvider(TheChurchApp.getAppContext());
    }
}
