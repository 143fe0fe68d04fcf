package com.google.android.gms.ads;

import android.os.Bundle;

// Stand-in for a Google Mobile Ads request (not served here): it carries an adapter's extras
public class AdRequest
{
	public final Bundle extras = new Bundle();

	public static class Builder
	{
		final AdRequest request = new AdRequest();

		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras)
		{
			request.extras.putAll(extras);
			return this;
		}

		public AdRequest build()
		{
			return request;
		}
	}
}
