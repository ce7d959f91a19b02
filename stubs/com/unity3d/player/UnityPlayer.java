// Stand-in for Unity's player, which only runs inside a Unity game: it holds the player activity
// and writes each message sent to a game object on one log line, under the tag "UnityPlayer".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;
	
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("UnityPlayer", gameObject + " " + methodName + " " + message);
	}
}
