/*
 * Shows a Google Maps map with one marker per entry in the app content's "locations" array, framed
 * to fit all of them, and turns on the My Location layer when the device allows it. onViewCreated
 * sets the toolbar title and back button from the fragment arguments, then adds a MapFragment as a
 * child and waits for onMapReady. onMapReady saves the map in googleMapSaved, configures it,
 * starts the location check, schedules the camera move and adds the markers.
 * requestCurrentLocation checks permission, location services and high-accuracy mode in that
 * order, showing an alert for a failing setting or asking for permission, and
 * onRequestPermissionsResult reruns it after a grant. The context field, held between onAttach and
 * onDetach, is what the alerts are built with.
 */
package com.albetec.SuperWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LocationsMapFragment extends Fragment {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so the two places
     * must use the same value.
     */
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 10000;

    // member variables
    Context context;
    FrameLayout frameLayout;
    /**
     * Map handed to onMapReady; it stays null until then, which is why requestCurrentLocation
     * checks it before enabling My Location.
     */
    GoogleMap googleMapSaved = null;

    /**
     * On newer platforms the framework calls this overload, and its super call can also reach
     * onAttach(Activity); older platforms call only the Activity overload. Both store the same
     * reference, so a second call changes nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside LocationsMapFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside LocationsMapFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside LocationsMapFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LocationsMapFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_locations_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LocationsMapFragment onViewCreated...");

        // view title
        TextView topToolbarTitleTextView = (TextView) view.findViewById(R.id.top_toolbar_locations_map_title);
        // The fragment expects arguments to be set; the same bundle also supplies
        // BUNDLE_PARAMETERS_MAP for the back button.
        String title = getArguments().getString("MENU_ITEM_TITLE");
        topToolbarTitleTextView.setText(title);

        // back button
        ImageView backButtonImageView = (ImageView) view.findViewById(R.id.img_locations_map_back_button);
        backButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // get parameters for previous fragment
                HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // The parameters map carries the previous screen's title and a back-button flag;
                // only the exact string "Y" enables the button, and a missing key gives false
                // because equals is called on the literal.
                String previousMenuItemTitle = (String) parametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_MENU_ITEM_TITLE");
                boolean includeBackButton = "Y".equals(parametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));
                ((TabsActivity) getActivity()).displayFragment("Locations", previousMenuItemTitle, includeBackButton, null); // no parameters
            }
        });

        // The map is created here and placed by the transaction below; the ready callback is
        // registered before the commit and runs once the child map exists.
        MapFragment mapFragment = MapFragment.newInstance();
        mapFragment.setRetainInstance(false);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.i("INFO", "Map is Ready");
                googleMapSaved = googleMap;
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // UI Settings
                googleMap.getUiSettings().setCompassEnabled(true); // enable compass
                googleMap.getUiSettings().setMapToolbarEnabled(true); // enable toolbar
                googleMap.getUiSettings().setZoomControlsEnabled(true); // enable zoom controls

                // A fresh map has the My Location layer off, so the permission and settings check
                // runs each time a map is created.
                if (!googleMapSaved.isMyLocationEnabled()) {
                    requestCurrentLocation();
                }


                // get map bounds
                final LatLngBounds latLngBounds = getMapBounds();
                // Bounds are computed now, but the camera move waits for onMapLoaded because
                // newLatLngBounds without an explicit size needs the map view to have been laid
                // out. A padding of 0 leaves only the 10% margin added in getMapBounds around the
                // markers.
                final int cameraUpdatePadding = 0;

                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, cameraUpdatePadding));
                    }
                });

                // Place location markers
                JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");
                // Each entry needs numeric latitude and longitude strings; optString returns an
                // empty string for a missing key, and Double.valueOf then throws
                // NumberFormatException.
                for (int i = 0; i < locationsJSONArray.length(); i++) {
                    JSONObject locationJSONObject = locationsJSONArray.optJSONObject(i);

                    String locationName = locationJSONObject.optString("locationName");
                    String locationLatitude = locationJSONObject.optString("latitude");
                    String locationLongitude = locationJSONObject.optString("longitude");

                    LatLng locationPin = new LatLng(Double.valueOf(locationLatitude), Double.valueOf(locationLongitude));

                    googleMap.addMarker(new MarkerOptions()
                            .position(locationPin)
                            .title(locationName));
                }

            }
        });

        // The map goes into google_map_container through the child fragment manager, so its
        // lifecycle follows this fragment's.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.google_map_container, mapFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside LocationsMapFragment onDetach...");
        super.onDetach();
        // Drops the reference taken in onAttach; both alert methods read this field.
        this.context = null; // resetting default
    }

    // Private methods

    private LatLngBounds getMapBounds() {
        // generate bounding box
        JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");
        // 1000 lies outside any valid latitude or longitude and marks a bound not yet set; the
        // first location fills all four through the checks below and later ones only widen them.
        // With no locations the loop never runs and all four stay 1000.
        double minLatitude = 1000;
        double minLongitude = 1000;
        double maxLatitude = 1000;
        double maxLongitude = 1000;
        for (int i = 0; i < locationsJSONArray.length(); i++) {
            JSONObject locationJSONObject = locationsJSONArray.optJSONObject(i);
            String latitudeString = locationJSONObject.optString("latitude");
            String longitudeString = locationJSONObject.optString("longitude");
            double latitude = Double.valueOf(latitudeString);
            double longitude = Double.valueOf(longitudeString);
            if (minLatitude == 1000) {
                minLatitude = latitude;
            }
            if (minLongitude == 1000) {
                minLongitude = longitude;
            }
            if (maxLatitude == 1000) {
                maxLatitude = latitude;
            }
            if (maxLongitude == 1000) {
                maxLongitude = longitude;
            }

            if (latitude < minLatitude) {
                minLatitude = latitude;
            }
            if (longitude < minLongitude) {
                minLongitude = longitude;
            }
            if (latitude > maxLatitude) {
                maxLatitude = latitude;
            }
            if (longitude > maxLongitude) {
                maxLongitude = longitude;
            }
        }

        // add padding to min and max latitudes and longitudes (10%)

        double latitudePadding = 0.1 * (maxLatitude - minLatitude);
        // Example: latitudes 40.0 and 41.0 give a padding of 0.1, so the box runs from 39.9 to
        // 41.1; longitudes -75.0 and -73.0 give 0.2, so -75.2 to -72.8. A single location gives
        // zero padding and a zero-size box.
        minLatitude = minLatitude - latitudePadding;
        maxLatitude = maxLatitude + latitudePadding;

        double longitudePadding = 0.1 * (maxLongitude - minLongitude);
        minLongitude = minLongitude - longitudePadding;
        maxLongitude = maxLongitude + longitudePadding;

        Log.i("INFO", "Get Map Bounds... Southwest Corner [" + minLatitude + ", " + minLongitude + "], Northeast Corner [" + maxLatitude + ", " + maxLongitude + "]");

        // The minimum values form the southwest corner and the maximum values the northeast
        // corner, the order this constructor takes.
        return new LatLngBounds(
                new LatLng(minLatitude, minLongitude), // southwest
                new LatLng(maxLatitude, maxLongitude)); // northeast

    }


    /*
     * Beginning API 23 a permission check is needed.
     * Make sure the following permission has been granted to the app
     *      Manifest.permission.ACCESS_FINE_LOCATION
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location");
        // Starts true so devices below API 23, which grant permissions at install time, skip the
        // runtime check and never reach the requestPermissions branch, an API 23 method.
        boolean permissionAccessFineLocationGranted = true;
        boolean locationServicesAvailable;
        boolean isLocationModeHighAccuracy;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int fineLocationPermissionCheck = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (fineLocationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionAccessFineLocationGranted = false;
            }
        }
        locationServicesAvailable = isLocationServicesAvailable();
        isLocationModeHighAccuracy = isHighAccuracyLocationModeEnabled();
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionAccessFineLocationGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + isLocationModeHighAccuracy + "]");

        // Permission, then services, then high accuracy are checked in that order and only the
        // first failing one is reported, so fixing one setting can lead to the other alert the
        // next time this runs.
        if (permissionAccessFineLocationGranted) {
            if (locationServicesAvailable) {
                if (isLocationModeHighAccuracy) {
                    if (googleMapSaved != null) {
                        // setMyLocationEnabled needs the fine location permission, which the outer
                        // check has established.
                        googleMapSaved.setMyLocationEnabled(true); // show My Location
                    }
                } else {
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
              displayLocationServicesAvailableAlert();
            }
        } else {
            String[] permissionsRequired = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            // The result arrives in onRequestPermissionsResult, which calls this method again
            // after a grant; no alert is shown on this pass.
            this.requestPermissions(permissionsRequired, REQUEST_CODE_ACCESS_FINE_LOCATION);
        }

    }

    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Defaults to OFF so that a missing setting reads as unavailable.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException snfe) {
                Log.e("ERROR", "Error Getting Location Mode [" + snfe.getMessage() + "]");
            }
            locationServicesAvailable = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat, LOCATION_PROVIDERS_ALLOWED lists the enabled providers; a null or
            // empty value means none is on.
            String locationProvidersAllowed = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProvidersAllowed + "]");
            locationServicesAvailable = !TextUtils.isEmpty(locationProvidersAllowed);
        }
        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    private boolean isHighAccuracyLocationModeEnabled() {
        boolean locationModeHighAccuracy = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException snfe) {
                Log.e("ERROR", "Error Getting Location Mode [" + snfe.getMessage() + "]");
            }
            // Only LOCATION_MODE_HIGH_ACCURACY passes; battery-saving and sensors-only modes
            // return false and lead to the high-accuracy alert.
            locationModeHighAccuracy = locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            // This applies the same test as isLocationServicesAvailable, so below KitKat the two
            // checks give the same result and the high-accuracy alert does not appear.
            String locationProvidersAllowed = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProvidersAllowed + "]");
            // there's not clean identifier for == high accuracy
            locationModeHighAccuracy = !TextUtils.isEmpty(locationProvidersAllowed);
        }
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + locationModeHighAccuracy + "]");
        return locationModeHighAccuracy;
    }

    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        String title = "Turn on Location Services";
        String message = "In order to view your location on this map, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.";

        // Uses the context stored in onAttach; the dialog only informs, and its single neutral
        // button dismisses it without opening Settings.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        String title = "Set Location Mode to High Accuracy";
        String message = "In order to view your location on this map, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.";

        // Same plain informational dialog as the services alert, shown when location is on but not
        // in high-accuracy mode.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_FINE_LOCATION:
                // grantResults is empty when the request is interrupted; a denial or an empty
                // result ends the flow with no further prompt, and the map stays without the My
                // Location layer.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted"); // continue with location services request process
                    requestCurrentLocation();
                }
                break;
        }
    }
}
