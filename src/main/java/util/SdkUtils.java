/*
 * Compares the device's Build.VERSION.SDK_INT with a given API level; an equal level counts as at
 * least.
 */
package util;

import android.os.Build;

public final class SdkUtils {

    private SdkUtils() {
    }

    /** Whether the phone runs this API level or a later one. */
    public static boolean isAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }
}
