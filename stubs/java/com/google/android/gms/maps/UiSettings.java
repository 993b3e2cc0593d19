package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings: the map's on-screen controls; nothing is drawn, so it only accepts them. */
public class UiSettings
{
	public void setCompassEnabled(boolean enabled)
	{
	}

	public void setMapToolbarEnabled(boolean enabled)
	{
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
	}
}
