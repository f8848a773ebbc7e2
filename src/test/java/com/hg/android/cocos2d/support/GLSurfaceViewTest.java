/*
 * Drives GLSurfaceView's render thread through a recording GLRenderer and checks the order of
 * callbacks. The context is created when the surface arrives, size changes and frames follow only
 * once the window has focus, and queued events run on that same render thread.
 */
package com.hg.android.cocos2d.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GLSurfaceViewTest {

	@Test
	public void glThreadCreatesChangesDrawsWhileFocusedAndRunsQueuedEvents() throws Exception {
		GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication(), null);
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		// Slot 0 keeps the thread that created the surface, slot 1 the thread that ran the queued
		// event.
		final Thread[] threads = new Thread[2];
		// Two draws show that frames keep coming, not just one.
		final CountDownLatch drawn = new CountDownLatch(2);
		view.setEventDelegate(new GLRenderer(null, new Rect(0, 0, 800, 480), view) {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				threads[0] = Thread.currentThread();
				calls.add("created");
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				calls.add("changed " + width + "x" + height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				calls.add("draw");
				drawn.countDown();
			}
		});

		// the surface comes before the window has focus: the context is made, nothing is drawn
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 800, 480);
		final CountDownLatch ran = new CountDownLatch(1);
		view.queueEvent(new Runnable() {
			public void run() {
				threads[1] = Thread.currentThread();
				ran.countDown();
			}
		});
		// Once the queued event has run, only creation has been recorded, so the size change waits
		// for focus.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("created"), calls);

		view.onWindowFocusChanged(true);
		assertTrue(drawn.await(5, TimeUnit.SECONDS));
		view.onDetachedFromWindow();
		// More frames may follow before detaching stops the thread, so only the first four calls
		// are compared, on a copy.
		assertEquals(Arrays.asList("created", "changed 800x480", "draw", "draw"), new ArrayList<String>(calls).subList(0, 4));
		assertSame(threads[0], threads[1]);
		assertNotSame(Thread.currentThread(), threads[0]);
	}
}
