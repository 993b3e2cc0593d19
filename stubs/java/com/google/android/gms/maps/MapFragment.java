package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' MapFragment (a renderer and Google service this build can't have). It shows a
 * blank frame in place of map tiles and holds one GoogleMap, which it hands to every getMapAsync callback
 * on the main thread once its view exists. A run or test reads the markers and camera updates the app gave
 * that map by calling getMapAsync itself.
 */
public class MapFragment extends Fragment
{
	private final GoogleMap map = new GoogleMap();
	private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean viewCreated = false;

	public static MapFragment newInstance()
	{
		return new MapFragment();
	}

	/** Hands this fragment's map to the callback on the main thread, once the map's view exists. */
	public void getMapAsync(OnMapReadyCallback callback)
	{
		pendingCallbacks.add(callback);
		if (viewCreated)
		{
			deliverPending();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		viewCreated = true;
		deliverPending();
	}

	@Override
	public void onDestroyView()
	{
		viewCreated = false;
		super.onDestroyView();
	}

	private void deliverPending()
	{
		final List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
		pendingCallbacks.clear();
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (OnMapReadyCallback callback : callbacks)
				{
					callback.onMapReady(map);
				}
			}
		});
	}
}
