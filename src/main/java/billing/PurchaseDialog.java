/*
 * Shows one button per SKU from a string-array resource named in the arguments, and a tap starts
 * that purchase. BillingService reports back through onPurchaseResult. An unpaid result shows a
 * toast. A paid one appends the SKU to a comma-separated preference and recreates the activity, so
 * its setup reads the new list.
 */
package billing;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.garnovan.android.gpsfakerunning.R;

import store.BillingService;

import util.PrefUtils;

/**
 * Offers the SKUs of the string array in "Key.SkuArrayResId" under the title in "Key.Title", a
 * button each. A bought SKU is added to "Pref.PurchasedList" and the activity is recreated, so
 * that its setup unlocks premium.
 */
public class PurchaseDialog extends DialogFragment implements BillingService.PurchaseListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout buttons = new LinearLayout(requireContext());
        buttons.setOrientation(LinearLayout.VERTICAL);
        // Each pass of the loop declares a new final sku, so every button's listener keeps its own
        // value.
        for (final String sku : getResources().getStringArray(args.getInt("Key.SkuArrayResId"))) {
            Button button = new Button(requireContext());
            button.setText(sku);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BillingService.purchase(sku, PurchaseDialog.this);
                }
            });
            buttons.addView(button);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("Key.Title"))
                .setView(buttons)
                .create();
    }

    @Override
    public void onPurchaseResult(String sku, boolean paid) {
        if (!paid) {
            Toast.makeText(requireContext(), R.string.message_purchase_not_completed, Toast.LENGTH_SHORT).show();
            return;
        }
        // This reads the same default preferences that PrefUtils writes. Entries are joined with
        // commas: an empty list plus "a" gives "a", and "a" plus "b" gives "a,b".
        String purchased = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("Pref.PurchasedList", "");
        PrefUtils.putString(requireContext(), "Pref.PurchasedList", purchased.isEmpty() ? sku : purchased + "," + sku);
        // The dialog is dismissed first so that the fragment manager does not restore it into the
        // recreated activity.
        dismiss();
        requireActivity().recreate();
    }
}
