// Stand-in for the Android system's part in a run (the host program, not rebuilt): it launches the
// app's own activities that an activity starts for a result, runs the main looper's due and
// scheduled work, and hands each finished activity's result back to the one that started it, until
// the app waits for the user (a dialog, or an intent that a system screen such as a picker answers).
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

public final class Host {
    private final Deque<Object[]> started = new ArrayDeque<>();
    // The app's activities that are left waiting to be started, by class name.
    public final Set<String> held = new HashSet<>();

    // Runs from the given activity until the app waits for the user or for scheduled work further
    // than maxWait ahead; returns the activity on top.
    public Activity settle(Activity top, Duration maxWait) {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        long deadline = SystemClock.uptimeMillis() + maxWait.toMillis();
        int quietChecks = 0;
        while (true) {
            looper.idle();
            ShadowActivity shadow = Shadows.shadowOf(top);
            ShadowActivity.IntentForResult next = shadow.peekNextStartedActivityForResult();
            if (next != null && isOwn(top, next.intent) && !held.contains(next.intent.getComponent().getClassName())) {
                shadow.getNextStartedActivityForResult();
                started.push(new Object[]{top, next.intent});
                top = launch(next.intent);
                quietChecks = 0;
            } else if (top.isFinishing() && !started.isEmpty()) {
                Object[] parent = started.pop();
                Shadows.shadowOf((Activity) parent[0]).receiveResult((Intent) parent[1], shadow.getResultCode(), shadow.getResultIntent());
                top = (Activity) parent[0];
                quietChecks = 0;
            } else if (next != null || dialogShowing() || top.isFinishing()) {
                return top;
            } else if (looper.getNextScheduledTaskTime().toMillis() > 0
                    && looper.getNextScheduledTaskTime().toMillis() <= deadline) {
                looper.idleFor(Duration.ofMillis(Math.max(1, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis())));
            } else if (quietChecks++ < 10) {
                sleep(); // answers from the network arrive on other threads
            } else {
                return top;
            }
        }
    }

    private static boolean isOwn(Activity activity, Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName());
    }

    private static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            showSurfaces(activity.getWindow().getDecorView());
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // The window's surfaces are made when it shows, as the device's compositor would.
    public static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) showSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    public static boolean dialogShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
