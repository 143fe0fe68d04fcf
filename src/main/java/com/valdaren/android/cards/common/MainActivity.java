/*
 * Hosts a native game engine inside an Android activity. It loads the native library and forwards
 * lifecycle, GL surface, touch, key, text, ad, privacy and Bluetooth events into native methods.
 * It also exposes public methods that native code calls back for preferences, the keyboard, ads,
 * Bluetooth sockets, timers, links and analytics. Calls meant for the engine are queued on the GL
 * thread with surfaceView.queueEvent, and view, intent and ad work is posted to the UI thread with
 * surfaceView.post. LooperThread runs timers and frame callbacks, so nativeInvalidate leads to
 * doFrame, which stores the vsync time under frameLock and requests one render that onDrawFrame
 * draws with that time. Ad entry points return early or report false while adFragment is null.
 */
package com.valdaren.android.cards.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.valdaren.android.cards.manille.lite.R;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ads.AdBase;
import ads.AdCallbacks;
import ads.AdFragment;

import analytics.Analytics;

public class MainActivity
	extends FragmentActivity
	implements
	Choreographer.FrameCallback, GLSurfaceView.Renderer, AdCallbacks,
	OnGlobalLayoutListener, OnPreDrawListener, TextWatcher, OnEditorActionListener
{
	/**
	 * Runs once when the class is first loaded, so the native library is bound before any native
	 * method here can be called, and the engine gets the device maker and model before any
	 * instance exists.
	 */
	static
	{
		System.loadLibrary("native");
		staticNativeInit(Build.MANUFACTURER, Build.MODEL);
	}

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no activity is alive.
	 */
	public static MainActivity instance = null;

	// Lock guarding the frame time
	public final Object frameLock = new Object();

	// Time of the frame to draw
	public long frameTimeMicros;

	// Custom GLSurfaceView
	public SpecificGLSurfaceView surfaceView;

	// Assets
	public AssetManager assets;

	// Directories
	public String filesPath;
	public String cachePath;

	// Ad fragment
	public AdFragment adFragment;

	// Surface ready state
	public boolean surfaceReady;
	/**
	 * Counts onSurfaceChanged calls since the last onPause; only the first one resumes the engine.
	 */
	public int surfaceResumeCount = 0;

	// Edit text
	public EditText editor;

	// Multicast lock
	public WifiManager.MulticastLock multicastLock = null;
	/**
	 * True between acquire and release of multicastLock, so each acquire here is matched by at
	 * most one release.
	 */
	public boolean multicastHeld = false;

	// Background thread
	public LooperThread looperThread;

	// Last visible frame
	public final Rect lastVisibleRect = new Rect();

	// Edit text monitoring
	public boolean ignoreTextChanges = false;

	// Native option and stat values
	public SharedPreferences optionPrefs;
	public SharedPreferences statPrefs;

	// Bluetooth state receiver
	public final BluetoothStateReceiver bluetoothReceiver = new BluetoothStateReceiver();

	/**
	 * Runs on LooperThread, whose Choreographer received the callback in nativeInvalidate. The
	 * vsync time is converted to microseconds and stored under frameLock because onDrawFrame reads
	 * it from the GL thread. Example: 16,666,667,000 ns becomes 16,666,667 µs. With
	 * RENDERMODE_WHEN_DIRTY, requestRender is what makes exactly one onDrawFrame happen.
	 */
	@Override
	public void doFrame(long frameTimeNanos)
	{
		synchronized (frameLock)
		{
			frameTimeMicros = frameTimeNanos / 1000;
		}
		surfaceView.requestRender();
	}

	// Native startup
	private static native void staticNativeInit(final String manufacturer, final String model);
	private native void nativeInit(AssetManager assets, String filesPath, String cachePath, String lang, String pkg, String version, String timezone);

	// Native bridge
	private native void nativeReshape(int width, int height);
	private native int nativeResume();
	private native void nativeGlInit(int width, int height, float xdpi, float ydpi);
	private native int nativeSuspend();
	private native void nativeFinish();
	private native void nativeDraw(long time);
	private native void nativeMotion(int motion, int x, int y);
	private native void nativeOnAdEvent(int event, int network, int placement);
	private native boolean nativeWithCrashs();
	private native int nativeSave();
	private native int nativeGoBack();
	private native boolean nativeGetFullscreen();
	private native boolean nativeEvalTargeting();
	private native boolean nativeEvalGDPR();
	private native void nativeOnPrivacyEvent(int event, int kind);
	private native void nativeKeyboardKey(int key);
	private native void nativeKeyboardDisplay(int bottom, int top);
	private native void nativeToggleMenu();
	private native void nativeBtDiscovery(final BluetoothDevice device);
	private native void nativeBtUncovered(int state);
	private native void nativeHandleTimer(int kind, int index);

    /**
     * Order matters here: the looper thread starts before the engine can schedule timers, the
     * views are looked up before native init, and the GL surface is configured before any
     * rendering starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Store instance
		instance = this;

		// Firebase analytics
		Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Get assets
        assets = getResources().getAssets();

        // Get directories
        filesPath = getFilesDir().getAbsolutePath();
        cachePath = getCacheDir().getAbsolutePath();

		// Get language
		final String lang = Locale.getDefault().getLanguage();

		// Get timezone
		final String timezone = TimeZone.getDefault().getID();

		// Get package and version
		final String pkg = getPackageName();
		String version = "";
		// If the package cannot be found, version stays the empty string and native init still
		// runs.
		try { version = getPackageManager().getPackageInfo(pkg, 0).versionName; } catch(PackageManager.NameNotFoundException e) { }

		// Create looper thread
		looperThread = new LooperThread();
		// The thread's handler and choreographer are only assigned once its run method has
		// started, and nativeSchedule and nativeInvalidate need them.
		looperThread.start();

		// Set content view
		setContentView(R.layout.main);

		// Get surface view
		surfaceView = findViewById(R.id.surface);

		// Get editor
		editor = findViewById(R.id.editor);

		// Native init
		nativeInit(assets, filesPath, cachePath, lang, pkg, version, timezone);

		// Allow both landscape orientations
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			// Widens a fixed landscape request so the device can use either landscape direction;
			// any other requested orientation is left as is.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		// Setup window
        getWindow().setFlags(
        	WindowManager.LayoutParams.FLAG_FULLSCREEN,
        	WindowManager.LayoutParams.FLAG_FULLSCREEN
		);

        // Edit action
		editor.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
		editor.setVisibility(View.GONE);
		editor.setOnEditorActionListener(this);

		// Setup surface view
		surfaceView.setActivity(this);
        // GLSurfaceView requires the context version and the config chooser to be set before
        // setRenderer. The config asks for 8-bit red, green and blue with no alpha, depth or
        // stencil buffer.
        surfaceView.setEGLContextClientVersion(2);
		surfaceView.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
		surfaceView.setRenderer(this);
		// Must follow setRenderer. From here on, frames are drawn only when requestRender is
		// called from doFrame.
		surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// Read by onPreDraw on the UI thread and set to true in onSurfaceCreated on the GL thread.
		surfaceReady = false;

		// Hold drawing until the GL surface is initialized
		surfaceView.getViewTreeObserver().addOnPreDrawListener(this);

		// Tell the engine where the keyboard left the visible frame
		surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Ads only for the non-full versions
		if (!getApplicationContext().getPackageName().endsWith(".full"))
        {
        	FragmentManager fm = getSupportFragmentManager();
			// On re-creation the fragment manager restores the tagged fragment, so the check
			// avoids adding a second ad fragment.
			if (fm.findFragmentByTag("ads") == null)
			{
				// Container id 0 adds the fragment without placing it in any view. It reports back
				// through onAdFragmentAttached.
				fm.beginTransaction().add(0, new AdFragment(), "ads").commit();
			}
        }
    }


    @Override
    public final void onStart()
    {
        super.onStart();
    }


    @Override
    public final void onResume()
	{
        // Immersive sticky mode is reapplied on each resume when the engine asks for fullscreen,
        // because the system can show the bars again while the activity is away.
        super.onResume();

        // Hide remaining system bars at resume
        getWindow().getDecorView().setSystemUiVisibility(
        	nativeGetFullscreen() ?
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION :
				0
		);

        // GL surface resume
		if (surfaceView != null)
		{
			surfaceView.onResume();
		}

		// Bluetooth receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		// Paired with the unregisterReceiver call in onPause, so scan-mode and device-found
		// broadcasts only arrive while the activity is resumed.
		registerReceiver(bluetoothReceiver, filter);
    }


    @Override
    public void onPause()
	{
		// Must match the registration in onResume; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(bluetoothReceiver);

		if (surfaceView != null)
		{
			surfaceView.onPause();
		}

		// Reset so that the next onSurfaceChanged after resuming counts as the first one and calls
		// nativeResume.
		surfaceResumeCount = 0;

		// Suspend runs before save, so the engine stops before its state is written. Both run on
		// the UI thread, not through queueEvent.
		nativeSuspend();

		nativeSave();

		super.onPause();
    }


    @Override
    public final void onStop()
	{
        super.onStop();
    }


    @Override
    public void onDestroy()
	{
		// Releases the multicast lock if it is held.
		if (multicastHeld)
		{
			// The flag is cleared and the lock released so that a leave request that is still
			// posted finds nothing to release.
			multicastHeld = false;
			multicastLock.release();
			multicastLock = null;
		}

		// Runs before instance is cleared, while the activity is still reachable.
		nativeFinish();

		// Remove instance
		instance = null;

		// Standard behavior
		super.onDestroy();
    }


    @Override
    public final void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
    }


    /**
     * Called on the GL thread each time a new EGL context is created. The display size is passed
     * in landscape terms: in portrait the two pixel counts are swapped, so a 1080 by 2340 portrait
     * display is reported as width 2340 and height 1080.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Size information
		int width, height;
		float xdpi, ydpi;

		// Get display
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// Get current orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			width = dm.heightPixels;
			height = dm.widthPixels;
		}
		else
		{
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		xdpi = dm.xdpi;
		ydpi = dm.ydpi;

		// Call native init
		nativeGlInit(width, height, xdpi, ydpi);

		// Setting this lets onPreDraw stop cancelling view drawing.
		surfaceReady = true;
    }


	/**
	 * The first call after a pause resumes the engine. Example: onResume, surface change (count 1,
	 * resume), then a rotation gives a second change (count 2, reshape only).
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// Call native reshape
		nativeReshape(width, height);

		// Resume if needed
		if (++surfaceResumeCount == 1)
		{
			nativeResume();
		}
    }


	@Override
    public void onDrawFrame(GL10 gl)
	{
		// Get frame time
		final long frameTimeMicros;
		// Copies the time under the same lock doFrame writes it with, so the engine gets one
		// consistent value even if a new frame arrives while it draws.
		synchronized (frameLock)
		{
			frameTimeMicros = this.frameTimeMicros;
		}

		// Call native draw
		nativeDraw(frameTimeMicros);
	}


	// Block drawing until the GL surface is initialized
	@Override
	public boolean onPreDraw()
	{
		// Once the GL surface exists, the listener removes itself so later draws are not checked.
		if (surfaceReady)
		{
			surfaceView.getViewTreeObserver().removeOnPreDrawListener(this);
			return true;
		}
		// Returning false cancels this drawing pass; the view tree tries again on the next one.
		return false;
	}


    // Go back button
	@Override
	public void onBackPressed()
	{
		// Dispatch to the game thread the go back event
		surfaceView.queueEvent(new Runnable()
		{
			// Runs on the GL thread so nativeGoBack sees engine state without crossing threads.
			@Override
			public void run()
			{
				dispatchGoBack(MainActivity.this);
			}
		});
	}

	/**
	 * An anonymous Runnable cannot call super.onBackPressed on the activity directly, so this
	 * private method does it.
	 */
	private void superOnBackPressedCall()
	{
		super.onBackPressed();
	}

	public static void callSuperOnBackPressed(MainActivity activity) { activity.superOnBackPressedCall(); }
	/**
	 * A result of 0 from nativeGoBack means the engine did not handle the back press, and the
	 * default back behaviour is then run on the UI thread. Any other result consumes the back
	 * press.
	 */
	public static void dispatchGoBack(MainActivity activity)
	{
		if (activity.nativeGoBack() == 0)
		{
			activity.surfaceView.post(new Runnable()
			{
				@Override
				public void run()
				{
					callSuperOnBackPressed(activity);
				}
			});
		}
	}


	// Menu button
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Only the menu key is intercepted. The toggle runs on the GL thread, and the key is
		// reported as handled.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Call native menu toggle in GL thread
			surfaceView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					postToggleMenu(MainActivity.this);
				}
			});

			return true;
		}
		else
		{
			return super.onKeyUp(keyCode, event);
		}
    }

	public static void postToggleMenu(MainActivity activity) { activity.nativeToggleMenu(); }


	/**
	 * Reloads the options preference file on each call; the import methods only call it while
	 * optionPrefs is null.
	 */
	public final void ensureOptionPrefs()
	{
		optionPrefs = getSharedPreferences("options", MODE_PRIVATE);
	}


	// Import an native boolean option
	public int importBooleanOption(String key)
	{
		Log.i("MainActivity", "Import option " + key);

		if (optionPrefs == null)
		{
			ensureOptionPrefs();
		}

		// Three states: -1 when the key is absent, 1 for true and 0 for false.
		return !optionPrefs.contains(key) ? -1 : (optionPrefs.getBoolean(key, false) ? 1 : 0);
	}


	// Import an native option
	public int importOption(String key)
	{
		Log.i("MainActivity", "Import option " + key);

		if (optionPrefs == null)
		{
			ensureOptionPrefs();
		}

		// Returns -1 for an absent key, so a stored -1 cannot be told apart from a missing one.
		return optionPrefs.getInt(key, -1);
	}


	// Import an native string option
	public String importStringOption(String key)
	{
		Log.i("MainActivity", "Import string option " + key);

		if (optionPrefs == null)
		{
			ensureOptionPrefs();
		}

		// Returns null when the key is absent.
		return optionPrefs.getString(key, null);
	}


	// Return true if there are stats and leave the SharedPreferences valid
	public boolean startImportStat(String filename)
	{
		Log.i("MainActivity", "Start import stat file: " + filename);
		// Replaces statPrefs with the named file. importStat reads from whichever file was opened
		// last, so this must be called first.
		statPrefs = getSharedPreferences(filename, MODE_PRIVATE);

		// Any stored entry counts as having stats, whatever its type.
		return statPrefs.getAll().size() > 0;
	}


	// Import an native stat
	public long importStat(String key)
	{
		Log.i("MainActivity", "Import stat " + key);

		// A missing key reads as 0.
		return statPrefs.getLong(key, 0L);
	}


	// Notify option change
	public void nativeOnOptionChanged(final String field, final int old, final int current)
	{
		Log.i("MainActivity", "Option '" + field + "' changed from " + old + " to " + current);

		// Apply on the UI thread
		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Native code may call this from another thread, so the Crashlytics and ad changes
				// are applied on the UI thread.
				applyOptionChange(MainActivity.this, field, current);
			}
		});
	}


	public static void applyOptionChange(final MainActivity activity, String field, int current)
	{
		switch (field)
		{
			case "crashreports":
			{
				// The new value is ignored here; the engine is asked again whether crash reports
				// are enabled.
				FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(activity.nativeWithCrashs());
			}
			break;

			case "targeting":
			{
				// Update targeting
				final boolean targeting = current == 1;
				// Only the value 1 enables targeting. Every non-null ad in the fragment is
				// updated, and nothing happens before the ad fragment is attached.
				if (activity.adFragment != null)
				{
					for (AdBase ad : activity.adFragment.ads)
					{
						if (ad != null)
						{
							ad.setTargeting(targeting);
						}
					}
				}
			}
			break;
		}
	}


    @Override
	public void onGlobalLayout()
	{
		// Measures the part of the window not covered by the soft keyboard or system bars.
		Rect visibleRect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
		Log.i("MainActivity", "Global layout change " + visibleRect.bottom + " " + visibleRect.top);
		
		// Only changes of top or bottom are sent, so repeated layouts with the same frame do not
		// reach the engine. Example: the keyboard opening moves the bottom from 2340 to 1500, and
		// one event is queued.
		if (visibleRect.bottom != lastVisibleRect.bottom || visibleRect.top != lastVisibleRect.top)
		{
			lastVisibleRect.bottom = visibleRect.bottom;
			lastVisibleRect.top = visibleRect.top;
			surfaceView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					postKeyboardDisplay(MainActivity.this, visibleRect);
				}
			});
		}
	}

	public static void postKeyboardDisplay(MainActivity activity, Rect rect) { activity.nativeKeyboardDisplay(rect.bottom, rect.top); }

	
	// Display keyboard handling
	public void nativeOpenKeyboard() { surfaceView.post(new Runnable() { @Override public void run() { editor.requestFocus(); InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); imm.showSoftInput(editor, 0); editor.removeTextChangedListener(MainActivity.this); editor.addTextChangedListener(MainActivity.this); } }); }
	/**
	 * Open, close and set are all posted to the UI thread because they touch the EditText and the
	 * input method. Open removes the text watcher before adding it, so repeated opens leave
	 * exactly one registration. Close removes it, so later edits stop producing key codes.
	 */
	public void nativeCloseKeyboard() { surfaceView.post(new Runnable() { @Override public void run() { InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); editor.removeTextChangedListener(MainActivity.this); imm.hideSoftInputFromWindow(editor.getWindowToken(), 0); } }); }
	/**
	 * The flag makes onTextChanged ignore the change made by setText, so text set by the engine is
	 * not echoed back to it as key presses.
	 */
	public void nativeSetKeyboard(final String str) { surfaceView.post(new Runnable() { @Override public void run() { ignoreTextChanges = true; editor.setText(str); ignoreTextChanges = false; } }); }

    /**
     * Key codes reach the engine in the same order they are queued, through the GL thread's event
     * queue.
     */
    public final void queueKeyCode(int keycode)
	{
		surfaceView.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				postKeyboardKey(MainActivity.this, keycode);
			}
		});
	}

	public static void postKeyboardKey(MainActivity activity, int keycode) { activity.nativeKeyboardKey(keycode); }

    @Override
	public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) { }
    @Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count)
	{
		// Set only while nativeSetKeyboard replaces the text on the UI thread.
		if (ignoreTextChanges) { return; }
		// Net change in length of the edited range. Changes other than one character added or
		// removed, such as a paste, send nothing.
		int delta = count - before;
		if (delta == -1)
		{
			// Backspace character
			queueKeyCode(8);
		}
		else if (delta == 1)
		{
			// The new character is the last one of the replaced range. Example: an input method
			// rewrites "ab" as "abc" with start 0, before 2, count 3; delta is 1 and charAt(2)
			// sends 'c'.
			queueKeyCode(charSequence.charAt(start + before));
		}
	}
    @Override
	public void afterTextChanged(Editable editable) { }

    @Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		// Escape character
		queueKeyCode(27);
		// Returning true consumes the Done action, so the editor does not run its default
		// handling.
		return true;
	}


	/**
	 * Turns raw touches into a single-pointer stream. Only pointer id 0 starts or ends a touch,
	 * moves are passed only while that touch is active and the position changed, and each event is
	 * queued to the GL thread.
	 */
	public static class SpecificGLSurfaceView extends GLSurfaceView
	{
		/**
		 * Last position sent, used to drop moves that did not change the integer coordinates.
		 */
		public int lastX, lastY;
		/**
		 * True between a down and an up or cancel. While false, moves are dropped, such as those
		 * from a second finger after the first lifted.
		 */
		public boolean touchActive = false;

		public MainActivity activity;

		public SpecificGLSurfaceView(Context context, AttributeSet attrs) { super(context, attrs); }

		public void setActivity(MainActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public final boolean onTouchEvent(MotionEvent event)
		{
			// The masked action removes the pointer index, so pointer up and down compare equal to
			// their constants.
			final int action = event.getActionMasked();

			// Filter moves when not touching
			if (action == MotionEvent.ACTION_MOVE)
			{
				// Filter scroll events when not touching
				if (!touchActive) { return true; }
			}
			// Filter events that are further than index 0
			else if (event.getPointerId(event.getActionIndex()) != 0)
			{
				// Don't propagate
				return true;
			}

			// Save coordinates for position change filter
			final int x = (int)event.getX(), y = (int)event.getY();
			// Coordinates are cut to whole pixels first, so small sub-pixel moves count as
			// unchanged and are dropped.
			if (action == MotionEvent.ACTION_MOVE)
			{
				// Don't propagate never changing events
				if (x == lastX && y == lastY)
				{
					return true;
				}
			}
			// Updated for downs and ups too, so the first move after a down at the same point is
			// dropped.
			lastX = x;
			lastY = y;

			// Translate motion
			final int mapped;
			// Engine motion codes: 0 for a press, 1 for a release or cancel, 2 for a move. Actions
			// such as hover or outside map to -1 and are consumed without being sent.
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN: mapped = 0; break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL: mapped = 1; break;
				case MotionEvent.ACTION_MOVE: mapped = 2; break;
				default: mapped = -1; break;
			}
			// Every path returns true, so the view claims all touch events.
			if (mapped == -1) { return true; }
			// Touch starts
			if (mapped == 0) { touchActive = true; }
			// Touch ends
			else if (mapped == 1) { touchActive = false; }

			// Dispatch event
			queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					postMotion(activity, mapped, x, y);
				}
			});
			return true;
		}
	}

	/**
	 * Static so the anonymous Runnable can pass the activity it captured; it runs on the GL
	 * thread.
	 */
	public static void postMotion(MainActivity activity, int motion, int x, int y)
	{
		activity.nativeMotion(motion, x, y);
	}

	// Discover callback
	class BluetoothStateReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Runs on the UI thread, and every result is queued to the GL thread for the engine.
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action))
			{
				// A missing extra gives Integer.MIN_VALUE, which then counts as not discoverable.
				int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, Integer.MIN_VALUE);
				// Any mode other than connectable and discoverable, including connectable only,
				// tells the engine it is no longer discoverable.
				if (mode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
				{
					surfaceView.queueEvent(new Runnable()
					{
						@Override
						public void run()
						{
							postBtNotDiscoverable(MainActivity.this);
						}
					});
				}
			}
			else if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				surfaceView.queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						postBtDiscovery(MainActivity.this, device);
					}
				});
			}
		}
	}

	/**
	 * Called from native code to read a device found by discovery. The name may be null when the
	 * remote name is unknown.
	 */
	public String nativeBtName(BluetoothDevice device) { return device.getName(); }
	public String nativeBtMac(BluetoothDevice device) { return device.getAddress(); }
	public static void postBtDiscovery(MainActivity activity, BluetoothDevice device) { activity.nativeBtDiscovery(device); }
	/**
	 * The engine gets 0 for hidden and 1 for discoverable through the same native method.
	 */
	public static void postBtNotDiscoverable(MainActivity activity) { activity.nativeBtUncovered(0); }
	public static void postBtDiscoverable(MainActivity activity) { activity.nativeBtUncovered(1); }


	// Device discovery
	public boolean nativeHasBt()
	{
		return BluetoothAdapter.getDefaultAdapter() != null;
	}


	/**
	 * When Bluetooth is off, the user is asked to turn it on. Request code 43 is matched in
	 * onActivityResult, which starts discovery if the user agrees. Either way, found devices
	 * arrive through BluetoothStateReceiver.
	 */
	public void nativeBtScan()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled())
		{
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			surfaceView.post(new Runnable()
			{
				@Override
				public void run()
				{
					startActivityForResult(intent, 43);
				}
			});
		}
		else
		{
			adapter.startDiscovery();
		}
	}


	public void nativeBtStop()
	{
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	}


	/**
	 * Blocks the calling thread until the connection succeeds or fails. It returns null for a
	 * malformed UUID, a malformed MAC address, a socket that cannot be created or a failed
	 * connect.
	 */
	public BluetoothSocket nativeBtConnect(final String mac, final String service)
	{
		UUID uuid;
		try { uuid = UUID.fromString(service); } catch (IllegalArgumentException e) { return null; }

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device;
		try
		{
			device = adapter.getRemoteDevice(mac);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		
		BluetoothSocket socket;
		try
		{
			socket = device.createRfcommSocketToServiceRecord(uuid);
		}
		catch (IOException e)
		{
			return null;
		}

		// Discovery is cancelled before connecting because the platform docs state that an ongoing
		// discovery slows connections.
		adapter.cancelDiscovery();
		// On any failure the socket is closed and null is returned, so the caller only ever gets a
		// connected socket or null.
		try { socket.connect(); } catch(Throwable e) { try { socket.close(); } catch (IOException e2) { } socket = null; }
		return socket;
	}


	/**
	 * Returns null for a malformed UUID or any error while registering the service record.
	 */
	public BluetoothServerSocket nativeBtListen(final String name, final String service)
	{
		UUID uuid;
		try { uuid = UUID.fromString(service); } catch(IllegalArgumentException e) { return null; }
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try { return adapter.listenUsingRfcommWithServiceRecord(name, uuid); } catch(Throwable e) { return null; }
	}


	/**
	 * Blocks until a client connects. Any failure, including the server socket being closed from
	 * another thread, gives null.
	 */
	public BluetoothSocket nativeBtAccept(BluetoothServerSocket socket)
	{
		try { return socket.accept(); } catch(Throwable e) { return null; }
	}


	/**
	 * Request code 42 is handled in onActivityResult, which tells the engine when the user made
	 * the device discoverable. The intent is started on the UI thread.
	 */
	public void nativeBtUncover(final int seconds)
	{
		final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, seconds);
		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				startActivityForResult(intent, 42);
			}
		});
	}


	public int nativeBtRecv(final BluetoothSocket socket, byte[] buffer)
	{
		try
		{
			// Returns the byte count read and blocks until data arrives. At end of stream read
			// gives -1.
			return socket.getInputStream().read(buffer);
		}
		catch(IOException e)
		{
			// An I/O error is reported as 0 bytes, not as an exception.
			return 0;
		}
	}


	/**
	 * Writes the whole buffer and returns its length, or returns 0 if the write fails.
	 */
	public int nativeBtSend(final BluetoothSocket socket, byte[] buffer)
	{
		try
		{
			socket.getOutputStream().write(buffer);
		}
		catch(IOException e)
		{
			return 0;
		}

		return buffer.length;
	}


	public void nativeBtClose(BluetoothSocket socket)
	{
		try { socket.close(); } catch(IOException e) { }
	}


	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent resultData)
	{
		// Bluetooth uncover and scan
		switch (requestCode)
		{
			case 42:
				// A cancelled request gives RESULT_CANCELED; otherwise the result is the granted
				// duration, so any other value means discoverable.
				if (resultCode != RESULT_CANCELED)
				{
					surfaceView.queueEvent(new Runnable()
					{
						@Override
						public void run()
						{
							postBtDiscoverable(MainActivity.this);
						}
					});
				}
				break;

			case 43:
				// Discovery starts only when the user agreed to turn Bluetooth on. Results come
				// through BluetoothStateReceiver.
				if (resultCode == RESULT_OK)
				{
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					adapter.startDiscovery();
				}
				break;
		}
	}


	/**
	 * Returns the absolute path of the app-specific external cache directory.
	 */
	public String nativeGetExtCacheDir()
	{
		return getExternalCacheDir().getAbsolutePath();
	}


    /**
     * Ad callbacks are forwarded to the GL thread so the engine handles them in order with its
     * other events.
     */
    @Override
	public void onAdEvent(final int event, final int network, final int placement)
	{
		surfaceView.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				nativeOnAdEvent(event, network, placement);
			}
		});
    }


    /**
     * The cast assumes only an AdFragment reports itself here. The reference is cleared by
     * onAdFragmentDetached.
     */
    @Override
	public void onAdFragmentAttached(Fragment fragment)
	{
		adFragment = (AdFragment)fragment;
	}


	@Override
	public void onAdFragmentDetached()
	{
		adFragment = null;
	}


	/**
	 * The first null check avoids posting work that could do nothing. Position and size are given
	 * to the ad for the placement on the UI thread.
	 */
	public void nativeLayoutAd(final int network, final float left, final float top, final float width, final float height, final int placement)
	{
		if (adFragment == null)
		{
			return;
		}

		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Checked again because the fragment can detach between the post and this run.
				if (adFragment != null)
				{
					final AdBase ad = adFragment.get(network);
					if (ad != null)
					{
						ad.layout(placement, left, top, width, height);
					}
				}
			}
		});
	}


	/**
	 * Opened on the UI thread; when no app can handle the link it is only logged.
	 */
	public void nativeOpenUrl(final String link)
	{
		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				}
				catch (ActivityNotFoundException exception)
				{
					Log.e("MainActivity", String.format("No activity found for link %s", link));
				}
			}
		});
	}


	/**
	 * The mailto: data limits the chooser to mail apps. The recipient goes in a one-element array,
	 * as EXTRA_EMAIL expects.
	 */
	public void nativeSendMail(final String addr, final String subject, final String body)
	{
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.setData(Uri.parse("mailto:"));
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { addr });
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		try
		{
			startActivity(i);
		}
		catch (ActivityNotFoundException exception)
		{
			Log.e("MainActivity", "No activity found to send mail");
		}
	}


	// Change fullscreen mode
	public void nativeSetFullscreen(final boolean fullscreen)
	{
		Log.i("MainActivity", "Setting fullscreen " + fullscreen);

		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				getWindow().getDecorView().setSystemUiVisibility(
					fullscreen ?
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION :
						0
				);
			}
		});
	}


	/**
	 * Returns 1 when the package is installed, 0 when it is not found and -1 for any other error
	 * while querying.
	 */
	public int nativeCheckApp(String pkg)
	{
		Log.i("MainActivity", "Checking app " + pkg);

		// Get manager
		final PackageManager manager = getPackageManager();

		// Get the app package informations
		PackageInfo info;
		try
		{
			info = manager.getPackageInfo(pkg, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.i("MainActivity", "App " + pkg + " not found");
			return 0;
		}
		catch (Throwable e)
		{
			Log.e("MainActivity", "Error while getting package informations for " + pkg);
			// Errors other than not found, such as a failing package manager, return -1.
			return -1;
		}
			
		// Check the result
		final boolean found = info != null;
		// A null PackageInfo is treated the same as not found and returns 0.
		if (found)
		{
			Log.i("MainActivity", "App " + pkg + " found");
		}
		else
		{
			Log.w("MainActivity", "App " + pkg + " found but no package information returned");
		}

		// Return state
		return found ? 1 : 0;
	}


	// Check ads state
	public boolean nativeWithAds()
	{
		// Reports false until the fragment and its consent information both exist, so no ads are
		// requested before consent is known.
		if (adFragment != null)
		{
			ConsentInformation consent = adFragment.consentInformation;
			if (consent != null)
			{
				return consent.canRequestAds();
			}
		}

		return false;
	}


	// Check gdpr state
	public boolean nativeWithGDPR()
	{
		// Don't handle with null fragment
		if (adFragment == null)
		{
			return false;
		}

		// Get the consent object
		ConsentInformation consent = adFragment.consentInformation;

		// Check if gdpr is required
		return consent != null && consent.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED;
	}


	// Check privacy consent
	public void nativeCheckPrivacy(final boolean force, final boolean display)
	{
		// Runs the consent check on the UI thread. Nothing happens before the ad fragment
		// attaches.
		if (adFragment == null)
		{
			return;
		}

		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				adFragment.checkPrivacy(force, display);
			}
		});
	}


	// Schedule a timer on the looper thread
	public Object nativeSchedule(int when, int kind, int index)
	{
		// The timer fires on LooperThread, not on the GL thread. The engine gets back its own kind
		// and index.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				postHandleTimer(MainActivity.this, kind, index);
			}
		};
		// The delay is in milliseconds, measured from this call.
		looperThread.handler.postDelayed(runnable, when);
		// The Runnable itself is the handle that nativeUnschedule later removes.
		return runnable;
	}


	public int nativeUnschedule(int id, Object timer)
	{
		// Removes the posted Runnable by identity. If it has already run, nothing happens, and 1
		// is still returned.
		looperThread.handler.removeCallbacks((Runnable)timer);
		return 1;
	}


	public void nativeInvalidate()
	{
		// Frame callbacks run only once, so each invalidate produces at most one doFrame and one
		// render.
		looperThread.choreographer.postFrameCallback(this);
	}


	// Load network
	public void nativeLoadNetwork(final int network)
	{
		// Loads the given ad network on the UI thread; the get call may return null for an unknown
		// network.
		if (adFragment == null)
		{
			return;
		}

		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				AdBase ad = adFragment.get(network);
				if (ad != null)
				{
					ad.load();
				}
			}
		});
	}


	// Preload ad
	public void nativePreloadAd(final int network, final int placement)
	{
		if (adFragment == null)
		{
			return;
		}

		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				adFragment.preload(network, placement);
			}
		});
	}


	// Display ad
	public void nativeShowAd(final int network, final int placement)
	{
		if (adFragment == null)
		{
			return;
		}

		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				adFragment.show(network, placement);
			}
		});
	}


	// Hide ad
	public void nativeHideAd(final int network, final int placement)
	{
		if (adFragment == null)
		{
			return;
		}

		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				adFragment.hide(network, placement);
			}
		});
	}


	// Timer callback
	public static void postHandleTimer(MainActivity activity, int kind, int index)
	{
		activity.nativeHandleTimer(kind, index);
	}


	// Check consent validity
	@Override
	public boolean evalTargeting()
	{
		// Called by the ad code to ask the engine whether targeted ads are allowed.
		return nativeEvalTargeting();
	}


	// Check GDPR consent validity
	public boolean evalGDPR()
	{
		return nativeEvalGDPR();
	}


	// Handle GDPR events
	@Override
	public void onPrivacyEvent(final int event, final int kind)
	{
		// Privacy events follow the same path as ad events and are queued to the GL thread.
		surfaceView.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				postPrivacyEvent(MainActivity.this, event, kind);
			}
		});
	}
	public static void postPrivacyEvent(MainActivity activity, int event, int kind) { activity.nativeOnPrivacyEvent(event, kind); }


	// Enable multicast reception
	public void nativeEnterMulticasting()
	{
		// One lock is created on first use, and acquired only when it is not held;
		// multicastHeld keeps acquire and release paired.
		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The lock is created lazily on the UI thread, so it exists only after the first
				// enter request.
				if (multicastLock == null)
				{
					WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					multicastLock = wifi.createMulticastLock("appmlib");
					// Reference counting is on, so each acquire must be matched by one release.
					// The held flag makes sure this class adds at most one count.
					multicastLock.setReferenceCounted(true);
				}
				if (!multicastHeld)
				{
					multicastHeld = true;
					multicastLock.acquire();
				}
			}
		});
	}


	public void nativeLeaveMulticasting()
	{
		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Releases the lock that enter acquired.
				if (multicastHeld)
				{
					// Does nothing when the lock is not held, so a leave without a matching enter
					// does not release.
					multicastHeld = false;
					multicastLock.release();
				}
			}
		});
	}


	// Log an analytics event
	public void nativeLogEvent(String event, HashMap<String, String> props)
	{
		// Post log event to surface view
		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				Analytics.logEvent(event, props);
			}
		});
	}


	// Set an analytics user property
	public void nativeSetUserProp(String name, String value)
	{
		// Post user property to surface view
		surfaceView.post(new Runnable()
		{
			@Override
			public void run()
			{
				Analytics.setUserProp(name, value);
			}
		});
	}


	/**
	 * Runs a message loop so timers and frame callbacks run off the UI and GL threads.
	 */
	public final class LooperThread extends Thread
	{
		/**
		 * Both fields stay null until run has started.
		 */
		public Handler handler;
		public Choreographer choreographer;
	
		/**
		 * Looper.prepare must come before the Handler and the Choreographer, since both need a
		 * looper on the current thread. Looper.loop then blocks for the life of the thread.
		 */
		@Override
		public final void run()
		{
			// Prepare looper
			Looper.prepare();

			// Create handler
			handler = new Handler(Looper.myLooper());
		
			// Get the choreographer instance for this thread
			choreographer = Choreographer.getInstance();
	
			// Run the message loop
			Looper.loop();
		}
	}
}
