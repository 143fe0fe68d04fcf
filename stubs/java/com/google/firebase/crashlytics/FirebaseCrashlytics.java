package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, which is not served here: it logs what it gets (tag
 * "FirebaseCrashlytics").
 */
public class FirebaseCrashlytics
{
	public static FirebaseCrashlytics getInstance()
	{
		// This gives a new instance on each call, unlike the real singleton.
		return new FirebaseCrashlytics();
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled)
	{
		Log.i("FirebaseCrashlytics", "setCrashlyticsCollectionEnabled " + enabled);
	}
}
