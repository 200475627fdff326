package com.pelnenix.bearing.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app under Robolectric as the system would: resolves the MAIN/LAUNCHER intent through
 * the package manager, starts that activity, then keeps doing what the system does for the app
 * (runs the main looper, starts the activities and services the app asks for, closes the
 * activities that finish and brings back the one under them) until the screen settles: nothing
 * left to run on the main thread, no background work, nothing new started and the same texts on
 * screen for a while.
 */
public final class Launcher {

    /**
     * Nothing may be busy and the texts may not change for 2000 ms before settle returns. At 50 ms
     * a round, that is at least 40 quiet rounds.
     */
    private static final long SETTLE_MILLIS = 2000;
    /**
     * Bounds settle, so a screen that keeps changing fails the test instead of hanging it.
     */
    private static final long TIMEOUT_MILLIS = 90000;
    /**
     * Used both for the sleep between rounds and for how far the main looper's clock moves each
     * round.
     */
    private static final long STEP_MILLIS = 50;
    /**
     * The action of the system's permission prompt. Intents with it are never started.
     */
    private static final String PERMISSION_PROMPT = "android.content.pm.action.REQUEST_PERMISSIONS";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class. A service started again gets another command on its
     * existing instance instead of a new one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<? extends Activity> front;
    /**
     * The covered activities, most recent first. push and pop keep it a back stack.
     */
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    /**
     * Shared by all services and incremented before each command, so the first start id is 1.
     */
    private int startId;

    /** Starts the launcher activity and returns the activity in front once the screen settled. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        if (launcher == null) {
            throw new IllegalStateException("the manifest declares no MAIN/LAUNCHER activity");
        }
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The flags a home screen uses to start an app.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(main);
        settle();
        return front.get();
    }

    /**
     * Taps the view showing the text (its nearest clickable parent), in the dialog in front if one
     * shows, else in the activity in front, and returns the activity in front once the screen
     * settled.
     */
    public Activity tap(String text) throws Exception {
        View view = find(frontWindow(), text);
        if (view == null) {
            throw new IllegalStateException("nothing shows \"" + text + "\" on " + visibleTexts(front.get()));
        }
        // A text usually sits inside a clickable row or button, which handles the click. When no
        // ancestor is clickable, the climb stops at the root.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
        return front.get();
    }

    /** Starts the intent from the activity in front, as the app does, and returns the activity in front once the screen settled. */
    public Activity open(Intent intent) throws Exception {
        // Robolectric only records the intent here. A later step starts it.
        front.get().startActivity(intent);
        settle();
        return front.get();
    }

    /** Answers the activity's last permission prompt by granting what it asked for. */
    public Activity grantPermissions() throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(front.get()).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission was asked for on " + front.get());
        }
        // The permissions are granted to the app before the callback runs, so permission checks
        // made inside it see them granted.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        front.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        settle();
        return front.get();
    }

    private View frontWindow() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed. Then the activity's window is searched.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : front.get().getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        // A hidden or off-window view is never matched, and neither are its children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        // The text must match exactly after trimming. The first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText() != null
                && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the system's work run until the screen settled, and returns the activity in front. */
    public Activity settle() throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        long quietSince = System.currentTimeMillis();
        // Null, so the first round always counts as a change.
        String lastTexts = null;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = step();
            String texts = String.join("\n", visibleTexts(front.get()));
            if (busy || !texts.equals(lastTexts)) {
                quietSince = System.currentTimeMillis();
                lastTexts = texts;
            } else if (System.currentTimeMillis() - quietSince >= SETTLE_MILLIS) {
                return front.get();
            }
            Thread.sleep(STEP_MILLIS);
        }
        throw new IllegalStateException("the screen did not settle within " + TIMEOUT_MILLIS + " ms");
    }

    /** One round of the system's work; true when something ran or is still running. */
    private boolean step() throws Exception {
        // Taken before idleFor, so work queued since the last round counts as busy even if idleFor
        // runs it.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        // The clock moves as time passes on a device: work posted with a delay comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));

        ShadowApplication shadowApp = shadowOf(app);
        Intent service;
        // Every service started since the last round is started now, each with its next start id.
        while ((service = shadowApp.getNextStartedService()) != null) {
            startService(service);
            busy = true;
        }
        Intent activity;
        while ((activity = shadowApp.getNextStartedActivity()) != null) {
            if (!PERMISSION_PROMPT.equals(activity.getAction())) {
                // A permission prompt shows until it is answered (grantPermissions).
                startActivity(activity);
            }
            // A skipped prompt still counts as work, so the round that saw it never counts toward
            // the quiet time.
            busy = true;
        }
        // Only when something is below. A finishing bottom activity stays in front.
        if (front.get().isFinishing() && !below.isEmpty()) {
            // The activity under a finished one comes back to the front.
            front.pause().stop().destroy();
            front = below.pop();
            // Activities below that also finished were already paused and stopped when covered, so
            // they are only destroyed and never shown again.
            while (front.get().isFinishing() && !below.isEmpty()) {
                front.destroy();
                front = below.pop();
            }
            front.restart().resume();
            busy = true;
        }
        // The cast holds because the platform's AsyncTask pool is a ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || appCodeRunsInBackground()) {
            busy = true;
        }
        return busy;
    }

    /**
     * Whether a thread other than the main one runs the app's code (a service's own executor, say:
     * an event download reading its database from the backend). Threads that wait or sleep count
     * as idle.
     */
    private static boolean appCodeRunsInBackground() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread runs this class, whose package matches the prefix below, so it
            // must be skipped. Blocked, waiting and sleeping threads count as idle.
            if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() != Thread.State.RUNNABLE) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                // The backend's own threads are not the app's work and are left out.
                if (name.startsWith("com.pelnenix.bearing.") && !name.startsWith("com.pelnenix.bearing.standin.")) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        // Implicit intents are resolved as the system would. One that nothing handles is logged
        // and dropped instead of failing the test.
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("[start] no activity for " + intent);
                return;
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Same order as on a device: the old activity pauses before the new one is set up, and
        // stops after it is shown.
        ActivityController<? extends Activity> previous = front;
        if (previous != null) {
            previous.pause();
        }
        front = Robolectric.buildActivity(cls, intent).setup();
        if (previous != null) {
            previous.stop();
            // An activity that finished before starting the next one is destroyed instead of kept
            // below, so going back never returns to it.
            if (previous.get().isFinishing()) {
                previous.destroy();
            } else {
                below.push(previous);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        // Service intents must name their component. Implicit ones are not resolved here.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The texts of the visible text views of the activity's window, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views and those outside the window (a pager's neighbouring pages) show nothing.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped and all texts trimmed, so settle ignores whitespace-only
            // changes.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePicture(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The full display size is used, not the window's current size.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target/start on first use.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
