/*
 * Test harness: the constructor resets LocalBroadcastManager, makes every media and asset source a
 * one-minute track, creates AudioService and AudioCacheService and registers their binders for the
 * intents the screens bind with. Tests then call settle or await, which repeatedly run the main
 * looper and pass each started intent to deliver until none is left; deliver drops bind-only
 * intents, records the action, and calls onHandleIntent directly for an IntentService or
 * startCommand otherwise. Services are created lazily, one per class, so binding and starting
 * reach the same instance.
 */
package com.mivorio.dev546104.app987706;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Hosts the app's services under Robolectric as the system does for its screens: a bind reaches
 * the one live instance of the service, each started intent is delivered to its service (an
 * IntentService handles it at once, on the calling thread), and the main looper runs what they
 * post. The MediaPlayer prepares any source as a one-minute track.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One created controller per service class, so every bind, start and service() call sees the
     * same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists binds among the started services; these intents only ever bind. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Incremented for each startCommand, so each delivery gets a new start id as the system would
     * give.
     */
    private int startId;
    /** The actions of the intents delivered to services, in order. */
    final List<String> delivered = new ArrayList<>();

    AppHost() {
        forgetReceivers();
        // MediaInfo(60000, 0) means a 60000 ms duration and no preparation delay, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every asset a player or a metadata reader opens is the data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        bindable(AudioService.class, "com.mivorio.dev546104.app987706.audio.action.START",
                "com.mivorio.dev546104.app987706.audio.action.PLAY");
        // The cast makes the varargs a one-element array holding a null action, matching an intent
        // with no action, instead of a null array.
        bindable(AudioCacheService.class, (String) null);
        // Must equal the screens' bind intents in action, component and other FilterComparison
        // fields, or deliver would run them as starts.
        bindOnly.add(new Intent.FilterComparison(new Intent("com.mivorio.dev546104.app987706.audio.action.START",
                null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    /** Each test is a new process: no receiver of another test's screens hears this one's broadcasts. */
    static void forgetReceivers() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static instance makes the next getInstance build a fresh manager with
            // no receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type).get());
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** The screens bind these services with an intent of one of these actions (null: none). */
    private void bindable(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // onBind runs here once per action on the shared instance, and its binder is what a
            // bindService with an equal intent connects to.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service(type).onBind(intent));
        }
    }

    /** Delivers every started intent, and those they start in turn, and runs the main looper. */
    void settle() {
        Intent intent;
        do {
            // Advancing the clock 20 ms lets short delayed posts run before the started intents
            // are drained.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Settles until done holds, giving background tasks up to ten seconds. */
    void await(BooleanSupplier done) {
        // Background threads run in real time, so the deadline is wall-clock, with 20 ms sleeps
        // between settles.
        long end = System.currentTimeMillis() + 10000;
        for (settle(); !done.getAsBoolean(); settle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void deliver(Intent intent) {
        // Skipped intents are not recorded in delivered.
        if (bindOnly.contains(new Intent.FilterComparison(intent)))
            return;
        delivered.add(intent.getAction());
        try {
            // The component's class name picks the service; an unknown class surfaces as an
            // AssertionError through the catch below.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(type);
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so reflection is used; it runs on the test thread,
                // not the IntentService worker, so its effects are visible when deliver returns.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Flags 0 and the next start id go to onStartCommand on the already-created
                // service.
                controller(type).withIntent(intent).startCommand(0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
