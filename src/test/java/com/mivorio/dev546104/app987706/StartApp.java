/*
 * Launches every launcher screen in turn and saves a PNG of each one. Screens that fail are
 * gathered into a single assertion at the end, and the local track server runs for the duration of
 * the loop.
 */
package com.mivorio.dev546104.app987706;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does, with Robolectric as its host: every launcher entry of the
 * manifest whose screen is built is started from its launcher intent, and a picture of what it
 * shows is written to target/screens/NAME.png. The remote tracks are served on 127.0.0.1:18546
 * unless something there serves them already. Run: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void startEachLauncherEntry() throws Exception {
        // server stays null when the port is already held, and then another process is expected to
        // answer the requests.
        TrackServer server = null;
        try {
            // A wait of zero means the constructor gives up almost at once instead of polling.
            server = new TrackServer(0);
        } catch (BindException e) {
            System.out.println("Port " + TrackServer.PORT + " is in use: the tracks come from there.");
        }
        try {
            AppHost host = new AppHost();
            StringBuilder failed = new StringBuilder();
            // The package restriction keeps launcher entries of other installed packages out of
            // the list.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0)) {
                String name = entry.activityInfo.name;
                Class<? extends Activity> screen;
                try {
                    // A manifest entry whose class is missing is only reported. It does not count
                    // as a failure.
                    screen = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println(name + ": not built yet");
                    continue;
                }
                try {
                    // setup() drives the activity through create, start, resume and visible, and
                    // then the host is settled before drawing.
                    Activity activity = Robolectric.buildActivity(screen,
                            new Intent(launcher).setClassName(entry.activityInfo.packageName, name)).setup().get();
                    host.settle();
                    System.out.println(name + ": " + picture(activity.getWindow().getDecorView(),
                            screen.getSimpleName()).getAbsolutePath());
                } catch (RuntimeException e) {
                    failed.append(name).append(": ").append(e).append('\n');
                }
            }
            if (failed.length() > 0)
                throw new AssertionError("Screens that did not start:\n" + failed);
        } finally {
            // The server is closed only if this run bound it.
            if (server != null)
                server.close();
        }
    }

    private static File picture(View view, String name) throws IOException {
        // A view that was never laid out has zero size. createBitmap then throws, and the screen
        // is recorded as failed.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the project root.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
