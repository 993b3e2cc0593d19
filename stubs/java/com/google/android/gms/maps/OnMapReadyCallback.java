package com.google.android.gms.maps;

/** Stand-in for Google Maps' map-ready callback: receives the map a MapFragment hands out. */
public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap googleMap);
}
