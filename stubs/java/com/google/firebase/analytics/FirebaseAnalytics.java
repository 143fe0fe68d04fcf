package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which is not served here: it logs what it gets (tag
 * "FirebaseAnalytics").
 */
public class FirebaseAnalytics
{
	public static FirebaseAnalytics getInstance(Context context)
	{
		// This gives a new instance on each call, unlike the real singleton.
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params)
	{
		Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
	}

	public void setUserProperty(String name, String value)
	{
		Log.i("FirebaseAnalytics", "setUserProperty " + name + " " + value);
	}
}
