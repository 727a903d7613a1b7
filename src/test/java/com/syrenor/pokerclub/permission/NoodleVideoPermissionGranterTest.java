/*
 * Tests NoodleVideoPermissionGranter against a Robolectric activity used as Unity's current
 * activity. Each request test calls a static Request method and runs the main looper. It then
 * takes the permission screen the fragment started and answers it with receiveResult. Last, it
 * compares the answers that the UnityPlayer stub logged to GameManager, and checks that the
 * fragment was removed.
 */
package com.syrenor.pokerclub.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NoodleVideoPermissionGranterTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // This static collection outlives a single test, so without clearing it a permission asked
        // in an earlier test would count as already asked in the next one.
        PermissionVideoRequestFragment.hasRequestPermissions.clear();
    }

    /** The results that reached Unity's GameManager, in order. */
    private static List<String> sent() {
        // Strips the call around each message to leave only the answer; for example,
        // "UnitySendMessage(GameManager, PermissionRequestCallbackInternal, PERMISSION_GRANTED)"
        // becomes "PERMISSION_GRANTED". Every ")" is removed, not just the last one.
        return ShadowLog.getLogsForTag("UnityPlayer").stream()
                .map(log -> log.msg.replace("UnitySendMessage(GameManager, PermissionRequestCallbackInternal, ", "")
                        .replace(")", ""))
                .collect(Collectors.toList());
    }

    /** Runs the fragment and returns the permission screen it opened, or null. */
    private Intent permissionScreen() {
        // The fragment starts the request only once the main looper runs, so the looper is idled
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /**
     * The results array holds a single entry, which fits the single permission each of these tests
     * asks for.
     */
    private void answer(Intent screen, int result) {
        String[] names = screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        // The answer is handled on the main looper; idling it lets the result reach sent() before
        // the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alreadyGrantedAnswersAtOnceWithoutAFragment() {
        // With the permission already held, the granter must answer at once: no screen is opened
        // and no fragment is left behind.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NoodleVideoPermissionGranter.RequestCameraPermission();
        assertNull(permissionScreen());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        assertEquals(Arrays.asList("PERMISSION_GRANTED"), sent());
    }

    @Test
    public void grantedAnswerIsSentAndTheFragmentRemoved() {
        NoodleVideoPermissionGranter.RequestAudioPermission();
        Intent screen = permissionScreen();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        assertTrue(sent().isEmpty());
        answer(screen, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("PERMISSION_GRANTED"), sent());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void deniedThenDeniedForeverWithoutAskingWhenNoRationaleIsShown() {
        NoodleVideoPermissionGranter.RequestContactsPermission();
        answer(permissionScreen(), PackageManager.PERMISSION_DENIED);
        // After one denial, and with the shadow's rationale flag still false, the second request
        // opens no screen and reports DENIED_FOREVER.
        NoodleVideoPermissionGranter.RequestContactsPermission();
        assertNull(permissionScreen());
        assertEquals(Arrays.asList("PERMISSION_DENIED", "PERMISSION_DENIED_FOREVER"), sent());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void askedAgainWhileTheRationaleIsShown() {
        NoodleVideoPermissionGranter.RequestSendSmsPermission();
        answer(permissionScreen(), PackageManager.PERMISSION_DENIED);
        // Turning the rationale on after the denial is what makes the granter open the screen
        // again instead of answering DENIED_FOREVER.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        NoodleVideoPermissionGranter.RequestSendSmsPermission();
        Intent screen = permissionScreen();
        assertEquals(Manifest.permission.SEND_SMS,
                screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        answer(screen, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("PERMISSION_DENIED", "PERMISSION_GRANTED"), sent());
    }

    @Test
    public void openSettingShowsThisAppsDetails() {
        NoodleVideoPermissionGranter.OpenSetting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI carries the package of the app under test.
        assertEquals("package:com.syrenor.pokerclub", intent.getDataString());
    }

    @Test
    public void notificationsFollowTheAppSwitch() {
        // The shadow NotificationManager starts with notifications enabled.
        assertTrue(NoodleVideoPermissionGranter.IsNotificationEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(NoodleVideoPermissionGranter.IsNotificationEnabled());
    }
}
