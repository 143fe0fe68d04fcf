package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads, an ad service that is not served here: initialising it for an
 * application lets that application's AdViews load.
 */
public class MobileAds
{
	static Context application;

	public static void initialize(Context context)
	{
		application = context.getApplicationContext();
	}

	static boolean initialized(Context context)
	{
		return application == context.getApplicationContext();
	}
}
