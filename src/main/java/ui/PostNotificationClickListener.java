/*
 * On click, launches MainActivity's notification permission request, unless the listener was built
 * with notifications already enabled.
 */
package ui;

import android.Manifest;
import android.view.View;

import net.garnovan.android.gpsfakerunning.MainActivity;

/**
 * Asks for the notification permission while notifications are not enabled. Only set on 33 and
 * later, where the permission and MainActivity's launcher exist.
 */
public class PostNotificationClickListener implements View.OnClickListener {

    private final MainActivity activity;
    private final boolean enabled;

    public PostNotificationClickListener(MainActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public void onClick(View v) {
        // enabled is fixed when the listener is made. After a grant,
        // NotificationPermissionCallback disables the button, so no later click arrives.
        if (!enabled) {
            activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }
}
