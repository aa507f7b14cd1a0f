package b3;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.internal.ads.iu;

import java.util.ArrayList;

/**
 * Stand-in for the ads SDK's settings manager, which is not served: the fields and methods that
 * MainActivity uses. Its initialisation completes at once and calls the queued listeners.
 */
public final class t2_2 {

    private static t2_2 instance;

    /** Lock for b, c and d. */
    public final Object a = new Object();
    /** Listeners waiting for the end of initialisation. */
    public final ArrayList<OnInitializationCompleteListener> b = new ArrayList<>();
    /** Initialising. */
    public boolean c;
    /** Initialised. */
    public boolean d;
    /** Lock for the initialisation itself. */
    public final Object e = new Object();
    /** The SDK's client, made by a(). */
    public Client f;

    public static synchronized t2_2 c() {
        if (instance == null) instance = new t2_2();
        return instance;
    }

    /** The status once initialised. */
    public InitializationStatus b() {
        return new InitializationStatus();
    }

    /** Makes the client. */
    public void a(Context context) {
        if (f == null) f = new Client();
    }

    /** Initialises: the client tells the listener that T0 gave it. */
    public void e(Context context) {
        f.listener.a();
    }

    /** The SDK's client. */
    public static final class Client {

        private s2_2 listener;

        /** Sets the listener for the end of initialisation. */
        public void T0(s2_2 listener) {
            this.listener = listener;
        }

        /** Sets the adapter creator; the stand-in has no adapters. */
        public void d1(iu adapterCreator) {
        }
    }
}
