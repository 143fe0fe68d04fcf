package analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

// Hands the engine's analytics events and user properties to Firebase Analytics
public class Analytics
{
	// Set by MainActivity.onCreate
	public static FirebaseAnalytics firebaseAnalytics;

	// Log an event with its properties as the event's parameters
	public static void logEvent(String event, HashMap<String, String> props)
	{
		// Every value goes in as a string; an empty map logs the event without parameters.
		final Bundle params = new Bundle();
		for (Map.Entry<String, String> prop : props.entrySet())
		{
			params.putString(prop.getKey(), prop.getValue());
		}
		// firebaseAnalytics must have been set, or this throws NullPointerException.
		firebaseAnalytics.logEvent(event, params);
	}

	// Set a user property
	public static void setUserProp(String name, String value)
	{
		firebaseAnalytics.setUserProperty(name, value);
	}
}
