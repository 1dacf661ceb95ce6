/*
 * Calls the renderer methods of a GameView subclass directly on the test thread with a GL10 from
 * GLStandIn, so each frame runs at once and its GL calls can be counted. TestView records which
 * hooks the base calls and with what, and an anonymous Scene records what reaches the scene
 * through SceneManager and InputManager. The managers are singletons shared by every test, so
 * setUp installs a new scene and tearDown clears it; frame time is moved with ShadowSystemClock.
 */
package com.brarotra.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brarotra.flightcontrol.GameView;
import com.brarotra.flightcontrol.R;
import com.brarotra.framework.events.EventManager;
import com.brarotra.framework.graphics.GraphicsManager;
import com.brarotra.framework.graphics.audio.SoundManager;
import com.brarotra.framework.graphics.font.NumberText;
import com.brarotra.framework.graphics.textures.TextureManager;
import com.brarotra.framework.scene.Scene;
import com.brarotra.framework.scene.SceneManager;

import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GLStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Drives the renderer methods of a GLScreenViewBase, the game's view, on the GL stand-in, as the render thread
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class GLScreenViewBaseTest
{
	/**
	 * Replacing these hooks keeps the base's own drawing out; the scene calls still arrive, so the
	 * base calls the scene apart from its own update hook.
	 */
	static class TestView extends GameView
	{
		final List<String> calls = new ArrayList<String>();
		/**
		 * Read through isPaused on every frame.
		 */
		boolean paused;

		TestView(Context context)
		{
			super(context);
		}

		@Override
		protected void update(float elapsedTime)
		{
			calls.add("update " + elapsedTime);
		}

		@Override
		protected void draw(GL10 gl, float elapsedTime)
		{
			calls.add("draw");
		}

		@Override
		protected void resize(int width, int height)
		{
			calls.add("resize " + width + "x" + height);
		}

		@Override
		protected boolean isPaused()
		{
			return paused;
		}
	}

	/**
	 * Records what the scene is told, in order.
	 */
	final List<String> sceneCalls = new ArrayList<String>();
	TestView view;
	GL10 gl = GLStandIn.create();
	/**
	 * drawn is asked how often a GL call was made through gl and with what arguments last.
	 */
	GLStandIn drawn = GLStandIn.of(gl);

	@Before
	public void setUp()
	{
		// GameView needs a Context; a Robolectric activity supplies it and its resources.
		view = new TestView(Robolectric.buildActivity(Activity.class).setup().get());
		SceneManager.getInstance().setScene(new Scene()
		{
			@Override
			public void update(float elapsedTime)
			{
				sceneCalls.add("update");
			}

			@Override
			public void onSurfaceChanged()
			{
				sceneCalls.add("surface");
			}

			@Override
			public void onTouch(int x, int y, int action)
			{
				sceneCalls.add("touch " + x + "," + y + "," + action);
			}

			@Override
			public void onKeyUp(int keyCode)
			{
				sceneCalls.add("key " + keyCode);
			}
		});
	}

	@After
	public void tearDown()
	{
		SceneManager.getInstance().setScene(null);
	}

	static MotionEvent touch(int x, int y, int action)
	{
		// Down time, event time, action, x, y and meta state, in that order.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void surfaceCreatedSetsUpGraphicsTexturesAndSounds()
	{
		view.onSurfaceCreated(gl, null);
		// The one glEnable is initialize's blending; one glGenTextures means the drawable folder
		// gave one texture.
		assertEquals(1, drawn.count("glEnable"));
		assertEquals(1, drawn.count("glGenTextures"));
		assertNotEquals(0, TextureManager.getInstance().getTexture(R.drawable.icon));
		assertNotEquals(0, SoundManager.getInstance().play(R.raw.tone));
		// Textures and sounds are loaded, but the graphics are not ready until a size arrives.
		assertFalse(GraphicsManager.getInstance().isReady());
	}

	/**
	 * ResourceIds needs only public static int fields, so non-final ones count; large is a
	 * platform drawable.
	 */
	public static class Textures
	{
		public static int large = android.R.drawable.sym_def_app_icon;
		public static int icon = R.drawable.icon;
	}

	@Test
	public void textureMemoryLimitSkipsATextureAndGoesOn()
	{
		// 32 x 32 pixels at four bytes is 4096 bytes, a budget the icon fits but the large
		// drawable does not.
		TextureManager.getInstance().loadTextures(gl, 32 * 32 * 4, Textures.class);
		assertEquals(0, TextureManager.getInstance().getTexture(Textures.large));
		// The icon still gets a texture after the larger drawable is skipped, so the loop goes on
		// past a drawable over budget.
		assertEquals(1, TextureManager.getInstance().getTexture(R.drawable.icon));
	}

	@Test
	public void surfaceChangeSetsThePixelProjectionAndLetsInputIn()
	{
		view.onSurfaceCreated(gl, null);
		// Before a size, touch and key input is refused: both return false.
		assertFalse(view.onTouchEvent(touch(1, 2, MotionEvent.ACTION_DOWN)));
		assertFalse(view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

		view.onSurfaceChanged(gl, 480, 320);
		assertEquals(480, GraphicsManager.getScreenWidth());
		assertEquals(320, GraphicsManager.getScreenHeight());
		assertArrayEquals(new Object[] { 0, 0, 480, 320 }, drawn.lastArgs("glViewport"));
		// Left 0, right 480, bottom 320, top 0: y grows downwards from the top left.
		assertArrayEquals(new Object[] { 0f, 480f, 320f, 0f, -1f, 1f }, drawn.lastArgs("glOrthof"));
		assertTrue(GraphicsManager.getInstance().isReady());
		// The resize hook runs once, with the new size.
		assertEquals(List.of("resize 480x320"), view.calls);

		// ACTION_UP is 1, so the scene records "touch 5,6,1".
		assertTrue(view.onTouchEvent(touch(5, 6, MotionEvent.ACTION_UP)));
		view.onDrawFrame(gl);
		// Only what came after the change reaches the scene.
		assertEquals(List.of("surface", "touch 5,6,1", "update"), sceneCalls);
	}

	@Test
	public void frameStepsUpdatesAndDraws()
	{
		view.onSurfaceCreated(gl, null);
		// The size is set straight on GraphicsManager, not through the view, so the scene hears of
		// no surface change.
		GraphicsManager.getInstance().setScreenSize(480, 320);
		// The first frame only records the time.
		view.onDrawFrame(gl);
		assertEquals(0, drawn.count("glClear"));
		assertTrue(view.calls.isEmpty());

		// 250 ms reaches update as 0.25, so elapsed time is in seconds.
		ShadowSystemClock.advanceBy(Duration.ofMillis(250));
		view.onDrawFrame(gl);
		assertEquals(List.of("update 0.25", "draw"), view.calls);
		assertEquals(List.of("update"), sceneCalls);
		assertEquals(1, drawn.count("glClear"));
		// Graphics are ready, so no loading mark, and TestView.draw draws nothing.
		assertEquals(0, drawn.count("glDrawArrays"));
	}

	@Test
	public void pausedFrameTakesInputAndEventsButSkipsUpdate()
	{
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, 480, 320);
		view.calls.clear();
		view.paused = true;
		view.onTouchEvent(touch(1, 2, MotionEvent.ACTION_DOWN));
		EventManager.getInstance().post(() -> sceneCalls.add("event"));
		ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		view.onDrawFrame(gl);
		// The touch and then the posted event still reach the scene, but no update does.
		assertEquals(List.of("surface", "touch 1,2,0", "event"), sceneCalls);
		// Draw still runs while paused; only update is skipped.
		assertEquals(List.of("draw"), view.calls);
	}

	@Test
	public void frameBeforeGraphicsAreReadyDrawsTheLoadingMark()
	{
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, 480, 320);
		// Clears the ready flag without giving a new size.
		GraphicsManager.getInstance().onSurfaceChanged(gl);
		view.calls.clear();
		view.onDrawFrame(gl);
		// Update still runs, with 0.0 since the clock did not move, but the view's draw does not.
		assertEquals(List.of("update 0.0"), view.calls);
		// A triangle fan of four vertices is drawLoading's square.
		assertArrayEquals(new Object[] { GL10.GL_TRIANGLE_FAN, 0, 4 }, drawn.lastArgs("glDrawArrays"));
	}

	@Test
	public void inputReachesTheSceneInOrderAtTheNextFrame()
	{
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, 480, 320);
		view.onTouchEvent(touch(1, 2, MotionEvent.ACTION_DOWN));
		view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		view.onTouchEvent(touch(3, 4, MotionEvent.ACTION_UP));
		// The scene hears of the size change at once, but the queued input waits for a frame.
		assertEquals(List.of("surface"), sceneCalls);
		view.onDrawFrame(gl);
		// KEYCODE_BACK is 4; touches and the key arrive in the order they came, before the update.
		assertEquals(List.of("surface", "touch 1,2,0", "key 4", "touch 3,4,1", "update"), sceneCalls);

		// With no scene, input is dropped rather than kept for a later one.
		Scene scene = SceneManager.getInstance().getScene();
		SceneManager.getInstance().setScene(null);
		view.onTouchEvent(touch(7, 8, MotionEvent.ACTION_DOWN));
		// This frame takes the queue while there is no scene, so the touch is lost.
		view.onDrawFrame(gl);
		SceneManager.getInstance().setScene(scene);
		sceneCalls.clear();
		view.onDrawFrame(gl);
		// Only the update arrives; the touch at 7, 8 did not wait for the scene to come back.
		assertEquals(List.of("update"), sceneCalls);
	}

	@Test
	public void eventPostedDuringDispatchWaitsAFrame()
	{
		EventManager events = EventManager.getInstance();
		events.post(() ->
		{
			sceneCalls.add("first");
			events.post(() -> sceneCalls.add("second"));
		});
		events.dispatchEvents();
		// The second event went into the new list, so this dispatch ran only the first.
		assertEquals(List.of("first"), sceneCalls);
		events.dispatchEvents();
		assertEquals(List.of("first", "second"), sceneCalls);
	}

	@Test
	public void numberTextDrawsSevenSegmentDigits()
	{
		// Height 16 and widthRatio 0.5 give digits 8 pixels wide, starting at (10, 20).
		new NumberText().draw(gl, 18, 10, 20, 16, 0.5f);
		// 1 has two strokes and 8 seven, two vertices each.
		assertArrayEquals(new Object[] { GL10.GL_LINES, 0, 18 }, drawn.lastArgs("glDrawArrays"));
		// Index 3 is the pointer argument of glVertexPointer, the vertex buffer.
		FloatBuffer vertices = (FloatBuffer) drawn.lastArgs("glVertexPointer")[3];
		// The 1's upper stroke at the digit's right edge, then the 8's top starting 1.5 widths on.
		assertEquals(18f, vertices.get(0), 0);
		assertEquals(20f, vertices.get(1), 0);
		// Indices 4 to 7 hold the 1's lower stroke; the 8 begins at 10 + 1.5 x 8 = 22.
		assertEquals(22f, vertices.get(8), 0);
		assertEquals(20f, vertices.get(9), 0);
	}

	@Test
	public void drawFpsDrawsDigits()
	{
		// No setup runs first, so this needs no surface or size.
		view.drawFps(gl);
		// The rate follows the wall clock, so only the kind of drawing is fixed.
		Object[] lines = drawn.lastArgs("glDrawArrays");
		assertEquals(GL10.GL_LINES, lines[0]);
		assertTrue((Integer) lines[2] > 0);
	}
}
