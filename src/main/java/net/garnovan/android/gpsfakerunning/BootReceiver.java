/*
 * Restarts the mock location service after boot, but only when both the auto-start preference and
 * the was-running preference are true. The intent carries no extras, so the service starts from
 * its saved preferences.
 */
package net.garnovan.android.gpsfakerunning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.PrefUtils;
import util.SdkUtils;

/**
 * Starts ControllerService again when the phone has booted, if it ran when the phone went down
 * and the user turned auto start on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && PrefUtils.getBoolean(context, "Pref.AutoStart", false)
                && PrefUtils.getBoolean(context, "Pref.IsRunningBeforeClosed", false)) {
            Intent service = new Intent(context, ControllerService.class);
            // From API 26, a start from the background must be a foreground start.
            // ControllerService then calls startForeground on its first start command.
            if (SdkUtils.isAtLeast(26)) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        }
    }
}
