package com.alsatro.simple;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.alsatro.simple.cache.DatabaseManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part that Robolectric only records (see ANDROID-BUILD.md): runs the services that
 * the app starts, stops the ones it stops, hands out the binders of services that it binds, and lets
 * time pass on the main looper while the services' own threads work. The app's classes run as they are.
 */
final class Device {

    private static final Map<String, ServiceController<? extends Service>> RUNNING = new LinkedHashMap<>();
    private static final Map<String, Integer> LAST_START = new LinkedHashMap<>();
    private static int startId;

    private Device() {
    }

    /** A new test is a new device: the last one's services finish their work and are forgotten. */
    static void reset() {
        for (ServiceController<? extends Service> c : RUNNING.values()) {
            if (c.get() instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(c.get(), "mServiceLooper");
                worker.quitSafely();
                try {
                    worker.getThread().join(30000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        RUNNING.clear();
        LAST_START.clear();
        startId = 0;
        DeviceShadows.Places.KNOWN.clear();
        // the app keeps one database connection for the process; a new device has a new data folder
        ReflectionHelpers.setStaticField(DatabaseManager.class, "sInstance", null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity the way the launcher does, and lets it settle for a moment. */
    static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent.setClass(app(), cls)).setup();
        settle(300);
        return controller;
    }

    /** Turns the network on (Wi-Fi) or off and announces it as the system does, with CONNECTIVITY_ACTION. */
    static void network(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs every service start and stop that the app has asked for since the last call. */
    private static void runServices() {
        ShadowApplication device = shadowOf(app());
        Intent intent;
        while ((intent = device.getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = RUNNING.remove(intent.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
        }
        dropStoppedBySelf();
        while ((intent = device.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = RUNNING.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                RUNNING.put(name, controller);
            }
            LAST_START.put(name, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
        dropStoppedBySelf();
    }

    /** As on a device, stopSelf(startId) stops a service only when no later start has come since. */
    private static void dropStoppedBySelf() {
        RUNNING.entrySet().removeIf(e -> {
            ShadowService service = shadowOf(e.getValue().get());
            int stopId = service.getStopSelfId();
            if (!service.isStoppedBySelf() || (stopId > 0 && stopId != LAST_START.getOrDefault(e.getKey(), 0))) return false;
            e.getValue().destroy();
            return true;
        });
    }

    /** Makes bindService() to this service hand back the binder of the service's own onBind. */
    static <T extends Service> T prepareBind(Class<T> cls) {
        String name = cls.getName();
        ServiceController<? extends Service> controller = RUNNING.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            RUNNING.put(name, controller);
        }
        Intent intent = new Intent(app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls),
                controller.get().onBind(intent));
        return cls.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T running(Class<T> cls) {
        ServiceController<? extends Service> controller = RUNNING.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Lets the given real time pass: services run, the main looper's clock moves along with it. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets time pass until the condition holds; fails after the timeout. */
    static void until(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            step();
        }
    }

    private static void step() {
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
