/*
 * Drives the app from its launcher entry under Robolectric against a freshly started BackendStub,
 * printing what it sees rather than asserting. start launches the launch-intent activity, then
 * repeatedly asks nextScreen for the activity that screen started and relaunches into it. It stops
 * at the follow limit, when no new screen appears, or at a class missing from the classpath. Then
 * it clicks the named views, idling the main looper after each click. Finally it dumps the visible
 * view tree and renders the decor view to a PNG. Every setting is read from a system property.
 */
package com.obvovex.video.livechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendStub;

/**
 * Starts the app the way a phone's launcher would, against the backend stand-in: launches the
 * manifest's MAIN/LAUNCHER activity, follows the screens it opens (up to -Dapp.follow=3), taps
 * the views named in -Dapp.click=id1,id2, prints the view tree and writes target/screen.png.
 * Not run by a plain `mvn test` (its name does not end in Test): see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Started before launch so that requests the app makes while starting up meet a running
        // backend; its URL is only printed.
        BackendStub backend = BackendStub.start();
        System.out.println("backend stand-in at " + backend.url());
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's MAIN/LAUNCHER entry; a null result becomes
        // an assertion failure instead of a later NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        Activity activity = launch(launch);

        // Defaults to 3 hops; a value of 0 or less skips following entirely.
        int follow = Integer.getInteger("app.follow", 3);
        for (int i = 0; i < follow; i++) {
            Intent next = nextScreen(activity);
            // An implicit intent has no component to load by class name, so following stops there
            // as well.
            if (next == null || next.getComponent() == null) break;
            String name = next.getComponent().getClassName();
            // Probing with Class.forName first lets a route to an activity that isn't compiled in
            // end the walk with a message, instead of failing inside launch.
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                System.out.println("routed to " + name + " (not in the build yet)");
                break;
            }
            System.out.println("routed to " + name);
            activity = launch(next);
        }

        // With no property, the empty default splits into one empty name, which the loop skips.
        // Names are resolved as id resources of the app's own package.
        String clicks = System.getProperty("app.click", "");
        for (String name : clicks.split(",")) {
            if (name.isEmpty()) continue;
            // getIdentifier yields 0 for an unknown name; the lookup then comes back null and the
            // name is printed as not found.
            int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
            View v = activity.findViewById(id);
            System.out.println("click " + name + (v == null ? " (not found)" : ""));
            if (v != null) v.performClick();
            // Idles after every name, found or not, so that work a click posts, such as a new
            // screen or a dialog, runs before the next lookup.
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        dump(root, 0);
        // The bitmap matches the decor view's laid-out size and the whole tree is drawn into it;
        // the NATIVE graphics mode is what makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // app.screenshot overrides the output path; try-with-resources closes the stream even if
        // compress throws.
        File png = new File(System.getProperty("app.screenshot", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png.getAbsolutePath() + " " + root.getWidth() + "x" + root.getHeight());
    }

    /** The screen the activity opens within 5 s (replies come from the backend's threads), or null. */
    private static Intent nextScreen(Activity activity) throws InterruptedException {
        // Polls every 20 ms up to a 5000 ms deadline, idling the main looper each round so that
        // callbacks posted from the backend's reply threads get to run.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // reported only once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Loads the intent's component class; a class that isn't an Activity fails in asSubclass
        // with a ClassCastException.
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("launching " + cls.getName());
        // setup takes the activity through create, start, post-create, resume and visible, and the
        // idle that follows runs whatever those steps posted.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void dump(View v, int depth) {
        // A view that isn't VISIBLE is skipped together with its whole subtree, so gone and
        // invisible parts never appear in the dump.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) line.append("  ");
        line.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // Ids with no resource entry, such as generated ones, make getResourceEntryName throw;
            // the line is then printed without a name.
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        if (v instanceof TextView) line.append(" \"").append(((TextView) v).getText()).append('"');
        line.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        // Children are printed one level deeper, two spaces per level, in child order.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
