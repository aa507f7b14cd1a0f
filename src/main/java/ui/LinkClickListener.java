/*
 * Turns a string resource that holds an address into a view intent on click.
 */
package ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the address in a string resource.
 */
public class LinkClickListener implements View.OnClickListener {

    private final Activity activity;
    private final int urlResId;

    public LinkClickListener(Activity activity, int urlResId) {
        this.activity = activity;
        this.urlResId = urlResId;
    }

    @Override
    public void onClick(View v) {
        // The resource is read on each click, so the string follows the current configuration.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(urlResId))));
    }
}
