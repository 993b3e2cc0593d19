package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (a renderer and Google service this build can't have). It draws
 * nothing, so it counts as loaded as soon as it is asked; it keeps the My Location state, markers and camera updates it is given,
 * and a run or test reads them back through getMarkers, getCameraUpdates and getLastCameraUpdate.
 */
public class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapLoadedCallback
	{
		void onMapLoaded();
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<CameraUpdate> cameraUpdates = new ArrayList<>();
	private boolean myLocationEnabled = false;

	public void setMapType(int type)
	{
	}

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	public boolean isMyLocationEnabled()
	{
		return myLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		myLocationEnabled = enabled;
	}

	/** Calls back on the main thread: with no tiles to draw, the map is loaded. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onMapLoaded();
			}
		});
	}

	public void moveCamera(CameraUpdate update)
	{
		cameraUpdates.add(update);
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		return marker;
	}

	/** The markers added so far, in order. */
	public List<Marker> getMarkers()
	{
		return Collections.unmodifiableList(markers);
	}

	/** The camera updates given so far, in order. */
	public List<CameraUpdate> getCameraUpdates()
	{
		return Collections.unmodifiableList(cameraUpdates);
	}

	/** The last camera update given, or null if none. */
	public CameraUpdate getLastCameraUpdate()
	{
		return cameraUpdates.isEmpty() ? null : cameraUpdates.get(cameraUpdates.size() - 1);
	}
}
