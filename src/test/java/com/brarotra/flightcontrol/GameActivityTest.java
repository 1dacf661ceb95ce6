/*
 * Runs the whole app under Robolectric: setup() takes GameActivity through create and resume, the
 * test calls the SurfaceHolder callbacks by hand, and a recording scene shows that frames run on
 * the render thread. The scene is set before the activity starts so the first frames reach it, and
 * it is cleared in finally so later tests start with none. After pause, no thread named GLThread
 * may be left.
 */
package com.brarotra.flightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.brarotra.framework.graphics.GraphicsManager;
import com.brarotra.framework.graphics.audio.SoundManager;
import com.brarotra.framework.graphics.textures.TextureManager;
import com.brarotra.framework.scene.Scene;
import com.brarotra.framework.scene.SceneManager;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher would and does the window system's part on its view.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	static class RecordingScene extends Scene
	{
		/**
		 * Volatile because the render thread writes these and the test thread polls them.
		 */
		volatile int updates;
		volatile String touch;

		@Override
		public void update(float elapsedTime)
		{
			++updates;
		}

		@Override
		public void onTouch(int x, int y, int action)
		{
			touch = x + "," + y + "," + action;
		}
	}

	/**
	 * Waits at most ten seconds for the render thread to make the condition true.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i)
		{
			Thread.sleep(10);
		}
		// Checked once more after the loop, so a timeout fails the test instead of passing
		// silently.
		assertTrue(condition.getAsBoolean());
	}

	static boolean renderThreadAlive()
	{
		// The render thread is known only by its name.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("GLThread"));
	}

	@Test
	public void startsDrawsAndTakesInput() throws Exception
	{
		RecordingScene scene = new RecordingScene();
		SceneManager.getInstance().setScene(scene);
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		try
		{
			GameView view = (GameView) ((ViewGroup) controller.get().findViewById(android.R.id.content))
					.getChildAt(0);
			view.surfaceCreated(view.getHolder());
			// A real size is what lets frames run; after it the graphics are ready.
			view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 480, 320);
			// More than two updates means the frame loop kept going, not just one frame.
			waitFor(() -> scene.updates > 2);

			// The texture and sound come from GameView's resource classes; play returns a stream
			// id other than 0 only for a loaded sound.
			assertNotEquals(0, TextureManager.getInstance().getTexture(R.drawable.icon));
			assertNotEquals(0, SoundManager.getInstance().play(R.raw.tone));
			assertEquals(480, GraphicsManager.getScreenWidth());
			assertEquals(320, GraphicsManager.getScreenHeight());

			// ACTION_DOWN is 0, so the scene records "10,20,0" once a frame hands the queued touch
			// over.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
			waitFor(() -> "10,20,0".equals(scene.touch));
		}
		finally
		{
			// Pausing alone must end the render thread, as checked after the finally block.
			controller.pause();
			SceneManager.getInstance().setScene(null);
		}
		assertFalse(renderThreadAlive());
	}
}
