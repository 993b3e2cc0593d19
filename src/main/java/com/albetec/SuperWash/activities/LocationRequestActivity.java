package com.albetec.SuperWash.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetec.SuperWash.R;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.Constants;
import com.albetec.SuperWash.utilities.GeofenceConfigurationManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Activity that displays screen to ask user if allows app to determine their location in order for the app to display
 *  nearby areas in the field for additional rewards and deals.
 *
 */
public class LocationRequestActivity extends BaseActivity {

    /**
     * Override the onCreate method to perform any necessary processing before the activity becomes visible to the screen.
     *
     * @param savedInstanceState state of the saved instance of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must always call the super class onCreate method first
        super.onCreate(savedInstanceState);

        // Set the content view using an XML file that defines the UI layout (strings, buttons, imageviews, etc.)
        setContentView(R.layout.activity_location_request);

        Log.i("","Inside LocationRequestActivity onCreate...savedInstanceState is null [" + (savedInstanceState == null) + "]");

        // Extract the global app's configuration if it is not already available
        // This scenario may occur as a result of the OS restoring activities after this app's process was killed and resources needed to be reclaimed!
        try {

            // Only AppManager fields that are still null are filled, so data already loaded in
            // this process is never replaced by the saved copy. The keys must match those written
            // in onSaveInstanceState. Both parses share one try, so a JSONException on the app
            // content leaves the menu items unrestored as well.
            if (savedInstanceState != null) {

                Log.i("INFO", "AppManager.appContent null [" + (AppManager.getInstance().appContent == null) + "], JSON_APP_CONTENT null [" + (savedInstanceState.getString("JSON_APP_CONTENT") == null) + "]");
                Log.i("INFO", "AppManager.menuItems null [" + (AppManager.getInstance().menuItems == null) + "], JSON_MENU_ITEMS null [" + (savedInstanceState.getString("JSON_MENU_ITEMS") == null) + "]");

                if (AppManager.getInstance().appContent == null && savedInstanceState.getString("JSON_APP_CONTENT") != null) {
                    AppManager.getInstance().appContent = new JSONObject(savedInstanceState.getString("JSON_APP_CONTENT"));
                }

                if (AppManager.getInstance().menuItems == null && savedInstanceState.getString("JSON_MENU_ITEMS") != null) {
                    AppManager.getInstance().menuItems = new JSONArray(savedInstanceState.getString("JSON_MENU_ITEMS"));
                }
            }

        } catch (JSONException e) {

            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

        }

        // Set the color scheme
        RelativeLayout locationRequestActivity = (RelativeLayout)findViewById(R.id.activity_location_request);
        locationRequestActivity.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        // Get a reference to the TextViews and set the title and description text
        TextView textTitle = (TextView)findViewById(R.id.text_location_request_title);
        TextView textDescription = (TextView)findViewById(R.id.text_location_request_description);
        textTitle.setText("Location Verification");
        textDescription.setText("In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");

        // Size the location image based on the parent's width
        final RelativeLayout parentLayout = (RelativeLayout)findViewById(R.id.activity_location_request);
        final ImageView locationIcon = (ImageView)findViewById(R.id.img_location_request);
        locationIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Set the image view width and height based on the view size
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // The listener fires after layout, when the parent's width is known. The icon
                // becomes a square of 60 percent of that width. Example: a 1080 px wide parent
                // gives a 648 x 648 image, and the cast truncates toward zero.
                int imageWidth = (int)(parentLayout.getWidth() * 0.60);
                int imageHeight = imageWidth;

                Log.i("INFO", "Setting Image Dimensions... Width [" + imageWidth + "], Height [" + imageHeight + "]... Parent Width ["
                        + parentLayout.getWidth() + "], Height [" + parentLayout.getHeight() + "]");

                ViewGroup.LayoutParams imageParams =  locationIcon.getLayoutParams();
                imageParams.width = imageWidth;
                imageParams.height = imageHeight;
                locationIcon.setLayoutParams(imageParams);

                // The listener is removed after the first pass so the size is set once. Leaving it
                // attached would rerun this on every layout of the tree.
                parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }

        });

    }

    /**
     * Override the onActivityResult method from the parent class to perform any processing after launching a new activity (Intent)
     *
     * @param requestCode is the user defined activity request code
     * @param resultCode determines whether the result is okay (RESULT_OK) or canceled (RESULT_CANCELED). .
     * @param data is the resulting data Intent to return
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 20000 is handled, the code passed to startActivityForResult in
        // displayEnableBluetoothAlert. Onboarding moves on whether or not the user turned
        // Bluetooth on, but geofencing is configured only on RESULT_OK.
        Log.i("", "Inside LocationRequestActivity onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        // Check to see if the activity requested is for enabling Bluetooth
        if (requestCode == 20000) {

            // Check to see if the returned result code is RESULT_OK, which indicates the user has allowed Bluetooth
            if (resultCode == RESULT_OK) {

                // Configure the geofence services so that our app will receive geofence broadcasts associated with
                // geofenced locations.
                AsyncTask.execute(new Runnable() {

                    // configureGeofence runs on AsyncTask's background executor, off the main
                    // thread. displayNextView does not wait for it to finish.
                    public void run() {

                        GeofenceConfigurationManager.getInstance().configureGeofence();

                    }
                });

            }

            // Display the next activity in the onboarding sequence...
            this.displayNextView();

        }

    }

    /**
     * Override the onSaveInstanceState method to save any parent activity information required for restoring this activity for
     * a scenario where the OS destroys this activity in order to free up resources
     *
     * @param savedInstanceState state of the saved instance
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // Always call the super class so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        Log.i("INFO", "Inside LocationRequestActivity onSaveInstanceState...");

        // Save the activity's state (a key-value pair collection) that may be needed if this activity is restored by the OS
        if (AppManager.getInstance().appContent != null) {
            // The content is stored as JSON text because the Bundle holds strings. onCreate parses
            // these keys back only when AppManager has lost its copy, as after the process was
            // killed. A null field writes no key, and onCreate then leaves that field null.
            savedInstanceState.putString("JSON_APP_CONTENT", AppManager.getInstance().appContent.toString());
        }

        if (AppManager.getInstance().menuItems != null) {
            savedInstanceState.putString("JSON_MENU_ITEMS", AppManager.getInstance().menuItems.toString());
        }

    }

    /**
     * Override the onRestoreInstanceState method to restore any parent activity information required for restoring this activity for
     * a scenario where the OS destroys this activity in order to free up resources
     *
     * @param savedInstanceState state of the saved instance
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the super class so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("INFO", "Inside LocationRequestActivity onRestoreInstanceState...");

    }

    /**
     * Handles the event of the user pressing the No (do not allow) button.  The app continues without the ability to
     * show nearby locations.
     *
     */
    public void noButtonPressed(View view) {

        // Declining still finishes onboarding. displayNextView marks it complete, so
        // LoadingActivity skips the onboarding screens on later launches.
        Log.i("INFO", "Pressed NO!");

        // Play the default click sound that is setup as the device's default sound/tone
        view.playSoundEffect(SoundEffectConstants.CLICK);

        // Display the next activity in the onboarding sequence...
        this.displayNextView();

    }

    /**
     * Handles the event of the user pressing the Yes (allow requesting location) button.  The app asks the user to enable
     * whatever is missing of the following:
     *
     * 1) permission to get user's location is granted
     * 2) location services are ON
     * 3) Location Mode is set to "High accuracy"
     * 4) Bluetooth is ON
     *
     */
    public void yesButtonPressed(View view) {

        Log.i("INFO", "Pressed YES!");

        // Play the default click sound that is setup as the device's default sound/tone
        view.playSoundEffect(SoundEffectConstants.CLICK);

        // Get a reference to the default Bluetooth adapter and check if the device has Bluetooth and whether Bluetooth is enabled
        boolean isBluetoothOn = false;
        // getDefaultAdapter returns null when the device has no Bluetooth adapter; that case
        // counts as Bluetooth off.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            isBluetoothOn = bluetoothAdapter.isEnabled() ? true : false;
        }

        // Check if the app has been granted the dangerous permission ACCESS_FINE_LOCATION
        // Runtime permissions apply only on Android 6.0 (API 23) Marshmallow or higher.
        boolean isLocationPermissionGranted = false;
        // Below API 23 the permission is granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            isLocationPermissionGranted = true;
        }

        // Determine if Location Services are available for the device by looking at the device's reported system location services setting
        // Note that this indicates Location Services availability not permission
        boolean isLocationServicesEnabled = isLocationServicesAvailable();

        // Determine if the high accuracy location mode is enabled. This implies that the device's GPS adapter is enabled in addition to the network location provider adapter
        boolean isHighAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        // The checks run in a fixed order: permission, location services, high accuracy mode, then
        // Bluetooth. The first one that fails shows its own prompt and stops the chain. Geofencing
        // is configured and onboarding advances only when all four pass. The permission request
        // uses code 10000, which onRequestPermissionsResult checks. The Bluetooth request returns
        // through onActivityResult; after the Settings prompts, the chain runs again only when Yes
        // is pressed.
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + isLocationPermissionGranted + "], Location Services Available [" + isLocationServicesEnabled + "], " +
                "High Accuracy Location Mode Enabled [" + isHighAccuracyLocationModeEnabled + "], Bluetooth Enabled [" + isBluetoothOn + "]");

        // Check to see if the right permission is granted. If not request permission from user, which under the hood is done by the Android OS.
        if (isLocationPermissionGranted == true) {

            // Determine if location services are available...
            if (isLocationServicesEnabled == true) {

                // Determine if the high accuracy mode is enabled
                if (isHighAccuracyLocationModeEnabled == true) {

                    // Also make sure Bluetooth is on
                    if (isBluetoothOn == true) {

                        // Configure the geofence services so that our app will receive geofence broadcasts associated with
                        // geofenced locations.
                        AsyncTask.execute(new Runnable() {
                            // This runs in the background, and onboarding advances right away
                            // without waiting for it.
                            public void run() {
                                GeofenceConfigurationManager.getInstance().configureGeofence();
                            }
                        });

                        // Display the next activity in the onboarding sequence...
                        this.displayNextView();

                    } else {

                        // Ask the user to enable Bluetooth services
                        this.displayEnableBluetoothAlert();

                    }

                } else {

                    // Ask the user to change the location mode to "High accuracy"
                    this.displayLocationModeHighAccuracyAlert();

                }

            } else {

                // Display a alert with an action to access the device settings screen to enable location services
                this.displayLocationServicesAvailableAlert();

            }

        } else {

            // Ask Android OS to display a system alert and request the user to grant/allow the ACCESS_FINE_LOCATION permission.
            ActivityCompat.requestPermissions(LocationRequestActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},10000);

        }

    }

    /**
     * Override the onRequestPermissionResult method to perform any processing after asking user for a dangerous permission.
     * For our application, the relevant system permission is ACCESS_FINE_LOCATION, which is defined as a dangerous user permission.
     *
     * @param requestCode is the user defined activity request code
     * @param permissions is the array of permissions asked to the user (single or multiple)
     * @param grantResults is the array of result codes of 0 (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 10000, the location request from yesButtonPressed, is handled. An empty
        // grantResults array, as when the request is interrupted, is treated as a denial.
        Log.i("INFO", "Got Request Permission Result");

        // Check to see if the permission requested is for location
        if (requestCode == 10000) {

            // Check to see if the permission request was granted or not.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // This repeats the yesButtonPressed chain minus the permission step. The two
                // copies need to stay in step.
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                // Get a reference to the default Bluetooth adapter and check if the device has Bluetooth and whether Bluetooth is enabled
                boolean isBluetoothOn = false;
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    isBluetoothOn = bluetoothAdapter.isEnabled() ? true : false;
                }

                // Determine if Location Services are available for the device by looking at the device's
                // reported system location services setting. Note that this indicates Location Services
                // availability not permission
                boolean isLocationServicesEnabled = isLocationServicesAvailable();

                // Determine if the high accuracy location mode is enabled. This implies that the device's
                // GPS adapter is enabled in addition to the network location provider adapter.
                boolean isHighAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

                // Determine if location services are available...
                if (isLocationServicesEnabled == true) {

                    // Determine if the high accuracy mode is enabled
                    if (isHighAccuracyLocationModeEnabled == true) {

                        // Also make sure Bluetooth is on
                        if (isBluetoothOn == true) {

                            // Configure the geofence services so that our app will receive geofence broadcasts associated with
                            // geofenced locations.
                            AsyncTask.execute(new Runnable() {
                                public void run() {
                                    GeofenceConfigurationManager.getInstance().configureGeofence();
                                }
                            });

                            // Display the next activity in the onboarding sequence...
                            displayNextView();

                        } else {

                            // Ask the user to enable Bluetooth services
                            this.displayEnableBluetoothAlert();

                        }

                    } else {

                        // Ask the user to change the location mode to "High accuracy"
                        this.displayLocationModeHighAccuracyAlert();

                    }

                } else {

                    // Display a alert with an action to access the device settings screen to enable location services
                    this.displayLocationServicesAvailableAlert();

                }

            // Else we didn't receive permission from the user so just continue...
            } else {

                // Denial does not stop onboarding. The app continues without location features,
                // and this path does not ask again.
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // Display the next activity in the onboarding sequence...
                displayNextView();

            }

        }

    }

    /**
     * Display the next activity in the onboarding sequence...
     */
    public void displayNextView() {

        // Every way out of this screen ends here, including No and a denied permission, so
        // onboarding is marked complete whatever the user chose. The flag is written before the
        // next screen starts.
        Log.i("INFO", "Display Next View...");

        // Update the user preference to indicate the completion of the onboarding process... future app launches will skip the onboarding process.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("com.albetec.SuperWash.KEY_USER_COMPLETED_ONBOARDING",true);
        // commit writes synchronously, so the flag is stored before TabsActivity starts.
        // LoadingActivity reads this key to choose between TabsActivity and WelcomeActivity. The
        // boolean result of commit is ignored.
        editor.commit();

        // Display the next activity in the onboarding sequence...
        Intent tabsIntent = new Intent(this, TabsActivity.class);
        startActivity(tabsIntent);

    }

    /**
     * Determine if location services are available by checking the location service system settings.
     *
     * @return boolean where true indicates that location services are available
     */
    public boolean isLocationServicesAvailable() {

        boolean isLocationServicesAvailable = false;

        // Check if the device supports the location mode setting introduced in Android 4.4 (API 19)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // The default is OFF, so a missing LOCATION_MODE setting reads as unavailable.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {

                // Get the current location mode
                locationMode = Settings.Secure.getInt(this.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO","Location Mode Detected [" + locationMode + "]");

            } catch (Settings.SettingNotFoundException caughtException) {

                Log.e("ERROR", "Error Getting Location Mode [" + caughtException.getMessage() + "]");

            }

            // Set the location services state based on the location mode...
            isLocationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        } else {

            // For location services, use the older system setting to get the device location providers
            String locationServicesString = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // LOCATION_PROVIDERS_ALLOWED is a comma-separated list of provider names. A null or
            // empty value means no provider is allowed.
            Log.i("INFO", "Location Providers Found [" + locationServicesString + "]");

            // Set the location services state based on the availability of providers...
            isLocationServicesAvailable = !TextUtils.isEmpty(locationServicesString);

        }

        Log.i("INFO", "Location Services Available [" + isLocationServicesAvailable + "]");

        return isLocationServicesAvailable;

    }

    /**
     * Determine if the current user has enabled the "high accuracy" location mode. This implies that the device's
     * GPS adapter is enabled in addition to the network location provider adapter.
     *
     * On devices older than Android 4.4 (API 19), which have no location mode setting, any allowed location provider
     * is treated as high accuracy.
     *
     * @return boolean where true indicates high accuracy location mode is enabled
     */
    public boolean isHighAccuracyLocationModeEnabled() {

        boolean isHighAccuracyLocationEnabled = false;

        // Check if the device supports the location mode setting introduced in Android 4.4 (API 19)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // The default is OFF, so a missing setting reads as not high accuracy. Only
            // LOCATION_MODE_HIGH_ACCURACY returns true; battery saving and device only modes count
            // as false.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {

                // Get the current location mode
                locationMode = Settings.Secure.getInt(this.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO","Location Mode Detected [" + locationMode + "]");

            } catch (Settings.SettingNotFoundException caughtException) {

                Log.e("ERROR", "Error Getting Location Mode [" + caughtException.getMessage() + "]");

            }

            // Set the high accuracy location state based on the location mode...
            isHighAccuracyLocationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        } else {

            // For location services, use the older system setting to get the device location providers
            String locationServicesString = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Any non-empty provider list counts, so a device allowing only the network provider
            // also returns true here.
            Log.i("INFO", "Location Providers Found [" + locationServicesString + "]");

            // Set the location services state based on the availability of providers...
            isHighAccuracyLocationEnabled = !TextUtils.isEmpty(locationServicesString);

        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + isHighAccuracyLocationEnabled + "]");

        return isHighAccuracyLocationEnabled;

    }

    /**
     * Creates a warning alert dialog that will launch the location setting's activity so that the user can enable location services.
     *
     */
    public void displayLocationServicesAvailableAlert() {

        Log.i("INFO", "Display Location Services Available Alert...");

        // Create an alert dialog with a single "OK" action
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Both location alerts open the same Settings screen; only the title and message differ.
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to receive our location-based deals and rewards when you are nearby or determine the closest location to you, " +
                "please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        // Setup the "OK" button action where the user is taken to the device's location settings
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            // The dialog is dismissed before leaving, so it is not still showing when the user
            // comes back.
            public void onClick(DialogInterface dialog, int which) {

                // Dismiss this dialog
                dialog.dismiss();

                // Send the user to their device settings to enable location services and setting the location mode to "high accuracy"
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            }
        });

        // Display the alert dialog
        alertDialog.show();

    }

    /**
     * Creates a warning alert dialog that will direct the user to the device location settings so they can change mode to high accuracy mode.
     *
     */
    public void displayLocationModeHighAccuracyAlert() {

        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        // Create an alert dialog with a single "OK" action
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to receive our location-based deals and rewards when you are nearby or determine the closest location to you, " +
                "please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        // Setup the "OK" button action where the user is taken to the device's location settings
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Dismiss this dialog
                dialog.dismiss();

                // Send the user to their device settings to enable location services and setting the location mode to "high accuracy"
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            }
        });

        // Display the alert dialog
        alertDialog.show();

    }

    /**
     * Creates a warning alert dialog that will ask the system to enable Bluetooth.
     *
     */
    public void displayEnableBluetoothAlert() {

        Log.i("INFO", "Display Enable Bluetooth Alert...");

        // Create an alert dialog with a single "OK" action
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Enable Bluetooth to Earn Rewards");
        alertDialog.setMessage("In order to receive our location-based deals and rewards when you are nearby or determine the closest location to you, please \"Allow\" Bluetooth services for this app.");

        // Setup the "OK" button action where the user is asked to enable Bluetooth
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Dismiss this dialog
                dialog.dismiss();

                // Display a system alert asking the user to allow Bluetooth services on the device
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 20000 routes the result to onActivityResult. That method configures
                // geofencing on RESULT_OK and advances onboarding either way.
                startActivityForResult(enableBluetooth, 20000);

            }
        });

        // Display the alert dialog
        alertDialog.show();

    }

}
