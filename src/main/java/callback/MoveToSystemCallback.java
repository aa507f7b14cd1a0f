/*
 * Lets the code that tries the move fall back to a normal setup.
 */
package callback;

/**
 * Told when the move to a system app failed, so that the app goes on as a normal install.
 */
public interface MoveToSystemCallback {

    void setupUi(boolean isCreate);
}
