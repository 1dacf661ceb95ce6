/*
 * Stand-in for the device's EGL, which Robolectric does not have: Android's EGLContext loads native
 * EGL. This class takes its name on the test class path. getEGL() gives an EGL10 with two fixed
 * configs, RGBA 8888 with a 24-bit depth buffer, then RGB 565 with a 16-bit depth buffer, no
 * stencil; its contexts draw with the GL10 stand-in, GLStandIn. Every other call succeeds.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
	private static final Config[] CONFIGS = { new Config(8, 8, 8, 8, 24), new Config(5, 6, 5, 0, 16) };

	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class[] { EGL11.class }, (proxy, method, args) -> egl(method, args));

	public static EGL getEGL()
	{
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	private static class Config extends EGLConfig
	{
		private final HashMap<Integer, Integer> attributes = new HashMap<Integer, Integer>();

		Config(int red, int green, int blue, int alpha, int depth)
		{
			attributes.put(EGL10.EGL_RED_SIZE, red);
			attributes.put(EGL10.EGL_GREEN_SIZE, green);
			attributes.put(EGL10.EGL_BLUE_SIZE, blue);
			attributes.put(EGL10.EGL_ALPHA_SIZE, alpha);
			attributes.put(EGL10.EGL_DEPTH_SIZE, depth);
			attributes.put(EGL10.EGL_STENCIL_SIZE, 0);
		}

		/**
		 * True when every attribute in the spec, up to EGL_NONE, is at least the value asked.
		 */
		boolean meets(int[] spec)
		{
			for (int i = 0; spec[i] != EGL10.EGL_NONE; i += 2)
			{
				// Every attribute in the spec is taken as a minimum, and one the config lacks as
				// 0, unlike EGL, which matches some attributes exactly or as masks.
				if (attributes.getOrDefault(spec[i], 0) < spec[i + 1])
					return false;
			}
			return true;
		}
	}

	private static Object egl(Method method, Object[] args)
	{
		switch (method.getName())
		{
			case "eglGetDisplay":
				return new EGLDisplayImpl(1);
			case "eglChooseConfig":
				// Gives the matching configs in order, or only counts them when the array is null.
				EGLConfig[] configs = (EGLConfig[]) args[2];
				int count = 0;
				for (Config config : CONFIGS)
				{
					if (!config.meets((int[]) args[1]))
						continue;
					if (configs != null && count == (Integer) args[3])
						break;
					if (configs != null)
						configs[count] = config;
					++count;
				}
				((int[]) args[4])[0] = count;
				return true;
			case "eglGetConfigAttrib":
				Integer value = ((Config) args[1]).attributes.get(args[2]);
				if (value == null)
					return false;
				((int[]) args[3])[0] = value;
				return true;
			case "eglCreateContext":
				return new EGLContextImpl(1);
			case "eglCreateWindowSurface":
				return new EGLSurfaceImpl(1);
			case "eglGetError":
				return EGL10.EGL_SUCCESS;
			default:
				// Calls not named above do nothing and report true or null, where Android's EGL
				// passes them to the native driver.
				return method.getReturnType() == boolean.class ? true : null;
		}
	}
}
