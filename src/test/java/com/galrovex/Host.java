/*
 * Drives Robolectric's main looper and activity lifecycle in small steps, so that tests can wait
 * on asynchronous modules. turn is the heartbeat: it advances the looper, launches one pending
 * started activity, answers new permission requests and tears down finishing activities. launch
 * records each controller in a static list that top reads as a stack. pick and back return false
 * until the picker has laid out its grid, so callers retry them between turns. The lists are
 * static, which is why the picker test's @After finishes every activity left on them.
 */
package com.galrovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What Android does around the modules under Robolectric, one main-thread turn at a time, and what the user does
 * on the picker.
 */
public final class Host {
    /**
     * Controllers in launch order; the last one is the top activity.
     */
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /**
     * getLastRequestedPermission keeps returning the same request after it has been handled, so
     * this list stops each turn from answering it again.
     */
    private static final List<Object> answeredRequests = new ArrayList<>();

    private Host() {
    }

    /**
     * Runs what is due on the main thread, launches the app's activities that were started, answers permission
     * requests with the grants that the app has, and destroys the activities that finished.
     */
    public static void turn() {
        // Advances the looper clock by 20 ms and runs everything due by then, including delayed
        // posts that fall within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The queue is peeked first because only an intent with a component can be built into an
        // activity class; at most one activity is launched per turn.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        // Iterates over a copy because finishing activities are removed from running inside the
        // loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && !answeredRequests.contains(request)) {
                answeredRequests.add(request);
                int[] grants = new int[request.requestedPermissions.length];
                for (int i = 0; i < grants.length; i++) {
                    // Each permission is answered with the app's current grant, so granting
                    // permissions before a call decides whether the module sees it as granted or
                    // denied.
                    grants[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
            }
            if (activity.isFinishing()) {
                running.remove(controller);
                // Runs the rest of the lifecycle so the activity's destroy callbacks take place.
                controller.pause().stop().destroy();
            }
        }
    }

    /** Creates, starts and resumes the activity that the intent names, as Android does for a started activity. */
    public static Activity launch(Intent intent) {
        try {
            // setup takes the activity through create, start, postCreate, resume and visible, as a
            // started activity would go.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            running.add(controller);
            return controller.get();
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /** The activity on top, or null. */
    public static Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /** Taps the check of each picker grid cell, then the complete button; false while the grid lacks those cells. */
    public static boolean pick(Activity picker, int... cells) {
        RecyclerView grid = picker.findViewById(com.luck.picture.lib.R.id.recycler);
        for (int cell : cells) {
            // Every cell is checked before any is tapped, so a half-laid-out grid gets no taps and
            // the caller can simply retry.
            if (grid == null || grid.findViewHolderForAdapterPosition(cell) == null) return false;
        }
        for (int cell : cells) {
            View item = grid.findViewHolderForAdapterPosition(cell).itemView;
            item.findViewById(com.luck.picture.lib.R.id.btnCheck).performClick();
            // A turn after each tap lets the picker react, for example with a limit toast, before
            // the next tap.
            turn();
        }
        // Confirms the selection once all the cells are tapped.
        picker.findViewById(com.luck.picture.lib.R.id.ps_complete_select).performClick();
        return true;
    }

    /** Presses back once the picker grid shows; false before. */
    public static boolean back(Activity picker) {
        // The grid being present means the picker has finished opening; no key is sent before
        // that.
        if (picker.findViewById(com.luck.picture.lib.R.id.recycler) == null) return false;
        // A down event followed by an up event makes one full back key press.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return true;
    }

}
