package net.garnovan.android.gpsfakerunning;

import android.app.Application;

/**
 * The app's Application. MainActivity records here what it learns about this install and its
 * user at start.
 */
public class MainApplication extends Application {

    /** The apk stands in /system/priv-app. */
    public boolean isSystemApp;
    /** The user bought one of the SKUs in R.array.skus. */
    public boolean isPremium;
}
