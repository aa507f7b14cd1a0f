/*
 * Reacts to the done key of the altitude field by saving the altitude with the true flag. That is
 * the path that also reaches a running service.
 */
package ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.garnovan.android.gpsfakerunning.MainActivity;

/**
 * On the keyboard's done action, saves the altitude and hands it to a running service.
 */
public class AltitudeEditorActionListener implements TextView.OnEditorActionListener {

    private final MainActivity activity;

    public AltitudeEditorActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other editor actions are ignored and save nothing.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            MainActivity.saveAltitude(activity, true);
        }
        // Not consumed, so the keyboard still closes.
        return false;
    }
}
