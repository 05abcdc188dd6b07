/*
 * Gives one entry point for starting the app's services; ContextCompat calls
 * startForegroundService on API 26 and later, and startService before that.
 */
package common;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public final class ServiceLauncher {
    private ServiceLauncher() {
    }

    /** Starts a service that goes foreground once it runs. */
    public static void start(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
