/*
 * Calls MainActivity.saveSpeed(true) after each edit of the speed field. Unlike the altitude
 * field, the speed reaches a running service on every edit.
 */
package ui;

import android.text.Editable;
import android.text.TextWatcher;

import net.garnovan.android.gpsfakerunning.MainActivity;

/**
 * Saves the speed as it is typed, updates the mph label and hands the speed to a running service.
 */
public class SpeedTextWatcher implements TextWatcher {

    private final MainActivity activity;

    public SpeedTextWatcher(MainActivity activity) {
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
        activity.saveSpeed(true);
    }
}
