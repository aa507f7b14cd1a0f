/*
 * Refreshes the main screen once per tick: the start button from whether the service runs, and the
 * location shown from the last saved location.
 */
package ui;

import net.garnovan.android.gpsfakerunning.MainActivity;

import ticker.RandomTicker;

/**
 * One refresh of the main screen from the running state: the start button, and the location that
 * the service moves while auto save is on.
 */
public class TickRunnable implements Runnable {

    private final MainActivity activity;

    public TickRunnable(MainActivity activity, RandomTicker ticker) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The argument is the opposite of running: it is true when the service is stopped.
        activity.updateStartButton(!activity.isServiceRunning());
        activity.showCurrentLocation(activity.getLastLocation());
    }
}
