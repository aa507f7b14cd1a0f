/*
 * Renders the launched activity's window, and any dialog over it, into one bitmap so the first
 * screen can be looked at as an image. Host.launch sets the mock-location setting from the
 * app.mockAllowed system property before the activity is built, so the property has to be given
 * when the JVM starts.
 */
package net.garnovan.android.gpsfakerunning;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: opens MainActivity from its launcher intent under Robolectric, as a
 * new user does, and saves a PNG of what shows under target/. With -Dapp.mockAllowed=true the
 * phone already allows mock locations for the app, so the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppHost {

    @Test
    public void start() throws Exception {
        boolean mockAllowed = Boolean.getBoolean("app.mockAllowed");
        MainActivity activity = Host.launch(mockAllowed).get();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size as laid out for the w360dp-h720dp configuration.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A dialog has a window of its own, so drawing the activity's decor view leaves it out and
        // it is drawn on top here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Dims the screen with black at alpha 128 of 255, then centres the dialog: a dialog
            // 300 wide on a screen 360 wide shifts by 30.
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // Separate names keep the two runs from overwriting each other; FileOutputStream throws if
        // the target folder does not exist.
        File png = new File("target", mockAllowed ? "start-mock-allowed.png" : "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
