package com.google.android.gms.internal.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK's flags (the SDK is not served). Each keeps its default.
 */
public final class tk {

    /** Initialise off the calling thread. */
    public static final tk N8 = new tk(Boolean.FALSE);

    public final Object value;

    private tk(Object value) {
        this.value = value;
    }

    /** Loads the flags; the stand-in has none to load. */
    public static void a(Context context) {
    }
}
