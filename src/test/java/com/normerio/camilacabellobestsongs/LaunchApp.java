/*
 * Launches the activity that the manifest names for the launcher, with a Host supplying its
 * services, and saves what it shows. It lays the window out at 1080 by 1920, draws it into a
 * bitmap, and writes a PNG to the file named by the screenshot system property, or to
 * target/screenshot.png.
 */
package com.normerio.camilacabellobestsongs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would: the activity that the manifest names for the launcher,
 * with the host running its services. Writes a screenshot to target/screenshot.png (or the file
 * that -Dscreenshot names). Run with: mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp
{
    @Test
    public void launch() throws Exception
    {
        Host host = new Host();
        // The launcher intent is read from the package manager, so the test follows whichever
        // activity the manifest declares.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs after setup so that the starts and binds the activity made while starting are
        // served before drawing.
        host.run();

        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly the bitmap's size so that the drawing
        // fills the 1080 by 1920 image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try(FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
