/*
 * Starts the real activity under Robolectric with native drawing, after optionally seeding sign-in
 * data in shared preferences. It then alternately drains the main looper and sleeps until
 * Config.LAST_WEB_DATE is non-zero (and, when an email was given, Config._LOGGED is true) or 20
 * seconds pass. Finally it renders the decor view into a PNG and walks the view tree depth-first
 * to print texts.
 */
package com.obveza.simoneesposito.netcomgroup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (not a test): launches MainActivity as a device would, lets its start-up finish,
 * saves the screen as target/screen.png and prints the texts it shows. With -Demail=... and
 * -Dpassword=... those credentials are saved first, as a previous sign-in leaves them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String email = System.getProperty("email");
        if (email != null) {
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                    .putString(context.getString(R.string.SAVED_MAIL), email)
                    .putString(context.getString(R.string.SAVED_PASSWORD), System.getProperty("password"))
                    .commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The deadline uses the wall clock, not Robolectric's, because the awaited work runs on
        // other threads.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (Config.LAST_WEB_DATE == 0 || (email != null && !Config._LOGGED))) {
            // Results posted to the main looper run only when it is idled, so each pass drains it;
            // the 50 ms sleep lets other threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Runs anything posted after the last pass, including when the loop ended on the deadline.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Width and height come from the laid-out decor view; a zero size would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/screen.png; texts shown:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden texts are
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
