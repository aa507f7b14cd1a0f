/*
 * A LinkClickListener fixed to the more_apps_url string resource.
 */
package ui;

import android.app.Activity;

import net.garnovan.android.gpsfakerunning.R;

/**
 * Opens the publisher's other apps in the store.
 */
public class MoreAppsClickListener extends LinkClickListener {

    public MoreAppsClickListener(Activity activity) {
        super(activity, R.string.more_apps_url);
    }
}
