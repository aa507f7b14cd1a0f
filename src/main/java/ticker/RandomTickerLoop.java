/*
 * Loops on its own thread: it sleeps for a jittered delay, checks the stop signal, then posts the
 * tick to the handler's thread.
 */
package ticker;

import android.os.Handler;

import androidx.lifecycle.LiveData;

/**
 * Posts the tick through the handler after each wait that the ticker gives, until the stop signal
 * is true.
 */
public class RandomTickerLoop implements Runnable {

    private final LiveData<Boolean> stopSignal;
    private final RandomTicker ticker;
    private final Handler handler;
    private final Runnable tick;

    public RandomTickerLoop(LiveData<Boolean> stopSignal, RandomTicker ticker, Handler handler, Runnable tick) {
        this.stopSignal = stopSignal;
        this.ticker = ticker;
        this.handler = handler;
        this.tick = tick;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // This loop sleeps, so it must not run on the handler's thread, or the posted
                // ticks would wait until the loop ends.
                Thread.sleep(ticker.nextDelayMillis());
            } catch (InterruptedException e) {
                // Interrupting the thread ends the loop at once.
                return;
            }
            // Checked after the wait, so a stop set during a sleep skips that tick. A null value
            // counts as not stopped.
            if (Boolean.TRUE.equals(stopSignal.getValue())) {
                return;
            }
            handler.post(tick);
        }
    }
}
