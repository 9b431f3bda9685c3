/*
 * Launches the app's launcher activity under Robolectric, the way the system would, then prints
 * the visible text on its screen and saves a PNG picture of it. A local distance-matrix server is
 * started first, and its URL is handed to the app through a system property. The finally block
 * stops the server even when the launch throws.
 */
package com.design.rdev.iamdating;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.DistanceMatrixServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host here, Robolectric. It points the app at the stand-ins, launches
 * the launcher activity as the system would, prints what the screen shows and saves a picture of it
 * to target/app-start.png. Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        DistanceMatrixServer distances = new DistanceMatrixServer();
        // The app reads this system property to find the distance-matrix server's request URL.
        System.setProperty("distance_matrix_url", distances.requestUrl());
        try {
            AppTestBase.startFacebookSdk();
            Application app = RuntimeEnvironment.getApplication();
            // The launch intent is found the same way a home screen finds it, from the package's
            // launcher entry, so the test names no activity itself.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            // Idles the main looper so that work posted during setup has run before the screen is
            // read.
            shadowOf(Looper.getMainLooper()).idle();

            View root = screen.getWindow().getDecorView();
            System.out.println("Started " + launcher.getSimpleName() + ": " + screen.getTitle());
            print(root, "  ");
            save(root, new File("target/app-start.png"));
        } finally {
            distances.stop();
        }
    }

    private static void print(View view, String indent) {
        // A view that is GONE or INVISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children keep the same indent, so the output is a flat list of text views in tree
            // order.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private static void save(View root, File file) {
        try {
            // Uses the root's laid-out size; drawing needs native graphics, which the class's
            // GraphicsMode asks for.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No picture: native graphics did not draw here (" + e + ")");
        }
    }
}
