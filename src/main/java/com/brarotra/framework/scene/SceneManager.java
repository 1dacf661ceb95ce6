/*
 * A singleton whose volatile scene may be set from any thread; update and onSurfaceChanged do
 * nothing while it is null.
 */
package com.brarotra.framework.scene;

/**
 * Holds the current scene and passes the frame's calls on to it.
 */
public class SceneManager
{
	private static final SceneManager instance = new SceneManager();

	private volatile Scene scene;

	public static SceneManager getInstance()
	{
		return instance;
	}

	public Scene getScene()
	{
		return scene;
	}

	public void setScene(Scene scene)
	{
		this.scene = scene;
	}

	public void update(float elapsedTime)
	{
		// Read once into a local, so a setScene(null) from another thread between the check and
		// the call can't cause a null call.
		Scene current = scene;
		if (current != null)
			current.update(elapsedTime);
	}

	public void onSurfaceChanged()
	{
		Scene current = scene;
		if (current != null)
			current.onSurfaceChanged();
	}
}
