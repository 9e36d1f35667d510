/*
 * Uses JUnit only as a host. The single start method finds the app's launcher activity through the
 * package manager and drives it through setup under Robolectric. It lets queued main-thread work
 * run, then hands the window's decor view to print and to a bitmap render. Native graphics mode
 * makes the drawn pixels real, and the qualifiers fix a 360 by 640 dp screen at xhdpi.
 */
package com.meldatia.app.puja;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app the way Android does, with Robolectric as its host: the launcher entry of the
 * manifest, then prints the visible views and writes target/puja-screen.png. Not a test; run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // the host's media player plays any sound of a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent names the class declared for the launcher, so it is loaded by name;
        // asSubclass throws at once if that class is not an Activity.
        Class<? extends android.app.Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        // setup takes the activity through create, start, post-create, resume and visible, so it
        // has an attached window before anything is drawn.
        android.app.Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Twenty rounds of running the main looper and sleeping 50 ms, about a second in all, give
        // posted tasks and background threads time to deliver their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView();
        print(root, "");
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/puja-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/puja-screen.png");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Only views with a positive id get a resource name; the rest print an empty id.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // TextView subclasses such as buttons and edit texts also print their text in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView)view).getText() + "\"" : "";
        String tag = view.getTag() != null ? " [" + view.getTag() + "]" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + tag);
        // Children print two spaces deeper. A view that is not visible ends the walk for its whole
        // subtree at the check above.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) print(((ViewGroup)view).getChildAt(i), indent + "  ");
    }
}
