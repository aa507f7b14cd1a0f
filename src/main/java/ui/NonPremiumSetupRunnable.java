/*
 * Runs the setup of the main screen for a user who is not premium. It shows the upgrade text and,
 * when showAds is true, makes the banner visible and loads an ad into it.
 */
package ui;

import android.view.View;

import com.google.android.gms.ads.AdRequest;

import net.garnovan.android.gpsfakerunning.MainActivity;
import net.garnovan.android.gpsfakerunning.R;

/**
 * Sets up the main screen for a user who is not premium: the upgrade text stays, and with showAds
 * the banner shows an ad.
 */
public class NonPremiumSetupRunnable implements Runnable {

    private final MainActivity activity;
    private final boolean showAds;

    public NonPremiumSetupRunnable(MainActivity activity, boolean showAds) {
        this.activity = activity;
        this.showAds = showAds;
    }

    @Override
    public void run() {
        activity.findViewById(R.id.premium_upgrade_text_view).setVisibility(View.VISIBLE);
        if (showAds) {
            // Stored on the activity, so that once this has run with ads on, activity.adView holds
            // the banner.
            activity.adView = activity.findViewById(R.id.ad_view);
            activity.adView.setVisibility(View.VISIBLE);
            activity.adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
