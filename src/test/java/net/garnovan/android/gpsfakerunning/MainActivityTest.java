/*
 * Exercises MainActivity's screens under Robolectric through Host.launch, each test starting the
 * app with mock locations allowed or not. It covers the setup guide until the developer setting is
 * on, the root check on an older API level, buttons that open web pages or ask for notification
 * permission, the background loop that shows the saved location, and the double-back exit.
 * Dialogs, intents and toasts are read through Robolectric shadows after the main looper is
 * drained, since the app posts its updates there.
 */
package net.garnovan.android.gpsfakerunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import util.PrefUtils;

/** The first screen, the guide, the root check and the rest of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void newUserIsGuidedUntilMockLocationIsAllowed() {
        // With mock locations refused, the guide is the first screen and the main controls are not
        // set up, so startButton is null.
        ActivityController<MainActivity> controller = Host.launch(false);
        MainActivity activity = controller.get();
        AlertDialog guide = (AlertDialog) activity.guideDialog.getDialog();
        assertNull(activity.startButton);
        // The positive button opens developer settings but leaves the guide up, since nothing has
        // changed yet.
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(guide.isShowing());

        // Allows the setting as in developer options, then pauses and resumes as on return; the
        // resumed activity drops the guide and builds the main screen.
        Host.allowMockLocation(true);
        controller.pause().resume();
        Host.idle();
        assertFalse(guide.isShowing());
        assertEquals("Start", controller.get().startButton.getText().toString());
    }

    @Test
    public void guideOpensFromTheMenu() {
        MainActivity activity = Host.launch(true).get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_guide));
        // The guide shows only after the looper is drained.
        Host.idle();
        assertTrue(activity.guideDialog.getDialog().isShowing());
    }

    @Test
    public void rootCheckBeforeMarshmallowRunsOnThisMachinesShell() {
        MainActivity activity = Host.launch(true).get();
        // Fakes API 22 so the task takes the pre-Marshmallow path, which runs su as a real process
        // on the machine running the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            activity.new CheckRootAccessTask(activity).execute();
            Host.idle();
        } finally {
            // Puts SDK_INT back to 35 even if the task throws, so later code sees that level
            // again.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Root is expected only when the tests run as root and an su binary exists in /usr/bin or
        // /bin; either outcome passes.
        boolean root = "root".equals(System.getProperty("user.name"))
                && (new File("/usr/bin/su").exists() || new File("/bin/su").exists());
        assertEquals(root, activity.movingToSystemApp);
        // The setup step goes to 3 after root is found and to 5 otherwise.
        assertEquals(root ? 3 : 5, activity.setupStep);
    }

    @Test
    public void linkButtonsOpenTheirPages() {
        MainActivity activity = Host.launch(true).get();
        ShadowActivity shadow = shadowOf(activity);
        // Each link button fires ACTION_VIEW with its URL string resource as data;
        // getNextStartedActivity consumes the intent, so the second check sees only the next one.
        activity.findViewById(R.id.btn_privacy_policy).performClick();
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_url), intent.getDataString());
        activity.findViewById(R.id.btn_more_apps).performClick();
        assertEquals(activity.getString(R.string.more_apps_url), shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationButtonAsksForThePermissionAndTurnsDone() {
        // Notifications start disabled, so the extra setup row for them is shown and its button
        // enabled.
        shadowOf(Host.app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity activity = Host.launch(true).get();
        Button button = activity.findViewById(R.id.button_post_notification);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.additional_setup_view_group_post_notification).getVisibility());
        assertTrue(button.isEnabled());

        button.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The grant is fed back by hand, since Robolectric only records the request; the button
        // then turns off and reads OK.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(button.isEnabled());
        assertEquals(activity.getString(android.R.string.ok), button.getText().toString());
    }

    @Test
    public void tickerShowsSavedLocationAndEndsOnDestroy() throws Exception {
        // Ticker threads are taken before launch, so loops left by earlier tests are not counted.
        Set<Thread> before = tickerThreads();
        ActivityController<MainActivity> controller = Host.launch(true);
        MainActivity activity = controller.get();
        // Saved after launch with no UI action, so only the background loop can bring the change
        // to the view.
        PrefUtils.putString(activity, "Pref.LastLatitude", "10.5");
        PrefUtils.putString(activity, "Pref.LastLongitude", "20.25");
        // Waits up to 100 × 50 ms = 5 s, idling between sleeps so the loop's posts to the main
        // thread run; coordinates show with six decimals.
        for (int i = 0; i < 100 && !activity.locationView.getText().toString().equals("10.500000, 20.250000"); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertEquals("10.500000, 20.250000", activity.locationView.getText().toString());

        // Exactly one new loop thread must have appeared for this activity.
        Set<Thread> loops = tickerThreads();
        loops.removeAll(before);
        assertEquals(1, loops.size());
        // Destroying the activity must end the loop; join waits at most 3 s before the check.
        controller.pause().stop().destroy();
        Thread loop = loops.iterator().next();
        loop.join(3000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void backTwiceInARowLeaves() {
        MainActivity activity = Host.launch(true).get();
        // The first back only shows a toast asking for another press; a second press straight
        // after finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.message_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A thread counts when any frame of its stack is in ticker.RandomTickerLoop; the set adds it
     * only once.
     */
    private static Set<Thread> tickerThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("ticker.RandomTickerLoop")) threads.add(thread);
            }
        }
        return threads;
    }
}
