package android.support.v8.renderscript;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** Stand-in for a RenderScript allocation (see RenderScript): it holds the bitmap it was made from. */
public class Allocation
{
	final Bitmap bitmap;

	private Allocation(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap)
	{
		return new Allocation(bitmap);
	}

	public void destroy()
	{
	}

	public void copyTo(Bitmap destination)
	{
		if (destination != bitmap)
		{
			new Canvas(destination).drawBitmap(bitmap, 0, 0, null);
		}
	}
}
