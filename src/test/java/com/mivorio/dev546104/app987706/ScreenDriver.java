package com.mivorio.dev546104.app987706;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives one screen as a user does: starts it from its launcher entry, taps, long-presses rows
 * and picks context-menu items. Its values come from the screen's name: arrays NAME_track_*, the
 * title NAME_activity_title, the playlist file NAME_playlist.json.
 */
final class ScreenDriver {
    final Class<? extends Activity> screen;
    final String name;
    final AppHost host = new AppHost();
    final Application app = RuntimeEnvironment.getApplication();
    final String[] files, titles, descriptions, types;
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    ScreenDriver(Class<? extends Activity> screen) {
        this.screen = screen;
        name = screen.getSimpleName();
        files = array("files");
        titles = array("titles");
        descriptions = array("descriptions");
        types = array("types");
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(res(name + "_track_" + kind, "array"));
    }

    int res(String resName, String kind) {
        return app.getResources().getIdentifier(resName, kind, app.getPackageName());
    }

    /** The screen's launcher intent, from the manifest. */
    Intent launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0))
            if (entry.activityInfo.name.equals(screen.getName()))
                return main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        throw new AssertionError(name + " has no launcher entry");
    }

    /** Starts the screen and waits until it lists its tracks (a remote playlist gives one). */
    ActivityController<? extends Activity> start(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        running.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == files.length
                && list.getChildCount() > 0);
        return controller;
    }

    Activity open() {
        return start(launcher()).get();
    }

    /** Stops and destroys the screen, delivering what it starts on the way. */
    void close(ActivityController<? extends Activity> controller) {
        running.remove(controller);
        controller.pause().stop().destroy();
        host.settle();
    }

    /** Closes the screens still running, at the end of a test. */
    void closeAll() {
        while (!running.isEmpty())
            close(running.get(0));
        AppHost.forgetReceivers();
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context-menu item with that label. */
    void choose(Activity activity, int position, int label) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        MenuItem item = find(menu, activity.getString(label));
        if (item == null)
            fail("no " + activity.getString(label) + " for row " + position);
        activity.onContextItemSelected(item);
        host.settle();
    }

    static MenuItem find(ContextMenuBuilder menu, String label) {
        for (int i = 0; i < menu.size(); i++)
            if (label.equals(menu.getItem(i).getTitle().toString()))
                return menu.getItem(i);
        return null;
    }

    /** The position of the first track of that type (asset, file, stream). */
    int first(String type) {
        for (int i = 0; i < types.length; i++)
            if (types[i].equalsIgnoreCase(type))
                return i;
        throw new AssertionError(name + " has no " + type);
    }
}
