/*
 * Points the app at a local server through system properties, then follows the app's start from
 * the launcher activity, building each activity that the shown one starts until none starts within
 * five seconds. The last activity built is the one that is drawn and whose texts printTexts walks.
 */
package com.landadex.enel.carsharing;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the README start: starts the stand-in server, launches the manifest's launcher
 * activity under Robolectric, follows the screens it starts as a phone would, then writes what the
 * screen shows to target/screenshots/start.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("carsharing.baseUrl", server.url());
        System.setProperty("carsharing.directionsUrl", server.url() + "maps/api/directions/json");
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent's component names the launcher activity class, which is loaded by name
        // below.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        while (next != null) {
            // setup takes the activity through create, start, resume and visible, so its views are
            // laid out before any drawing.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            next = null;
            // Each pass idles the main looper so posted work and replies run, then asks which
            // activity was started; the 50 ms sleep gives background requests time. If no new
            // activity starts within 5000 ms, next stays null and the outer loop ends.
            for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                next = shadowOf(app).getNextStartedActivity();
                Thread.sleep(50);
            }
        }
        View root = shown.getWindow().getDecorView();
        // At xhdpi's 2x density the w360dp-h640dp qualifiers give a 720 by 1280 pixel display; the
        // bitmap takes the decor view's measured size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[start] screen: " + shown.getClass().getSimpleName() + ", picture: " + out.getAbsolutePath());
        printTexts(root);
        server.stop();
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("[start] text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
