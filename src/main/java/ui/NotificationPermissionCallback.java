/*
 * Receives the answer to the notification permission request from MainActivity's launcher, then
 * updates the post-notification button or shows a toast.
 */
package ui;

import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.button.MaterialButton;

import net.garnovan.android.gpsfakerunning.MainActivity;
import net.garnovan.android.gpsfakerunning.R;

/**
 * The answer to the notification permission: granted, the button takes the done state that
 * setupUi gives it; refused, the user is told why it is needed.
 */
public class NotificationPermissionCallback implements ActivityResultCallback<Boolean> {

    private final MainActivity activity;

    public NotificationPermissionCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Boolean granted) {
        if (granted) {
            MaterialButton button = activity.findViewById(R.id.button_post_notification);
            button.setText(android.R.string.ok);
            button.setIconResource(R.drawable.ic_done);
            // Disabled so that the button cannot launch the request again.
            button.setEnabled(false);
        } else {
            // A refusal leaves the button as it was, so the user can tap it again.
            Toast.makeText(activity, R.string.message_permission_explanation, Toast.LENGTH_SHORT).show();
        }
    }
}
