/*
 * Handles the return from the overlay permission screen by checking the permission again. When it
 * is granted, the start goes on to the location permission request; otherwise nothing happens.
 */
package permission;

import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import net.garnovan.android.gpsfakerunning.MainActivity;

/**
 * Back from the overlay settings: once drawing over other apps is allowed, the start goes on.
 */
public class OverlayPermissionCallback implements ActivityResultCallback<ActivityResult> {

    /**
     * The activity whose start flow this callback continues.
     */
    private final MainActivity activity;

    public OverlayPermissionCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // The settings screen gives no result, so the permission itself is checked again.
        if (Settings.canDrawOverlays(activity)) {
            activity.requestLocationPermissions();
        }
    }
}
