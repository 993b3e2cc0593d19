package com.albetec.SuperWash.utilities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets a geofence (a proximity alert of the platform's LocationManager) around every open location of
 * the app content, so the app receives a broadcast when the user comes near one. Runs off the main thread.
 */
public class GeofenceConfigurationManager
{
	private static final float GEOFENCE_RADIUS_METERS = 150.0f;

	private static GeofenceConfigurationManager instance;

	public static synchronized GeofenceConfigurationManager getInstance()
	{
		if (instance == null)
		{
			instance = new GeofenceConfigurationManager();
		}

		return instance;
	}

	public void configureGeofence()
	{
		AppManager appManager = AppManager.getInstance();

		// geofences need the location permission and the app content's locations
		if (appManager.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || appManager.appContent == null)
		{
			Log.i("INFO", "Geofences Not Configured... Missing Location Permission or App Content");
			return;
		}

		LocationManager locationManager = (LocationManager) appManager.getSystemService(Context.LOCATION_SERVICE);
		JSONArray locations = appManager.appContent.optJSONArray("locations");

		for (int i = 0; i < locations.length(); i++)
		{
			JSONObject location = locations.optJSONObject(i);
			Intent intent = new Intent("com.albetec.SuperWash.GEOFENCE_TRANSITION");
			intent.setPackage(appManager.getPackageName());
			intent.putExtra("com.albetec.SuperWash.KEY_LOCATION_ID", location.optString("locationId"));
			PendingIntent pendingIntent = PendingIntent.getBroadcast(appManager, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			// a location that is not open yet gets no geofence
			locationManager.removeProximityAlert(pendingIntent);
			if (!"Y".equals(location.optString("comingSoon")))
			{
				locationManager.addProximityAlert(location.optDouble("latitude"), location.optDouble("longitude"), GEOFENCE_RADIUS_METERS, -1, pendingIntent);
				Log.i("INFO", "Geofence Configured... Location [" + location.optString("locationName") + "]");
			}
		}
	}
}
