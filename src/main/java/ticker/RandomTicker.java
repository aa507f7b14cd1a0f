/*
 * One shared source of jittered delays for the main screen's refresh loop.
 */
package ticker;

import java.util.Random;

/**
 * Paces the refresh of the main screen: about a second between ticks, a little different each
 * time.
 */
public enum RandomTicker {
    INSTANCE;

    private final Random random = new Random();

    /** The wait before the next tick, from 800 to 1200 ms. */
    public long nextDelayMillis() {
        // nextInt(401) gives 0 to 400, so the result runs from 800 to 1200 inclusive.
        return 800 + random.nextInt(401);
    }
}
