package com.google.android.gms.internal.ads;

/**
 * Stand-in for the ads SDK's switches for initialising in the background (the SDK is not
 * served): both off, so it initialises on the calling thread.
 */
public final class cm {

    public static final cm a = new cm();
    public static final cm b = new cm();

    public Object d() {
        return Boolean.FALSE;
    }
}
