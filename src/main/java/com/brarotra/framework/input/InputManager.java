/*
 * A singleton queue shared by two threads: onTouch and onKeyUp append under the lock, and
 * processInput swaps the list out under that lock, then calls the current scene outside it.
 * Touches and keys share one list, so their relative order survives.
 */
package com.brarotra.framework.input;

import com.brarotra.framework.scene.Scene;
import com.brarotra.framework.scene.SceneManager;

import java.util.ArrayList;

/**
 * Input comes on the UI thread and is only queued; processInput hands it to the current scene on
 * the GL thread, in the order received.
 */
public class InputManager
{
	private static final InputManager instance = new InputManager();

	/**
	 * A touch is queued as {x, y, action} and a key as {keyCode}.
	 */
	private ArrayList<int[]> queue = new ArrayList<int[]>();

	public static InputManager getInstance()
	{
		return instance;
	}

	public synchronized void onTouch(int x, int y, int action)
	{
		queue.add(new int[] { x, y, action });
	}

	public synchronized void onKeyUp(int keyCode)
	{
		queue.add(new int[] { keyCode });
	}

	public void processInput()
	{
		ArrayList<int[]> input;
		synchronized (this)
		{
			input = queue;
			// A fresh list lets the UI thread keep queueing while the scene runs.
			queue = new ArrayList<int[]>();
		}
		Scene scene = SceneManager.getInstance().getScene();
		// With no scene the taken input is dropped, not put back for a later scene.
		if (scene == null)
			return;
		for (int[] event : input)
		{
			if (event.length == 3)
				scene.onTouch(event[0], event[1], event[2]);
			else
				scene.onKeyUp(event[0]);
		}
	}
}
