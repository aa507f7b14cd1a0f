package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the ads SDK's listener for the end of initialisation (the SDK is not served).
 */
public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
