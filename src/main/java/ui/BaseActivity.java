/*
 * Base for the app's activities: it fills the shared fields in onCreate and keeps the options menu
 * once it is built.
 */
package ui;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import net.garnovan.android.gpsfakerunning.MainApplication;

import util.Logger;

/**
 * The app's activities: the fields that they share, set before the activity is created.
 */
public class BaseActivity extends AppCompatActivity {

    public BaseActivity activity;
    public MainApplication application;
    public Logger logger;
    public FragmentManager fragmentManager;
    /** The options menu once it is created, else null. */
    public Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        application = (MainApplication) getApplication();
        logger = new Logger(getClass().getSimpleName());
        fragmentManager = getSupportFragmentManager();
        // The fields are filled before super.onCreate, during which saved fragments are restored,
        // so those fragments and subclass code can already use them.
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that code outside this callback can reach menu items later.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }
}
