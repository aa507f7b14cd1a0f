/*
 * Calls saveAltitude with false after each edit of the altitude field. Only the done-key path
 * passes true.
 */
package ui;

import android.text.Editable;
import android.text.TextWatcher;

import net.garnovan.android.gpsfakerunning.MainActivity;

/**
 * Saves the altitude as it is typed. A running service gets it on the keyboard's done action.
 */
public class AltitudeTextWatcher implements TextWatcher {

    private final MainActivity activity;

    public AltitudeTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every change, including text set from code.
        MainActivity.saveAltitude(activity, false);
    }
}
