package com.google.android.gms.internal.ads;

/**
 * Stand-in for the ads SDK's adapter creator (the SDK is not served); there are no adapters.
 */
public final class iu {
}
