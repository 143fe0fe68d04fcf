package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for a Google Mobile Ads banner (not served here): a plain view that answers a request
 * with a loaded ad once MobileAds was initialised, and refuses it before that. It shows no ad.
 */
public class AdView extends View
{
	AdListener listener;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdSize(AdSize adSize)
	{
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		if (MobileAds.initialized(getContext()))
		{
			// Answers at once, unlike the real banner, which loads asynchronously.
			listener.onAdLoaded();
		}
		else
		{
			listener.onAdFailedToLoad(new LoadAdError("MobileAds is not initialized"));
		}
	}
}
