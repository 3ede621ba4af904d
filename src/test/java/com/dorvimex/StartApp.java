/*
 * Starts the app as a runnable program under the test runner: it stubs all four backend services
 * and quiets a library's start-up. It then launches whichever activity the package manager reports
 * as the launcher, so the class is looked up from the manifest and is not hard-coded. The decor
 * view is laid out at a fixed 480 by 800, drawn with native graphics into a bitmap saved as a PNG,
 * and every visible non-empty text in the view tree is printed.
 */
package com.dorvimex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (the README's start command, not one of the tests): starts the stand-in servers,
 * runs the manifest's launcher activity, saves target/screens/start.png of its window and prints the
 * texts on it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.stub("backend", TestSupport.BACKEND);
        TestSupport.stub("s3", TestSupport.S3);
        TestSupport.stub("camera", TestSupport.CAMERA);
        TestSupport.stub("media", TestSupport.MEDIA);
        TestSupport.quietFacebook();
        // Asks the package manager for the package's launch intent, so the activity started is the
        // one the manifest marks as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed in, so the activity receives the same intent a launcher
        // would send.
        Activity activity = Robolectric.buildActivity(type, launch).setup().visible().get();

        View window = activity.getWindow().getDecorView();
        // Exact measure specs force a 480 by 800 layout, matching the bitmap size, whatever size
        // the window has.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File screens = new File("target/screens");
        screens.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screens, "start.png"))) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getSimpleName() + ", screen saved as target/screens/start.png, texts:");
        printTexts(window);
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first walk in child order, so the texts are printed in the order of the view
            // tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
