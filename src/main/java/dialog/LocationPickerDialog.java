/*
 * Asks for a latitude and a longitude in two text fields, filled in from initialLocation when it
 * is given. OK is wired in onStart so that it can parse both fields and pass a LatLng to callback
 * only when both hold numbers. Cancel just closes. callback must be set before OK is pressed.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import callback.LocationPickerCallback;

import com.google.android.gms.maps.model.LatLng;

import net.garnovan.android.gpsfakerunning.R;

/**
 * Lets the user type the start point. OK hands it to the callback; a field that holds no number
 * keeps the dialog open with an error on it.
 */
public class LocationPickerDialog extends DialogFragment {

    /** Fills the fields when set. */
    public LatLng initialLocation;
    /**
     * Called once for each accepted OK, just before the dialog closes.
     */
    public LocationPickerCallback callback;

    private EditText latitudeInput;
    private EditText longitudeInput;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent, because the alert dialog supplies the container through
        // setView.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_location_picker, null);
        latitudeInput = view.findViewById(R.id.latitude_input);
        longitudeInput = view.findViewById(R.id.longitude_input);
        // The fields are filled only when the dialog is created, so setting initialLocation later
        // has no effect on an open dialog.
        if (initialLocation != null) {
            latitudeInput.setText(String.valueOf(initialLocation.latitude));
            longitudeInput.setText(String.valueOf(initialLocation.longitude));
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.start_location)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here and not on the builder, so that a refused entry keeps the dialog open.
        ((AlertDialog) requireDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are parsed before the check, so two bad fields both show their error
                // at once.
                Double latitude = parse(latitudeInput);
                Double longitude = parse(longitudeInput);
                if (latitude != null && longitude != null) {
                    callback.onLocationPicked(new LatLng(latitude, longitude));
                    dismiss();
                }
            }
        });
    }

    /** The number in the field, or null with an error on the field. */
    private Double parse(EditText input) {
        try {
            // Example: "12.5" parses, while "12,5" or an empty field throws and the entry is
            // refused.
            return Double.parseDouble(input.getText().toString());
        } catch (NumberFormatException e) {
            input.setError(getString(R.string.message_invalid_number));
            return null;
        }
    }
}
