/*
 * Messages never reach a game object here; tests read them back from the UnityPlayer log tag.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's engine class, which is not rebuilt here: it holds the activity that the game
 * runs in, and logs each message that the plug-in sends to a game object instead of delivering it.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
