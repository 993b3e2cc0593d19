package com.albetec.SuperWash.utilities.puzzlegame;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

/**
 * The puzzle game's view that its sprites belong to: it gives them the text font and the display density.
 */
public class GameView extends View
{
	Typeface textFont = Typeface.DEFAULT_BOLD;

	public GameView(Context context)
	{
		super(context);
	}

	public float getDisplayDensity()
	{
		return getResources().getDisplayMetrics().density;
	}
}
