package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad request (the SDK is not served).
 */
public final class AdRequest {

    public static final class Builder {

        /**
         * Builds an empty request; the SDK's builder also takes targeting options.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
