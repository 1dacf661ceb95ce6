/*
 * Builds one GameView in onCreate as the whole content and forwards onResume and onPause to it
 * after the superclass calls, so the view exists before either lifecycle call reaches it.
 */
package com.brarotra.flightcontrol;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: shows the game's view and passes resume and pause on to it.
 */
public class GameActivity extends Activity
{
	private GameView gameView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		gameView = new GameView(this);
		setContentView(gameView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		gameView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		gameView.onPause();
	}
}
