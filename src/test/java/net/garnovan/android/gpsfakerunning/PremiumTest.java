/*
 * Checks the premium purchase from the upgrade text through the purchase dialog to BillingService,
 * whose answer is unpaid unless a test switches it. An unpaid answer must leave the banner and the
 * locked switches as they were. A paid one must turn the premium switches on and remove the
 * banner.
 */
package net.garnovan.android.gpsfakerunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import store.BillingService;

/** The upgrade to premium, and the free version's banner. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Test
    public void freeUserSeesTheBannerAndAnUnpaidPurchaseUnlocksNothing() {
        MainActivity activity = Host.launch(true).get();
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
        LinearLayout buttons = openPurchaseDialog(activity);
        // The dialog lists one button per SKU, in this order: index 0 premium, index 1
        // premium_support.
        assertEquals(2, buttons.getChildCount());
        assertEquals("premium", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals("premium_support", ((Button) buttons.getChildAt(1)).getText().toString());

        // Buying premium gets the unpaid answer: a toast reports the purchase as not completed and
        // premium stays off.
        buttons.getChildAt(0).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.message_purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.auto_start_switch).isEnabled());
        assertFalse(activity.application.isPremium);
    }

    @Test
    public void paidPurchaseUnlocksPremiumAfterTheRecreate() {
        ActivityController<MainActivity> controller = Host.launch(true);
        // The billing answer is switched only around the click and reset in finally, since the
        // static flag would otherwise reach other tests.
        BillingService.setAnswerPaid(true);
        try {
            openPurchaseDialog(controller.get()).getChildAt(1).performClick();
            Host.idle();
        } finally {
            BillingService.setAnswerPaid(false);
        }
        // Read again from the controller once the looper has run the purchase result.
        MainActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.auto_start_switch).isEnabled());
        assertTrue(activity.findViewById(R.id.auto_save_last_location_switch).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.premium_upgrade_text_view).getVisibility());
        // Premium drops the adView reference and hides the banner's layout slot.
        assertNull(activity.adView);
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
    }

    /** Taps the upgrade text and returns the purchase dialog's SKU buttons. */
    private static LinearLayout openPurchaseDialog(MainActivity activity) {
        activity.findViewById(R.id.premium_upgrade_text_view).performClick();
        Host.idle();
        DialogFragment dialog = (DialogFragment) activity.fragmentManager.findFragmentByTag("PurchaseDialog");
        // The dialog's custom area holds a LinearLayout whose children are the SKU buttons;
        // requireDialog throws if the fragment has no dialog yet.
        return (LinearLayout) dialog.requireDialog().<ViewGroup>findViewById(R.id.custom).getChildAt(0);
    }
}
