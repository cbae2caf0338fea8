/*
 * Drives the app under Robolectric as a phone would, so tests can check whole app starts. start()
 * builds UnifiedActivity through its lifecycle, answers its last permission request with every
 * permission granted, and then calls settle(). settle() alternates three steps: idling the main
 * looper, creating any services the app asked to start, and a short real sleep that lets
 * background threads post their results. until() repeats settle() until a condition holds. Every
 * service it creates is kept in services so that stop() can destroy them before taking the
 * activity down, and texts() and screenshot() read the screen for assertions.
 */
package com.telnotia.byteChat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the phone for the app: starts UnifiedActivity as the launcher does, answers its permission
 * request with "granted", runs the services it starts and its background tasks, and saves what the
 * screen shows.
 */
public class AppRun {
    /**
     * Filled by startServices in start order; stop() calls onDestroy on each entry, and this class
     * destroys these services nowhere else.
     */
    public final List<Service> services = new ArrayList<>();
    /**
     * Set only by start(), so activity() and stop() need an AppRun made by start() rather than by
     * new.
     */
    public ActivityController<UnifiedActivity> controller;

    public static AppRun start() {
        ShadowLog.stream = System.out;
        // a new install in the same test JVM: forget the identity that Profile cached for the last one
        ReflectionHelpers.setStaticField(com.telnotia.byteChat.profile.Profile.class, "prvkB64X", null);
        ReflectionHelpers.setStaticField(com.telnotia.byteChat.profile.Profile.class, "pubKB64x", "");
        AppRun run = new AppRun();
        // setup() runs the activity through create, start, resume and visible, so its permission
        // request has already been made when the next line looks for it.
        run.controller = Robolectric.buildActivity(UnifiedActivity.class).setup();
        UnifiedActivity activity = run.controller.get();
        // Null when the activity asked for nothing, and then no result is delivered; only the last
        // request is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Granting in the shadow application first means permission checks made inside the
            // callback already see the permissions as held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Robolectric never answers requestPermissions by itself, so the result callback is
            // called directly.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        run.settle();
        return run;
    }

    public UnifiedActivity activity() {
        return controller.get();
    }

    /** Lets background tasks finish, runs what they post, and creates the services started so far. */
    public void settle() {
        // At most 20 rounds of at least 50 ms each, so one settle lasts from about 200 ms to about
        // 1 s plus the looper work.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = startServices();
            try {
                // This is a real sleep, not looper time: background threads run on the wall clock
                // and need it to post their work.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // i > 2 forces at least four rounds (i = 0..3) even when no service starts, and any
            // round that starts a service is followed by another.
            if (!started && i > 2) break;
        }
    }

    /** Keeps the phone running until the condition holds; false when it does not within timeoutMs. */
    public boolean until(java.util.function.BooleanSupplier condition, long timeoutMs) {
        // The clock is checked only between settles, so a call can overrun timeoutMs by one
        // settle. A timeout of 0 or less returns false without testing the condition.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private boolean startServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean any = false;
        Intent intent;
        // Each queued start intent is taken once, so a service started twice is built twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Needs an explicit component in the intent to find the class.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // create() followed by one onStartCommand with flags 0 and startId 1, as on a
                // first start.
                Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
                services.add(service);
                any = true;
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return any;
    }

    public void stop() {
        for (Service s : services) s.onDestroy();
        // Services go first, then the activity is paused, stopped and destroyed in lifecycle
        // order.
        controller.pause().stop().destroy();
    }

    /** All the text that the view and its children show, each piece followed by "|". */
    public static String texts(View v) {
        // A TextView, or a subclass such as Button or EditText, ends the descent. Example: a
        // layout holding "alice" and "bob" gives "alice|bob|".
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        // Runs pending layout first so the decor view has a width and height for the bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the test run's working directory, and the same name overwrites
        // the earlier image.
        File out = new File("target/screens", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("SCREEN: " + out.getAbsolutePath());
        return out;
    }
}
