package b3;

import android.content.Context;

/**
 * Stand-in for the ads SDK's task that initialises on its second executor (the SDK is not served).
 */
public final class r2_2 extends q2_2 {

    public r2_2(t2_2 settings, Context context) {
        super(settings, context);
    }
}
