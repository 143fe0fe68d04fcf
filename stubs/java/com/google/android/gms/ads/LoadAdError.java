package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' load error (not served here)
public class LoadAdError
{
	final String message;

	LoadAdError(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
