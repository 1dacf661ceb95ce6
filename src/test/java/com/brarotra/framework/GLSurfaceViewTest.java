/*
 * Tests the framework's own GLSurfaceView, named here without an import because it is in this
 * package, with a renderer that records its calls. SurfaceHolder callbacks are called by hand
 * while the render thread runs on its own, so checks poll until the call list matches. It checks
 * that rendering waits for a nonzero size, that a resize keeps the context while pause and resume
 * make a new one, that surfaceDestroyed blocks until the frame being drawn ends, and which config
 * GLScreenViewBase's chooser picks.
 */
package com.brarotra.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PixelFormat;

import com.brarotra.flightcontrol.GameView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the render thread of a plain GLSurfaceView on the EGL/GL stand-in, doing the window
 * system's part by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class GLSurfaceViewTest
{
	/**
	 * Records the renderer's calls in order, a run of frames as one "frame".
	 */
	static class RecordingRenderer implements GLSurfaceView.Renderer
	{
		/**
		 * Guarded by the renderer's lock: the render thread writes it, the test thread reads it.
		 */
		final List<String> calls = new ArrayList<String>();
		EGLConfig config;

		/**
		 * All three callbacks are synchronized, so a test holding the renderer's monitor stops the
		 * render thread at its next callback.
		 */
		public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			this.config = config;
			calls.add("created");
		}

		public synchronized void onSurfaceChanged(GL10 gl, int width, int height)
		{
			calls.add("changed " + width + "x" + height);
		}

		public synchronized void onDrawFrame(GL10 gl)
		{
			// Consecutive frames collapse into one entry, so how many frames ran does not matter.
			if (!calls.get(calls.size() - 1).equals("frame"))
				calls.add("frame");
		}

		synchronized List<String> calls()
		{
			// A copy taken under the lock, so a comparison never sees a list still being written.
			return new ArrayList<String>(calls);
		}
	}

	RecordingRenderer renderer = new RecordingRenderer();
	GLSurfaceView view;

	@Before
	public void setUp()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new GLSurfaceView(activity);
		view.setRenderer(renderer);
		activity.setContentView(view);
		// Each test starts resumed, and tearDown pauses the view again.
		view.onResume();
	}

	@After
	public void tearDown()
	{
		view.onPause();
	}

	void waitForCalls(String... calls) throws InterruptedException
	{
		// Polls every 10 ms, for up to ten seconds, until the list matches exactly.
		for (int i = 0; i < 1000 && !renderer.calls().equals(List.of(calls)); ++i)
		{
			Thread.sleep(10);
		}
		assertEquals(List.of(calls), renderer.calls());
	}

	static int attribute(EGLConfig config, int attribute)
	{
		int[] value = new int[1];
		((EGL10) EGLContext.getEGL()).eglGetConfigAttrib(null, config, attribute, value);
		return value[0];
	}

	@Test
	public void rendersOnceThereIsASurfaceAndASize() throws InterruptedException
	{
		view.surfaceCreated(view.getHolder());
		// A 0 x 0 size is not enough to start rendering.
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 0, 0);
		Thread.sleep(100);
		assertTrue(renderer.calls().isEmpty());

		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 480, 320);
		waitForCalls("created", "changed 480x320", "frame");
		// With no chooser set, the config closest to RGB 565 with a 16-bit depth buffer.
		assertEquals(5, attribute(renderer.config, EGL10.EGL_RED_SIZE));
		assertEquals(16, attribute(renderer.config, EGL10.EGL_DEPTH_SIZE));

		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 640, 480);
		// A resize brings a new "changed" and frames but no "created", so the context is kept.
		waitForCalls("created", "changed 480x320", "frame", "changed 640x480", "frame");

		view.onPause();
		view.onResume();
		// Pause and resume bring a new "created", and the renderer is given the last size, 640 x
		// 480, without another surfaceChanged.
		waitForCalls("created", "changed 480x320", "frame", "changed 640x480", "frame", "created",
				"changed 640x480", "frame");
	}

	@Test
	public void surfaceDestroyedWaitsForTheFrameBeingDrawn() throws InterruptedException
	{
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 480, 320);
		waitForCalls("created", "changed 480x320", "frame");

		// surfaceDestroyed runs on its own thread because it blocks.
		Thread destroyer = new Thread(() -> view.surfaceDestroyed(view.getHolder()));
		synchronized (renderer)
		{
			// Holding the renderer stops the render thread inside onDrawFrame.
			Thread.sleep(100);
			destroyer.start();
			destroyer.join(200);
			// Still running after 200 ms: surfaceDestroyed waits while the render thread is stuck
			// in onDrawFrame.
			assertTrue(destroyer.isAlive());
		}
		// Once the lock is released the frame ends and surfaceDestroyed returns.
		destroyer.join(10000);
		assertFalse(destroyer.isAlive());

		view.surfaceCreated(view.getHolder());
		// The new surface gets "created" and the earlier size again without another
		// surfaceChanged.
		waitForCalls("created", "changed 480x320", "frame", "created", "changed 480x320", "frame");
	}

	@Test
	public void screenViewChooserTakesTheFirstConfigWithADepthBuffer()
	{
		GLScreenViewBase base = new GameView(view.getContext());
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// Unlike the default of the first test, this chooser's pick has 8-bit red and a 24-bit
		// depth buffer.
		EGLConfig config = base.createConfigChooser().chooseConfig(egl,
				egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY));
		assertEquals(8, attribute(config, EGL10.EGL_RED_SIZE));
		assertEquals(24, attribute(config, EGL10.EGL_DEPTH_SIZE));
	}
}
