/*
 * Stand-in for Android's EGL context, whose real class loads native GL when EGL10's constants are
 * built. This one draws with the GL10 stand-in, GLStandIn, one for each context.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GLStandIn;

public class EGLContextImpl extends EGLContext
{
	private final GL gl = GLStandIn.create();

	/**
	 * Ignores the handle, which Android's class keeps.
	 */
	public EGLContextImpl(long context)
	{
	}

	@Override
	public GL getGL()
	{
		return gl;
	}
}
