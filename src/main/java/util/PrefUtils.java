/*
 * Reads and writes the default shared preferences. Booleans and strings are stored as their own
 * types, while numbers are stored as strings and parsed on the way back. A missing or unparseable
 * number therefore falls back to the given default.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences. Numbers are stored as text with putString and read back
 * with getFloat and getDouble.
 */
public final class PrefUtils {

    private PrefUtils() {
    }

    /**
     * Fetched on every call, so every helper works on the same default preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply writes in the background, but the new value is visible to readers in this process
        // at once.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** The number stored as text under key, or defValue when there is none or it is no number. */
    public static float getFloat(Context context, String key, float defValue) {
        try {
            String value = prefs(context).getString(key, null);
            // The null default tells a missing key apart from a stored value. Example: "10.5"
            // gives 10.5f, and "abc" gives defValue.
            return value == null ? defValue : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /** The number stored as text under key, or defValue when there is none or it is no number. */
    public static double getDouble(Context context, String key, double defValue) {
        try {
            String value = prefs(context).getString(key, null);
            // Works like getFloat but in double precision, which the stored coordinates need.
            return value == null ? defValue : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
