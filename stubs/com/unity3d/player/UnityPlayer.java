// Stand-in for Unity's UnityPlayer, which a real build takes from Unity: there is no game to
// receive messages, so each one is written to Android's log under the tag "UnityPlayer".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + " " + method + " " + message);
    }
}
