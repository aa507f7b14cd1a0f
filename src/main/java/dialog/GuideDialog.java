/*
 * An alert with one button that opens the system developer options while the alert itself stays on
 * screen.
 */
package dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.garnovan.android.gpsfakerunning.R;

/**
 * Tells the user how to allow mock locations for this app, with a button to the developer
 * options. MainActivity closes it once mock location is allowed.
 */
public class GuideDialog extends DialogFragment {

    /** Mock location was already allowed when the guide opened, so onResume leaves it open. */
    public boolean firstRun;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.guide_title)
                .setMessage(R.string.guide_message)
                .setPositiveButton(R.string.guide_open_developer_options, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here and not on the builder, so that the guide stays open while the user is in the
        // settings.
        ((AlertDialog) requireDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This leaves the app, so the guide is still showing when the user comes back from
                // the settings.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            }
        });
    }
}
