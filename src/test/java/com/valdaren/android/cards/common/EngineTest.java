package com.valdaren.android.cards.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

// A started MainActivity, and engine calls made from the GL thread as the engine makes them
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest
{
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void launch()
	{
		// setup runs create, start, resume and makes the activity visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	// Runs a call on the GL thread, then the tasks that it posted to the UI thread
	<T> T gl(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		// Queued to the GL thread, where the engine makes its calls.
		activity.surfaceView.queueEvent(task);
		// A stuck GL thread fails the test after 5 s with TimeoutException.
		T result = task.get(5, TimeUnit.SECONDS);
		// Runs what the call posted to the UI thread, so assertions see its effects.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	void gl(Runnable call) throws Exception
	{
		gl(() ->
		{
			call.run();
			return null;
		});
	}

	// The native stand-in's lines that start with a prefix, once the GL thread ran what it had
	List<String> nativeLog(String prefix) throws Exception
	{
		// The GL queue runs in order, so everything queued before is logged by now.
		gl(() -> { });
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native"))
		{
			if (item.msg.startsWith(prefix))
			{
				lines.add(item.msg);
			}
		}
		return lines;
	}

	// Waits for a line of the native stand-in that comes from another thread
	void awaitNative(String line) throws Exception
	{
		// Up to 500 tries of 10 ms, about 5 s.
		for (int tries = 0; !nativeLog(line).contains(line); tries++)
		{
			assertTrue(line + " not logged", tries < 500);
			Thread.sleep(10);
		}
	}
}
