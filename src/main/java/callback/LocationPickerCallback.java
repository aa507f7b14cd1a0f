/*
 * Carries a typed start point from LocationPickerDialog back to whoever opened it.
 */
package callback;

import com.google.android.gms.maps.model.LatLng;

/**
 * Told the place that the user picked in LocationPickerDialog.
 */
public interface LocationPickerCallback {

    void onLocationPicked(LatLng latLng);
}
