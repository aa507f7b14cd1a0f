/*
 * Writes a debug log line when the mobile ads SDK finishes initialising, without reading the
 * status it is given.
 */
package ui;

import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Logs the end of the ads SDK's initialisation.
 */
public class AdsInitListener implements OnInitializationCompleteListener {

    @Override
    public void onInitializationComplete(InitializationStatus status) {
        Log.d("AdsInitListener", "Mobile ads initialized");
    }
}
