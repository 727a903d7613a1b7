/*
 * Answers whether the screen has a notch and how tall it is. hasNotchInScreen picks its test first
 * by API level, then by Build.MANUFACTURER. Each height getter serves one maker and does not check
 * the maker itself, so the caller must pick the getter that matches the device. Every failure ends
 * in false or 0 and never in a thrown exception.
 */
package com.syrenor.pokerclub.tools;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.WindowInsets;

/**
 * Notch checks for AndroidNativeTools. From API 28 the display cutout tells; older devices are asked
 * through their maker's own system class, property or feature, and give false or 0 when it is absent.
 */
public class DolePokervideoDeviceInfo {

    private final static String TAG = "DolePokervideoDeviceInfo";

    private static DolePokervideoDeviceInfo instance;

    /**
     * Creates the single instance lazily on first use; synchronized so that two threads racing
     * here still share one object.
     */
    public static synchronized DolePokervideoDeviceInfo getInstance() {
        if (instance == null) {
            instance = new DolePokervideoDeviceInfo();
        }
        return instance;
    }

    private DolePokervideoDeviceInfo() {
    }

    public boolean hasNotchInScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets is null until the decor view is attached to a window, so an
            // activity not yet shown reports no notch.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            return insets != null && insets.getDisplayCutout() != null;
        }
        // Maker names are compared without case, so "Xiaomi" and "XIAOMI" both match; a maker
        // outside these four falls through to false.
        String oem = Build.MANUFACTURER;
        try {
            if (oem.equalsIgnoreCase("HUAWEI")) {
                Class<?> util = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
                return (Boolean) util.getMethod("hasNotchInScreen").invoke(null);
            } else if (oem.equalsIgnoreCase("xiaomi")) {
                Class<?> properties = Class.forName("android.os.SystemProperties");
                // Reads the MIUI property with 0 as its default, so a missing property means no
                // notch; only the value 1 counts as a notch.
                return (Integer) properties.getMethod("getInt", String.class, int.class)
                        .invoke(null, "ro.miui.notch", 0) == 1;
            } else if (oem.equalsIgnoreCase("oppo")) {
                return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            } else if (oem.equalsIgnoreCase("vivo")) {
                // 0x20 asks whether the screen has a notch.
                Class<?> feature = activity.getClassLoader().loadClass("android.util.FtFeature");
                return (Boolean) feature.getMethod("isFeatureSupport", int.class).invoke(null, 0x20);
            }
        } catch (Exception e) {
            // Any reflective failure ends here: a missing class or method, a failed call, or a
            // result of the wrong type. The method then returns false.
            Log.w(TAG, "hasNotchInScreen failed on " + oem + ": " + e);
        }
        return false;
    }

    /**
     * HwNotchSizeUtil.getNotchSize() answers {width, height} in pixels.
     */
    public int getNotchHwHeight(Activity activity) {
        try {
            Class<?> util = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            int[] size = (int[]) util.getMethod("getNotchSize").invoke(null);
            // Index 1 is the height. An array shorter than two throws, and the catch below turns
            // that into 0.
            return size[1];
        } catch (Exception e) {
            Log.w(TAG, "getNotchHwHeight failed: " + e);
            return 0;
        }
    }

    public int getNotchXiaoMiHeight(Activity activity) {
        return getSystemDimension(activity, "notch_height");
    }

    /**
     * On OPPO and vivo the notch is as high as the status bar.
     */
    public int getNotchOPPOHeight(Activity activity) {
        return getSystemDimension(activity, "status_bar_height");
    }

    private int getSystemDimension(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 when the platform defines no such dimen, so a missing resource
        // yields 0 rather than an exception.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
