package b3;

import android.content.Context;

/**
 * Stand-in for the ads SDK's task that initialises on another thread (the SDK is not served).
 */
public class q2_2 implements Runnable {

    private final t2_2 settings;
    private final Context context;

    public q2_2(t2_2 settings, Context context) {
        this.settings = settings;
        this.context = context;
    }

    @Override
    public void run() {
        settings.e(context);
    }
}
