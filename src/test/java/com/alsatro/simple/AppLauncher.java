/*
 * Boots the app under Robolectric either from a plain main method or as a single test. main runs
 * only launch through JUnitCore and turns its result into the exit status. launch resolves the
 * launcher activity from the package manager, lets simulated time pass and follows the replacement
 * activity if the first one finished itself. It then prints the visible view tree through dump and
 * renders the window into a PNG.
 */
package com.alsatro.simple;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import localserver.NewsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the replacement server of stubs/server, starts the app's LAUNCHER activity (as the
 * manifest declares it) inside Robolectric, plays the device's part (Device), prints the texts on screen
 * and writes target/launch.png. Not matched by surefire's default includes (*Test).
 *   mvn -q test-compile exec:java      or      mvn -q test -Dtest=AppLauncher
 * Optional: -Dlaunch.seconds=N (let N seconds pass, default 5), -Dlaunch.png=path
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // what surefire's argLine sets; must be set before Robolectric's runner is created
        System.setProperty("robolectric.usePreinstrumentedJars",
                System.getProperty("robolectric.usePreinstrumentedJars", "false"));
        // Request.method runs launch alone but still through RobolectricTestRunner, so the sandbox
        // and manifest setup apply as in a test run.
        Result r = new JUnitCore().run(Request.method(AppLauncher.class, "launch"));
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println(r.wasSuccessful() ? "LAUNCH OK" : "LAUNCH FAILED");
        // Status 0 only when launch passed, so scripts can test it; System.exit also ends the JVM
        // even if threads are still running.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // The server is started before the app so its first requests find it.
        NewsServer.start();
        Application app = Device.app();
        Intent main = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Flag 0 asks for the best match of the MAIN and LAUNCHER intent limited to this package.
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        if (ri == null) throw new IllegalStateException("no LAUNCHER activity in the manifest");
        System.out.println("app " + app.getClass().getName() + ", launcher " + ri.activityInfo.name);

        // The cast is unchecked; a name that is not an Activity subclass would fail when the
        // controller builds it.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        ActivityController<? extends Activity> controller = Device.launch(cls, main);
        // launch.seconds is read as a Long; the default 5 gives 5000 ms of simulated time.
        Device.settle(1000L * Long.getLong("launch.seconds", 5));
        Activity activity = controller.get();
        // an activity that the app started in its place (the offline screen) is shown instead
        Intent next = shadowOf(app).getNextStartedActivity();
        // The replacement is built only when the first activity finished and started another;
        // setup takes it to the resumed state.
        if (activity.isFinishing() && next != null) {
            activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            Device.settle(500);
        }
        System.out.println("showing " + activity.getClass().getName());

        View decor = activity.getWindow().getDecorView();
        dump(decor, 0);
        // Sized to the laid-out decor view; a zero width or height would make createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File png = new File(System.getProperty("launch.png", "target/launch.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + decor.getWidth() + "x" + decor.getHeight() + " -> " + png.getAbsolutePath());
    }

    /**
     * Prints one line per visible view, indented two spaces per level, with its class, its id's
     * entry name and, for a TextView, its text. An invisible or gone view is skipped along with
     * all its children.
     */
    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // Ids that are not resources, such as generated ones, make getResourceEntryName throw
            // a RuntimeException; the name is then left out.
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); }
            catch (RuntimeException ignored) { }
        }
        // E.g. a TextView with id title and text Hi at depth 2 prints as four spaces, then
        // TextView #title "Hi".
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
