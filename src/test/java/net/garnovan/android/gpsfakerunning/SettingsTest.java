/*
 * Checks the main screen's settings: places typed into LocationPickerDialog, and the speed and
 * altitude fields, which must reach both the display and the stored preferences. Every place goes
 * through one helper that opens the picker, fills it and presses OK, after which the checks read
 * the activity's location view and getLastLocation.
 */
package net.garnovan.android.gpsfakerunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

import dialog.LocationPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.PrefUtils;

/** The start point, the altitude and the speed. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachPickedPlaceShowsAndIsSaved() {
        MainActivity activity = Host.launch(true).get();
        // Coordinates show with six decimals, and the stored point equals the typed one.
        pick(activity, "48.8584", "2.2945");
        assertEquals("48.858400, 2.294500", activity.locationView.getText().toString());
        assertEquals(new LatLng(48.8584, 2.2945), activity.getLastLocation());

        // A second pick replaces the first, negative values included, and OK closes the dialog.
        AlertDialog dialog = pick(activity, "-33.8568", "151.2153");
        assertEquals("-33.856800, 151.215300", activity.locationView.getText().toString());
        assertEquals(new LatLng(-33.8568, 151.2153), activity.getLastLocation());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anEmptyLatitudeIsRefused() {
        MainActivity activity = Host.launch(true).get();
        // An empty latitude keeps the dialog open with an error on that field, and nothing is
        // stored, so getLastLocation stays null.
        AlertDialog dialog = pick(activity, "", "2.2945");
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.<EditText>findViewById(R.id.latitude_input).getError());
        assertNull(activity.getLastLocation());
    }

    @Test
    public void typedSpeedAndAltitudeAreSaved() {
        MainActivity activity = Host.launch(true).get();
        // 10 km/h shows as 6.21 mph (10 / 1.609344 = 6.2137, two decimals), and the km/h value is
        // stored as soon as the text changes.
        activity.speedInput.setText("10");
        assertEquals("6.21 mph", activity.mphView.getText().toString());
        assertEquals(10f, PrefUtils.getFloat(activity, "Pref.SpeedKPH", 0f), 0f);
        // Altitude is stored as a float read from the text, here exactly 123.5.
        activity.altitudeInput.setText("123.5");
        assertEquals(123.5f, PrefUtils.getFloat(activity, "Pref.Altitude", 0f), 0f);
    }

    /** Opens the picker from the main screen, types the place and presses OK. */
    private static AlertDialog pick(MainActivity activity, String latitude, String longitude) {
        // The picker is found by its fragment tag only after the looper has run.
        activity.findViewById(R.id.select_location_view_group).performClick();
        Host.idle();
        LocationPickerDialog picker = (LocationPickerDialog) activity.fragmentManager.findFragmentByTag("LocationPickerDialog");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        dialog.<EditText>findViewById(R.id.latitude_input).setText(latitude);
        dialog.<EditText>findViewById(R.id.longitude_input).setText(longitude);
        // OK goes through the dialog's own button so the picker's checks run; the looper is
        // drained again for its result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        return dialog;
    }
}
