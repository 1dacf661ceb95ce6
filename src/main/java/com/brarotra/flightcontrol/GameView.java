/*
 * Names the generated resource classes the base view reads its textures and sounds from, so each
 * file added under drawable or raw becomes one more id there.
 */
package com.brarotra.flightcontrol;

import android.content.Context;

import com.brarotra.framework.GLScreenViewBase;

/**
 * The game's view, loading every drawable as a texture and every raw resource as a sound.
 */
public class GameView extends GLScreenViewBase
{
	public GameView(Context context)
	{
		super(context);
	}

	@Override
	protected Class getTextureClass()
	{
		return R.drawable.class;
	}

	@Override
	protected Class getSoundClass()
	{
		return R.raw.class;
	}
}
