package store;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here: it answers every
 * purchase as not paid. Only a test's own call to setAnswerPaid(true) makes it answer paid.
 */
public final class BillingService {

    public interface PurchaseListener {

        void onPurchaseResult(String sku, boolean paid);
    }

    private static boolean answerPaid;

    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /** Asks the store to buy the SKU; the listener gets the answer. */
    public static void purchase(String sku, PurchaseListener listener) {
        listener.onPurchaseResult(sku, answerPaid);
    }
}
