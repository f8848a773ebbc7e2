package com.hg.android.cocos2d.support;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES10;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. Its own thread owns an EGL context (GL ES 1) for the view's surface and
 * calls the renderer: onSurfaceCreated for a new context, onSurfaceChanged for a new surface or
 * size, then onDrawFrame every setDelay milliseconds while the window has focus. Queued events
 * run on that thread between frames. Touches and keys go to the event delegate.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
		/** the GL context is gone, and with it every texture */
		void onSurfaceLost();
	}

	/**
	 * EGL14 hands out no GL10 object, so the renderer's GL10 forwards each call to the GLES10
	 * method of the same name.
	 */
	private static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> GLES10.class.getMethod(method.getName(), method.getParameterTypes()).invoke(null, args));

	private Renderer renderer;
	private final ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();
	private int delay = 16;
	private boolean hasFocus;
	private boolean hasSurface;
	private boolean sizeChanged;
	private boolean eglSurfaceAlive;
	private boolean exit;
	private int width, height;

	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// keys reach the OnKeyListener only while the view has focus
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * The renderer draws, takes the view's touches (as its TouchDelegate) and keys (as its
	 * OnKeyListener). The GL thread starts here.
	 */
	public void setEventDelegate(GLRenderer renderer) {
		this.renderer = renderer;
		setTouchDelegate(renderer);
		setOnKeyListener(renderer);
		requestFocus();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				guardedRun();
			}
		}, "GLThread");
		thread.setDaemon(true);
		thread.start();
	}

	/** milliseconds between frames */
	public synchronized void setDelay(int delay) {
		this.delay = delay;
	}

	/** Runs r on the GL thread before the next frame, once the surface is there. */
	public synchronized void queueEvent(Runnable r) {
		eventQueue.add(r);
		notifyAll();
	}

	/** Frames are drawn only while the window has focus. */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		synchronized (this) {
			hasFocus = hasWindowFocus;
			notifyAll();
		}
	}

	public synchronized void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		notifyAll();
	}

	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		width = w;
		height = h;
		sizeChanged = true;
		// a surface that changes exists, whether or not its creation was reported
		hasSurface = true;
		notifyAll();
	}

	/** Returns once the GL thread has let go of the surface. */
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		notifyAll();
		while (eglSurfaceAlive && !exit) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		synchronized (this) {
			exit = true;
			notifyAll();
		}
		super.onDetachedFromWindow();
	}

	private void guardedRun() {
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(display, version, 0, version, 1);
		EGLConfig[] configs = new EGLConfig[1];
		EGL14.eglChooseConfig(display, new int[] { EGL14.EGL_RED_SIZE, 5, EGL14.EGL_GREEN_SIZE, 6, EGL14.EGL_BLUE_SIZE, 5,
				EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES_BIT, EGL14.EGL_NONE }, 0, configs, 0, 1, new int[1], 0);
		EGLContext context = EGL14.EGL_NO_CONTEXT;
		EGLSurface surface = EGL14.EGL_NO_SURFACE;

		try {
			while (true) {
				Runnable event = null;
				boolean releaseSurface = false;
				int frameDelay;
				synchronized (this) {
					while (true) {
						if (exit)
							return;
						if (!hasSurface && eglSurfaceAlive) {
							releaseSurface = true;
							break;
						}
						if (hasSurface && !eventQueue.isEmpty()) {
							event = eventQueue.remove(0);
							break;
						}
						// as on Android, no frame before the surface has a size
						if (hasSurface && hasFocus && width > 0 && height > 0)
							break;
						wait();
					}
					frameDelay = delay;
				}

				if (releaseSurface) {
					EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
					EGL14.eglDestroySurface(display, surface);
					surface = EGL14.EGL_NO_SURFACE;
					synchronized (this) {
						eglSurfaceAlive = false;
						notifyAll();
					}
					continue;
				}

				if (surface == EGL14.EGL_NO_SURFACE) {
					boolean newContext = context == EGL14.EGL_NO_CONTEXT;
					if (newContext)
						context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL14.EGL_NONE }, 0);
					surface = EGL14.eglCreateWindowSurface(display, configs[0], getHolder(), new int[] { EGL14.EGL_NONE }, 0);
					EGL14.eglMakeCurrent(display, surface, surface, context);
					synchronized (this) {
						eglSurfaceAlive = true;
						sizeChanged = true;
					}
					if (newContext)
						renderer.onSurfaceCreated(gl, null);
				}

				if (event != null) {
					event.run();
					continue;
				}

				boolean changed;
				int w, h;
				synchronized (this) {
					changed = sizeChanged;
					sizeChanged = false;
					w = width;
					h = height;
				}
				if (changed)
					renderer.onSurfaceChanged(gl, w, h);
				renderer.onDrawFrame(gl);

				if (!EGL14.eglSwapBuffers(display, surface) && EGL14.eglGetError() == EGL14.EGL_CONTEXT_LOST) {
					// Everything made in the lost context is gone; the next loop builds a new one.
					renderer.onSurfaceLost();
					EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
					EGL14.eglDestroySurface(display, surface);
					EGL14.eglDestroyContext(display, context);
					surface = EGL14.EGL_NO_SURFACE;
					context = EGL14.EGL_NO_CONTEXT;
				}
				Thread.sleep(frameDelay);
			}
		} catch (InterruptedException e) {
			// the thread ends
		} finally {
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			if (surface != EGL14.EGL_NO_SURFACE)
				EGL14.eglDestroySurface(display, surface);
			if (context != EGL14.EGL_NO_CONTEXT)
				EGL14.eglDestroyContext(display, context);
			EGL14.eglTerminate(display);
		}
	}
}
