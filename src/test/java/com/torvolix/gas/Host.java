/*
 * Builds one simulated device per test, and its constructor runs in a fixed order. It clears the
 * static state left by the previous test, starts StandInServer, sets the network and storage,
 * fixes the media player's timing, then creates the two services and registers them for binding.
 * Every service comes from one map, so queued starts, bindings and direct calls all reach one
 * instance per class. runUntil and advance pump the device: each round hands queued startService
 * intents to onStartCommand and runs the main looper. A test that only calls startService
 * therefore sees nothing happen until it pumps.
 */
package com.torvolix.gas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of the Android host that Robolectric leaves to the caller, used by the tests and the start command:
 * it runs the stand-in server, tells the simulated media player each source's duration, hands out the binders of
 * the bound services and delivers every startService (and fired service PendingIntent) to the service it names.
 */
public class Host {

    /**
     * The length of every source the simulated player knows, 3 minutes, unless a test installs its
     * own provider; tests advance by it to end a track.
     */
    public static final int DURATION_MS = 180000;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class, so starts, bindings and direct calls all reach the
     * same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Counts delivered starts, so the startIds passed to onStartCommand run 1, 2, 3 and so on.
     */
    private int startId;

    public Host() throws Exception {
        // Clearing must come first, or the services created below would pick up the playlists,
        // maps and contexts left by the previous test.
        freshProcess();
        StandInServer.start();
        // a phone on Wi-Fi, its mobile data off, with its shared storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        // Each source lasts DURATION_MS and takes 50 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 50));
        // The null entry registers the binding for an intent with no action, alongside the two
        // named actions.
        bindable(AudioService.class, null, "com.torvolix.gas.audio.action.START", "com.torvolix.gas.audio.action.PLAY");
        bindable(AudioCacheService.class, null, "com.torvolix.gas.AudioCache.action.START");
    }

    /**
     * Each test is a new app process, but Robolectric keeps the app's static fields from the test before: clears
     * those that hold the process's playlists, cache maps, service instance and context, and the broadcast manager.
     */
    private static void freshProcess() throws Exception {
        // Resetting the singleton drops every receiver that earlier tests registered; the next
        // getInstance makes a new manager for this test's app.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Lists the compiled classes of the app package on disk, so this needs a working directory
        // that holds target/classes. Nested classes load by their binary names with the $ kept.
        for (String name : new File("target/classes/com/torvolix/gas").list()) {
            for (Field field : Class.forName("com.torvolix.gas." + name.replace(".class", "")).getDeclaredFields()) {
                Class<?> type = field.getType();
                // Final fields are skipped because reflection cannot set a static final field even
                // when made accessible. Only the four listed types are cleared.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && (type == Playlist.class || type == Map.class || type == AudioService.class
                        || type == Context.class)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** The one running instance of a service class, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate, but the service is neither bound nor started here.
            service = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        // onBind is called once and its binder is registered for every action, so each matching
        // bindService gets this binder and no second instance is built.
        IBinder binder = service(serviceClass).onBind(new Intent(app, serviceClass));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, serviceClass), new ComponentName(app, serviceClass), binder);
        }
    }

    /** Delivers the started services and runs the main looper (its clock keeping pace) until the condition holds. */
    public void runUntil(String what, BooleanSupplier condition) {
        // The limit is 15 seconds of wall-clock time, because the condition may depend on real
        // threads such as downloads and local servers.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            deliverStartedServices();
            // Each round moves the looper clock 20 ms and runs whatever falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // Real time passes as well, so background threads keep roughly the pace of the
                // looper clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the given time pass on the main looper (media player progress, timers), delivering services too. */
    public void advance(int millis) {
        // Starts queued before the interval are handled first, so their work falls within it.
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Starts queued by tasks during the interval are delivered afterwards, and idle() runs
        // what they posted without moving the clock.
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void deliverStartedServices() {
        Intent intent;
        // Drains the whole queue, including intents queued by the starts it delivers.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records each bindService as a start too; the screens bind with no action or START,
            // which no start uses
            if ((intent.getAction() == null || intent.getAction().endsWith(".action.START"))
                    && (intent.getComponent().getClassName().endsWith(".AudioService")
                    || intent.getComponent().getClassName().endsWith(".AudioCacheService"))) {
                // On the two audio services, an intent with a null action or START is treated as a
                // binding and skipped. PLAY or any other action is handled as a start.
                continue;
            }
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // service() creates the instance on first use; a class that cannot be loaded
                // becomes a test failure.
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
