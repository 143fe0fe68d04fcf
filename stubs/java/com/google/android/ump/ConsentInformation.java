package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the consent information of Google's User Messaging Platform, an ad service that is
 * not served here. The status starts unknown and an update makes it required; a consent form
 * shown and dismissed (UserMessagingPlatform) makes it obtained. An activity that is finishing
 * can't be asked: the update fails.
 */
public class ConsentInformation
{
	public interface ConsentStatus
	{
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	public interface OnConsentInfoUpdateSuccessListener
	{
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener
	{
		void onConsentInfoUpdateFailure(FormError error);
	}

	int status = ConsentStatus.UNKNOWN;

	public int getConsentStatus()
	{
		return status;
	}

	public boolean canRequestAds()
	{
		return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters, OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
	{
		if (activity.isFinishing())
		{
			onFailure.onConsentInfoUpdateFailure(new FormError(FormError.INVALID_OPERATION));
			return;
		}
		// Becomes REQUIRED without asking a server and answers synchronously, unlike the real SDK.
		if (status == ConsentStatus.UNKNOWN)
		{
			status = ConsentStatus.REQUIRED;
		}
		onSuccess.onConsentInfoUpdateSuccess();
	}
}
