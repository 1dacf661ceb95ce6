/*
 * Turns a number's decimal digits into line segments from the two tables, fills a reused vertex
 * array and buffer, and draws them as GL lines in pixel coordinates. The caller sets the colour
 * and a projection where y grows downwards, as GraphicsManager does; texturing is switched off
 * here.
 */
package com.brarotra.framework.graphics.font;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws whole numbers as seven-segment digits made of untextured lines, in the current colour.
 */
public class NumberText
{
	/**
	 * Each segment's ends as x0, y0, x1, y1, in shares of the digit's width and height, y down: top,
	 * upper right, lower right, bottom, lower left, upper left, middle.
	 */
	private static final float[][] SEGMENTS = { { 0, 0, 1, 0 }, { 1, 0, 1, 0.5f }, { 1, 0.5f, 1, 1 },
			{ 0, 1, 1, 1 }, { 0, 0.5f, 0, 1 }, { 0, 0, 0, 0.5f }, { 0, 0.5f, 1, 0.5f } };

	/**
	 * The segments lit for each digit, bit 0 for the top segment.
	 */
	private static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	// Room for the ten digits of the largest int, with every segment lit.
	private final float[] vertices = new float[10 * 7 * 4];
	/**
	 * Direct and in native order, as GL reads it in place; 280 floats, 1120 bytes.
	 */
	private final FloatBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();

	/**
	 * Draws a non-negative number with the top left of its first digit at (x, y). The digits are
	 * height pixels high and height * widthRatio wide, with half a digit's width between them.
	 */
	public void draw(GL10 gl, int number, float x, float y, float height, float widthRatio)
	{
		String digits = String.valueOf(number);
		float width = height * widthRatio;
		int count = 0;
		for (int i = 0; i < digits.length(); ++i)
		{
			// The character minus '0' is the digit's index in DIGITS, so only the characters 0 to
			// 9 can be looked up.
			int lit = DIGITS[digits.charAt(i) - '0'];
			// Each digit is 1.5 widths from the last: with height 16 and widthRatio 0.5 the width
			// is 8, so the second digit starts at x + 12.
			float left = x + i * width * 1.5f;
			for (int s = 0; s < SEGMENTS.length; ++s)
			{
				// Bit s lights SEGMENTS[s]: 1 is 0x06, bits 1 and 2, the upper and lower right.
				if ((lit & (1 << s)) == 0)
					continue;
				float[] segment = SEGMENTS[s];
				vertices[count++] = left + segment[0] * width;
				vertices[count++] = y + segment[1] * height;
				vertices[count++] = left + segment[2] * width;
				vertices[count++] = y + segment[3] * height;
			}
		}
		// The last call left the position at 0, so put writes from the start; it is reset again so
		// GL reads from vertex 0.
		buffer.put(vertices, 0, count).position(0);
		// Without texturing the lines take the current colour.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buffer);
		// Four floats per segment are two vertices of x and y, and GL_LINES joins them in pairs:
		// 18 gives 9 segments, 36 floats, 18 vertices.
		gl.glDrawArrays(GL10.GL_LINES, 0, count / 2);
	}
}
