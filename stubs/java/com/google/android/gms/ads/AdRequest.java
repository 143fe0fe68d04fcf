package com.google.android.gms.ads;

import android.os.Bundle;

// Stand-in for a Google Mobile Ads request (not served here): its extras would go to Google's servers
public class AdRequest
{
	public static class Builder
	{
		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras)
		{
			// Extras are ignored here; the real builder sends them with the request.
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
