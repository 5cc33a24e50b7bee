// Stand-in for Unity's engine, which is not rebuilt here: a message sent to the game is written as
// one log line (tag "UnityPlayer") naming the GameObject, the method and the message.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", "UnitySendMessage " + gameObject + " " + methodName + " " + message);
	}
}
