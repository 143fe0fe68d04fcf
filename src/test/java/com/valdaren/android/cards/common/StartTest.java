package com.valdaren.android.cards.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import ads.AdFragment;

/**
 * The README's start: launches MainActivity, pauses and destroys it, with the native
 * stand-in's log on the console. Alone in its JVM, so that MainActivity's static init shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startsAndStops()
	{
		// Streams every log line to the console as well.
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		AdFragment ads = (AdFragment)activity.getSupportFragmentManager().findFragmentByTag("ads");
		assertNotNull(ads);
		assertSame(ads, activity.adFragment);
		controller.pause().stop().destroy();
		// Destroying the activity clears its adFragment.
		assertNull(activity.adFragment);

		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native"))
		{
			calls.add(item.msg.split(" ")[0]);
		}
		// The first layout's visible frame (text entry) comes from the GL thread at its own time
		calls.remove("nativeKeyboardDisplay");
		// The exact order of native calls from launch to destroy; staticNativeInit shows only in a
		// fresh JVM.
		assertEquals(List.of("staticNativeInit", "nativeInit", "nativeGetFullscreen", "nativeSuspend", "nativeSave", "nativeFinish"), calls);
		// Index 1 is the nativeInit line, right after staticNativeInit.
		String init = ShadowLog.getLogsForTag("native").get(1).msg;
		// The spaces around each value keep a longer path or name from matching.
		assertTrue(init, init.contains(" " + activity.getFilesDir().getAbsolutePath() + " "));
		assertTrue(init, init.contains(" com.valdaren.android.cards.manille.lite 1.0 "));
	}
}
