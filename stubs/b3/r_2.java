package b3;

import com.google.android.gms.internal.ads.tk;

/**
 * Stand-in for the ads SDK's holder of its flag reader (the SDK is not served).
 */
public final class r_2 {

    public static final r_2 d = new r_2();

    public final Flags c = new Flags();

    public static final class Flags {

        /** The value of a flag. */
        public Object a(tk flag) {
            return flag.value;
        }
    }
}
