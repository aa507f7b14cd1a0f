/*
 * A LinkClickListener fixed to the privacy_policy_url string resource.
 */
package ui;

import android.app.Activity;

import net.garnovan.android.gpsfakerunning.R;

/**
 * Opens the privacy policy.
 */
public class PrivacyPolicyClickListener extends LinkClickListener {

    public PrivacyPolicyClickListener(Activity activity) {
        super(activity, R.string.privacy_policy_url);
    }
}
