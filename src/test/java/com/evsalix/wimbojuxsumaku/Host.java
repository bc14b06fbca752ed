/*
 * Stands in for the Android system in tests. It resets process-wide statics, pumps the paused main
 * looper, runs started intent services by hand and supplies the binder for bindService. Tests call
 * reset first, then receive or bindAudioCacheService before startScreen, because the shadow hands
 * out only a binder registered in advance and receivers must sit on the fresh
 * LocalBroadcastManager.
 */
package com.evsalix.wimbojuxsumaku;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays Android's part under Robolectric, which neither runs a started service nor binds one.
 */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: no playlist, no cache maps, no receivers left from an earlier test. */
    static void reset() throws Exception {
        // Every test class runs in the same JVM, so these statics would otherwise carry state from
        // one test to the next.
        Audio556818_PlaylistManager.setCurrentPlaylist(null);
        clearStatic(AudioCacheService.class, "caches");
        // With mInstance null, the next getInstance builds a new manager, which drops every
        // receiver registered earlier.
        clearStatic(LocalBroadcastManager.class, "mInstance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target object is how reflection sets a static field.
        field.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until work on other threads has brought the condition about. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds with 10 ms sleeps, idling each round so that callbacks posted
        // from background threads run. If the time runs out, the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }

    /** Runs each service intent that the app started through its service, until none is left. */
    static void runStartedServices() throws Exception {
        // Idling first runs posted work that may itself start services.
        idle();
        // Each call takes the next intent off the queue, so the loop also picks up services
        // started while earlier intents were handled.
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null;
                intent = shadowOf(app()).getNextStartedService()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // A bound service is already running; the others handle their intent.
            if (IntentService.class.isAssignableFrom(type)) {
                // Any intent whose class is not an IntentService is dropped from the queue without
                // running.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                // Delivers the broadcasts and posts from handleIntent before the next intent runs.
                idle();
            }
        }
    }

    /** Creates the audio cache service and has the host hand its binder to the next bindService. */
    static AudioCacheService bindAudioCacheService() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any later bindService to this component gets this binder, so the activity talks to the
        // same service object the test holds.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Starts the app's launcher screen and runs the services it starts. */
    static Audio556818 startScreen() throws Exception {
        // setup runs the activity through create, start and resume, and the services it started
        // then run to completion.
        Audio556818 activity = Robolectric.buildActivity(Audio556818.class).setup().get();
        runStartedServices();
        return activity;
    }

    /** Collects the local broadcasts of these actions, as a caller's receiver would. */
    static List<Intent> receive(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adds the default category, as the download-progress filter does, so broadcasts that
        // carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
