/*
 * Robolectric test that starts the app the way the launcher would and saves a PNG of the first
 * screen. StandIns.start runs before the activity so that anything the activity reaches at startup
 * is already running. The main activity is found from the package's launch intent, so the test
 * follows whichever activity the manifest marks as the launcher.
 */
package jp.co.dradeza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher's intent with the stand-ins running, and a picture of the screen in target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Native graphics mode is set on the class so that the drawing below produces real pixels.
     */
    @Test
    public void start() throws Exception {
        StandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A missing launcher entry would make launch null and fail the test at this line.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and layout, so the decor view has a real width and
        // height to draw.
        View screen = Robolectric.buildActivity(main, launch).setup().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality value does not matter for PNG, which is lossless. The relative path
            // resolves against the test's working directory, so the target folder must already
            // exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + main.getName() + " written to target/screen.png");
    }
}
