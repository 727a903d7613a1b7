/*
 * Plays Unity's part against AndroidNativeTools and NoodleVideoPermissionGranter from a script of
 * lines. Each line that is neither blank nor a "#" comment is echoed, then passed to step. A
 * failure is printed and the loop goes on to the next line. The lines share state through the
 * fields: a method call can leave an open permission screen, which a later "answer" line consumes,
 * and a "notch" line sets insets that are put back after every line that follows.
 */
package com.syrenor.pokerclub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;

import com.syrenor.pokerclub.permission.NoodleVideoPermissionGranter;
import com.syrenor.pokerclub.tools.AndroidNativeTools;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's example: it does Unity's part and no more. It shows an activity, sets
 * UnityPlayer.currentActivity, keeps one AndroidNativeTools as Unity's AndroidJavaObject would, and
 * runs each line of the file given as -Dcalls=FILE:
 * "NoodleVideoPermissionGranter METHOD ARGS..." or "AndroidNativeTools METHOD ARGS..." calls that
 * method by name; "answer granted|denied", "notch LEFT TOP", "network wifi|mobile|none" and
 * "freespace MB" play the user's and the device's part; "clipboard" and "screen" print their state.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * The single activity that every line acts on; call hands it to each Context parameter.
     */
    private Activity activity;
    /**
     * The last permission request started by a call and not yet answered; answer clears it.
     */
    private Intent permissionScreen;
    /**
     * Null until a "notch" line sets it; once set, run applies it again after each following line.
     */
    private Insets notch;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("give the calls file as -Dcalls=FILE");
        }
        // Sends android.util.Log output to stdout, so the UnityPlayer stub's messages and the
        // plug-in's warnings appear between the echoed lines.
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any call, because the plug-in finds its activity through this field;
        // AndroidNativeToolsTest shows that Init fails while it is null.
        UnityPlayer.currentActivity = activity;
        AndroidNativeTools tools = new AndroidNativeTools();
        for (String line : Files.readAllLines(Paths.get(calls))) {
            String[] words = line.trim().split("\\s+");
            // isBlank is tested first, so an empty line is skipped even though its split gives one
            // empty word.
            if (line.isBlank() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                step(tools, words);
            } catch (Exception e) {
                // Reflective calls wrap the plug-in's own exception in InvocationTargetException,
                // so the cause is printed in its place. Missing words surface here as an index
                // error.
                System.out.println("error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            // A relayout takes the cutout out of the window's insets; the device keeps its notch.
            if (notch != null) {
                // This runs even after a line that failed.
                notch(activity, notch);
            }
        }
    }

    private void step(AndroidNativeTools tools, String[] words) throws Exception {
        switch (words[0]) {
            case "NoodleVideoPermissionGranter":
                // No instance is passed, so only static methods of the granter can run; an
                // instance method would fail in invoke.
                call(NoodleVideoPermissionGranter.class, null, words);
                break;
            case "AndroidNativeTools":
                call(AndroidNativeTools.class, tools, words);
                break;
            case "answer":
                // Every word other than "granted" counts as a denial.
                answer(words[1].equals("granted"));
                break;
            case "clipboard":
                ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
                System.out.println("clipboard: " + (clip == null ? "(empty)" : clip.getItemAt(0).getText()));
                break;
            case "notch":
                // The words give the left and top safe insets; right and bottom stay 0. For
                // example, "notch 30 80" gives Insets(30, 80, 0, 0).
                notch = Insets.of(Integer.parseInt(words[1]), Integer.parseInt(words[2]), 0, 0);
                break;
            case "screen":
                int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
                System.out.println("status bar hidden: " + ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0));
                break;
            case "network":
                network(activity, words[1]);
                break;
            case "freespace":
                // 256 blocks make one megabyte here, as freeDiskSpaceInWholeMegabytes also shows;
                // "freespace 5" registers 1280 blocks for total, free and available alike.
                long blocks = Long.parseLong(words[1]) * 256;
                ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) blocks, (int) blocks, (int) blocks);
                break;
            default:
                System.out.println("error: unknown class or line: " + words[0]);
        }
    }

    /** Finds the public method by name whose written arguments match, as Unity's Call does. */
    private void call(Class<?> type, Object instance, String[] words) throws Exception {
        // words[0] names the class and words[1] the method; the remaining words are the written
        // arguments.
        List<String> args = Arrays.asList(words).subList(2, words.length);
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(words[1])) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            int next = 0;
            for (Class<?> param : method.getParameterTypes()) {
                // A Context parameter takes the activity and uses up no word, so
                // "AndroidNativeTools hasNotchInScreen" with no arguments matches
                // hasNotchInScreen(Activity).
                if (Context.class.isAssignableFrom(param)) {
                    values.add(activity);
                } else if (next < args.size()) {
                    String word = args.get(next++);
                    // Only boolean and byte[] are converted: Boolean.parseBoolean turns any word
                    // but "true" into false, and byte[] takes the word's UTF-8 bytes. Every other
                    // parameter gets the word as a String, so an int parameter fails at invoke.
                    values.add(param == boolean.class ? Boolean.parseBoolean(word)
                            : param == byte[].class ? word.getBytes(StandardCharsets.UTF_8) : word);
                }
            }
            // Skips an overload unless every word was used and every parameter was filled. Among
            // several overloads that fit, the first one in getMethods order runs.
            if (next != args.size() || values.size() != method.getParameterCount()) {
                continue;
            }
            // Static methods get a null receiver; otherwise the one shared AndroidNativeTools is
            // used.
            Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : instance, values.toArray());
            System.out.println(words[1] + (method.getReturnType() == void.class ? " done" : " returned " + result));
            // Runs the work the call posted to the main thread, such as a permission fragment or a
            // clipboard copy, before its started activities are read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started;
            // Drains every activity started for a result. A permission request is kept for
            // "answer", and if there are several the last one wins.
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                    permissionScreen = started.intent;
                    System.out.println("permission screen asks: " + String.join(", ",
                            started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                } else {
                    System.out.println("started activity: " + started.intent.getAction() + " "
                            + started.intent.getData());
                }
            }
            // Only the first matching overload is invoked.
            return;
        }
        System.out.println("error: no method " + type.getSimpleName() + "." + words[1] + " takes "
                + args.size() + " arguments");
    }

    private void answer(boolean granted) {
        if (permissionScreen == null) {
            System.out.println("error: no permission screen is open");
            return;
        }
        String[] names = permissionScreen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // The same answer is given for every permission on the screen.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            // The permissions are granted in the shadow before the result is delivered, so a
            // permission check made while handling the result already sees them granted.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(permissionScreen, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Cleared so that a second "answer" reports that no screen is open instead of answering
        // the same request twice.
        permissionScreen = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the shown activity's screen a display cutout with these safe insets. */
    public static void notch(Activity activity, Insets safeInsets) {
        View decor = activity.getWindow().getDecorView();
        // Puts a cutout with the given safe insets into the view root's insets state; the three
        // nulls leave it without bounding rectangles.
        decor.getViewRootImpl().getInsetsController().getState()
                .setDisplayCutout(new DisplayCutout(safeInsets, null, null, null, null));
        // Dispatching the insets again is what makes getRootWindowInsets report the new cutout.
        decor.getViewRootImpl().dispatchApplyInsets(decor);
    }

    /** Connects Wi-Fi, mobile or neither; by default mobile is connected. */
    public static void network(Context context, String type) {
        NetworkInfo wifi = networkInfo(ConnectivityManager.TYPE_WIFI, type.equals("wifi"));
        NetworkInfo mobile = networkInfo(ConnectivityManager.TYPE_MOBILE, type.equals("mobile"));
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Wi-Fi wins when connected, then mobile; "none", or any other word, leaves no active
        // network.
        shadowOf(manager).setActiveNetworkInfo(wifi.isConnected() ? wifi : mobile.isConnected() ? mobile : null);
    }

    private static NetworkInfo networkInfo(int type, boolean connected) {
        // Arguments in order: the detailed state, the network type, a subtype of 0, available
        // true, and the matching coarse state.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
