/*
 * Calls each engine-facing entry point of MainActivity the way the engine and Android would,
 * through EngineTest's GL-thread helper. It then checks both the lines that reach the native log
 * and the Android state left behind. The tests cover frame timing and drawing, touch filtering,
 * the back and menu keys, the soft keyboard, timers, imported preferences, option changes, links
 * and mail, fullscreen, package checks, the multicast lock, analytics, and Bluetooth discovery and
 * sockets. Each test starts from a freshly set-up activity.
 */
package com.valdaren.android.cards.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

// What MainActivity does for the engine, each run as the engine and Android run it, and the branches it rests on
public class MainActivityTest extends EngineTest
{
	/**
	 * Any well-formed Bluetooth address serves here; the tests only look it up and compare it
	 * back.
	 */
	static final String MAC = "00:11:22:33:44:55";
	static final String UUID = "fa87c0d0-afac-11de-8a39-0800200c9a66";

	@Test
	public void drawing() throws Exception
	{
		long start = SystemClock.uptimeMillis();
		gl(() -> activity.nativeInvalidate());
		// Polls up to 500 rounds, idling the main looper 10 ms and sleeping 10 ms each time, so a
		// frame has about five seconds to arrive.
		for (int tries = 0; activity.frameTimeMicros == 0; tries++)
		{
			assertTrue("no frame", tries < 500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// Dividing by 1000 turns microseconds into milliseconds, which must fall between the two
		// uptime readings, so the frame time is on the uptime clock.
		long frameMillis = activity.frameTimeMicros / 1000;
		assertTrue(frameMillis >= start && frameMillis <= SystemClock.uptimeMillis());

		// onPreDraw returns false until onSurfaceCreated has run, and true after it.
		assertFalse(activity.onPreDraw());
		gl(() -> activity.onSurfaceCreated(null, null));
		assertTrue(activity.onPreDraw());
		String[] init = nativeLog("nativeGlInit").get(0).split(" ");
		// Only the order of the first two numbers is checked: the first must be the larger.
		assertTrue(Integer.parseInt(init[1]) > Integer.parseInt(init[2]));

		gl(() -> activity.onSurfaceChanged(null, 800, 480));
		// The same size sent twice reshapes twice but resumes only once, as the asserts below
		// show.
		gl(() -> activity.onSurfaceChanged(null, 800, 480));
		gl(() -> activity.onDrawFrame(null));
		assertEquals(List.of("nativeReshape 800 480", "nativeReshape 800 480"), nativeLog("nativeReshape"));
		assertEquals(1, nativeLog("nativeResume").size());
		assertEquals(List.of("nativeDraw " + activity.frameTimeMicros), nativeLog("nativeDraw"));

		// After pause and resume, the next surface change resumes the engine again and gives a
		// second nativeResume.
		controller.pause().resume();
		gl(() -> activity.onSurfaceChanged(null, 800, 480));
		assertEquals(2, nativeLog("nativeResume").size());
	}

	MotionEvent touch(int action, int x, int y)
	{
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void touch() throws Exception
	{
		activity.surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		activity.surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25));
		activity.surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 15, 25));
		// The logged codes are MotionEvent's own, 0 for down, 2 for move and 1 for up, followed by
		// the coordinates.
		assertEquals(List.of("nativeMotion 0 10 20", "nativeMotion 2 15 25", "nativeMotion 1 15 25"), nativeLog("nativeMotion"));
	}

	@Test
	public void touchFilters() throws Exception
	{
		// A move without a touch
		activity.surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 5));
		// A move to the same point
		activity.surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		activity.surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 20));
		// A second pointer, id 1
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The action carries pointer index 1 in its upper bits; with two pointers this is a second
		// finger going down, which must not reach the engine.
		activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(List.of("nativeMotion 0 10 20"), nativeLog("nativeMotion"));
	}

	@Test
	public void backGoesBack() throws Exception
	{
		// With no menu open, back reaches nativeGoBack and finishes the activity.
		activity.onBackPressed();
		gl(() -> { });
		assertEquals(1, nativeLog("nativeGoBack").size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesAnOpenMenu() throws Exception
	{
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// With the menu opened by the menu key, the first back only closes it and the second one
		// finishes.
		activity.onBackPressed();
		gl(() -> { });
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		gl(() -> { });
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuKey() throws Exception
	{
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertEquals(List.of("nativeToggleMenu"), nativeLog("nativeToggleMenu"));
	}

	@Test
	public void textEntry() throws Exception
	{
		InputMethodManager input = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opened twice, the editor still sends each key once
		gl(() -> activity.nativeOpenKeyboard());
		// The second open must not add a second listener, or each key would be logged twice.
		gl(() -> activity.nativeOpenKeyboard());
		assertTrue(shadowOf(input).isSoftInputVisible());
		activity.editor.append("a");
		activity.editor.getText().delete(0, 1);
		// Typing a logs 97, deleting it logs 8, and the done action logs 27.
		activity.editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Text set by the engine fills the editor without logging a key.
		gl(() -> activity.nativeSetKeyboard("x"));
		assertEquals("x", activity.editor.getText().toString());
		gl(() -> activity.nativeCloseKeyboard());
		assertFalse(shadowOf(input).isSoftInputVisible());
		activity.editor.append("b");
		assertEquals(List.of("nativeKeyboardKey 97", "nativeKeyboardKey 8", "nativeKeyboardKey 27"), nativeLog("nativeKeyboardKey"));

		// The first layout showed the visible frame; one that did not move it shows nothing
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// A layout that leaves the visible frame unchanged adds no line; the single line gives
		// bottom then top.
		activity.surfaceView.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(List.of("nativeKeyboardDisplay " + frame.bottom + " " + frame.top), nativeLog("nativeKeyboardDisplay"));
	}

	@Test
	public void pasteGivesNoKey() throws Exception
	{
		gl(() -> activity.nativeOpenKeyboard());
		// Two characters arriving in one edit give no key at all.
		activity.editor.append("bc");
		assertEquals(List.of(), nativeLog("nativeKeyboardKey"));
	}

	@Test
	public void timers() throws Exception
	{
		// The returned handle goes back to nativeUnschedule with the same first id; the last two
		// numbers come back in nativeHandleTimer.
		Object cancelled = gl(() -> activity.nativeSchedule(100, 5, 6));
		gl(() -> activity.nativeUnschedule(5, cancelled));
		gl(() -> activity.nativeSchedule(100, 3, 4));
		// Advancing the main looper by the 100 ms delay makes the remaining timer due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		awaitNative("nativeHandleTimer 3 4");
		// Posted first, the cancelled timer would have come first
		assertEquals(List.of("nativeHandleTimer 3 4"), nativeLog("nativeHandleTimer"));
	}

	@Test
	public void optionImport() throws Exception
	{
		activity.getSharedPreferences("options", Activity.MODE_PRIVATE).edit()
			.putBoolean("sound", true).putBoolean("music", false).putInt("level", 3).putString("name", "Ann").commit();
		// Booleans come back as 1 or 0 and a missing key as -1; missing integers also give -1, and
		// missing strings give null.
		assertEquals(List.of(1, 0, -1), List.of(gl(() -> activity.importBooleanOption("sound")), gl(() -> activity.importBooleanOption("music")), gl(() -> activity.importBooleanOption("absent"))));
		assertEquals(List.of(3, -1), List.of(gl(() -> activity.importOption("level")), gl(() -> activity.importOption("absent"))));
		assertEquals("Ann", gl(() -> activity.importStringOption("name")));
		assertNull(gl(() -> activity.importStringOption("absent")));
	}

	@Test
	public void statImport() throws Exception
	{
		// With nothing stored under that name there are no stats; once a value exists there are,
		// and a missing stat reads 0.
		assertFalse(gl(() -> activity.startImportStat("stats")));
		activity.getSharedPreferences("stats", Activity.MODE_PRIVATE).edit().putLong("wins", 5).commit();
		assertTrue(gl(() -> activity.startImportStat("stats")));
		assertEquals(List.of(5L, 0L), List.of(gl(() -> activity.importStat("wins")), gl(() -> activity.importStat("absent"))));
	}

	@Test
	public void optionChange() throws Exception
	{
		// Setting crash reports to 0 tells the engine and turns Crashlytics collection off.
		gl(() -> activity.nativeOnOptionChanged("crashreports", 1, 0));
		assertEquals(List.of("nativeWithCrashs"), nativeLog("nativeWithCrashs"));
		assertEquals("setCrashlyticsCollectionEnabled false", ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).msg);
		gl(() -> activity.nativeOnOptionChanged("targeting", 0, 1));
		// Targeting set to 1 reaches the Google network held by the ad fragment.
		assertTrue(activity.adFragment.ads[0].targeting);
	}

	@Test
	public void linksAndMail() throws Exception
	{
		ShadowActivity shadow = shadowOf(activity);
		gl(() -> activity.nativeOpenUrl("https://example.com/rules"));
		Intent link = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.com/rules", link.getDataString());
		gl(() -> activity.nativeSendMail("team@example.com", "Subject", "Body"));
		Intent mail = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The address travels in the extra, not in the mailto data.
		assertEquals("mailto:", mail.getDataString());
		assertEquals("team@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

		// A link that nothing handles is logged
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		gl(() -> activity.nativeOpenUrl("nothing://here"));
		assertEquals("No activity found for link nothing://here", ShadowLog.getLogsForTag("MainActivity").get(ShadowLog.getLogsForTag("MainActivity").size() - 1).msg);
	}

	@Test
	public void fullscreen() throws Exception
	{
		View decor = activity.getWindow().getDecorView();
		gl(() -> activity.nativeSetFullscreen(true));
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());
		// The stand-in's nativeGetFullscreen gives false
		controller.pause().resume();
		// Resuming reapplies the engine's fullscreen choice, here false, which clears the flags.
		assertEquals(0, decor.getSystemUiVisibility());
	}

	@Test
	public void installedApp() throws Exception
	{
		// Gives 1 for an installed package, here the app itself, and 0 otherwise.
		assertEquals(1, (int)gl(() -> activity.nativeCheckApp(activity.getPackageName())));
		assertEquals(0, (int)gl(() -> activity.nativeCheckApp("com.example.absent")));
	}

	@Test
	public void externalCacheDir() throws Exception
	{
		assertEquals(activity.getExternalCacheDir().getAbsolutePath(), gl(() -> activity.nativeGetExtCacheDir()));
	}

	@Test
	public void multicast() throws Exception
	{
		gl(() -> activity.nativeEnterMulticasting());
		gl(() -> activity.nativeEnterMulticasting());
		assertTrue(activity.multicastLock.isHeld());
		gl(() -> activity.nativeLeaveMulticasting());
		// Two enters and one leave leave the lock released, so entering while it is held does not
		// stack.
		assertFalse(activity.multicastLock.isHeld());
		controller.pause().stop().destroy();

		// Destroy releases a held lock
		launch();
		gl(() -> activity.nativeEnterMulticasting());
		WifiManager.MulticastLock lock = activity.multicastLock;
		controller.pause().stop().destroy();
		// The lock taken before destroy is no longer held after it.
		assertFalse(lock.isHeld());
	}

	@Test
	public void analytics() throws Exception
	{
		HashMap<String, String> props = new HashMap<>();
		props.put("score", "42");
		gl(() -> activity.nativeLogEvent("game_won", props));
		gl(() -> activity.nativeSetUserProp("level", "expert"));
		List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("FirebaseAnalytics");
		// The props arrive as a string Bundle after the event name.
		assertEquals("logEvent game_won Bundle[{score=42}]", lines.get(0).msg);
		assertEquals("setUserProperty level expert", lines.get(1).msg);
	}

	@Test
	public void bluetoothDiscovery() throws Exception
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		assertTrue(gl(() -> activity.nativeHasBt()));
		gl(() -> activity.nativeBtScan());
		assertTrue(adapter.isDiscovering());
		gl(() -> activity.nativeBtStop());
		assertFalse(adapter.isDiscovering());

		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName("Table");
		// A found device reports its name and address; the scan-mode change gives an uncovered
		// line instead.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Connectable without discoverable, so it reports 0.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED).putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("nativeBtDiscovery Table " + MAC), nativeLog("nativeBtDiscovery"));

		gl(() -> activity.nativeBtUncover(120));
		ShadowActivity.IntentForResult uncover = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(42, uncover.requestCode);
		assertEquals(120, uncover.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// For this request Android returns the granted duration as the result code, so 120 reports
		// 1.
		shadowOf(activity).receiveResult(uncover.intent, 120, null);
		assertEquals(List.of("nativeBtUncovered 0", "nativeBtUncovered 1"), nativeLog("nativeBtUncovered"));
	}

	@Test
	public void bluetoothScanWithTheAdapterOff() throws Exception
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		gl(() -> activity.nativeBtScan());
		ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
		// With the adapter off, a scan first asks to enable it, and discovery starts only once
		// that request returns RESULT_OK.
		assertEquals(43, enable.requestCode);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		assertFalse(adapter.isDiscovering());
		shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void bluetoothLink() throws Exception
	{
		BluetoothServerSocket server = gl(() -> activity.nativeBtListen("game", UUID));
		// Queues an incoming connection so that the accept below returns a socket instead of
		// blocking.
		shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
		BluetoothSocket accepted = gl(() -> activity.nativeBtAccept(server));
		assertNotNull(accepted);

		BluetoothSocket socket = gl(() -> activity.nativeBtConnect(MAC, UUID));
		// Send returns the number of bytes written, and the socket's output sink then yields them.
		assertEquals(3, (int)gl(() -> activity.nativeBtSend(socket, new byte[] { 1, 2, 3 })));
		byte[] sent = new byte[3];
		assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
		assertEquals(2, sent[1]);
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 7, 8 });
		byte[] received = new byte[8];
		// Receive fills the buffer from its start and returns the count read, 2 of its 8 bytes.
		assertEquals(2, (int)gl(() -> activity.nativeBtRecv(socket, received)));
		assertEquals(8, received[1]);
		gl(() -> activity.nativeBtClose(socket));
		assertFalse(socket.isConnected());
	}

	@Test
	public void bluetoothMalformedUuidOrAddress() throws Exception
	{
		// Malformed UUIDs and addresses give null rather than an exception in the engine.
		assertNull(gl(() -> activity.nativeBtConnect(MAC, "not a uuid")));
		assertNull(gl(() -> activity.nativeBtConnect("not an address", UUID)));
		assertNull(gl(() -> activity.nativeBtListen("game", "not a uuid")));
	}
}
