/*
 * Follows the chain of activities launched from the splash screen by building each started
 * intent's class in turn. It then renders the last activity into a 720 by 1280 bitmap and prints
 * its texts. The loop takes at most five hops and stops early when an activity starts nothing. The
 * server is stopped at the end.
 */
package com.landaza.generic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.landaza.generic.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app (README: mvn -q test -Dtest=AppStart): the API stand-in on localhost, the
 * launcher activity under Robolectric as the host, then each activity it opens until the app
 * settles. Prints the activity that shows and its texts, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.reset();
        Activity activity = Robolectric.setupActivity(SplashScreenActivity.class);
        for (int step = 0; step < 5; step++) {
            // A new effectively final copy on each pass, because the lambda cannot capture
            // activity, which is reassigned.
            Activity current = activity;
            TestSupport.settle(() -> shadowOf(current).peekNextStartedActivity() != null);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // Passes the started intent into the build, so its extras reach the new activity the
            // same way they would on a device.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        TestSupport.settle(() -> false);

        View root = activity.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360 by 640 dp screen at xhdpi's factor of 2, so the
        // screenshot matches the qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes the draw produce real pixels in the bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + activity.getClass().getSimpleName() + " (target/screenshot.png):\n" + TestSupport.texts(root));
        TestSupport.stopServer();
    }
}
