/*
 * Drives the whole run of the mock-location service under Robolectric. The start button asks for
 * ControllerService, Host.runServices creates and starts it, and touches on the overlay's grid
 * cells move the position, which the checks read back as the GPS provider's last known location.
 * Time only moves when the paused main looper is idled, so distances follow exactly from speed and
 * idle time. A second test walks the start button's checks in the order they refuse, and a third
 * checks which preferences let the boot broadcast start the service.
 */
package net.garnovan.android.gpsfakerunning;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;


import util.PrefUtils;

/** Starting, steering and stopping the mock position, and each refusal on the way. */
@RunWith(RobolectricTestRunner.class)
public class ControllerServiceTest {

    /** Metres per degree of latitude. */
    private static final double METERS_PER_DEGREE = 6371000d * Math.PI / 180d;

    @Test
    public void startedServiceMovesTheMockPositionWhileADirectionIsHeld() {
        // 36 km/h is 10 m/s, the speed that the distance and speed checks below rely on.
        PrefUtils.putString(Host.app(), "Pref.LastLatitude", "48.0");
        PrefUtils.putString(Host.app(), "Pref.LastLongitude", "2.0");
        PrefUtils.putString(Host.app(), "Pref.SpeedKPH", "36");
        // Grants the overlay and location permissions up front, so the click goes straight to
        // starting the service.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // launch(true) allows mock locations for the app, so the main screen with its start button
        // is shown.
        MainActivity activity = Host.launch(true).get();
        activity.startButton.performClick();
        // The click only queues a service start; runServices creates and starts the service, and
        // returns null if nothing was started.
        ControllerService service = Host.runServices();
        assertNotNull(service);
        // Starting also sends the activity's task to the background.
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Holding north for 10 s at 36 km/h goes 100 m; on release it stops.
        View controller = controller(service);
        // Cell 1 is the middle of the top row, north; the move lasts from ACTION_DOWN until
        // ACTION_UP.
        press(controller, 1, MotionEvent.ACTION_DOWN);
        // Idling the paused main looper by 10 s runs every update posted in that span.
        ShadowLooper.idleMainLooper(10, SECONDS);
        Location location = lastLocation(service);
        // 36 km/h for 10 s is 100 m; a latitude gain of about 0.000899 degrees times 111,195 m per
        // degree must land within 1 m of it.
        assertEquals(100d, (location.getLatitude() - 48d) * METERS_PER_DEGREE, 1d);
        // Speed is reported in m/s: 36 / 3.6 = 10.
        assertEquals(10f, location.getSpeed(), 0.01f);
        assertEquals(2d, location.getLongitude(), 1e-9);
        press(controller, 1, MotionEvent.ACTION_UP);
        // After release, three more seconds must add no distance and report speed 0.
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals(location.getLatitude(), lastLocation(service).getLatitude(), 1e-9);
        assertEquals(0f, lastLocation(service).getSpeed(), 0f);

        // Lock go straight reaches the running service: east goes on after release.
        activity.<TextView>findViewById(R.id.lock_go_straight_switcher).performClick();
        assertTrue(PrefUtils.getBoolean(activity, "Pref.LockGoStraight", false));
        // The toggle may queue another start intent; runServices hands it to the existing service,
        // so the same instance must come back.
        assertEquals(service, Host.runServices());
        // Cell 5 is the right of the middle row, east; press and release at once, and with the
        // lock on the move still goes on through the 5 s idle.
        press(controller, 5, MotionEvent.ACTION_DOWN);
        press(controller, 5, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertTrue(lastLocation(service).getLongitude() > 2d);

        // While it runs, back only sends the app to the background; stop ends it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The same button now stops: runServices sees the stop request, destroys the service and
        // clears its running-service entry.
        activity.startButton.performClick();
        assertNull(Host.runServices());
        // Destroying the service must also take the controller window out of the window manager.
        assertNull(controller(service));
        // Stopping by hand clears the flag that the boot receiver also needs, so a reboot does not
        // resume the run.
        assertFalse(PrefUtils.getBoolean(activity, "Pref.IsRunningBeforeClosed", true));
    }

    @Test
    public void eachRefusalStopsTheStartAndTheOverlayCallbackCompletesIt() {
        // No start point is saved yet, so the first refusal is the invalid location dialog.
        MainActivity activity = Host.launch(true).get();
        activity.startButton.performClick();
        assertDialogSays(activity, R.string.message_invalid_location);

        // A saved place of 1, 1 passes the location check, so speed 0 is now the first failing
        // check.
        PrefUtils.putString(activity, "Pref.LastLatitude", "1");
        PrefUtils.putString(activity, "Pref.LastLongitude", "1");
        activity.speedInput.setText("0");
        activity.startButton.performClick();
        assertDialogSays(activity, R.string.message_invalid_speed);

        activity.speedInput.setText("5");
        // Without the overlay permission the app opens the overlay settings screen for a result
        // and asks for no location permission yet.
        ShadowSettings.setCanDrawOverlays(false);
        activity.startButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent overlaySettings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());
        assertNull(shadow.getLastRequestedPermission());

        // Returning even with RESULT_CANCELED continues the start once overlays are allowed,
        // leading to the location permission request with code 101.
        ShadowSettings.setCanDrawOverlays(true);
        shadow.receiveResult(overlaySettings, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        // One granted and one denied result still refuses the start: a toast explains and no
        // service runs.
        activity.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.message_permission_explanation), ShadowToast.getTextOfLatestToast());
        assertNull(Host.runServices());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenAutoStartAndRunningBeforeAreSet() {
        PrefUtils.putBoolean(Host.app(), "Pref.AutoStart", true);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        // With auto start on but the running flag unset, the boot broadcast starts nothing.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        PrefUtils.putBoolean(Host.app(), "Pref.IsRunningBeforeClosed", true);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        // Only the queued start is checked; runServices is not called, so no service instance is
        // created.
        assertEquals(ControllerService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    /** The controller among the windows that are shown, or null. */
    private static View controller(ControllerService service) {
        // Robolectric's window manager shadow lists every view added as a window; the first
        // GridLayout is taken as the controller, and none is found once the service has removed
        // it.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews()) {
            if (view instanceof GridLayout) return view;
        }
        return null;
    }

    /** Touches the cell of the 3 x 3 controller; 1 is north, 5 east. */
    private static void press(View controller, int cell, int action) {
        // Down time and event time are both now, so each event is a single-point touch at (1, 1)
        // sent straight to that cell.
        long now = SystemClock.uptimeMillis();
        ((ViewGroup) controller).getChildAt(cell).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0));
    }

    private static Location lastLocation(ControllerService service) {
        // Reads the GPS provider's last known location from the service's own LocationManager,
        // where Host's location shadow records each test-provider fix.
        return service.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Each refusal must show a dialog with the given message and leave no service started;
     * dismissing it clears the way for the next step.
     */
    private static void assertDialogSays(Activity activity, int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        assertNull(Host.runServices());
    }
}
