/*
 * Subclasses override only the hooks they use; SceneManager calls update and onSurfaceChanged,
 * InputManager the touch and key hooks.
 */
package com.brarotra.framework.scene;

/**
 * A screen of the game. Each method is empty until a game's scene overrides it; all are called on
 * the GL thread.
 */
public abstract class Scene
{
	public void update(float elapsedTime)
	{

	}

	public void onSurfaceChanged()
	{

	}

	public void onTouch(int x, int y, int action)
	{

	}

	public void onKeyUp(int keyCode)
	{

	}
}
