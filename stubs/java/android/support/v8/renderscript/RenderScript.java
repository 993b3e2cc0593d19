package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the RenderScript support library (a GPU renderer this build can't run). With Allocation,
 * Element and ScriptIntrinsicBlur it copies the input bitmap to the output, unblurred.
 */
public class RenderScript
{
	public void destroy()
	{
	}

	public static RenderScript create(Context context)
	{
		return new RenderScript();
	}
}
