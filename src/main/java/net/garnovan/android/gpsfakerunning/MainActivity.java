/*
 * Drives the main screen of a mock-location controller. At launch it decides whether the app
 * already runs from the privileged system directory; if not, it walks a chain of background tasks
 * that look for an su binary, check that root is really granted and offer to copy the apk there.
 * It then builds the settings UI and starts, updates or stops ControllerService. The integer
 * setupStep records how far that chain has got, and onResume only acts at steps 4 and 5. Every
 * setting forwarded to a running service is packed into a Bundle and sent through
 * checkOverlayAndStart, which parks it in pendingExtras while the mock-location, overlay and
 * location permissions are checked, so startControllerService can attach it once they pass.
 */
package net.garnovan.android.gpsfakerunning;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;

import billing.PurchaseDialog;

import callback.LocationPickerCallback;
import callback.MoveToSystemCallback;
import callback.RootCheckCallback;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.internal.ads.m2_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.button.MaterialButton;

import dialog.GuideDialog;
import dialog.LocationPickerDialog;

import permission.OverlayPermissionCallback;

import shell.ShellUtils;

import ticker.RandomTicker;
import ticker.RandomTickerLoop;

import ui.AdsInitListener;
import ui.AltitudeEditorActionListener;
import ui.AltitudeTextWatcher;
import ui.BaseActivity;
import ui.MoreAppsClickListener;
import ui.NonPremiumSetupRunnable;
import ui.NotificationPermissionCallback;
import ui.PostNotificationClickListener;
import ui.PrivacyPolicyClickListener;
import ui.SpeedTextWatcher;
import ui.TickRunnable;

import util.PrefUtils;
import util.SdkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The activity is its own switch and click listener and the callback that the background tasks
 * cast back to MainActivity. The three AsyncTask inner classes can run in the order
 * CheckRootAccessTask, CheckRootGrantedTask, MoveToSystemTask, and each shows the shared
 * progressDialog while it works.
 */
public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, RootCheckCallback, MoveToSystemCallback {

    /**
     * Setup stage: 1 while the su search runs, 2 while the root grant is checked, 3 while the move
     * prompt is up, 4 once the guide dialog was opened for mock-location setup, and 5 when the
     * main UI is built or about to be. onResume does nothing at steps 1 to 3.
     */
    public int setupStep = 5;
    public ProgressDialog progressDialog;
    public boolean movingToSystemApp;
    /**
     * Both launchers are registered in onCreate. The notification launcher exists only on API 33
     * and above and stays null below that.
     */
    public androidx.activity.result.ActivityResultLauncher<Intent> overlayPermissionLauncher;
    public androidx.activity.result.ActivityResultLauncher<String> notificationPermissionLauncher;
    public NotificationManager notificationManager;

    /**
     * Filled from the skus resource array in setupUi and null before that; a purchased entry
     * counts only if it appears in this list.
     */
    public List<String> skus;
    public List<String> purchasedSkus = new ArrayList<>();
    public TextView locationView;
    public EditText altitudeInput;
    public TextView mphView;
    public EditText speedInput;
    public Button startButton;
    /**
     * Settings bundle for the service, held across the permission checks in checkOverlayAndStart
     * so startControllerService can attach it later. Null means a plain start from the start
     * button, and a later call replaces any bundle still waiting.
     */
    public Bundle pendingExtras;
    /**
     * Kept so onResume can dismiss it once mock location is allowed. Its firstRun flag tells a
     * guide opened from the menu apart from one opened because setup is incomplete.
     */
    public GuideDialog guideDialog;
    public String packageName;
    public AdView adView;

    /**
     * Handed to the ticker thread started in setupUi. onDestroy signals it with setValue(true), so
     * it must be replaced whenever a new loop is started.
     */
    public MutableLiveData<Boolean> stopSignal = null;
    /**
     * Time of the last back press that showed the exit hint; zero until the first such press.
     */
    public long lastBackPressTime = 0L;

    /**
     * Registers the result launchers, then takes one of three paths. A system install that has not
     * rebooted since the move shows only a reboot prompt. A system install after a reboot builds
     * the UI at once. A normal install starts the root-check chain, whose last step ends in
     * setupUi.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to build the /system/priv-app/ and /data/app/ paths and to match lines of directory
        // listings.
        packageName = "net.garnovan.android.gpsfakerunning";
        // Shared by all three tasks, and not cancelable, so the user cannot leave a check half
        // done.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);

        boolean isAtLeastTiramisu = SdkUtils.isAtLeast(33);
        ActivityResultRegistry registry = getActivityResultRegistry();
        // Registration uses this activity as lifecycle owner, which the registry accepts only
        // before the activity is started, so it must stay in onCreate. The counter gives
        // "activity_rq#0" to the first launcher registered and "activity_rq#1" to the second.
        // Below API 33 the overlay launcher gets #0.
        AtomicInteger nextRequestCode = new AtomicInteger();
        // Post notification permission
        if (isAtLeastTiramisu) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationPermissionLauncher = registry.register("activity_rq#" + nextRequestCode.getAndIncrement(), this,
                    new ActivityResultContracts.RequestPermission(), new NotificationPermissionCallback(this));
        }

        // Draw over other app permission
        overlayPermissionLauncher = registry.register("activity_rq#" + nextRequestCode.getAndIncrement(), this,
                new ActivityResultContracts.StartActivityForResult(), new OverlayPermissionCallback(this));

        // Check installed as system app
        boolean isSystemApp = false;
        // Two checks must both pass. The package directory has to be listed under
        // /system/priv-app/, and listing the apk inside it must echo exactly its path. Any other
        // output, including an error message or null, leaves isSystemApp false.
        if (isInstalledAsSystemApp()) {
            // For example:
            // /system/priv-app/net.garnovan.android.gpsfakerunning/net.garnovan.android.gpsfakerunning.apk.
            // Listing an existing file prints its path back, so an exact match means the apk is
            // present.
            String apkPath = String.format(Locale.US, "%s%s/%s.apk", "/system/priv-app/", packageName, packageName);
            String checkCommand = String.format(Locale.US, "ls %s", apkPath);
            String output = ShellUtils.execute(checkCommand);
            logger.d("Command: " + checkCommand + " - output: " + output);
            isSystemApp = apkPath.equals(output);
        }
        // Stored both on the application object and in preferences under "Pref.IsSystemApp".
        application.isSystemApp = isSystemApp;
        PrefUtils.putBoolean(activity, "Pref.IsSystemApp", application.isSystemApp);

        // Check root access
        if (!application.isSystemApp) {
            // Step 1 marks the root search. The UI is not built here; CheckRootAccessTask and the
            // tasks after it decide when setupUi runs.
            setupStep = 1;
            new CheckRootAccessTask(this).execute();
        } else {
            // currentTimeMillis minus elapsedRealtime is the wall-clock time of the last boot, and
            // MoveToSystemTask stored that same value after the move. A difference of at most 5000
            // ms means the same boot: for example, a boot at 1,000,000 gives roughly 1,000,000
            // both times, so the difference is near 0 and the prompt shows. A later boot, or a
            // missing preference read as 0, gives a large difference and builds the UI. The prompt
            // has no buttons and cannot be cancelled.
            long lastSavedTime = PreferenceManager.getDefaultSharedPreferences(activity).getLong("Pref.SystemRebootTime", 0L);
            // Boot time unchanged since the apk was moved: the device has not rebooted yet
            if (System.currentTimeMillis() - SystemClock.elapsedRealtime() - lastSavedTime <= 5000L) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setTitle(R.string.attention);
                builder.setMessage(R.string.message_request_reboot);
                builder.setCancelable(false);
                builder.create().show();
            } else {
                setupStep = 5;
                setupUi(true);
            }
        }
    }

    /**
     * Returns early during steps 1 to 3, so nothing touches views that do not exist yet. At step 4
     * it checks whether mock location is now allowed and dismisses the guide. If the main layout
     * was never built it recreates, which runs onCreate and, for a normal install, the root search
     * again.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (setupStep == 4) {
            // If service is alive and assign Mock Location success. go back to Main activity
            if (isMockLocationEnabled() && guideDialog != null && !guideDialog.firstRun) {
                guideDialog.dismissAllowingStateLoss();
                if (startButton == null) {
                    recreate();
                    return;
                }
            }
        } else if (setupStep != 5) {
            return;
        }
        // Both calls tolerate a missing layout, since showCurrentLocation checks locationView and
        // updateStartButton checks startButton for null. The button reads Start when the service
        // is not running.
        showCurrentLocation(getLastLocation());
        updateStartButton(!isServiceRunning());
    }

    /**
     * With isCreate true the layout is built unconditionally, which is the system-app path. With
     * false it is built only when mock location is already allowed; otherwise the guide dialog
     * opens, or the activity recreates when it is gone or finishing. Building wires every control
     * to its preference, restores premium state and starts the ticker loop.
     */
    public final void setupUi(boolean isCreate) {
        if (isCreate || isMockLocationEnabled()) {
            setContentView(R.layout.activity_main);

            // Initialize the Google Mobile Ads SDK
            Context applicationContext = getApplicationContext();
            AdsInitListener initListener = new AdsInitListener();
            MobileAds.initialize(applicationContext, initListener);
            // Get list sku
            skus = Arrays.asList(getResources().getStringArray(R.array.skus));
            // Premium if any purchased sku is known
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The purchased list is a comma-separated string, and premium is granted when any
            // non-empty entry is in the skus array. For example, "x,,y" splits into "x", "" and
            // "y"; the empty one is skipped, and a match on "y" sets isPremium. This code only
            // ever sets isPremium to true.
            String arrayPurchasedSkuStrings = pre.getString("Pref.PurchasedList", "");
            if (!TextUtils.isEmpty(arrayPurchasedSkuStrings)) {
                String[] purchaseSkuStrings = arrayPurchasedSkuStrings.split(",");
                for (String sKu : purchaseSkuStrings) {
                    if (!TextUtils.isEmpty(sKu) && skus.contains(sKu)) {
                        application.isPremium = true;
                        break;
                    }
                }
            }

            // -----------------------------------------------------------------
            // Show tool bar
            // -----------------------------------------------------------------
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }

            // Auto rotate compass
            final SwitchCompat autoRotateSwitcher = (SwitchCompat) findViewById(R.id.auto_rotate_compass_switcher);
            autoRotateSwitcher.setOnCheckedChangeListener(this);
            // Lock go straight
            final SwitchCompat lockGoStraightSwitcher = (SwitchCompat) findViewById(R.id.lock_go_straight_switcher);
            lockGoStraightSwitcher.setOnCheckedChangeListener(this);
            // Set default states of switcher
            if (PrefUtils.getBoolean(this, "Pref.FirstRun", true)) {
                // On the first run the layout's own default states are saved as the preferences
                // instead of being overwritten.
                PrefUtils.putBoolean(this, "Pref.FirstRun", false);
                PrefUtils.putBoolean(this, "Pref.AutoRotateCompass", autoRotateSwitcher.isChecked());
                PrefUtils.putBoolean(this, "Pref.LockGoStraight", lockGoStraightSwitcher.isChecked());
            } else {
                // The listeners are already attached, so a restored state that differs from the
                // layout default goes through onCheckedChanged. That writes the same value back
                // and forwards it to a running service.
                autoRotateSwitcher.setChecked(PrefUtils.getBoolean(this, "Pref.AutoRotateCompass", false));
                lockGoStraightSwitcher.setChecked(PrefUtils.getBoolean(this, "Pref.LockGoStraight", false));
            }
            // Mock location view
            locationView = (TextView) findViewById(R.id.current_location);
            findViewById(R.id.select_location_view_group).setOnClickListener(this);
            // Mock altitude
            altitudeInput = (EditText) findViewById(R.id.current_altitude);
            // The altitude defaults to 10 when none is saved, and the cursor is moved to the end
            // of the text.
            altitudeInput.setText(String.valueOf(PrefUtils.getFloat(this, "Pref.Altitude", 10f)));
            altitudeInput.setSelection(altitudeInput.length());
            altitudeInput.addTextChangedListener(new AltitudeTextWatcher(this));
            altitudeInput.setOnEditorActionListener(new AltitudeEditorActionListener(this));
            // Mock speed view
            mphView = (TextView) findViewById(R.id.mph_textView);
            speedInput = (EditText) findViewById(R.id.current_speed);
            float speed = PrefUtils.getFloat(this, "Pref.SpeedKPH", 5f);
            speedInput.setText(String.valueOf(speed));
            // saveSpeed(false) writes the parsed speed back and fills the mph label without
            // contacting the service. The watcher is attached only afterwards, so setting the text
            // here does not trigger it; the default of 5 kph shows about 3.1 mph.
            if (speedInput.getText().length() > 0) {
                speedInput.setSelection(speedInput.getText().length());
                saveSpeed(false);
            }
            speedInput.addTextChangedListener(new SpeedTextWatcher(this));
            // Auto save last location
            SwitchCompat autoSaveSwitcher = (SwitchCompat) findViewById(R.id.auto_save_last_location_switch);
            autoSaveSwitcher.setOnCheckedChangeListener(this);
            SwitchCompat autoStartSwitcher = (SwitchCompat) findViewById(R.id.auto_start_switch);
            autoStartSwitcher.setOnCheckedChangeListener(this);
            // Start / Stop service
            startButton = (Button) findViewById(R.id.start_controller_btn);
            startButton.setOnClickListener(this);
            // Privacy policy
            findViewById(R.id.btn_privacy_policy).setOnClickListener(new PrivacyPolicyClickListener(this));
            // More Apps
            findViewById(R.id.btn_more_apps).setOnClickListener(new MoreAppsClickListener(this));
            // Show current location view
            showCurrentLocation(getLastLocation());
            // Update button style
            updateStartButton(!isServiceRunning());
            // Lic & Ads
            View premiumUpgradeTextView = findViewById(R.id.premium_upgrade_text_view);
            premiumUpgradeTextView.setOnClickListener(this);
            findViewById(R.id.premium_view_group).setOnClickListener(this);
            // The auto-start and auto-save switches are usable only with premium, and their saved
            // states are restored only then. Otherwise the non-premium setup is posted to the UI
            // thread.
            autoStartSwitcher.setEnabled(application.isPremium);
            autoSaveSwitcher.setEnabled(application.isPremium);
            // The menu may not exist yet here; onPrepareOptionsMenu repeats this call once it
            // does.
            updateMenuVisibility();
            if (application.isPremium) {
                autoSaveSwitcher.setChecked(PrefUtils.getBoolean(this, "Pref.AutoSaveLastLocation", false));
                autoStartSwitcher.setChecked(PrefUtils.getBoolean(this, "Pref.AutoStart", false));
                premiumUpgradeTextView.setVisibility(View.GONE);
            } else {
                runOnUiThread(new NonPremiumSetupRunnable(this, true));
            }

            RandomTicker rnd = RandomTicker.INSTANCE;
            // A fresh signal for each loop, as the field requires.
            stopSignal = new MutableLiveData<>();
            // The loop thread gets a Handler on this thread's looper, so the tick runs on the UI
            // thread. The thread runs until stopSignal is signalled in onDestroy.
            new Thread(new RandomTickerLoop(stopSignal, rnd, new Handler(Looper.myLooper()), new TickRunnable(this, rnd))).start();
            // -----------------------------------------------------------------
            // Additional
            // -----------------------------------------------------------------
            // Post notifications
            boolean enabled = true;
            MaterialButton btnPostNotification = (MaterialButton) findViewById(R.id.button_post_notification);
            // On API 33 and above the button stays enabled only while notifications are off. Once
            // they are allowed it shows OK with a done icon and is disabled.
            if (SdkUtils.isAtLeast(33)) {
                enabled = notificationManager.areNotificationsEnabled();
                btnPostNotification.setOnClickListener(new PostNotificationClickListener(this, enabled));
            }
            if (enabled) {
                btnPostNotification.setText(android.R.string.ok);
                btnPostNotification.setIconResource(R.drawable.ic_done);
            }
            btnPostNotification.setEnabled(!enabled);
            // Below 33 this section is hidden, whatever state the button was given above.
            if (!SdkUtils.isAtLeast(33)) {
                findViewById(R.id.additional_setup_view_group_header).setVisibility(View.GONE);
                findViewById(R.id.additional_setup_view_group_post_notification).setVisibility(View.GONE);
            }
        } else {
            // isDestroyed needs API 17, so older devices check only isFinishing. A live activity
            // shows the guide; one that can no longer show dialogs is recreated.
            Activity currentActivity = activity;
            if (currentActivity != null
                    && (!SdkUtils.isAtLeast(17) || !currentActivity.isDestroyed())
                    && !currentActivity.isFinishing()) {
                showGuideDialog(false);
            } else recreate();
        }
    }

    /**
     * Sets up and displays guide dialog.
     *
     * @param firstRun   Is first run.
     */
    public final void showGuideDialog(boolean firstRun) {
        // Only a guide that is not a first run moves setupStep to 4, the state onResume watches to
        // dismiss it once mock location is allowed.
        if (!firstRun) setupStep = 4;
        guideDialog = new GuideDialog();
        guideDialog.firstRun = firstRun;
        // The guide can be cancelled only once the main layout exists. Before that it stays up
        // until onResume dismisses it.
        guideDialog.setCancelable(startButton != null);

        guideDialog.show(fragmentManager, GuideDialog.class.getSimpleName());
    }

    public final void showLocationPicker() {
        // Null when no location is saved yet, so the picker may get no initial location.
        LatLng lastLocation = getLastLocation();
        LocationPickerCallback callback = new LocationPickerCallback() {
            @Override
            public void onLocationPicked(LatLng latLng) {
                // Saved as getLastLocation reads it, and handed to a running service the way
                // saveSpeed hands on a speed.
                PrefUtils.putString(activity, "Pref.LastLatitude", String.valueOf(latLng.latitude));
                PrefUtils.putString(activity, "Pref.LastLongitude", String.valueOf(latLng.longitude));
                showCurrentLocation(latLng);
                // The bundle keys reuse the preference names, one key per coordinate.
                if (isServiceRunning()) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("Pref.LastLatitude", latLng.latitude);
                    bundle.putDouble("Pref.LastLongitude", latLng.longitude);
                    checkOverlayAndStart(bundle);
                }
            }
        };
        LocationPickerDialog picker = new LocationPickerDialog();
        picker.initialLocation = lastLocation;
        picker.callback = callback;
        picker.setStyle(DialogFragment.STYLE_NORMAL, picker.getTheme());
        picker.show(fragmentManager, LocationPickerDialog.class.getSimpleName());
    }

    /**
     * Stops the ticker thread started by setupUi. stopSignal is still null if setupUi never built
     * the layout.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (stopSignal != null) stopSignal.setValue(true);
    }

    /**
     * 361 lies outside both valid ranges (latitude ±90, longitude ±180), so it marks an unset
     * value. Either coordinate within 1e-14 of it makes the result null, which onClick relies on
     * to refuse a start.
     */
    public final LatLng getLastLocation() {
        double lat = PrefUtils.getDouble(this, "Pref.LastLatitude", 361d);
        double lng = PrefUtils.getDouble(this, "Pref.LastLongitude", 361d);
        if (Math.abs(lat - 361d) <= 1.0E-14d || Math.abs(lng - 361d) <= 1.0E-14d)
            return null;
        return new LatLng(lat, lng);
    }

    /**
     * true shows the Start label on green, and false shows Stop on red. Does nothing before the
     * layout exists.
     */
    public final void updateStartButton(boolean isStart) {
        if (startButton != null) {
            if (isStart) {
                startButton.setText(getResources().getString(R.string.start_controller));
                startButton.setBackgroundColor(ContextCompat.getColor(
                        this,
                        R.color.green_rounded_button_background)
                );
            } else {
                startButton.setText(getResources().getString(R.string.stop_controller));
                startButton.setBackgroundColor(ContextCompat.getColor(
                        this,
                        R.color.red_rounded_button_background)
                );
            }
        }
    }

    /**
     * While the service runs, back only moves the task to the background, so the activity is not
     * finished. Otherwise two presses within 2000 ms are needed, and the first records the time.
     * For example, a second press 1500 ms later exits, while one 2500 ms later shows the hint
     * again.
     */
    @Override
    public final void onBackPressed() {
        if (isServiceRunning()) {
            moveTaskToBack(true);
        } else {
            long dif = System.currentTimeMillis() - lastBackPressTime;
            if (dif < 2000L) {
                super.onBackPressed();
            } else {
                Toast.makeText(
                        this,
                        getResources().getString(R.string.message_back_again_to_exit),
                        Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
        }

    }

    /**
     * The start button toggles the service. When stopped, it validates the location and then the
     * speed, and each failure shows a dialog and returns before any permission check runs.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.select_location_view_group) {
            showLocationPicker();
        } else if (id == R.id.start_controller_btn) {
            if (!isServiceRunning()) {
                // A.1 First check latitude & longitude is valid
                LatLng lastLocation = getLastLocation();
                if (lastLocation == null) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setMessage(R.string.message_invalid_location);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            showLocationPicker();
                        }
                    });
                    builder.create().show();
                    return;
                }
                // A.2 Second check speed is valid
                float speed = PrefUtils.getFloat(this, "Pref.SpeedKPH", 0f);
                // Speed reads 0 when unset or when saveSpeed stored unparsable text as 0, so both
                // block a start. An exact comparison suffices because 0 is written as is.
                if (speed == 0f) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setMessage(R.string.message_invalid_speed);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            speedInput.requestFocus();
                        }
                    });
                    builder.create().show();
                    return;
                }
                // Check permission granted or not before service running
                checkOverlayAndStart(null);
            } else {
                // Stopping clears the flag that startControllerService set and resets the button
                // at once, without checking the service again.
                stopService(new Intent(this, ControllerService.class));
                PrefUtils.putBoolean(this, "Pref.IsRunningBeforeClosed", false);
                updateStartButton(true);
            }
        } else if (id == R.id.premium_upgrade_text_view || id == R.id.premium_view_group) {
            // The purchase dialog opens only for non-premium users and gets a title and the
            // resource id of the sku array.
            if (!application.isPremium) {
                Bundle args = new Bundle();
                args.putString("Key.Title", "Upgrade to premium");
                args.putInt("Key.SkuArrayResId", R.array.skus);
                PurchaseDialog purchaseDialog = new PurchaseDialog();
                purchaseDialog.setArguments(args);
                purchaseDialog.show(fragmentManager, PurchaseDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Maps each switch to its preference key. Three of them are also forwarded to a running
     * service, while auto start is only saved; unknown ids are ignored.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        logger.d("onCheckedChanged: " + isChecked);
        // Save service's settings
        String key;
        int id = buttonView.getId();
        if (id == R.id.auto_rotate_compass_switcher) {
            key = "Pref.AutoRotateCompass";
        } else if (id == R.id.lock_go_straight_switcher) {
            key = "Pref.LockGoStraight";
        } else if (id == R.id.auto_save_last_location_switch) {
            key = "Pref.AutoSaveLastLocation";
        } else if (id == R.id.auto_start_switch) {
            PrefUtils.putBoolean(this, "Pref.AutoStart", isChecked);
            return;
        } else {
            return;
        }
        PrefUtils.putBoolean(this, key, isChecked);
        notifyServiceSettingChanged(key, isChecked);
    }

    /**
     * Notify service a setting is changed.
     *
     * @param key   Setting key.
     * @param value Setting value.
     */
    public final void notifyServiceSettingChanged(String key, boolean value) {
        // Only a running service is told; the bundle carries just the changed key and takes the
        // same permission path as a start.
        if (isServiceRunning()) {
            Bundle args = new Bundle();
            args.putBoolean(key, value);
            checkOverlayAndStart(args);
        }
    }

    /**
     * Checks mock location and overlay permission, then starts the service.
     *
     * @param extras bundle.
     */
    public final void checkOverlayAndStart(Bundle extras) {
        // Order matters. The extras are parked first, then a normal install without mock-location
        // permission gets the guide and stops, while a system install skips that check. On API 23
        // and above a missing overlay permission opens the settings screen and returns. The result
        // goes to OverlayPermissionCallback. Only when everything passes does
        // requestLocationPermissions continue.
        pendingExtras = extras;
        // Check Mock location is running in controller apk
        if (!application.isSystemApp && !isMockLocationEnabled()) {
            showGuideDialog(false);
            return;
        }

        // Check permission granted
        boolean drawOverlayAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawOverlayAllowed = Settings.canDrawOverlays(activity);
            if (!drawOverlayAllowed) {
                // Ask the user to allow drawing over other apps
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                overlayPermissionLauncher.launch(i);
            }
        }
        if (drawOverlayAllowed) requestLocationPermissions();
    }

    /**
     * Requests only the location permissions not yet granted, using code 101, which
     * onRequestPermissionsResult answers. When both are already held it starts the service at
     * once.
     */
    public final void requestLocationPermissions() {
        List<String> needRequestPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            needRequestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            needRequestPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (needRequestPermissions.isEmpty()) {
            startControllerService();
        } else {
            ActivityCompat.requestPermissions(activity, needRequestPermissions.toArray(new String[0]), 101);
        }
    }

    /**
     * Start Controller Service.
     */
    public final void startControllerService() {
        // Start controller service
        Intent intent = new Intent(this, ControllerService.class);
        // Only a plain start, with no extras, moves the task to the background afterwards; a
        // settings update leaves the screen in front.
        if (pendingExtras != null) intent.putExtras(pendingExtras);
        if (SdkUtils.isAtLeast(26)) {
            // API 26 and above use startForegroundService, which obliges the service to call
            // startForeground soon after it starts.
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Records that the service was running; the stop branch in onClick clears it again.
        PrefUtils.putBoolean(this, "Pref.IsRunningBeforeClosed", true);
        // Minimize app controller after start service
        if (pendingExtras == null) moveTaskToBack(true);
    }

    /**
     * Acts only on API 27 and below. The move-to-system item is shown only while a move was chosen
     * and the app is not yet a system app. With no options menu yet, nothing happens.
     */
    public final void updateMenuVisibility() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) { // 8.1 and lower
            boolean visible = movingToSystemApp && !application.isSystemApp;
            Menu menu = optionsMenu;
            if (menu != null) {
                for (int i = 0, len = menu.size(); i < len; i++) {
                    MenuItem menuItem = menu.getItem(i);
                    if (menuItem.getItemId() == R.id.action_move_to_system_app) {
                        menuItem.setVisible(visible);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only code 101 is handled. The service starts only if no result is denied; otherwise a toast
     * explains why.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                boolean allow = true;
                int len = permissions.length;
                for (int i = 0; i < len; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        allow = false;
                        break;
                    }
                }
                if (allow) {
                    startControllerService();
                } else {
                    Toast.makeText(
                            activity,
                            R.string.message_permission_explanation,
                            Toast.LENGTH_SHORT
                    ).show();
                }
                break;
        }
    }

    /**
     * Needs both the layout and a location. Numbers are formatted with Locale.US rules, whatever
     * the device locale.
     */
    public final void showCurrentLocation(LatLng latLng) {
        if (locationView != null && latLng != null) {
            String text = String.format(Locale.US,
                    getString(R.string.latitude_longitude_text_format),
                    latLng.latitude,
                    latLng.longitude
            );
            locationView.setText(text);
        }
    }

    /**
     * Unparsable text, including an empty field, saves 0. Unlike saveSpeed, a zero altitude is
     * still forwarded to a running service when restartService is true.
     */
    public static void saveAltitude(MainActivity mainActivity, boolean restartService) {
        float altitude;
        try {
            altitude = Float.parseFloat(mainActivity.altitudeInput.getText().toString());
        } catch (NumberFormatException ignored) {
            altitude = 0;
        }
        PrefUtils.putString(mainActivity, "Pref.Altitude", String.valueOf(altitude));
        // Notify service alt value has been changed
        if (restartService && mainActivity.isServiceRunning()) {
            Bundle bundle = new Bundle();
            bundle.putFloat("Pref.Altitude", altitude);
            mainActivity.checkOverlayAndStart(bundle);
        }
    }

    /**
     * On API 23 and above it asks AppOpsManager whether this uid may use the mock-location op for
     * the package. Before that it reads the global mock_location secure setting, where any value
     * above 0 counts. Any exception returns false.
     */
    public final boolean isMockLocationEnabled() {
        boolean isMockLocation = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                isMockLocation = (appOpsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), "net.garnovan.android.gpsfakerunning") == AppOpsManager.MODE_ALLOWED);
            } else {
                isMockLocation = Settings.Secure.getInt(getContentResolver(), "mock_location", 0) > 0;
            }
        } catch (Exception e) {
            logger.d(e);
            return false;
        }
        return isMockLocation;
    }

    /**
     * Check service is running or not.
     *
     * @return true if running.
     */
    public final boolean isServiceRunning() {
        // Matches running services by class name; Integer.MAX_VALUE puts no limit on the list
        // size.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ControllerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unparsable or empty input stores 0. The mph label is kph times 0.62137, so 10 kph gives
     * 6.2137, printed through the speed_miles_per_hour format. Only a positive speed is forwarded
     * to a running service, so a field that is briefly empty while typing sends nothing.
     */
    public final void saveSpeed(boolean restartService) {
        float kph;
        try {
            kph = Float.parseFloat(speedInput.getText().toString());
        } catch (NumberFormatException e) {
            kph = 0;
        }
        // Save speed
        PrefUtils.putString(this, "Pref.SpeedKPH", String.valueOf(kph));
        // Show MPH
        mphView.setText(String.format(
                getResources().getString(R.string.speed_miles_per_hour),
                kph * 0.62137f)
        );
        // Notify service speed value has been changed
        if (restartService && kph > 0 && isServiceRunning()) {
            Bundle bundle = new Bundle();
            bundle.putFloat("Pref.SpeedKPH", kph);
            checkOverlayAndStart(bundle);
        }
    }

    /**
     * Lists /system/priv-app/ without root and looks for a line equal to the package name after
     * trimming. The regex splits on any run of CR or LF, so blank lines vanish; null output counts
     * as not installed.
     */
    public final boolean isInstalledAsSystemApp() {
        String checkCommand = String.format(Locale.US, "ls %s", "/system/priv-app/");
        String filesFound = ShellUtils.execute(checkCommand);
        logger.d("Command: " + checkCommand + " - Files: " + filesFound);
        if (filesFound != null) {
            String[] filesId = filesFound.split("[\\r\\n]+");
            for (String fileName : filesId) {
                fileName = fileName.trim();
                if (packageName.equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuVisibility();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();
        // Clearing the "don't ask" flag first makes promptMoveToSystem show its confirmation even
        // after an earlier No.
        if (id == R.id.action_move_to_system_app) {
            PrefUtils.putBoolean(activity, "Pref.DontAskMovingSystemApp", false);
            promptMoveToSystem(true);
            return true;
        } else if (id == R.id.action_guide) {
            // When mock location is already allowed the guide opens as a first run. That leaves
            // setupStep alone, so onResume does not dismiss it on its own.
            showGuideDialog(isMockLocationEnabled());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the root-grant result; movingToSystemApp feeds the menu visibility. With root and
     * no earlier refusal, step 3 shows a dialog that cannot be cancelled. OK starts
     * MoveToSystemTask, and No remembers the refusal and continues to setupUi(false). Without
     * root, or after a refusal, it goes straight to step 5.
     */
    public final void promptMoveToSystem(boolean enable) {
        movingToSystemApp = enable;
        if (enable && !PrefUtils.getBoolean(activity, "Pref.DontAskMovingSystemApp", false)) {
            setupStep = 3;
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.attention);
            builder.setMessage(R.string.message_moving_app_to_system_confirmation);
            builder.setCancelable(false);
            builder.setPositiveButton(
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MoveToSystemTask task = new MoveToSystemTask((MainActivity) activity);
                            task.execute();
                        }
                    });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PrefUtils.putBoolean(activity, "Pref.DontAskMovingSystemApp", true);
                    setupStep = 5;
                    setupUi(false);
                }
            });
            builder.create().show();
        } else {
            setupStep = 5;
            setupUi(false);
        }
    }

    /**
     * Copies the installed apk from /data/app into its own directory under /system/priv-app/ with
     * root shell commands and reports through onPostExecute. onCreate keeps showing the reboot
     * prompt until the boot time changes.
     */
    public final class MoveToSystemTask extends AsyncTask<Void, Void, Boolean> {

        public final MoveToSystemCallback listener;
        public final String systemAppDir;
        public final String apkFileName;

        public MoveToSystemTask(MainActivity listener) {
            this.listener = listener;
            // For example: /system/priv-app/net.garnovan.android.gpsfakerunning/ and
            // net.garnovan.android.gpsfakerunning.apk.
            systemAppDir = String.format(Locale.US, "%s%s/", "/system/priv-app/", packageName);
            apkFileName = String.format(Locale.US, "%s.apk", packageName);
        }

        @Override
        public final void onPreExecute() {
            progressDialog.setMessage(getString(R.string.message_moving_app_to_system));
            progressDialog.show();
        }

        @Override
        public final Boolean doInBackground(Void... voids) {
            logger.d("Move application to system directory");
            boolean isSuccess = false;

            try {
                // Check apk is exist
                String lsApkCommand = String.format(Locale.US, "ls %s", "/data/app/");

                // Lists /data/app/ as root. The install directory's name starts with the package
                // name, followed by a suffix.
                String apkFilesFound = ShellUtils.executeAsRoot(lsApkCommand);
                logger.d("lsUserAppCommand: " + lsApkCommand + ", output: " + apkFilesFound);

                String userAppDir = null;
                String userApkDir = null;
                if (apkFilesFound != null) {
                    String[] filesId = apkFilesFound.split("[\\r\\n]+");
                    for (String fileId : filesId) {
                        // The first /data/app entry starting with the package name is taken. For
                        // example, net.garnovan.android.gpsfakerunning-1 gives
                        // /data/app/net.garnovan.android.gpsfakerunning-1/base.apk.
                        if (fileId.startsWith(packageName)) {
                            userAppDir = String.format(Locale.US, "%s%s", "/data/app/", fileId.trim());
                            userApkDir = String.format(Locale.US, "%s/base.apk", userAppDir);
                            break;
                        }
                    }
                }

                // The user apk counts as present only when ls echoes its path exactly, as in
                // onCreate; otherwise nothing is changed and the task returns false.
                String lsApkCommand2 = String.format(Locale.US, "ls %s", userApkDir);
                String oldApkDir = ShellUtils.executeAsRoot(lsApkCommand2);
                logger.d("lsUserApkCommand: " + lsApkCommand2 + ", output: " + oldApkDir);
                if (oldApkDir.equals(userApkDir)) {
                    // Mount system read-write
                    String mountSystemCmd = "mount -o rw,remount,rw /system";
                    // /system is remounted read-write before mkdir. Both results are only logged,
                    // and a failure shows up later when the final ls check does not match.
                    String mountResult = ShellUtils.executeAsRoot(mountSystemCmd);
                    logger.d("Mount system read-write: " + mountResult);
                    // Make system app dir
                    String mdSystemAppDirCommand = String.format(Locale.US, "mkdir %s", systemAppDir);
                    String mdSystemAppResult = ShellUtils.executeAsRoot(mdSystemAppDirCommand);
                    logger.d("mdSystemAppDirCommand: " + mdSystemAppDirCommand + ", output: " + mdSystemAppResult);
                    String newApkDir = String.format(Locale.US, "%s%s", systemAppDir, apkFileName);
                    boolean isMoved = isInstalledAsSystemApp();
                    if (isMoved) {
                        // Move apk to system app dir
                        String moveApkCommand0 = String.format(Locale.US, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "cp -rp" : "mv -f") + " %s %s%s", userApkDir, systemAppDir, apkFileName);
                        // On API 23 and above the apk is copied with its attributes kept (cp -rp);
                        // below that it is moved (mv -f).
                        String moveApkResult0 = ShellUtils.executeAsRoot(moveApkCommand0);
                        logger.d("moveApkCommand0: " + moveApkCommand0 + ", output: " + moveApkResult0);
                        // Whatever the first command did, a plain cp also runs, followed by
                        // removal of the user apk only if that cp succeeded; the && chains both in
                        // one shell line.
                        String moveApkCommand1 = String.format(Locale.US, "cp %s %s%s && rm -r %s", userApkDir, systemAppDir, apkFileName, userApkDir);
                        String moveApkResult1 = ShellUtils.executeAsRoot(moveApkCommand1);
                        logger.d("moveApkCommand1: " + moveApkCommand1 + ", output: " + moveApkResult1);
                        // Chmod system app dir
                        String chmodSystemAppDirCommand = String.format(Locale.US, "chmod 755 %s", systemAppDir);
                        // 755 lets everyone enter the directory, and the 644 below lets everyone
                        // read the apk, with writes kept to the owner.
                        String chmodSystemAppDirResult = ShellUtils.executeAsRoot(chmodSystemAppDirCommand);
                        logger.d("chmodDirCommand: " + chmodSystemAppDirCommand + ", output: " + chmodSystemAppDirResult);
                        // Chmod apk
                        String chmodApkCommand = String.format(Locale.US, "chmod 644 %s%s", systemAppDir, apkFileName);
                        String chmodApkResult = ShellUtils.executeAsRoot(chmodApkCommand);
                        logger.d("chmodAppCommand: " + chmodApkCommand + ", output: " + chmodApkResult);
                        // Check apk
                        String checkApkCommand = String.format(Locale.US, "ls %s", newApkDir);
                        String checkApkResult = ShellUtils.executeAsRoot(checkApkCommand);
                        logger.d("apkPathCommand: " + checkApkCommand + ", output: " + checkApkResult);
                        // Success is decided only by ls echoing the new apk path exactly.
                        isSuccess = newApkDir.equals(checkApkResult);
                        if (isSuccess) {
                            // Remove old application
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                // Below API 23 the whole old install directory is removed, first
                                // with rm -r and then with rm -rf.
                                String rmAppPathCommand0 = String.format(Locale.US, "rm -r %s", userAppDir);
                                String rmAppPathResult0 = ShellUtils.executeAsRoot(rmAppPathCommand0);
                                logger.d("rmAppPathCommand0: " + rmAppPathCommand0 + ", output: " + rmAppPathResult0);
                                String rmAppPathCommand1 = String.format(Locale.US, "rm -rf %s", userAppDir);
                                String rmAppPathResult1 = ShellUtils.executeAsRoot(rmAppPathCommand1);
                                logger.d("rmAppPathCommand1: " + rmAppPathCommand1 + ", output: " + rmAppPathResult1);
                            }
                        }
                    } else {
                        isSuccess = false;
                    }
                }
            } catch (Exception e) {
                logger.e(e);
                isSuccess = false;
            }

            return isSuccess;
        }

        @Override
        public final void onPostExecute(Boolean moveSuccess) {
            progressDialog.dismiss();
            if (listener != null) {
                MainActivity mainActivity = (MainActivity) listener;
                if (moveSuccess) {
                    // Stores the wall-clock boot time, the same value onCreate recomputes, so the
                    // reboot prompt keeps appearing until a reboot changes it. commit writes
                    // synchronously, so the value is on disk before the user reboots.
                    long install = System.currentTimeMillis() - SystemClock.elapsedRealtime();
                    SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(mainActivity.activity);
                    SharedPreferences.Editor editor = pre.edit();
                    editor.putLong("Pref.SystemRebootTime", install);
                    editor.commit();
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mainActivity.activity);
                    builder.setTitle(R.string.attention);
                    builder.setMessage(R.string.message_request_reboot);
                    builder.setCancelable(false);
                    builder.create().show();
                } else {
                    // On failure setup continues as a normal app.
                    mainActivity.setupStep = 5;
                    mainActivity.setupUi(false);
                }
            }
        }
    }

    /**
     * Looks for an su binary on API below 23 only; from 23 on it returns false at once and the app
     * runs as a normal app. Four ways are tried in turn, each only when the ones before found
     * nothing: which-style commands, a stat per PATH entry, an ls per PATH entry and fixed file
     * locations.
     */
    public final class CheckRootAccessTask extends AsyncTask<Void, Void, Boolean> {

        public final RootCheckCallback callback;

        public CheckRootAccessTask(RootCheckCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onPreExecute() {
            progressDialog.setMessage(getString(R.string.message_initializing_application));
            progressDialog.show();
        }

        @Override
        public final Boolean doInBackground(Void... voids) {
            logger.d("Checking for root available");
            boolean hasRoot = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Check /sbin/su, /system/bin/su ...
                String[] whichCommands = new String[]{"command -v su", "type su", "/system/xbin/which su", "/system/bin/which su", "which su"};
                for (String commandStr : whichCommands) {
                    String commandReturn = ShellUtils.execute(commandStr);
                    // A command counts as a hit only when its output contains "/su" and does not
                    // contain "not found".
                    if (commandReturn != null && commandReturn.contains("/su") && !commandReturn.contains("not found")) {
                        hasRoot = true;
                        break;
                    }
                }
                if (!hasRoot) {
                    // Search su in every $PATH directory
                    ArrayList<String> suPaths = new ArrayList<>();
                    // Each PATH entry gets a trailing slash in both methods, so "dir" and "dir/"
                    // both become "dir/su".
                    List<String> pathEnv = Arrays.asList(System.getenv("PATH").split(":"));
                    String binName = "su";
                    m2_2.f("Checking for " + binName);
                    // First method: stat su in each directory
                    try {
                        for (String pathDir : pathEnv) {
                            if (!pathDir.endsWith("/")) {
                                pathDir = pathDir + "/";
                            }
                            s6.b_2 statCommand = new s6.b_2(new String[]{"stat " + pathDir + binName}, suPaths, pathDir);
                            m2_2.d(false).b(statCommand);
                            m2_2.c(m2_2.d(false), statCommand);
                        }
                        // Any entry in suPaths after the loop counts as root. An exception
                        // abandons this method, and the next one runs.
                        if (!suPaths.isEmpty()) hasRoot = true;
                    } catch (Exception e) {
                        m2_2.f(binName + " was not found, more information MAY be available with Debugging on.");
                    }
                    // ****************************************************
                    // Go through all $path/ locations and find su
                    // ****************************************************
                    if (!hasRoot) {
                        m2_2.f("Trying second method");
                        for (String pathDir : pathEnv) {
                            pathDir = (pathDir.endsWith("/") ? pathDir : pathDir + "/");
                            String pathToSu = pathDir + binName;
                            ArrayList<String> stdout = new ArrayList<>();
                            s6.a_2 lsCommand = new s6.a_2(new String[]{"ls " + " " + pathToSu}, stdout);
                            boolean found = false;
                            // break search leaves the block early, on a failed command or on a
                            // match. found stays false unless a listed line equals the full path.
                            search:
                            {
                                // List with the normal shell first
                                try {
                                    m2_2.d(false).b(lsCommand);
                                    m2_2.c(m2_2.d(false), lsCommand);
                                } catch (Exception e) {
                                    break search;
                                }
                                for (String fileName : stdout) {
                                    if (fileName.trim().equals(pathToSu)) {
                                        found = true;
                                        break search;
                                    }
                                }
                                // Then retry with the root shell
                                stdout.clear();
                                try {
                                    m2_2.d(true).b(lsCommand);
                                    m2_2.c(m2_2.d(true), lsCommand);
                                } catch (Exception e) {
                                    break search;
                                }
                                for (String fileName : new ArrayList<>(stdout)) {
                                    if (fileName.trim().equals(pathToSu)) {
                                        found = true;
                                        break search;
                                    }
                                }
                            }
                            if (found) { // If the file is found
                                m2_2.f(binName + " was found here: " + pathDir);
                                suPaths.add(pathDir);
                            } else {
                                m2_2.f(binName + " was NOT found here: " + pathDir);
                            }
                        }
                    }

                    // Only the list's size is read afterwards, so its order has no effect here.
                    Collections.reverse(suPaths);

                    hasRoot = suPaths.size() > 0;
                }

                if (!hasRoot) {
                    String locationOfSubinary = "su";
                    String[] fileLocations = new String[]{"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
                    for (String fileLocation : fileLocations) {
                        // The last attempt checks fixed locations through the file system without
                        // a shell, and existence alone counts.
                        File suBinary = new File(fileLocation + locationOfSubinary);
                        if (suBinary.exists()) {
                            hasRoot = true;
                            break;
                        }
                    }
                }
            } else {
                logger.d("Android M detected, use as normal app");
            }
            return hasRoot;
        }

        @Override
        public final void onPostExecute(Boolean hasRoot) {
            progressDialog.dismiss();
            logger.d("Root available: " + hasRoot);
            if (callback != null) {
                MainActivity mainActivity = (MainActivity) callback;
                // With su present, step 2 checks whether root is actually granted; without it,
                // setup goes on as a normal app.
                if (hasRoot) {
                    mainActivity.setupStep = 2;
                    mainActivity.new CheckRootGrantedTask(mainActivity).execute();
                } else {
                    mainActivity.setupStep = 5;
                    mainActivity.setupUi(false);
                }
            }
        }
    }

    /**
     * Decides whether root is actually usable and hands the answer to promptMoveToSystem.
     */
    public final class CheckRootGrantedTask extends AsyncTask<Void, Void, Boolean> {

        public final RootCheckCallback callback;

        public CheckRootGrantedTask(MainActivity callback) {
            this.callback = callback;
        }

        @Override
        public final void onPreExecute() {
            progressDialog.setMessage(getString(R.string.message_checking_root_access_available));
            progressDialog.show();
        }

        @Override
        public final Boolean doInBackground(Void... voids) {
            logger.d("Checking for root granted");
            boolean granted = false;
            // A set, so reply lines lose their order and duplicates merge; only whether any line
            // matches matters.
            HashSet<String> reply = new HashSet<>();
            try {
                m2_2.f("Checking for Root access");
                s6.c_2 idCommand = new s6.c_2(new String[]{"id"}, reply);
                u6.b_2.g(0).b(idCommand);
                m2_2.c(u6.b_2.g(0), idCommand);
                for (String line : reply) {
                    m2_2.f(line);
                    // The id command prints uid=0 for root, and the check ignores case.
                    if (line.toLowerCase().contains("uid=0")) {
                        m2_2.f("Access Given");
                        granted = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Get file list
            if (!granted) {
                // Fallback: list /data through the root shell. Root counts as granted only when
                // the output is non-empty and contains neither "denied" nor "not found".
                String output = ShellUtils.executeAsRoot("ls /data");
                granted = !TextUtils.isEmpty(output)
                        && !output.contains("denied")
                        && !output.contains("not found");
            }

            return granted;
        }

        @Override
        public final void onPostExecute(Boolean granted) {
            progressDialog.dismiss();
            // The result is passed on either way; false makes promptMoveToSystem skip the move
            // prompt and build the UI.
            if (callback != null) {
                ((MainActivity) callback).promptMoveToSystem(granted);
            }
        }
    }
}
