package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdate: says where the camera was asked to go, either a box with
 * padding (getBounds, getPadding) or a camera position (getCameraPosition); the other is null.
 */
public class CameraUpdate
{
	private final LatLngBounds bounds;
	private final int padding;
	private final CameraPosition cameraPosition;

	CameraUpdate(LatLngBounds bounds, int padding, CameraPosition cameraPosition)
	{
		this.bounds = bounds;
		this.padding = padding;
		this.cameraPosition = cameraPosition;
	}

	public LatLngBounds getBounds()
	{
		return bounds;
	}

	public int getPadding()
	{
		return padding;
	}

	public CameraPosition getCameraPosition()
	{
		return cameraPosition;
	}

	@Override
	public String toString()
	{
		return cameraPosition != null ? "CameraUpdate{" + cameraPosition + "}" : "CameraUpdate{" + bounds + ", padding=" + padding + "}";
	}
}
