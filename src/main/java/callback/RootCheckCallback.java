/*
 * Reports the outcome of the root checks to the screen that offers the move.
 */
package callback;

/**
 * Told the end of the root checks: whether root was granted, so that the move to a system app may
 * be offered.
 */
public interface RootCheckCallback {

    void promptMoveToSystem(boolean enable);
}
