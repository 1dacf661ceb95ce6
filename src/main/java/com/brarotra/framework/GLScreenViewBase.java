/*
 * Serves as a GL view and also as its own renderer, driving one game frame per onDrawFrame call on
 * the render thread. Each frame processes queued input and events, then advances the subclass and
 * the scene by elapsed seconds unless isPaused is true. It then draws through draw, or through the
 * loading screen until graphics are ready, and can add an FPS counter. Subclasses override the
 * update, draw, resize and isPaused hooks and name the texture and sound classes that are loaded
 * when the surface is created. Touch and key input arriving while the surface is changing is
 * dropped.
 */
package com.brarotra.framework;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brarotra.framework.events.EventManager;
import com.brarotra.framework.graphics.GraphicsManager;
import com.brarotra.framework.graphics.audio.SoundManager;
import com.brarotra.framework.graphics.font.NumberText;
import com.brarotra.framework.graphics.textures.TextureManager;
import com.brarotra.framework.input.InputManager;
import com.brarotra.framework.scene.SceneManager;
import com.brarotra.framework.utilities.ActivityHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLScreenViewBase extends GLSurfaceView implements GLSurfaceView.Renderer
{

	/**
	 * While the surface is changing it is not safe for the game to respond
	 * to input, so input is ignored.
	 */
	private volatile boolean surfaceChanging = true;

	/**
	 * The last time (in SystemClock.elapsedRealtime()) that a frame was drawn.
	 */
	private long lastRealtime = 0;

	private int fps;

	private boolean showFps;
	private NumberText fpsText = new NumberText();

	/**
	 * The 16 ms seed starts the smoothed reading near 62 fps instead of at an extreme.
	 */
	private int defaultFrameTime = 16;
	private float smoothedFrameTime = defaultFrameTime;
	private long lastFrameTimeMillis = System.currentTimeMillis();

	public GLScreenViewBase(Context context)
	{
		super(context);

		init();
	}

	public GLScreenViewBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	public GLScreenViewBase(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);

		init();
	}

	private void init()
	{
		setEGLConfigChooser(createConfigChooser());
		setRenderer(this);
		requestFocus();
		setFocusableInTouchMode(true);

		// The context must be an Activity, or this cast throws ClassCastException.
		ActivityHolder.setActivity((Activity) getContext());
	}
	
	protected EGLConfigChooser createConfigChooser()
	{
        return new EGLConfigChooser()
        {
        	@Override
        	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        	{
        		// Asks only for a 16-bit depth buffer and takes the first config returned; if none
        		// match, configs[0] stays null.
        		int[] spec = new int[]
        		{
        			EGL10.EGL_DEPTH_SIZE, 16, 
        			EGL10.EGL_NONE
        		};
        		EGLConfig[] configs = new EGLConfig[1];
        		int[] num_config = new int[1];
        		egl.eglChooseConfig(display, spec, configs, 1, num_config);

        		return configs[0];
        	}
        };
	}

	protected void update(float elapsedTime)
	{ 

	}
	
	protected void resize(int width, int height)
	{

	}

	@Override
	public void onDrawFrame(GL10 gl) 
	{ 
		long currTime = SystemClock.elapsedRealtime();

		// On the first frame only record the current time.
		if (lastRealtime == 0) 
		{
			lastRealtime = currTime;
			return;
		}
		// Input and events are handled even while paused, so the game can still respond to them
		// during a pause.
		InputManager.getInstance().processInput();
		EventManager.getInstance().dispatchEvents();

		// Converts milliseconds to seconds; a 33 ms gap gives 0.033.
		float elapsedTime = (currTime - lastRealtime) * 0.001f;
		lastRealtime = currTime;

		if (!isPaused())
		{
			update(elapsedTime);
			SceneManager.getInstance().update(elapsedTime);
		}
		else
		{
			// A paused frame passes zero elapsed time to the draw calls, so timed effects hold
			// still.
			elapsedTime = 0;
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		if (GraphicsManager.getInstance().isReady())
		{
			draw(gl, elapsedTime);
		}
		else
		{
			GraphicsManager.getInstance().drawLoading(gl, elapsedTime);
		}
		
		if (showFps)
			drawFps(gl);
	}

	
	protected void draw(GL10 gl, float elapsedTime)
	{ 

	}
	

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		surfaceChanging = true;

		GraphicsManager.getInstance().onSurfaceChanged(gl);
		GraphicsManager.getInstance().setScreenSize(width, height);
		
		SceneManager.getInstance().onSurfaceChanged();
		resize(GraphicsManager.getScreenWidth(), GraphicsManager.getScreenHeight());

		// Restarting the clock here keeps the time spent rebuilding the surface out of the next
		// frame's elapsed time.
		lastRealtime = SystemClock.elapsedRealtime();
		surfaceChanging = false;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GraphicsManager.getInstance().initialize(gl);

		TextureManager.getInstance().loadTextures(gl, 520093696, getTextureClass());
		SoundManager.getInstance().loadSounds(getSoundClass());
	}
	
	public void drawFps(GL10 gl)
	{
		long currTime = System.currentTimeMillis();

		final float blendWindow = 10;

		// Smooth the frame time over several frames.
		smoothedFrameTime = (smoothedFrameTime * blendWindow + 
				(currTime - lastFrameTimeMillis)) / (blendWindow + 1.0f);
		lastFrameTimeMillis = currTime;

		fps = (int)(1000 / smoothedFrameTime);

		gl.glLoadIdentity();
		gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
		fpsText.draw(gl, fps, 16, 40, 16, 0.5f);
	}


	protected abstract Class getTextureClass();
	protected abstract Class getSoundClass();

	protected boolean isPaused(){return false;}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// Returning false reports the event as unhandled while the surface is being rebuilt.
		if (surfaceChanging) return false;
		InputManager.getInstance().onKeyUp(keyCode);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (surfaceChanging) return false;

		// Fractional touch coordinates are cut to whole pixels.
		InputManager.getInstance().onTouch((int) event.getX(), (int) event.getY(), event.getAction());

		return true;
	}
}
