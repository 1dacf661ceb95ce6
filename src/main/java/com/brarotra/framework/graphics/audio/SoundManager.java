/*
 * One SoundPool, made on the first loadSounds, maps each raw resource id to a pool sound id; play
 * looks the id up and starts it once at full volume. Loading goes through ActivityHolder, so the
 * activity must be set before loadSounds.
 */
package com.brarotra.framework.graphics.audio;

import android.media.AudioManager;
import android.media.SoundPool;

import com.brarotra.framework.utilities.ActivityHolder;
import com.brarotra.framework.utilities.ResourceIds;

import java.util.HashMap;

/**
 * Loads every sound of a resource class into one SoundPool and plays them by resource id.
 */
public class SoundManager
{
	private static final SoundManager instance = new SoundManager();

	private SoundPool soundPool;
	/**
	 * Resource id to SoundPool sound id; kept across calls so loading the same class again loads
	 * nothing twice.
	 */
	private final HashMap<Integer, Integer> sounds = new HashMap<Integer, Integer>();

	public static SoundManager getInstance()
	{
		return instance;
	}

	/**
	 * Every public static int field of soundClass is a raw sound id.
	 */
	public void loadSounds(Class soundClass)
	{
		if (soundPool == null)
			soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		for (int resId : ResourceIds.of(soundClass))
		{
			if (!sounds.containsKey(resId))
				sounds.put(resId, soundPool.load(ActivityHolder.getActivity(), resId, 1));
		}
	}

	/**
	 * Plays a loaded sound once and returns its stream id, or 0 when it is not loaded.
	 */
	public int play(int resId)
	{
		Integer soundId = sounds.get(resId);
		if (soundId == null)
			return 0;
		// Same volume on both sides, priority 0, no loop and normal rate; a failed play also
		// returns 0.
		return soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
	}
}
