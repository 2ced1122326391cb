/*
 * Plays the uni-app host from a script. Each line names a module class and a @UniJSMethod; the
 * module is created once per class and reused, and every UniJSCallback parameter receives a
 * labelled PageCallback that prints its answers. A call in the foreground is awaited before the
 * next line is read, while a background call is only awaited after the script ends. Then modules
 * that implement UniDestroyableModule are destroyed, followed by the page activity. While waiting,
 * each picker that comes to the top is worked once, either with the cells from -Dpick or by
 * backing out.
 */
package com.galrovex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alibaba.fastjson.JSONObject;
import com.galrovex.uniplugin_media_picker.SyMediaPickerProxy;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import phone.GalleryProvider;

/**
 * The host's part, as uni-app plays it: runs the calls of the file named by -Dcalls, one "ModuleClass.method {JSON}"
 * a line (" &" at the end: don't wait for its answer), or "start <activity class>". -Dalbum=DIR puts a folder in
 * the gallery and grants reading it, -Dpick=0,2 taps those picker cells (else the user backs out), and
 * -Dinstalled=PACKAGE puts an app on the phone. Run with: mvn -q test -Dtest=HostExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Packages are tried in order for a bare class name such as VideoUtilsModule; the trailing dot
     * lets the name be appended directly.
     */
    private static final String[] MODULE_PACKAGES = {
        "com.galrovex.uniplugin_media_picker.", "com.galrovex.uniplugin_video_utils.", "com.galrovex.uniplugin_wwk."};
    /**
     * Upper bound of each await, in seconds; after that the call is no longer waited for and the
     * script goes on.
     */
    private static final int WAIT_SECONDS = 120;

    /**
     * One instance per module class, in order of first use, which is also the order in which they
     * are destroyed.
     */
    private final Map<Class<?>, UniModule> modules = new LinkedHashMap<>();
    /**
     * The callback lists of every call, whether in the background or not, so that all of them are
     * awaited at the end.
     */
    private final List<List<PageCallback>> outstanding = new ArrayList<>();
    /**
     * Pickers that have already been picked in or backed out of, so each one is worked only once.
     */
    private final List<Activity> handled = new ArrayList<>();
    /**
     * Picker cell positions from -Dpick, or null to make the user back out.
     */
    private int[] pick;

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Runs the media picker's app-start hook, as the host would at launch.
        new SyMediaPickerProxy().onCreate(application);
        if (System.getProperty("album") != null) {
            GalleryProvider.open(new File(System.getProperty("album")));
            // Host.turn answers permission requests with the app's grants, so these grants make
            // album access succeed.
            shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        }
        if (System.getProperty("installed") != null) {
            PackageInfo app = new PackageInfo();
            app.packageName = System.getProperty("installed");
            // Registered through the shadow package manager so that lookups for that package find
            // it.
            shadowOf(application.getPackageManager()).installPackage(app);
        }
        if (System.getProperty("pick") != null) {
            // A value of 0,2 becomes {0, 2}; anything that is not a number throws
            // NumberFormatException.
            pick = Arrays.stream(System.getProperty("pick").split(",")).mapToInt(Integer::parseInt).toArray();
        }
        // The UniSDKInstance is bound to a plain Activity that has been set up to the resumed
        // state.
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        UniSDKInstance instance = new UniSDKInstance(page.get());

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;
            boolean background = line.endsWith(" &");
            // Removes the two characters of " &" before the line is parsed.
            if (background) line = line.substring(0, line.length() - 2).trim();
            if (line.startsWith("start ")) {
                // start lines launch an activity directly and produce no callbacks to await.
                start(line.substring("start ".length()).trim());
                continue;
            }
            List<PageCallback> callbacks = call(instance, line);
            outstanding.add(callbacks);
            // Background calls stay in outstanding only and are awaited after the loop.
            if (!background) await(callbacks);
        }
        // Calls that have already answered return from await after a single turn.
        for (List<PageCallback> callbacks : outstanding) await(callbacks);
        for (UniModule module : modules.values()) {
            if (module instanceof UniDestroyableModule) ((UniDestroyableModule) module).destroy();
        }
        page.pause().stop().destroy();
    }

    private List<PageCallback> call(UniSDKInstance instance, String line) throws Exception {
        // Everything after the first space is parsed as one JSON object; without a space the
        // method gets an empty object.
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        JSONObject options = space < 0 ? new JSONObject() : JSONObject.parseObject(line.substring(space + 1));
        // The last dot separates class and method: VideoUtilsModule.compressVideo gives the class
        // VideoUtilsModule and the method compressVideo.
        String className = target.substring(0, target.lastIndexOf('.'));
        String methodName = target.substring(target.lastIndexOf('.') + 1);
        Class<?> type = moduleClass(className);
        UniModule module = modules.get(type);
        if (module == null) {
            // The module class needs a no-argument constructor.
            module = (UniModule) type.getDeclaredConstructor().newInstance();
            // The instance is set before the module's first method runs.
            module.mUniSDKInstance = instance;
            modules.put(type, module);
        }
        for (Method method : type.getMethods()) {
            // Only annotated methods count, and the first one whose name matches is invoked, so
            // overloads are not told apart.
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(UniJSMethod.class)) continue;
            Class<?>[] parameters = method.getParameterTypes();
            Object[] arguments = new Object[parameters.length];
            List<PageCallback> callbacks = new ArrayList<>();
            for (int i = 0; i < parameters.length; i++) {
                // Each callback parameter gets its own PageCallback, labelled for example
                // compressVideo arg2; every other parameter receives the same options object.
                if (parameters[i] == UniJSCallback.class) {
                    PageCallback callback = new PageCallback(methodName + " arg" + i);
                    callbacks.add(callback);
                    arguments[i] = callback;
                } else {
                    arguments[i] = options;
                }
            }
            // An exception thrown by the module arrives wrapped in InvocationTargetException and
            // ends the run.
            method.invoke(module, arguments);
            return callbacks;
        }
        throw new IllegalArgumentException("No @UniJSMethod " + target);
    }

    private static Class<?> moduleClass(String name) throws ClassNotFoundException {
        // Tries each plug-in package in turn and returns the first class found.
        for (String modulePackage : MODULE_PACKAGES) {
            try {
                return Class.forName(modulePackage + name);
            } catch (ClassNotFoundException notHere) {
                // The next plug-in may have it.
            }
        }
        throw new ClassNotFoundException(name);
    }

    /** Host turns until one of the call's callbacks gets its final invoke, while the user works the picker. */
    private void await(List<PageCallback> callbacks) throws InterruptedException {
        // The deadline is wall-clock time, WAIT_SECONDS from now.
        long end = System.currentTimeMillis() + WAIT_SECONDS * 1000L;
        // The wait ends at the first final invoke among the callbacks, so invokeAndKeepAlive
        // answers such as progress don't end it; a call without callbacks is not waited for at
        // all.
        while (!callbacks.isEmpty() && callbacks.stream().noneMatch(PageCallback::isInvoked)
                && System.currentTimeMillis() < end) {
            Host.turn();
            Activity top = Host.top();
            // pick and back return false until the picker grid shows, so the same top activity is
            // tried again on later turns until it has been handled.
            if (top != null && !handled.contains(top) && (pick == null ? Host.back(top) : Host.pick(top, pick))) {
                handled.add(top);
            }
            // The short sleep gives work on other threads, such as ffmpeg sessions, time to post
            // its results.
            Thread.sleep(10);
        }
        // One more turn delivers whatever the final answer posted to the main thread.
        Host.turn();
    }

    /** Starts the activity as another app would, and tells whether it finished. */
    private static void start(String className) {
        // An explicit ACTION_VIEW intent, as another app would send it; launch takes the activity
        // through resume.
        Activity activity = Host.launch(new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(), className));
        System.out.println("start " + className + " -> finished: " + activity.isFinishing());
        Host.turn();
    }
}
