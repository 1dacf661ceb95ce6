package com.brarotra.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * An implementation of SurfaceView that uses the dedicated surface for
 * displaying OpenGL rendering.
 * <p>
 * A GLSurfaceView provides the following features:
 * <p>
 * <ul>
 * <li>Manages a surface, which is a special piece of memory that can be
 * composited into the Android view system.
 * <li>Manages an EGL display, which enables OpenGL to render into a surface.
 * <li>Accepts a user-provided Renderer object that does the actually rendering.
 * <li>Renders on a dedicated thread to decouple rendering performance from the
 * UI thread.
 * </ul>
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	public interface Renderer
	{
		public void onSurfaceCreated(GL10 gl, EGLConfig config);

		public void onSurfaceChanged(GL10 gl, int width, int height);

		public void onDrawFrame(GL10 gl);
	}

	public interface EGLConfigChooser 
	{

		EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);

	}

	/**
	 * Shared by all instances, so only one render thread holds EGL at a time. A thread started by
	 * onResume blocks until the previous one has torn EGL down.
	 */
	private static final Semaphore eglSemaphore = new Semaphore(1);

	public interface GLWrapper
	{
		GL wrap(GL gl);
	}

	private class EglHelper
	{
		EGL10 egl;
		EGLDisplay eglDisplay;
		EGLSurface eglSurface;
		EGLConfig eglConfig;
		EGLContext eglContext;

		public EglHelper()
		{

		}

		/**
		 * Initialize EGL for a given configuration spec.
		 */
		public void start()
		{
			/*
			 * Get an EGL instance
			 */
			egl = (EGL10) EGLContext.getEGL();

			/*
			 * Get to the default display.
			 */
			eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

			/*
			 * We can now initialize EGL for that display
			 */
			int[] version = new int[2];
			egl.eglInitialize(eglDisplay, version);
			eglConfig = configChooser.chooseConfig(egl, eglDisplay);

			/*
			 * Create an OpenGL ES context.
			 */
			eglContext = egl.eglCreateContext(eglDisplay, eglConfig,
					EGL10.EGL_NO_CONTEXT, null);

			// The window surface is made later, in createSurface, once a holder size is known.
			eglSurface = null;
		}

		/*
		 * Create and return an OpenGL surface
		 */
		public GL createSurface(SurfaceHolder holder)
		{
			/*
			 * The window size has changed, so we need to create a new surface.
			 */
			if (eglSurface != null)
			{

				/*
				 * Unbind and destroy the old EGL surface, if there is one.
				 */
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(eglDisplay, eglSurface);
			}

			/*
			 * Create an EGL surface we can render into.
			 */
			eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig,
					holder, null);

			/*
			 * Before we can issue GL commands, we need to make sure the
			 * context is current and bound to a surface.
			 */
			egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

			GL gl = eglContext.getGL();
			if (glWrapper != null)
			{
				gl = glWrapper.wrap(gl);
			}
			return gl;
		}

		/**
		 * Display the current render surface.
		 * 
		 * @return false if the context has been lost.
		 */
		public boolean swap()
		{
			egl.eglSwapBuffers(eglDisplay, eglSurface);

			return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
		}

		/**
		 * Each handle is nulled after release, so repeated calls skip what is already gone, and
		 * start can rebuild everything.
		 */
		public void finish()
		{
			if (eglSurface != null)
			{
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(eglDisplay, eglSurface);
				eglSurface = null;
			}
			if (eglContext != null)
			{
				egl.eglDestroyContext(eglDisplay, eglContext);
				eglContext = null;
			}
			if (eglDisplay != null)
			{
				egl.eglTerminate(eglDisplay);
				eglDisplay = null;
			}
		}
	}

	/**
	 * Every field set from the UI thread is read and written only while holding this thread's
	 * monitor.
	 */
	class RenderThread extends Thread
	{
		private boolean paused;
		private boolean hasSurface;
		private EglHelper eglHelper;
		private ArrayList eventQueue = new ArrayList();
		private boolean exitRequested = false;
		private int width = 0;
		private int height = 0;
		private boolean frameDone = true;
		// 1 renders continuously, 0 only when a frame is requested
		private int renderMode = 1;
		private Renderer renderer;
		/**
		 * This field is written by the UI thread. The local of the same name in renderLoop tracks
		 * whether onSurfaceChanged is still owed to the renderer.
		 */
		private boolean sizeChanged;
		/**
		 * Set while the render thread may draw into the surface, cleared once it has let go of EGL.
		 */
		private boolean surfaceInUse;

		RenderThread(Renderer renderer)
		{
			this.renderer = renderer;
			sizeChanged = true;
			setName("GLThread");
		}

		private void renderLoop() throws InterruptedException
		{
			eglHelper = new EglHelper();
			eglHelper.start();
			GL10 gl = null;

			boolean createEglSurface = true;
			boolean tellRendererSurfaceCreated = true;
			boolean sizeChanged = true;
			int w = 0;
			int h = 0;
			Runnable event = null;

			while (!exitRequested)
			{
				synchronized (this)
				{
					while ((event = takeEvent()) != null)
					{
						event.run();
					}

					// While paused, EGL is released, to be rebuilt once the wait ends.
					if (paused)
					{
						eglHelper.finish();
					}

					// Waiting in a loop rechecks the conditions after spurious or unrelated
					// wakeups.
					while (shouldWait())
					{
						// Without a surface, EGL is released, to be rebuilt like a lost context, and
						// surfaceDestroyed is told.
						if (!hasSurface && surfaceInUse)
						{
							eglHelper.finish();
							surfaceInUse = false;
							notifyAll();
						}
						wait();
					}
					if (exitRequested)
						break;

					// Cache thread-local variables that might otherwise
					// be altered at any time.
					w = width;
					h = height;
					// A new surface is made only on a size change. The constructor sets this flag,
					// so the first frame also gets one.
					createEglSurface = this.sizeChanged;
					this.sizeChanged = false;
					frameDone = false;
					surfaceInUse = true;
				}

				// A pause, a lost surface or a context lost at swap leaves no context. A rebuilt
				// context loses the old GL objects, so the surface and onSurfaceCreated must follow.
				if (eglHelper.eglContext == null)
				{
					eglHelper.start();
					createEglSurface = true;
					tellRendererSurfaceCreated = true;
				}
				// GL work runs outside the monitor, so UI-thread callbacks do not block on
				// rendering.
				if (createEglSurface)
				{
					gl = (GL10) eglHelper.createSurface(getHolder());
					createEglSurface = false;
					// Every new surface is followed by onSurfaceChanged with the cached size.
					sizeChanged = true;
				}
				if (tellRendererSurfaceCreated)
				{
					renderer.onSurfaceCreated(gl, eglHelper.eglConfig);
					tellRendererSurfaceCreated = false;
				}
				if (sizeChanged)
				{
					renderer.onSurfaceChanged(gl, w, h);
					sizeChanged = false;
				}
				// Nothing is drawn until a positive size has been reported.
				if (w > 0 && h > 0)
				{
					renderer.onDrawFrame(gl);
					if (!eglHelper.swap())
					{
						eglHelper.finish();
					}
				}
			}
			eglHelper.finish();
		}

		/**
		 * Waits while paused, without a surface or without a size. Otherwise it proceeds only in
		 * mode 1 or when frameDone is set. An exit request always proceeds.
		 */
		private boolean shouldWait()
		{
			if (exitRequested)
			{
				return false;
			}
			if (paused || (!hasSurface))
			{
				return true;
			}
			if (width <= 0 || height <= 0)
			{
				return true;
			}
			if (frameDone || renderMode == 1)
			{
				return false;
			}
			return true;
		}

		private Runnable takeEvent()
		{
			synchronized (this)
			{
				Runnable event = null;
				if (eventQueue.size() > 0)
				{
					event = (Runnable) eventQueue.remove(0);
				}
				return event;
			}
		}

		public void surfaceCreated()
		{
			synchronized (this)
			{
				hasSurface = true;
				notify();
			}
		}

		/**
		 * Only 0 and 1 are accepted. Switching to continuous wakes the thread.
		 */
		public void setRenderMode(int renderMode)
		{
			if ((renderMode < 0) || (renderMode > 1))
			{
				throw new IllegalArgumentException("renderMode");
			}
			synchronized (this)
			{
				this.renderMode = renderMode;
				if (renderMode == 1)
				{
					notify();
				}
			}
		}

		public void onWindowResize(int w, int h)
		{
			synchronized (this)
			{
				this.width = w;
				this.height = h;
				this.sizeChanged = true;
				notify();
			}
		}

		/**
		 * The caller frees the surface on return, so this waits until the render thread has let go
		 * of it.
		 */
		public void surfaceDestroyed()
		{
			synchronized (this)
			{
				hasSurface = false;
				notify();
				try
				{
					while (surfaceInUse)
					{
						wait();
					}
				}
				catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
				}
			}
		}

		/**
		 * There is no notify here. The outer onPause follows at once with requestExitAndWait,
		 * which wakes the thread.
		 */
		public void onPause()
		{
			synchronized (this)
			{
				paused = true;
			}
		}

		public void onResume()
		{
			synchronized (this)
			{
				paused = false;
				notify();
			}
		}

		public void requestExitAndWait()
		{
			// don't call this from RenderThread thread or it is a guaranteed
			// deadlock!
			synchronized (this)
			{
				exitRequested = true;
				notify();
			}
			try
			{
				// Returns only after the loop has released EGL and the semaphore. An interrupt is
				// passed on by restoring the flag.
				join();
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void run()
		{
			try
			{
				// The permit is held for the whole loop, including the final finish.
				eglSemaphore.acquire();
				renderLoop();
			}
			catch (InterruptedException e)
			{
				return;
			}
			finally
			{
				eglSemaphore.release();
			}
		}
	}

	public GLSurfaceView(Context context)
	{
		super(context);
		init();
	}

	public GLSurfaceView(Context context, AttributeSet attr)
	{
		super(context, attr);
		init();
	}

	private void init()
	{
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		renderMode = 1;
	}

	private RenderThread renderThread;
	private EGLConfigChooser configChooser;
	private GLWrapper glWrapper;
	private int renderMode;
	private Renderer renderer;
	private int viewWidth;

	private int viewHeight;

    private boolean hasSurface;

	/**
	 * Must be called before setRenderer.
	 */
	public void setEGLConfigChooser(EGLConfigChooser config)
	{
		if (renderer != null)
		{
			throw new IllegalStateException("setRenderer has already been called for this instance.");
		}
		configChooser = config;
	}

	
	public void setRenderer(Renderer renderer)
	{
		if (this.renderer != null)
		{
			throw new IllegalStateException("setRenderer has already been called for this instance.");
		}
		this.renderer = renderer;
	}


	/**
	 * Pauses and stops the rendering thread.
	 */
	public void onPause()
	{
		// This ends the thread outright, and onResume builds a new one. It must follow an
		// onResume, since renderThread is null otherwise.
		renderThread.onPause();
		renderThread.requestExitAndWait();
		renderThread = null;
	}

	/**
	 * Starts a new rendering thread. setRenderer must have been called
	 * before this call.
	 */
	public void onResume()
	{
		if (configChooser == null)
		{
			configChooser = new DefaultConfigChooser(true);
		}
		renderThread = new RenderThread(renderer);
		renderThread.start();
		// Surface callbacks that came while no thread existed were only recorded in fields, so
		// they are replayed here.
		renderThread.setRenderMode(renderMode);
		if (hasSurface)
		{
			renderThread.surfaceCreated();
		}
		if (viewWidth > 0 && viewHeight > 0)
		{
			renderThread.onWindowResize(viewWidth, viewHeight);
		}
		// Cleared last, after the surface and size are known, so the first pass can draw.
		renderThread.onResume();
	}

	/**
	 * This method is part of the SurfaceHolder.Callback interface, and is
	 * not normally called or subclassed by clients of GLSurfaceView.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		if (renderThread != null)
		{
			renderThread.onWindowResize(w, h);
		}
		// Cached so that a later onResume can hand the size to a new thread.
		viewWidth = w;
		viewHeight = h;
	}

	/**
	 * This method is part of the SurfaceHolder.Callback interface, and is
	 * not normally called or subclassed by clients of GLSurfaceView.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (renderThread != null)
		{
			renderThread.surfaceCreated();
		}
		hasSurface = true;
	}

	/**
	 * This method is part of the SurfaceHolder.Callback interface, and is
	 * not normally called or subclassed by clients of GLSurfaceView.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (renderThread != null)
		{
			renderThread.surfaceDestroyed();
		}
		hasSurface = false;
	}


	private static class ComponentSizeChooser extends BaseConfigChooser
	{
		public ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize,
				int stencilSize)
		{
			super(new int[] { EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize, EGL10.EGL_BLUE_SIZE,
					blueSize, EGL10.EGL_ALPHA_SIZE, alphaSize, EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_STENCIL_SIZE,
					stencilSize, EGL10.EGL_NONE });
			this.redSize = redSize;
			this.greenSize = greenSize;
			this.blueSize = blueSize;
			this.alphaSize = alphaSize;
			this.depthSize = depthSize;
			this.stencilSize = stencilSize;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
		{
			EGLConfig closestConfig = null;
			// A config scoring 1000 or more is never chosen. If none scores lower, null is
			// returned and BaseConfigChooser throws.
			int closestDistance = 1000;
			for (EGLConfig config : configs)
			{
				int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
				int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
				int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
				int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
				int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
				// Sum of absolute differences. E.g. a wanted 5,6,5,0,16,0 against an 8,8,8,8,24,0
				// config scores 3+2+3+8+8=24.
				int distance = Math.abs(r - redSize) + Math.abs(g - greenSize) + Math.abs(b - blueSize)
						+ Math.abs(a - alphaSize) + Math.abs(d - depthSize) + Math.abs(s - stencilSize);
				if (distance < closestDistance)
				{
					closestDistance = distance;
					closestConfig = config;
				}
			}
			return closestConfig;
		}

		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
		{

			// Reuses one buffer for every query.
			if (egl.eglGetConfigAttrib(display, config, attribute, configValue))
			{
				return configValue[0];
			}
			return defaultValue;
		}

		private int[] configValue = new int[1];
		protected int redSize;
		protected int greenSize;
		protected int blueSize;
		protected int alphaSize;
		protected int depthSize;
		protected int stencilSize;
	}

	private abstract static class BaseConfigChooser implements EGLConfigChooser 
	{

		public BaseConfigChooser(int[] configSpec)
		{
			this.configSpec = configSpec;
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			int[] num_config = new int[1];
			// The first call only counts matches, and the second fills an array of that size.
			egl.eglChooseConfig(display, configSpec, null, 0, num_config);

			int numConfigs = num_config[0];

			if (numConfigs <= 0)
			{
				throw new IllegalArgumentException("No configs match configSpec");
			}

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);
			EGLConfig config = chooseConfig(egl, display, configs);
			if (config == null)
			{
				throw new IllegalArgumentException("No config chosen");
			}
			return config;
		}

		abstract EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs);

		protected int[] configSpec;
	}

	private static class DefaultConfigChooser extends ComponentSizeChooser
	{
		public DefaultConfigChooser(boolean withDepthBuffer)
		{
			// EGL treats the spec sizes as minimums, so 4,4,4 admits more configs. Raising the
			// targets to 5,6,5 afterwards makes the scoring prefer RGB565.
			super(4, 4, 4, 0, withDepthBuffer ? 16 : 0, 0);
			redSize = 5;
			greenSize = 6;
			blueSize = 5;
		}
	}
}
