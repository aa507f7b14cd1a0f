package b3;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;

/**
 * Stand-in for the ads SDK's listener for the end of initialisation (the SDK is not served): marks
 * the settings manager initialised and calls each queued listener.
 */
public final class s2_2 {

    private final t2_2 settings;

    public s2_2(t2_2 settings) {
        this.settings = settings;
    }

    public void a() {
        ArrayList<OnInitializationCompleteListener> listeners;
        synchronized (settings.a) {
            settings.c = false;
            settings.d = true;
            listeners = new ArrayList<>(settings.b);
            settings.b.clear();
        }
        for (OnInitializationCompleteListener listener : listeners) {
            listener.onInitializationComplete(settings.b());
        }
    }
}
