/*
 * A singleton set up in two steps on the GL thread: initialize fixes blending and vertex arrays
 * and stores gl, then setScreenSize sets the pixel projection and marks the graphics ready.
 * onSurfaceChanged only swaps gl and clears the ready flag, so nothing counts as ready until
 * setScreenSize runs again; until then drawLoading can still draw because it needs no size. The
 * screen size is static and shared by every caller.
 */
package com.brarotra.framework.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Sets GL up for 2D drawing in pixels, with the origin at the top left, and tells whether the
 * graphics are ready to draw.
 */
public class GraphicsManager
{
	private static final GraphicsManager instance = new GraphicsManager();

	/**
	 * Static, so getScreenWidth and getScreenHeight work without the instance; both stay 0 until
	 * setScreenSize first runs.
	 */
	private static int screenWidth;
	private static int screenHeight;

	private GL10 gl;
	/**
	 * True only after setScreenSize; initialize and onSurfaceChanged set it back to false.
	 */
	private boolean ready;

	/**
	 * The loading mark, a square at the middle of the view in normalized coordinates.
	 */
	private final FloatBuffer loadingSquare = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
			.asFloatBuffer().put(new float[] { -0.1f, -0.1f, 0.1f, -0.1f, 0.1f, 0.1f, -0.1f, 0.1f });
	/**
	 * Degrees, kept below 360 by the modulo in drawLoading.
	 */
	private float loadingAngle;

	public static GraphicsManager getInstance()
	{
		return instance;
	}

	public static int getScreenWidth()
	{
		return screenWidth;
	}

	public static int getScreenHeight()
	{
		return screenHeight;
	}

	public void initialize(GL10 gl)
	{
		this.gl = gl;
		ready = false;
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// With no depth test, whatever is drawn later covers what was drawn before.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		// Enabled once here; drawLoading and NumberText set a vertex pointer and draw without
		// enabling it themselves.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	}

	public void onSurfaceChanged(GL10 gl)
	{
		this.gl = gl;
		ready = false;
	}

	public void setScreenSize(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
		// Uses the gl stored by initialize or onSurfaceChanged, so one of them must run first or
		// this call throws on a null gl.
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Top 0 and bottom height put y = 0 at the top: for 480 x 320, pixel (0, 0) is the top
		// left and (480, 320) the bottom right.
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		ready = true;
	}

	public boolean isReady()
	{
		return ready;
	}

	/**
	 * Draws a square turning with the elapsed time, with both matrices reset, so it needs no
	 * screen size.
	 */
	public void drawLoading(GL10 gl, float elapsedTime)
	{
		// Half a turn per second: 0.5 s adds 90 degrees, and from 300 the result 390 wraps to 30.
		loadingAngle = (loadingAngle + elapsedTime * 180) % 360;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		// An identity projection makes the square's ±0.1 vertices normalized coordinates, a tenth
		// of the view's width and height whatever its size; this drops the pixel projection, which
		// setScreenSize sets again.
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glRotatef(loadingAngle, 0, 0, 1);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		// The put when the buffer was built left its position at 8, the end; GL reads from the
		// current position.
		loadingSquare.position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, loadingSquare);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
	}
}
