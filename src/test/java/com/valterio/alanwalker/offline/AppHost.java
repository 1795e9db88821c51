/*
 * Drives the app inside Robolectric the way the platform would. start() registers AudioService's
 * real binder for bind requests, builds the activity through onResume, then drains every service
 * intent the activity started. Service instances are cached by class name in one map, so repeated
 * starts, binds and intents all reach the same object for the life of a host, while a new AppHost
 * gives fresh instances. The JUnit method renders each launcher screen at a fixed size.
 */
package com.valterio.alanwalker.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android host under Robolectric: starts the manifest's launcher screens as Android would,
 * binds the services they bind with each service's own binder, and runs the services that the app
 * starts. Run alone (README) it writes a PNG of each screen to target/screens/; the tests use it
 * as their host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public AppHost() {
        // The media player's part: each data source is a two-second clip that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory; mkdirs returns false and does nothing
        // when the folder already exists.
        File folder = new File("target/screens");
        folder.mkdirs();
        for (String name : launcherScreens()) {
            Activity screen = start(Class.forName(name).asSubclass(Activity.class)).get();
            // The file takes the simple class name, everything after the last dot; for example
            // a.b.Main becomes Main.png.
            screenshot(screen, new File(folder, name.substring(name.lastIndexOf('.') + 1) + ".png"));
        }
    }

    /** The manifest's MAIN/LAUNCHER entries. */
    List<String> launcherScreens() {
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /** Starts a screen as the launcher does, then runs what it started. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // Binding is registered before setup(), since setup runs onCreate through onResume, where
        // the screen may call bindService.
        bindServices();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Drains what the screen started during its lifecycle, so the returned screen already sees
        // those services run.
        runStartedServices();
        return controller;
    }

    /**
     * The screens bind AudioService: its own onBind answers their bindService. (Robolectric keeps
     * one binder for every bind intent that names no other.)
     */
    void bindServices() {
        ComponentName component = new ComponentName(app, AudioService.class);
        // onBind is called directly on the cached instance, so the screen talks to the same
        // AudioService object that tests fetch with service().
        IBinder binder = service(AudioService.class.getName()).onBind(new Intent().setComponent(component));
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // create() runs onCreate once; later lookups return this instance without creating
                // it again.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                // A bad class name in an intent becomes an unchecked failure, which fails the test
                // at once.
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        // Unchecked cast: a caller asking for the wrong type fails with ClassCastException where
        // it assigns the result.
        return (T) service;
    }

    /**
     * Feeds every intent the app started to its service (onHandleIntent for an IntentService,
     * else onStartCommand), idling the main looper after each, until none is left.
     */
    void runStartedServices() {
        // Idling first lets queued main-thread work post its startService calls before the loop
        // reads them.
        idle();
        // The queue is read again on each pass, so intents started while one is being handled are
        // also run, until the queue is empty.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                try {
                    // onHandleIntent is protected, hence reflection; calling it here runs it
                    // synchronously on the test thread, not on the IntentService's worker.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                // startId rises with each delivery, so onStartCommand sees 1, 2, 3 and so on, as
                // it would under Android.
                service.onStartCommand(intent, 0, ++startId);
            }
            idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the screen out at 480x800 and draws it into a PNG. */
    static void screenshot(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView();
        // EXACTLY specs force a size of 480 by 800 pixels whatever the views ask for; layout then
        // places the root at the origin.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
