/*
 * Asks Android for a runtime permission on behalf of Unity and reports the outcome as one of three
 * status strings, sent through UnitySendMessage to a fixed game object and method. grantPermission
 * answers at once when the permission is already held. Otherwise it attaches a headless
 * PermissionVideoRequestFragment to the current Unity activity, and that fragment makes the system
 * request and sends the result itself. The four Request methods only fix the permission name,
 * while OpenSetting and IsNotificationEnabled cover the settings screen and the notification
 * state.
 */
package com.syrenor.pokerclub.permission;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

/**
 * 用于视频类型权限请求的工具类。
 */
public class NoodleVideoPermissionGranter {

    // 权限状态标识
    public static String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    /**
     * Sent when grantPermission throws, and by the fragment when the user declines in the system
     * dialog.
     */
    public static String PERMISSION_DENIED = "PERMISSION_DENIED";
    // 用户勾选过不再提示，需手动授权
    public static String PERMISSION_DENIED_FOREVER = "PERMISSION_DENIED_FOREVER";

    // 权限请求回调方法在 Unity 工程里的路径。
    public static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "GameManager";
    /**
     * Every result reaches Unity through this object and method pair, so both names must match the
     * receiving object and method in the Unity scene.
     */
    public static final String UNITY_CALLBACK_METHOD_NAME = "PermissionRequestCallbackInternal";

    /**
     * 请求 Camera 权限。
     */
    public static void RequestCameraPermission() {
        grantPermission(Manifest.permission.CAMERA);
    }

    /**
     * 请求麦克风权限。
     */
    public static void RequestAudioPermission() {
        grantPermission(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * 请求读取联系人
     */
    public static void RequestContactsPermission() {
        grantPermission(Manifest.permission.READ_CONTACTS);
    }

    /**
     * 请求发送短信
     */
    public static void RequestSendSmsPermission() {
        grantPermission(Manifest.permission.SEND_SMS);
    }

    /**
     * 打开应用设置。
     */
    public static void OpenSetting() {
        // Opens this app's details page in system settings, where a permission denied forever can
        // be turned on by hand; the "package" URI picks out this app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void grantPermission(final String permission) {
        Activity activity = UnityPlayer.currentActivity;
        // 通过 UnitySendMessage 把权限请求结果回传给 Unity。
        try {
            // checkCallingOrSelfPermission also counts this process's own grant, so a permission
            // already held is answered without showing any dialog.
            if (activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                // 如果已被授权，直接把授权结果回调回去。
                UnityPlayer
                        .UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                return;
            }

            // On this path the method sends nothing to Unity; the fragment reads the permission
            // from its arguments and reports the answer when the system replies.
            PermissionVideoRequestFragment fragment = PermissionVideoRequestFragment.newInstance(permission);
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            // 添加一个无界面的 Fragment 来发起权限请求
            ft.add(0, fragment);
            // commit only schedules the transaction, so the request starts in the fragment's
            // onStart after this method has returned.
            ft.commit();
        } catch (Exception e) {
            // Any exception, for example when there is no current activity, is still answered with
            // a plain denial so Unity always gets a reply.
            UnityPlayer
                    .UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
        }

    }

    /**
     * Only reads the app's notification setting and requests nothing, so the answer is returned
     * directly instead of through a Unity callback.
     */
    public static boolean IsNotificationEnabled() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat
                .from(UnityPlayer.currentActivity);
        return notificationManagerCompat.areNotificationsEnabled();
    }

}
