/*
 * A single shared queue of Runnables: post appends under the object's lock, and dispatchEvents
 * takes the whole list under that lock and runs it after letting go.
 */
package com.brarotra.framework.events;

import java.util.ArrayList;

/**
 * Events are posted from any thread and run on the GL thread, once each, in order. An event posted
 * while dispatchEvents runs waits for the next frame.
 */
public class EventManager
{
	private static final EventManager instance = new EventManager();

	private ArrayList<Runnable> events = new ArrayList<Runnable>();

	public static EventManager getInstance()
	{
		return instance;
	}

	public synchronized void post(Runnable event)
	{
		events.add(event);
	}

	public void dispatchEvents()
	{
		ArrayList<Runnable> posted;
		synchronized (this)
		{
			posted = events;
			// Swapping in a fresh list lets other threads post while events run, and lets an event
			// post without disturbing the loop; its post lands in the new list.
			events = new ArrayList<Runnable>();
		}
		for (Runnable event : posted)
		{
			event.run();
		}
	}
}
