/*
 * Plays the phone's part for the Robolectric tests. It sets the app-op that decides whether this
 * app may post mock locations, launches MainActivity from its launcher intent, and carries out the
 * service starts and stops that Robolectric only records. The static service field keeps the one
 * ServiceController between calls to runServices; launch resets it, because a static field
 * outlives a single test. Async tasks run inline and the main looper is drained after each step,
 * so results can be checked at once.
 */
package net.garnovan.android.gpsfakerunning;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

/**
 * What the phone does for the app in the tests and in AppHost: its developer setting, the
 * services that the app starts and stops, and its main looper.
 */
final class Host {

    /**
     * One service at a time; null means none is running.
     */
    static ServiceController<ControllerService> service;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The mock location app setting of the developer options: this app or none. */
    static void allowMockLocation(boolean allowed) {
        // Sets the app-op for this process's uid and package, MODE_ALLOWED when allowed and
        // MODE_ERRORED otherwise.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the app from its launcher intent, as a user does, and lets its setup tasks finish. */
    static ActivityController<MainActivity> launch(boolean mockAllowed) {
        // The setting must be in place before the activity's setup runs, because the first screen
        // depends on it.
        allowMockLocation(mockAllowed);
        service = null;
        // Runs AsyncTasks on the calling thread, so setup tasks finish within setup() instead of
        // on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The launcher intent gives the activity the same action and category as a start from the
        // home screen.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service starts and stops that the app asked for; returns the service or null. */
    static ControllerService runServices() {
        // Drains the looper first, so every start or stop that the app posted has been issued.
        idle();
        // Each queued start intent is consumed once; the first creates the service, and later ones
        // reach the same instance as further start commands.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(ControllerService.class, intent).create();
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app(), ControllerService.class);
                // Registers the service as running, so code that asks ActivityManager for running
                // services finds it.
                shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
            }
            // Every command gets flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        // The stop queue is read before the service is checked, so a stop request is consumed even
        // when nothing runs and is then ignored.
        if (shadowOf(app()).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
            shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        }
        idle();
        // Returns the live service object, so checks can reach its system services and windows.
        return service == null ? null : service.get();
    }

    /** The phone's test providers: a mock location set on one is the provider's last location. */
    @Implements(LocationManager.class)
    public static class ShadowTestProviderLocationManager extends ShadowLocationManager {

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            // The fix goes through the shadow's simulateLocation, as if the device had reported
            // it, so getLastKnownLocation returns it.
            simulateLocation(location);
        }
    }
}
