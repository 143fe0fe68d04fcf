/*
 * Keeps one Google Mobile Ads banner per placement for a single network id. It reports each
 * banner's load, failure, show and hide to the callbacks as an event code, the network id and the
 * placement. Every public placement method goes through banner(), which makes the view lazily, so
 * layout, preload, show and hide all work on a placement not seen before. load() must run before
 * preload() for a request to succeed, and targeting decides whether each later request carries the
 * non-personalised extra.
 */
package ads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

// The Google Mobile Ads network: a banner per placement, laid over the game
public class AdBase
{
	// Ad events
	public static final int EVENT_LOADED = 0;
	public static final int EVENT_FAILED = 1;
	public static final int EVENT_SHOWN = 2;
	public static final int EVENT_HIDDEN = 3;

	// Google's sample banner unit
	public static final String BANNER_UNIT = "ca-app-pub-3940256099942544/6300978111";

	public final Activity activity;
	public final AdCallbacks callbacks;
	/**
	 * Echoed in every event so that the engine can tell networks apart.
	 */
	public final int network;

	// Banners by placement
	public final SparseArray<AdView> banners = new SparseArray<>();

	// Personalised ads for the next requests
	public boolean targeting = false;

	public AdBase(Activity activity, AdCallbacks callbacks, int network)
	{
		this.activity = activity;
		this.callbacks = callbacks;
		this.network = network;
	}

	public void load()
	{
		MobileAds.initialize(activity);
	}

	public void setTargeting(boolean targeting)
	{
		this.targeting = targeting;
	}

	// Place the banner, in pixels
	public void layout(int placement, float left, float top, float width, float height)
	{
		// The casts truncate, so a left of 10.7 becomes a 10-pixel margin.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)width, (int)height);
		params.leftMargin = (int)left;
		params.topMargin = (int)top;
		banner(placement).setLayoutParams(params);
	}

	public void preload(int placement)
	{
		final AdRequest.Builder request = new AdRequest.Builder();
		// Targeting starts false, so until setTargeting(true) every request asks for
		// non-personalised ads by setting npa to 1.
		if (!targeting)
		{
			final Bundle extras = new Bundle();
			extras.putString("npa", "1");
			request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		// The outcome arrives later through the listener that banner() installed, not from this
		// call.
		banner(placement).loadAd(request.build());
	}

	public void show(int placement)
	{
		banner(placement).setVisibility(View.VISIBLE);
		// Visibility changes whether or not an ad has loaded, and the event follows at once.
		callbacks.onAdEvent(EVENT_SHOWN, network, placement);
	}

	public void hide(int placement)
	{
		banner(placement).setVisibility(View.GONE);
		callbacks.onAdEvent(EVENT_HIDDEN, network, placement);
	}

	// The placement's banner, added hidden over the game on first use
	private AdView banner(final int placement)
	{
		AdView banner = banners.get(placement);
		if (banner == null)
		{
			banner = new AdView(activity);
			banner.setAdUnitId(BANNER_UNIT);
			banner.setAdSize(AdSize.BANNER);
			// Stays hidden until show(), even once an ad has loaded.
			banner.setVisibility(View.GONE);
			banner.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					callbacks.onAdEvent(EVENT_LOADED, network, placement);
				}

				@Override
				public void onAdFailedToLoad(LoadAdError error)
				{
					Log.w("AdBase", "Ad failed to load: " + error.getMessage());
					callbacks.onAdEvent(EVENT_FAILED, network, placement);
				}
			});
			// Added on top of the activity's content at wrap-content size, until layout() replaces
			// the parameters.
			activity.addContentView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			// Stored after adding, so later calls for this placement reuse this view instead of
			// stacking another.
			banners.put(placement, banner);
		}
		return banner;
	}
}
