/*
 * Stand-in for the device's OpenGL ES, which Robolectric does not have: a GL10 that draws nothing.
 * It counts each call by method name and keeps the arguments of the last call of each name, so
 * that tests can read what the project drew; glGenTextures hands out new names.
 */
package javax.microedition.khronos.opengles;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public class GLStandIn implements InvocationHandler
{
	private final HashMap<String, Integer> counts = new HashMap<String, Integer>();
	private final HashMap<String, Object[]> lastArgs = new HashMap<String, Object[]>();
	private int lastTexture;

	public static GL10 create()
	{
		return (GL10) Proxy.newProxyInstance(GLStandIn.class.getClassLoader(), new Class[] { GL10.class },
				new GLStandIn());
	}

	/**
	 * The stand-in behind a GL that create() gave. The parameter is an Object because Robolectric
	 * loads its own copy of the GL interface, which would clash with this class's in a signature.
	 */
	public static GLStandIn of(Object gl)
	{
		return (GLStandIn) Proxy.getInvocationHandler(gl);
	}

	public synchronized int count(String name)
	{
		return counts.getOrDefault(name, 0);
	}

	public synchronized Object[] lastArgs(String name)
	{
		return lastArgs.get(name);
	}

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		counts.merge(name, 1, Integer::sum);
		lastArgs.put(name, args);
		if (name.equals("glGenTextures"))
		{
			int[] textures = (int[]) args[1];
			// A negative offset or too short an array fails here with
			// ArrayIndexOutOfBoundsException, where Android's GL10 throws
			// IllegalArgumentException.
			for (int i = 0; i < (Integer) args[0]; ++i)
			{
				textures[(Integer) args[2] + i] = ++lastTexture;
			}
		}
		// GL10's only int call is glGetError, which answers GL_NO_ERROR.
		return method.getReturnType() == int.class ? 0 : null;
	}
}
