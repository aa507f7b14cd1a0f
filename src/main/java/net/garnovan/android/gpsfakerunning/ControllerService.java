/*
 * Runs a foreground service that installs a test GPS provider and draws a 3 x 3 touch pad over
 * other apps. Every second it advances a position along the pad's current heading and pushes that
 * position to the provider. onStartCommand does all the setup on the first start, loading settings
 * from preferences and then applying any extras, while later starts only apply extras. The touch
 * listeners and the tick share heading and the position without locking, which works because both
 * run on the main looper. onDestroy stops the tick and removes the pad and the provider.
 */
package net.garnovan.android.gpsfakerunning;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import util.PrefUtils;
import util.SdkUtils;

/**
 * Feeds the phone a mock GPS position while it runs, which the user steers from a small
 * controller drawn over other apps. Its settings come from the preferences that MainActivity
 * writes; a later start intent carries a changed one as an extra under the same key.
 */
public class ControllerService extends Service {

    /**
     * Id of the low-importance channel that the ongoing notification is posted to.
     */
    private static final String CHANNEL_ID = "controller";
    /** Mean radius of the earth in metres. */
    private static final double EARTH_RADIUS = 6371000d;
    /** The controller's cells, row by row: eight directions around a stop. */
    private static final String ARROWS = "↖↑↗←■→↙↓↘";

    /**
     * Uses the main looper, so ticks run on the same thread as the pad's touch events.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private View controllerView;
    private double latitude;
    private double longitude;
    private float speedKph;
    private float altitude;
    private boolean autoRotateCompass;
    private boolean lockGoStraight;
    private boolean autoSaveLastLocation;
    /** Direction of travel in degrees from north, NaN while standing still. */
    private float heading = Float.NaN;
    /** The last direction of travel. */
    private float bearing;
    /**
     * Elapsed realtime of the last tick, so that a late tick moves by the time that really passed.
     */
    private long lastTickTime;

    /** Moves the position for the time since the last tick and reports it, about once a second. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // elapsedRealtime is monotonic, so changing the wall clock does not change the
            // distance moved.
            long now = SystemClock.elapsedRealtime();
            // Example: if 1.2 s passed since the last tick, the position moves 1.2 s worth.
            // lastTickTime is updated while standing still too, so the next move does not make up
            // for the pause.
            if (!Float.isNaN(heading)) move((now - lastTickTime) / 1000d);
            lastTickTime = now;
            reportLocation();
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // controllerView stays null until setup finishes, so it marks the first start.
        if (controllerView == null) {
            latitude = PrefUtils.getDouble(this, "Pref.LastLatitude", 0d);
            longitude = PrefUtils.getDouble(this, "Pref.LastLongitude", 0d);
            speedKph = PrefUtils.getFloat(this, "Pref.SpeedKPH", 0f);
            // Altitude defaults to 10 m when none is saved, while position and speed default to 0.
            altitude = PrefUtils.getFloat(this, "Pref.Altitude", 10f);
            autoRotateCompass = PrefUtils.getBoolean(this, "Pref.AutoRotateCompass", false);
            lockGoStraight = PrefUtils.getBoolean(this, "Pref.LockGoStraight", false);
            autoSaveLastLocation = PrefUtils.getBoolean(this, "Pref.AutoSaveLastLocation", false);
            // Called on the first start, which the foreground start from BootReceiver needs on API
            // 26 and later.
            startForeground(1, buildNotification());
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The provider is added and enabled before the first tick reports to it.
            locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false,
                    true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            showController();
            // Reset just before the first tick, so the first move covers about zero seconds.
            lastTickTime = SystemClock.elapsedRealtime();
            handler.post(tick);
        }
        // A start while running carries only what changed; the position goes on from where it is.
        Bundle extras = intent == null ? null : intent.getExtras();
        // Extras are also applied on the first start, where they override what the preferences
        // gave. Each default is the current value, so a missing key changes nothing.
        if (extras != null) {
            latitude = extras.getDouble("Pref.LastLatitude", latitude);
            longitude = extras.getDouble("Pref.LastLongitude", longitude);
            speedKph = extras.getFloat("Pref.SpeedKPH", speedKph);
            altitude = extras.getFloat("Pref.Altitude", altitude);
            autoRotateCompass = extras.getBoolean("Pref.AutoRotateCompass", autoRotateCompass);
            lockGoStraight = extras.getBoolean("Pref.LockGoStraight", lockGoStraight);
            autoSaveLastLocation = extras.getBoolean("Pref.AutoSaveLastLocation", autoSaveLastLocation);
        }
        // The system does not restart the service after it kills it; restarting at boot is left to
        // BootReceiver.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        // Teardown happens only when setup completed, since the pad and the provider are created
        // together.
        if (controllerView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(controllerView);
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        }
        super.onDestroy();
    }

    private Notification buildNotification() {
        // Channels exist from API 26 on, and before that NotificationCompat ignores the channel
        // id.
        if (SdkUtils.isAtLeast(26)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_controller_running))
                .setContentIntent(openApp)
                .setOngoing(true)
                .build();
    }

    /**
     * A 3 x 3 pad over other apps. Holding an arrow moves that way; on release the position stops,
     * unless lock go straight is on. The middle cell stops.
     */
    private void showController() {
        GridLayout pad = new GridLayout(this);
        pad.setColumnCount(3);
        // Converts 48 dp to pixels: at density 2 this gives 96 px.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < 9; i++) {
            TextView cell = new TextView(this);
            // Each arrow is a single UTF-16 unit, so each cell gets exactly one character.
            cell.setText(ARROWS.substring(i, i + 1));
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.WHITE);
            cell.setBackgroundColor(ContextCompat.getColor(this, i == 4 ? R.color.controller_stop : R.color.controller_arrow));
            // Column to the east, row to the north
            final float direction = i == 4 ? Float.NaN
                    : (float) ((Math.toDegrees(Math.atan2(i % 3 - 1, 1 - i / 3)) + 360d) % 360d);
            cell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // The stop cell sets NaN here, so it stops the movement even when lock go
                        // straight is on.
                        heading = direction;
                    } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !lockGoStraight) {
                        heading = Float.NaN;
                    }
                    // The down event must be consumed for the up and cancel events to reach this
                    // listener.
                    return true;
                }
            });
            pad.addView(cell, size, size);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                SdkUtils.isAtLeast(26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pinned to the top-start corner of the screen.
        params.gravity = Gravity.TOP | Gravity.START;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(pad, params);
        // Set last, so a non-null controllerView means the pad is on screen.
        controllerView = pad;
    }

    private void move(double seconds) {
        // Dividing km/h by 3.6 gives m/s: for example, 10 km/h for 1 s is about 2.78 m.
        double meters = speedKph / 3.6d * seconds;
        double radians = Math.toRadians(heading);
        // The north component is divided by the earth's radius to get radians, so 2.78 m due north
        // adds about 0.000025°.
        latitude += Math.toDegrees(meters * Math.cos(radians) / EARTH_RADIUS);
        // The east distance is divided by the cosine of the latitude because meridians draw closer
        // toward the poles. At 60° a metre east is twice as many degrees of longitude as at the
        // equator.
        longitude += Math.toDegrees(meters * Math.sin(radians) / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
        // Kept so that a stopped position still reports its last direction.
        bearing = heading;
        if (autoSaveLastLocation) {
            // Written as text on every tick that moves, and getDouble reads it back on the next
            // start.
            PrefUtils.putString(this, "Pref.LastLatitude", String.valueOf(latitude));
            PrefUtils.putString(this, "Pref.LastLongitude", String.valueOf(longitude));
        }
    }

    private void reportLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        // Standing still reports 0 m/s, and moving reports the speed converted from km/h to m/s.
        location.setSpeed(Float.isNaN(heading) ? 0f : speedKph / 3.6f);
        // The compass follows the direction of travel only when asked to.
        if (autoRotateCompass) location.setBearing(bearing);
        // Time, elapsed realtime and accuracy are all set because setTestProviderLocation refuses
        // a location that lacks them.
        location.setAccuracy(3f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
    }
}
