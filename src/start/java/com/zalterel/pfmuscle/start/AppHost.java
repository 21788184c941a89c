package com.zalterel.pfmuscle.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import stubs.device.DeviceStandIn;

/**
 * Plays the phone for the app under Robolectric: the backend and device stand-ins on 127.0.0.1, the launcher
 * activity from the manifest, then each activity and service the app starts, in turn, as the system would
 * (the one below pauses, a finished one is destroyed and hands its result back, a stopped service is destroyed);
 * activities of other apps are only recorded. The app's own
 * Application, screens, service and network stack do the rest. The start (AppStart) and the tests use it.
 */
public class AppHost {

    private static BackendServer backend;
    public final Application app = RuntimeEnvironment.getApplication();
    public final DeviceStandIn device;
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Activities of the phone's other apps that the app started (camera, gallery, dialer, browser). */
    public final List<Intent> outside = new ArrayList<>();
    /** Each screen started for a result, with the screen that gets the result when it finishes. */
    private final Map<Activity, Activity> callers = new HashMap<>();

    /** Backend once per process (the app's Retrofit is built once); the device for this run of the app. */
    public AppHost() {
        if (backend == null) {
            backend = BackendServer.start(0);
            System.setProperty("api.base.url", backend.baseUrl());
        }
        device = DeviceStandIn.install(app);
    }

    public static BackendServer backend() {
        return backend;
    }

    /** Resolves the manifest's MAIN/LAUNCHER activity and starts it, as the phone's launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        if (!screens.isEmpty() && !top().isFinishing()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            screens.add(controller);
            print(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Lets the app run for about ms of clock time: the main looper runs while the app's background threads
     * (network, Bluetooth) work, and every activity or service it starts or stops is handled. Returns the
     * top activity.
     */
    public Activity run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            step();
            sleep();
        } while (System.currentTimeMillis() < end);
        return screens.isEmpty() ? null : top();
    }

    /** Runs the app until test holds, for at most ms of clock time; returns whether it came to hold. */
    public boolean runUntil(long ms, java.util.function.BooleanSupplier test) {
        long end = System.currentTimeMillis() + ms;
        while (!test.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(0);
        }
        return true;
    }

    private void step() {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            String name = service.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(serviceClass(name), service).create());
            }
            services.get(name).startCommand(0, 1);
        }
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(service.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = screens.isEmpty() ? null : shadowOf(top()).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(next)) {
                shadowOf(top()).getNextStartedActivityForResult();
            } else {
                forResult = null;
            }
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                outside.add(next);
                continue;
            }
            Activity caller = screens.isEmpty() ? null : top();
            Activity started = start(next);
            if (forResult != null) {
                callers.put(started, caller);
            }
        }
        boolean topGone = false;
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (activity.isFinishing()) {
                topGone |= i == screens.size() - 1;
                screens.remove(i).pause().stop().destroy();
                Activity caller = callers.remove(activity);
                if (caller != null && !caller.isDestroyed()) {
                    shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
        }
        if (topGone && !screens.isEmpty()) {
            screens.get(screens.size() - 1).restart().resume();
            print(top());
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

    /** Ends this run of the app: every screen and service destroyed, the device switched off. */
    public void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = screens.get(i);
            if (i == screens.size() - 1) {
                controller.pause();
            }
            controller.stop().destroy();
        }
        screens.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // The closed link reports its DISCONNECTED state from the library's thread a moment later.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /** Gives the app's background threads 20 ms of real time. */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts a screen shows: its own views and the dialog over it. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            out.append(" | dialog:");
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void print(Activity activity) {
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ":" + texts(activity));
    }
}
