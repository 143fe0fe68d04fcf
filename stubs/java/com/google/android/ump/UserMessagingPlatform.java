package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google's User Messaging Platform, an ad service that is not served here: one
 * ConsentInformation per application, and a consent form that shows nothing and is dismissed at
 * once with consent obtained.
 */
public class UserMessagingPlatform
{
	static Context application;
	static ConsentInformation information;

	public static ConsentInformation getConsentInformation(Context context)
	{
		if (application != context.getApplicationContext())
		{
			application = context.getApplicationContext();
			information = new ConsentInformation();
		}
		return information;
	}

	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
	{
		final ConsentInformation information = getConsentInformation(activity);
		if (activity.isFinishing())
		{
			listener.onConsentFormDismissed(new FormError(FormError.INVALID_OPERATION));
			return;
		}
		// Shows no form: REQUIRED becomes OBTAINED at once, not on the user's choice.
		if (information.status == ConsentInformation.ConsentStatus.REQUIRED)
		{
			information.status = ConsentInformation.ConsentStatus.OBTAINED;
		}
		listener.onConsentFormDismissed(null);
	}
}
