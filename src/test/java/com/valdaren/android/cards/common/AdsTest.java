/*
 * Drives the ads package through the activity's native entry points on the GL thread, and checks
 * the events and banner state that the engine would see. Each event line gives the event code, the
 * network id and the placement, so "nativeOnAdEvent 0 0 1" is a load of placement 1 on network 0.
 */
package com.valdaren.android.cards.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;

import java.util.List;

import ads.AdBase;

// Ads and privacy consent, through MainActivity and the ads package
public class AdsTest extends EngineTest
{
	View banner()
	{
		// Index 1 is the first view added after the content view's own child, which holds only
		// while a single banner exists.
		return ((FrameLayout)activity.findViewById(android.R.id.content)).getChildAt(1);
	}

	@Test
	public void adsLoadShowAndHide() throws Exception
	{
		gl(() -> activity.nativeLoadNetwork(0));
		gl(() -> activity.nativePreloadAd(0, 1));
		// Polled, because the load result may reach the log from another thread.
		awaitNative("nativeOnAdEvent " + AdBase.EVENT_LOADED + " 0 1");

		// The arguments are network, left, top, width and height, then the placement, as the
		// asserted margins and size show.
		gl(() -> activity.nativeLayoutAd(0, 10, 20, 300, 50, 1));
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams)banner().getLayoutParams();
		assertEquals(List.of(10, 20, 300, 50), List.of(place.leftMargin, place.topMargin, place.width, place.height));

		gl(() -> activity.nativeShowAd(0, 1));
		assertEquals(View.VISIBLE, banner().getVisibility());
		gl(() -> activity.nativeHideAd(0, 1));
		assertEquals(View.GONE, banner().getVisibility());
		assertEquals(List.of("nativeOnAdEvent 0 0 1", "nativeOnAdEvent 2 0 1", "nativeOnAdEvent 3 0 1"), nativeLog("nativeOnAdEvent"));
	}

	@Test
	public void adsFailBeforeTheNetworkLoads() throws Exception
	{
		// Without nativeLoadNetwork, Mobile Ads was never initialised, so the request fails.
		gl(() -> activity.nativePreloadAd(0, 1));
		awaitNative("nativeOnAdEvent " + AdBase.EVENT_FAILED + " 0 1");
	}

	@Test
	public void adsOfAnUnknownNetworkOrWithoutTheFragmentDoNothing() throws Exception
	{
		// Network 5 lies past the one-entry network table, so each call must pass without an event
		// or an exception; the same holds once the fragment is removed.
		gl(() -> activity.nativeLoadNetwork(5));
		gl(() -> activity.nativePreloadAd(5, 1));
		gl(() -> activity.nativeLayoutAd(5, 10, 20, 300, 50, 1));
		gl(() -> activity.nativeShowAd(5, 1));
		gl(() -> activity.nativeHideAd(5, 1));
		activity.getSupportFragmentManager().beginTransaction().remove(activity.adFragment).commitNow();
		gl(() -> activity.nativeLoadNetwork(0));
		assertEquals(List.of(), nativeLog("nativeOnAdEvent"));
	}

	@Test
	public void privacyConsent() throws Exception
	{
		assertFalse(gl(() -> activity.nativeWithAds()));
		gl(() -> activity.nativeCheckPrivacy(false, false));
		assertTrue(gl(() -> activity.nativeWithGDPR()));
		assertFalse(gl(() -> activity.nativeWithAds()));
		gl(() -> activity.nativeCheckPrivacy(true, true));
		assertTrue(gl(() -> activity.nativeWithAds()));
		// Updated, required (2); updated, still required; dismissed, obtained (3)
		assertEquals(List.of("nativeOnPrivacyEvent 0 2", "nativeOnPrivacyEvent 0 2", "nativeOnPrivacyEvent 1 3"), nativeLog("nativeOnPrivacyEvent"));
		// One targeting evaluation per check: the first comes after the update, the second after
		// the form closes.
		assertEquals(2, nativeLog("nativeEvalTargeting").size());
	}

	@Test
	public void privacyErrorReachesTheEngine() throws Exception
	{
		// After finish() the consent request reports an error, so only the error event arrives,
		// with no update before it.
		activity.finish();
		gl(() -> activity.nativeCheckPrivacy(true, true));
		assertEquals(List.of("nativeOnPrivacyEvent 2 3"), nativeLog("nativeOnPrivacyEvent"));
	}
}
