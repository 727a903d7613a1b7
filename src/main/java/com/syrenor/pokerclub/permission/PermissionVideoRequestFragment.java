/*
 * A headless fragment that makes one runtime permission request and passes the answer to Unity,
 * using the callback names and status strings of NoodleVideoPermissionGranter. The permission
 * travels in the arguments bundle under the key "requested". In onStart, a static list of
 * permissions already requested in this process, together with
 * shouldShowRequestPermissionRationale, decides between asking the system and reporting a denial
 * marked never ask again. The result path and the never-ask-again path both remove the fragment
 * once Unity has been told.
 */
package com.syrenor.pokerclub.permission;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * 使用一个标准 Fragment 来请求权限。
 */
public class PermissionVideoRequestFragment extends Fragment {

    // 用于记录已经请求过的权限
    public static ArrayList<String> hasRequestPermissions = new ArrayList<String>();

    /**
     * The permission goes into the arguments rather than a field so it survives if the system
     * recreates the fragment, which is also why the empty public constructor is required.
     */
    public static PermissionVideoRequestFragment newInstance(String permission) {
        PermissionVideoRequestFragment fragment = new PermissionVideoRequestFragment();
        Bundle args = new Bundle();
        args.putString("requested", permission);
        fragment.setArguments(args);
        return fragment;
    }

    public PermissionVideoRequestFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStart() {
        super.onStart();
        // Precondition: the fragment must come from newInstance; otherwise getArguments() is null
        // and this call throws before the try block.
        final String permission = getArguments().getString("requested");
        // The list is held only in memory, so after the process restarts every permission counts
        // as not yet requested, even one that was denied for good earlier.
        try {
            final String[] permissions = new String[]{permission};
            Log.i("PermissionGranter", "fragment start " + permissions[0]);
            // 说明该权限还未请求过
            if (!hasRequestPermissions.contains(permission)) {
                // The request code is always 1, and onRequestPermissionsResult ignores it and
                // reads only the first grant result.
                requestPermissions(permissions, 1);
                hasRequestPermissions.add(permission);
            }
            // 请求过了，但系统仍允许再次提示，可以再次申请
            else if (shouldShowRequestPermissionRationale(permission)) {
                requestPermissions(permissions, 1);
                hasRequestPermissions.add(permission);
            }
            // 用户拒绝了权限的请求，并且勾选了不再提示
            else {
                // No dialog will appear on this path, so Unity is told PERMISSION_DENIED_FOREVER
                // and can send the user to OpenSetting instead.
                UnityPlayer.UnitySendMessage(NoodleVideoPermissionGranter.UNITY_CALLBACK_GAMEOBJECT_NAME,
                        NoodleVideoPermissionGranter.UNITY_CALLBACK_METHOD_NAME, NoodleVideoPermissionGranter.PERMISSION_DENIED_FOREVER);
                destroyFragment();
            }
        } catch (Exception e) {
            // An exception while asking is reported as a plain denial.
            UnityPlayer.UnitySendMessage(NoodleVideoPermissionGranter.UNITY_CALLBACK_GAMEOBJECT_NAME,
                    NoodleVideoPermissionGranter.UNITY_CALLBACK_METHOD_NAME, NoodleVideoPermissionGranter.PERMISSION_DENIED);
        }
    }

    /**
     * An empty grantResults array, which the system returns when the request is interrupted, falls
     * into the denied branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 权限请求返回
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i("PermissionGranter", NoodleVideoPermissionGranter.PERMISSION_GRANTED);
            UnityPlayer.UnitySendMessage(NoodleVideoPermissionGranter.UNITY_CALLBACK_GAMEOBJECT_NAME,
                    NoodleVideoPermissionGranter.UNITY_CALLBACK_METHOD_NAME, NoodleVideoPermissionGranter.PERMISSION_GRANTED);
        } else {
            Log.i("PermissionGranter", NoodleVideoPermissionGranter.PERMISSION_DENIED);
            UnityPlayer.UnitySendMessage(NoodleVideoPermissionGranter.UNITY_CALLBACK_GAMEOBJECT_NAME,
                    NoodleVideoPermissionGranter.UNITY_CALLBACK_METHOD_NAME, NoodleVideoPermissionGranter.PERMISSION_DENIED);
        }
        // The fragment is removed after either outcome, so each request leaves no fragment behind.
        destroyFragment();
    }

    /** 清理该 Fragment。
     */
    private void destroyFragment() {
        // Uses the Unity activity's fragment manager, the same one grantPermission added this
        // fragment to.
        FragmentTransaction ft = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
    }

}
