/*
 * A static holder: getActivity returns null until setActivity runs, so the managers that load
 * through it need it set first.
 */
package com.brarotra.framework.utilities;

import android.app.Activity;

/**
 * Holds the activity that the view runs in, for the managers that need its resources or context.
 */
public class ActivityHolder
{
	private static Activity activity;

	public static Activity getActivity()
	{
		return activity;
	}

	public static void setActivity(Activity activity)
	{
		ActivityHolder.activity = activity;
	}
}
