package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for Fabric (a crash reporting service this build can't reach): accepts its kits and does nothing. */
public class Fabric
{
	public static void with(Context context, Object... kits)
	{
	}
}
