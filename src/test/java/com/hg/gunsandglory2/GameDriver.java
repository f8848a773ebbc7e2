package com.hg.gunsandglory2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hg.android.CoreGraphics.CGAffineTransform;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCMacros;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTexture2D;
import com.hg.android.cocos2d.CCTextureCache;
import com.hg.android.cocos2d.support.GLRenderer;
import com.hg.android.cocos2d.support.GLSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's part of a run under Robolectric, and nothing more: it launches the manifest's
 * launcher activity, gives the game view a landscape surface, lets the game's own GL thread draw,
 * runs the main looper's posts in real time and delivers input as Android events (touches to the
 * game view, keys to the focused window, clicks and text to an open dialog). What the screen
 * holds is read from the scene graph between two frames (there is no GPU here). Coordinates are
 * cocos points with the origin at the bottom left, as {@link Screen} prints them. One start a
 * JVM: the game keeps its state in statics and ends its process when it closes.
 */
public class GameDriver {
	public static final int WIDTH = 800, HEIGHT = 480;
	/** real time after each input, so that its effect is on the printed screen */
	static final long SETTLE_MS = 200;

	public final ActivityController<? extends Activity> controller;
	public final Activity activity;
	public final GLSurfaceView view;
	/** uncaught errors of the game's threads, and of the main looper's posts */
	public final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
	private final Thread.UncaughtExceptionHandler oldHandler;
	private long lastRealIdle = System.nanoTime();
	private boolean ended;
	private int logsRead;

	/** Lets the media player play every sound, as a device's does (Robolectric's knows none): call before start(). */
	public static void playMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Gives the device a multi-touch screen, as phones have (Robolectric's has none): call before start(). */
	public static void multitouch() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
	}

	/** Launches the game and waits (real time) until its first scene runs. */
	@SuppressWarnings("unchecked")
	public static GameDriver start() {
		RuntimeEnvironment.setQualifiers("w" + WIDTH + "dp-h" + HEIGHT + "dp-land-mdpi");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		try {
			return new GameDriver((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private GameDriver(Class<? extends Activity> launcher, Intent launch) {
		oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			errors.add(e);
			System.out.println("!! " + t.getName() + " died: " + e);
			e.printStackTrace(System.out);
		});
		controller = Robolectric.buildActivity(launcher, launch).setup();
		activity = controller.get();
		view = findGlView(activity.getWindow().getDecorView());
		// A device calls both in one pass of the UI thread. Held together here, because the GL
		// thread would otherwise start the game on a surface of size 0 between the two.
		synchronized (view) {
			for (SurfaceHolder.Callback c : new ArrayList<>(holder().getCallbacks()))
				c.surfaceCreated(holder());
			for (SurfaceHolder.Callback c : new ArrayList<>(holder().getCallbacks()))
				c.surfaceChanged(holder(), PixelFormat.RGB_565, WIDTH, HEIGHT);
		}
		for (int i = 0; i < 200 && (director() == null || director().runningScene() == null) && errors.isEmpty(); i++)
			waitSeconds(0.05f);
	}

	private static GLSurfaceView findGlView(View v) {
		if (v instanceof GLSurfaceView)
			return (GLSurfaceView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GLSurfaceView found = findGlView(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private ShadowSurfaceView.FakeSurfaceHolder holder() {
		return ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
	}

	/** Lets real time pass; the main looper's clock follows it and its due posts run. */
	public void waitSeconds(float seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		do {
			idle();
			long left = (end - System.nanoTime()) / 1000000;
			try {
				Thread.sleep(Math.max(0, Math.min(10, left)));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.nanoTime() < end);
		idle();
	}

	/** Runs the main looper's posts, its clock moved on by the real time since the last call. */
	private void idle() {
		long now = System.nanoTime();
		long ms = (now - lastRealIdle) / 1000000;
		lastRealIdle += ms * 1000000;
		try {
			if (ms > 0)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			else
				shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException e) {
			errors.add(e);
			System.out.println("!! main looper: " + e);
			e.printStackTrace(System.out);
		}
		if (activity.isFinishing() && !ended)
			end();
	}

	// ---- input ----

	/** a touch on the game view, pressed for 0.1 s */
	public void tap(float x, float y) {
		if (blockedByDialog())
			return;
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		waitSeconds(0.1f);
		touch(down, MotionEvent.ACTION_UP, x, y);
		waitSeconds(SETTLE_MS / 1000f);
	}

	/** a tap on the centre of the first thing on the screen whose name contains the text */
	public void tapOn(String text) {
		Item item = screen().find(text);
		if (item == null)
			throw new AssertionError("nothing named " + text + " on the screen:\n" + screen());
		tap(item.x, item.y);
	}

	/** Lets real time pass until the scene of the class runs (no transition), at most the seconds given. */
	public boolean waitForScene(String sceneClass, float seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!ended && errors.isEmpty() && System.nanoTime() < end) {
			CCScene scene = director() == null ? null : director().runningScene();
			if (scene != null && name(scene.getClass()).equals(sceneClass))
				return true;
			waitSeconds(0.1f);
		}
		return false;
	}

	/** a finger moved from one point to another over 0.3 s, one move a frame */
	public void drag(float x1, float y1, float x2, float y2) {
		if (blockedByDialog())
			return;
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x1, y1);
		int steps = 18;
		for (int i = 1; i <= steps; i++) {
			waitSeconds(0.016f);
			touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
		}
		touch(down, MotionEvent.ACTION_UP, x2, y2);
		waitSeconds(SETTLE_MS / 1000f);
	}

	/**
	 * A finger on a touch pad of the Xperia Play (pad 0 left, 1 right), held at dx, dy (-1..1 of
	 * the pad's half size, y up) from its centre for the seconds given, one move a frame, then
	 * lifted. The pads report in their own 966 x 360 space, centres at x 193.2 and 772.8, y 180.
	 */
	public void touchpad(int pad, float dx, float dy, float seconds) {
		float x = (pad == 0 ? 193.2f : 772.8f) + dx * 180, y = 180 - dy * 180;
		long down = SystemClock.uptimeMillis(), end = System.nanoTime() + (long) (seconds * 1e9);
		padEvent(down, MotionEvent.ACTION_DOWN, x, y);
		while (System.nanoTime() < end) {
			waitSeconds(0.016f);
			padEvent(down, MotionEvent.ACTION_MOVE, x, y);
		}
		padEvent(down, MotionEvent.ACTION_UP, x, y);
		waitSeconds(SETTLE_MS / 1000f);
	}

	private void padEvent(long downTime, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		e.setSource(InputDevice.SOURCE_TOUCHPAD);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	private boolean blockedByDialog() {
		if (topDialog() == null)
			return false;
		System.out.println("(a dialog is open and takes the touches: use button N, type or key)");
		return true;
	}

	/** two fingers side by side about a point, drawn from one distance apart to another over 0.3 s (a pinch) */
	public void pinch(float x, float y, float fromSpan, float toSpan) {
		if (blockedByDialog())
			return;
		long down = SystemClock.uptimeMillis();
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(down, MotionEvent.ACTION_DOWN, 1, x, y, fromSpan);
		fingers(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y, fromSpan);
		int steps = 18;
		for (int i = 1; i <= steps; i++) {
			waitSeconds(0.016f);
			fingers(down, MotionEvent.ACTION_MOVE, 2, x, y, fromSpan + (toSpan - fromSpan) * i / steps);
		}
		fingers(down, MotionEvent.ACTION_POINTER_UP | second, 2, x, y, toSpan);
		fingers(down, MotionEvent.ACTION_UP, 1, x, y, toSpan);
		waitSeconds(SETTLE_MS / 1000f);
	}

	/** the first n of two fingers at x - span / 2 and x + span / 2, in cocos points */
	private void fingers(long downTime, int action, int n, float x, float y, float span) {
		GLRenderer r = GLRenderer.sharedInstance();
		float scale = r.canvasScale() * r.contentScaleFactor;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = (x + (i == 0 ? -span : span) / 2) * scale;
			at[i].y = (r.size().height - y) * scale;
			at[i].pressure = 1;
			at[i].size = 1;
		}
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** cocos points (origin bottom left) to the view's pixels (origin top left) */
	private void touch(long downTime, int action, float x, float y) {
		GLRenderer r = GLRenderer.sharedInstance();
		float scale = r.canvasScale() * r.contentScaleFactor;
		float winHeight = r.size().height;
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x * scale, (winHeight - y) * scale, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** a key pressed and released; name as in KeyEvent.KEYCODE_name (BACK, MENU, DPAD_CENTER, A ...) */
	public void key(String name) {
		hold(name, 0.05f);
	}

	/** a key held down for the seconds given, then released */
	public void hold(String name, float seconds) {
		int code;
		try {
			code = KeyEvent.class.getField("KEYCODE_" + name.toUpperCase()).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no key " + name);
		}
		long now = SystemClock.uptimeMillis();
		dispatchKey(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
		waitSeconds(seconds);
		dispatchKey(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
		waitSeconds(SETTLE_MS / 1000f);
	}

	/**
	 * to the focused window: an open dialog, else the activity's window, through its root view
	 * (what the activity leaves to the window, as MENU, opens the options menu)
	 */
	private void dispatchKey(KeyEvent e) {
		Dialog d = topDialog();
		if (d != null)
			d.dispatchKeyEvent(e);
		else if (!ended)
			activity.getWindow().getDecorView().dispatchKeyEvent(e);
	}

	/** text typed into the open dialog's text field */
	public void type(String text) {
		EditText field = null;
		Dialog d = topDialog();
		if (d != null)
			for (View v : views(d.getWindow().getDecorView()))
				if (v instanceof EditText && (field == null || v.isFocused()))
					field = (EditText) v;
		if (field == null) {
			System.out.println("(no text field open)");
			return;
		}
		field.requestFocus();
		field.append(text);
		waitSeconds(SETTLE_MS / 1000f);
	}

	/** a click on the open dialog's button n, counted from 1 as the screen lists them */
	public void button(int n) {
		List<Button> buttons = new ArrayList<>();
		Dialog d = topDialog();
		if (d != null)
			for (View v : views(d.getWindow().getDecorView()))
				if (v instanceof Button)
					buttons.add((Button) v);
		if (n < 1 || n > buttons.size()) {
			System.out.println("(no button " + n + ")");
			return;
		}
		buttons.get(n - 1).performClick();
		waitSeconds(SETTLE_MS / 1000f);
	}

	/** a finger put down and lifted on the open dialog's slider n (counted from 1), at percent of its track */
	public void slide(int n, float percent) {
		List<View> sliders = new ArrayList<>();
		Dialog d = topDialog();
		if (d != null)
			for (View v : views(d.getWindow().getDecorView()))
				if (v instanceof ProgressBar)
					sliders.add(v);
		if (n < 1 || n > sliders.size()) {
			System.out.println("(no slider " + n + ")");
			return;
		}
		View bar = sliders.get(n - 1);
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100;
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0);
			bar.dispatchTouchEvent(e);
			e.recycle();
		}
		waitSeconds(SETTLE_MS / 1000f);
	}

	/** a tap on the open options menu's item of that title */
	public void item(String title) {
		for (TextView v : menuItems())
			if (v.getText().toString().equals(title)) {
				v.performClick();
				waitSeconds(SETTLE_MS / 1000f);
				return;
			}
		System.out.println("(no menu item " + title + ")");
	}

	/** the items of the open options menu, a window of its own */
	private List<TextView> menuItems() {
		List<TextView> items = new ArrayList<>();
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
			for (View v : views(root))
				if (v instanceof TextView && v.getClass().getName().startsWith("com.android.internal.view.menu."))
					items.add((TextView) v);
		return items;
	}

	/** Home pressed, the seconds in the background, then back, as the system does it to the activity. */
	public void background(float seconds) {
		controller.pause().windowFocusChanged(false);
		for (SurfaceHolder.Callback c : new ArrayList<>(holder().getCallbacks()))
			c.surfaceDestroyed(holder());
		controller.stop();
		waitSeconds(seconds);
		controller.restart().resume();
		for (SurfaceHolder.Callback c : new ArrayList<>(holder().getCallbacks()))
			c.surfaceCreated(holder());
		for (SurfaceHolder.Callback c : new ArrayList<>(holder().getCallbacks()))
			c.surfaceChanged(holder(), PixelFormat.RGB_565, WIDTH, HEIGHT);
		controller.windowFocusChanged(true);
		waitSeconds(SETTLE_MS / 1000f);
	}

	/** The device's configuration changed, e.g. "+navexposed": the Xperia Play's game pad slid open. */
	public void configurationChange(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		waitSeconds(SETTLE_MS / 1000f);
	}

	/** Ends the run as the system would end the activity: pause, surface gone, stop, destroy. */
	public void end() {
		if (ended)
			return;
		ended = true;
		controller.pause();
		if (glThreadAlive())
			for (SurfaceHolder.Callback c : new ArrayList<>(holder().getCallbacks()))
				c.surfaceDestroyed(holder());
		controller.stop();
		controller.destroy(); // Main.onDestroy ends the process: Robolectric only notes that
		Thread.setDefaultUncaughtExceptionHandler(oldHandler);
	}

	public boolean ended() {
		return ended;
	}

	private static boolean glThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("GLThread") && t.isAlive())
				return true;
		return false;
	}

	/** the exceptions the game logged (and went on) since the last call */
	public List<String> newLoggedExceptions() {
		List<String> lines = new ArrayList<>();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsRead < logs.size(); logsRead++) {
			ShadowLog.LogItem l = logs.get(logsRead);
			if (l.throwable != null && l.type >= android.util.Log.WARN)
				lines.add("log " + l.tag + ": " + l.msg + ": " + l.throwable);
		}
		return lines;
	}

	// ---- the screen ----

	/** One thing the screen shows: kind, name (frame, file or text), centre and size in points. */
	public static class Item {
		public final String kind, name;
		public final float x, y, w, h;
		public final boolean enabled;

		Item(String kind, String name, float x, float y, float w, float h, boolean enabled) {
			this.kind = kind;
			this.name = name;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.enabled = enabled;
		}

		@Override
		public String toString() {
			return String.format("  %-22s %-38s at %4.0f %4.0f  size %3.0f x %-3.0f%s", kind, '"' + name + '"', x, y, w, h, enabled ? "" : "  (disabled)");
		}
	}

	public static class Screen {
		/** the running scene's class (for a transition: the scene it leads to, after an arrow) */
		public String scene = "(none)";
		public final List<Item> items = new ArrayList<>();
		public final List<String> dialogs = new ArrayList<>();

		/** the first item whose name contains the text, or null */
		public Item find(String text) {
			List<Item> all = all(text);
			return all.isEmpty() ? null : all.get(0);
		}

		/** the items whose names contain the text */
		public List<Item> all(String text) {
			List<Item> all = new ArrayList<>();
			for (Item i : items)
				if (i.name.contains(text))
					all.add(i);
			return all;
		}

		@Override
		public String toString() {
			StringBuilder s = new StringBuilder("scene: " + scene + "\n");
			for (Item i : items)
				s.append(i).append('\n');
			for (String d : dialogs)
				s.append(d);
			return s.toString();
		}
	}

	/** What the screen holds now: read on the GL thread between two frames. */
	public Screen screen() {
		Screen s = new Screen();
		if (!ended && glThreadAlive()) {
			CountDownLatch read = new CountDownLatch(1);
			view.queueEvent(() -> {
				try {
					readScene(s);
				} catch (RuntimeException e) {
					s.scene += " (reading failed: " + e + ")";
				}
				read.countDown();
			});
			long end = System.nanoTime() + 5000000000L;
			while (read.getCount() > 0 && System.nanoTime() < end)
				waitSeconds(0.01f);
			if (read.getCount() > 0)
				s.scene = "(the GL thread does not answer)";
		} else {
			s.scene = ended ? "(the game has ended)" : "(the GL thread has ended)";
		}
		Dialog top = topDialog();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				s.dialogs.add(describe(d, d == top));
		if (!menuItems().isEmpty()) {
			StringBuilder m = new StringBuilder("options menu:\n");
			for (TextView v : menuItems())
				m.append("  ").append(v.getText()).append('\n');
			s.dialogs.add(m.toString());
		}
		return s;
	}

	private static void readScene(Screen s) {
		CCScene scene = director() == null ? null : director().runningScene();
		if (scene == null)
			return;
		CCNode shown = scene;
		s.scene = name(scene.getClass());
		Object in = field(scene, "inScene_");
		if (in instanceof CCScene) {
			shown = (CCScene) in;
			s.scene += " -> " + name(in.getClass());
		}
		CGSize win = director().winSize();
		Map<CCTexture2D, List<Object[]>> frames = frameNames();
		Map<CCTexture2D, String> files = textureNames();
		walk(shown, s.items, win, frames, files);
		// drawn over the scene, e.g. popups
		if (director().notificationNode() != null)
			walk(director().notificationNode(), s.items, win, frames, files);
	}

	private static void walk(CCNode n, List<Item> out, CGSize win, Map<CCTexture2D, List<Object[]>> frames, Map<CCTexture2D, String> files) {
		if (!n.visible() || n.scaleX() == 0 || n.scaleY() == 0)
			return;
		String kind = null, name = null;
		boolean enabled = true;
		Object text = field(n, "string_");
		if (n instanceof CCMenuItem) {
			CCMenuItem item = (CCMenuItem) n;
			kind = "item";
			enabled = item.isEnabled();
			Object image = field(n, enabled ? "normalImage_" : "disabledImage_");
			if (image == null)
				image = field(n, "normalImage_");
			Object label = field(n, "label_");
			if (label != null)
				name = String.valueOf(field(label, "string_"));
			else if (image instanceof CCSprite)
				name = spriteName((CCSprite) image, frames, files);
			else
				name = "";
		} else if (text != null) {
			kind = "label";
			name = text.toString();
		} else if (n instanceof CCSprite) {
			kind = "sprite";
			name = spriteName((CCSprite) n, frames, files);
		}
		// a transparent item still takes taps
		boolean transparent = false;
		try {
			transparent = n instanceof CCProtocols.CCRGBAProtocol && ((CCProtocols.CCRGBAProtocol) n).opacity() == 0;
		} catch (NullPointerException e) {
			// a MenuButton made without a selected image reads its opacity there
		}
		if (transparent && !"item".equals(kind))
			kind = null;
		if (kind != null && !(kind.equals("label") && name.trim().isEmpty())) {
			CGSize size = n.contentSizeInPixels();
			CGRect r = CGAffineTransform.CGRectApplyAffineTransform(new CGRect().set(0, 0, size.width, size.height), n.nodeToWorldTransform());
			float f = CCMacros.CC_CONTENT_SCALE_FACTOR();
			float x = r.origin.x / f, y = r.origin.y / f, w = r.size.width / f, h = r.size.height / f;
			if (x <= win.width && y <= win.height && x + w >= 0 && y + h >= 0)
				out.add(new Item(name(n.getClass()) + (kind.equals("sprite") ? "" : " " + kind), name + (transparent ? " (transparent)" : ""), x + w / 2, y + h / 2, w, h, enabled));
		}
		if (n.children() != null)
			for (CCNode c : new ArrayList<>(n.children()))
				walk(c, out, win, frames, files);
	}

	private static String spriteName(CCSprite sprite, Map<CCTexture2D, List<Object[]>> frames, Map<CCTexture2D, String> files) {
		CGRect r = sprite.textureRect();
		List<Object[]> candidates = frames.get(sprite.texture());
		if (candidates != null && r != null)
			for (Object[] c : candidates) {
				CGRect fr = ((CCSpriteFrame) c[1]).rect();
				if (Math.abs(fr.origin.x - r.origin.x) < 0.5f && Math.abs(fr.origin.y - r.origin.y) < 0.5f
						&& Math.abs(fr.size.width - r.size.width) < 0.5f && Math.abs(fr.size.height - r.size.height) < 0.5f)
					return (String) c[0];
			}
		String file = files.get(sprite.texture());
		return file != null ? file : "";
	}

	/** texture -> (frame name, frame) of the sprite frame cache, names in order */
	@SuppressWarnings("unchecked")
	private static Map<CCTexture2D, List<Object[]>> frameNames() {
		Map<CCTexture2D, List<Object[]>> byTexture = new IdentityHashMap<>();
		Map<String, CCSpriteFrame> all = (Map<String, CCSpriteFrame>) field(staticField(CCSpriteFrameCache.class, "sharedSpriteFrameCache_"), "spriteFrames_");
		if (all != null) {
			List<String> names = new ArrayList<>(all.keySet());
			Collections.sort(names);
			for (String name : names) {
				CCSpriteFrame f = all.get(name);
				byTexture.computeIfAbsent(f.texture(), t -> new ArrayList<>()).add(new Object[] { name, f });
			}
		}
		return byTexture;
	}

	/** texture -> its file in the texture cache */
	@SuppressWarnings("unchecked")
	private static Map<CCTexture2D, String> textureNames() {
		Map<CCTexture2D, String> byTexture = new IdentityHashMap<>();
		Map<String, CCTexture2D> all = (Map<String, CCTexture2D>) field(staticField(CCTextureCache.class, "sharedTextureCache"), "textures_");
		if (all != null)
			for (Map.Entry<String, CCTexture2D> e : new ArrayList<>(all.entrySet()))
				byTexture.put(e.getValue(), e.getKey().substring(e.getKey().lastIndexOf('/') + 1));
		return byTexture;
	}

	/**
	 * The engine's director once the game has made it (sharedDirector() would make one of the
	 * engine's own type before the game chooses its type).
	 */
	public static CCDirector director() {
		return (CCDirector) staticField(CCDirector.class, "_sharedDirector");
	}

	private static Object staticField(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** a field of the object's class or its superclasses by name, or null */
	private static Object field(Object o, String name) {
		for (Class<?> c = o == null ? null : o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (IllegalAccessException e) {
				return null;
			}
		return null;
	}

	private static String name(Class<?> c) {
		while (c.isAnonymousClass())
			c = c.getSuperclass();
		return c.getSimpleName();
	}

	// ---- dialogs ----

	/** the dialog shown last that is still open, or null */
	public Dialog topDialog() {
		Dialog top = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				top = d;
		return top;
	}

	private static List<View> views(View v) {
		List<View> all = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE)
			return all;
		all.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all.addAll(views(((ViewGroup) v).getChildAt(i)));
		return all;
	}

	private static String describe(Dialog d, boolean top) {
		StringBuilder s = new StringBuilder("dialog " + name(d.getClass()) + (top ? "" : " (behind another)") + ":\n");
		int button = 0;
		for (View v : views(d.getWindow().getDecorView())) {
			if (v instanceof CheckBox)
				s.append("  [" + ++button + "] " + (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) v).getText() + "\n");
			else if (v instanceof Button)
				s.append("  [" + ++button + "] " + ((Button) v).getText() + "\n");
			else if (v instanceof EditText)
				s.append("  field \"" + ((EditText) v).getText() + "\"" + (v.isFocused() ? " (focused)" : "") + "\n");
			else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				s.append("  text \"" + ((TextView) v).getText() + "\"\n");
			else if (v instanceof ProgressBar)
				s.append("  slider " + ((ProgressBar) v).getProgress() + " of " + ((ProgressBar) v).getMax() + "\n");
		}
		return s.toString();
	}

	// ---- steps ----

	/**
	 * Runs one step line: tap X Y | drag X1 Y1 X2 Y2 | key NAME | hold NAME SECONDS | touchpad PAD DX DY SECONDS | wait SECONDS | type TEXT |
	 * button N | slide N PERCENT | item TITLE (of the options menu) | background SECONDS | config QUALIFIERS | screen. Empty lines and lines starting with # do nothing. Returns false for a
	 * line it does not know.
	 */
	public boolean step(String line) {
		String[] w = line.trim().split("\\s+");
		switch (w[0].toLowerCase()) {
		case "":
			return true;
		case "tap":
			tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			return true;
		case "drag":
			drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
			return true;
		case "key":
			key(w[1]);
			return true;
		case "hold":
			hold(w[1], Float.parseFloat(w[2]));
			return true;
		case "touchpad":
			touchpad(Integer.parseInt(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
			return true;
		case "wait":
			waitSeconds(Float.parseFloat(w[1]));
			return true;
		case "type":
			type(line.trim().substring(4).trim());
			return true;
		case "button":
			button(Integer.parseInt(w[1]));
			return true;
		case "slide":
			slide(Integer.parseInt(w[1]), Float.parseFloat(w[2]));
			return true;
		case "item":
			item(line.trim().substring(4).trim());
			return true;
		case "background":
			background(Float.parseFloat(w[1]));
			return true;
		case "config":
			configurationChange(w[1]);
			return true;
		case "screen":
			return true;
		default:
			return w[0].startsWith("#");
		}
	}

	/** Runs the steps, printing each, the activities it started and then the screen. */
	public void run(List<String> lines, PrintStream out) {
		long start = System.nanoTime();
		out.printf("[%6.1f s] start%n%s%n", 0f, screen());
		for (String line : lines) {
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			if (ended) {
				out.println("(the game has ended; the remaining steps are not run)");
				break;
			}
			boolean known;
			try {
				known = step(line);
			} catch (RuntimeException e) {
				out.println("!! " + line + ": " + e);
				continue;
			}
			out.printf("[%6.1f s] %s%s%n", (System.nanoTime() - start) / 1e9, line.trim(), known ? "" : "  (unknown step)");
			for (String log : newLoggedExceptions())
				out.println(log);
			for (Intent page; (page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				out.println("opens: " + page.getAction() + " " + page.getDataString());
			out.println(screen());
		}
	}
}
