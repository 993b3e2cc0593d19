/*
 * Lets a car wash member check in at a nearby wash by comparing the device's position with the
 * locations listed in the shared app content. Tapping check in runs a permission check, then a
 * location-services check, then a high-accuracy check, and registers one listener on both the
 * network and GPS providers. The listener tests a fix against each active location within 300
 * meters and removes its updates after handling it. A match shows the location with yes and no
 * buttons, and a new location id is stored and reported to the hosting activity. No match shows an
 * alert and resets the screen to its idle state.
 */
package com.albetec.SuperWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.YelpReviewManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubCheckInFragment extends Fragment {
    /**
     * Stored by both onAttach overloads and cleared in onDetach, so dialogs built from it rely on
     * the fragment still being attached.
     */
    Context context;

    TextView locationNoticeText, userConfirmationText, infoMessageText;
    ImageView locationImage;
    Button checkInButton, yesButton, noButton;
    FrameLayout frameLayout;

    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Filled by the location listener only when a location matches, and read by the yes button,
     * which becomes visible only after a match.
     */
    String locationName;
    String locationImageUrl;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        // Older platforms call only this overload, so it is the only path that stores the context
        // there.
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_check_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");

        // The logo URL comes from the "carwashmembership" section of the shared app content, and
        // Picasso loads it into the view asynchronously.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImageView);

        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);
        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
        checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);
        yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);
        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

        // optString returns an empty string for a missing key, so an absent color fails the
        // isEmpty checks below and the layout's default styling stays.
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Only values containing "rgb" are passed to getColorWithRGB; any other format is ignored
        // rather than parsed.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
            int carWashMembershipTextColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

            locationNoticeText.setTextColor(carWashMembershipTextColorValue);
            userConfirmationText.setTextColor(carWashMembershipTextColorValue);
        }

        if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int carWashMembershipButtonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

            // One rounded drawable is shared by the yes and no buttons; the 8 dp corner radius is
            // converted to pixels for the current screen density.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(carWashMembershipButtonColorValue);

            yesButton.setBackground(drawable);
            noButton.setBackground(drawable);
        }

        if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            int carWashMembershipActionButtonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

            // A separate drawable gives the check-in button its own action color, independent of
            // the yes and no buttons.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(carWashMembershipActionButtonColorValue);

            checkInButton.setBackground(drawable);
        }

        // Held for the life of the view and released in onDestroyView, where the listener is
        // unregistered from it.
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // All matching work happens in this listener; requestCurrentLocation registers it with the
        // network and GPS providers.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location currentLocation) {
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + currentLocation.getLatitude() + "], Current Longitude [" + currentLocation.getLongitude() + "]");

                JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");

                String locationId = null;

                // A user will only be allowed to check in if they are within 300 meters of the carwash location
                float maximumDistanceFromLocation = 300.0f;
                // Locations are scanned in array order and the loop stops at the first one within
                // range, so the earlier entry wins, not the nearest. For example, with entries at
                // 250 m and then at 50 m, the 250 m location is chosen.
                for (int i = 0; i < locationsJSONArray.length(); i++) {
                    JSONObject location = locationsJSONArray.optJSONObject(i);
                    String locationLatitude = location.optString("latitude");
                    String locationLongitude = location.optString("longitude");
                    String tempLocationImageUrl = location.optString("locationImageUrl");
                    String tempLocationId = location.optString("locationId");
                    String tempLocationName = location.optString("locationName");
                    String comingSoon = location.optString("comingSoon");

                    // Skips entries without coordinates and any whose comingSoon is not exactly
                    // "N". That includes a missing flag, which optString reads as an empty string.
                    if (!locationLatitude.isEmpty() && !locationLongitude.isEmpty() && comingSoon.equals("N")) {
                        // The empty provider name is fine because this Location only holds
                        // coordinates for distanceTo.
                        Location targetLocation = new Location("");
                        targetLocation.setLatitude(Double.valueOf(locationLatitude));
                        targetLocation.setLongitude(Double.valueOf(locationLongitude));

                        // distanceTo returns meters, and the comparison below is inclusive, so a
                        // distance of exactly 300.0 still counts as close enough.
                        float distanceFromTargetLocation = currentLocation.distanceTo(targetLocation);

                        Log.i("INFO", "Distance from Current Location to Location [" + tempLocationName + "] at Latitude [" + locationLatitude + "], Longitude [" + locationLongitude + "] is [" + distanceFromTargetLocation + "] Meters");

                        if (distanceFromTargetLocation <= maximumDistanceFromLocation) {
                            locationName = tempLocationName;
                            locationImageUrl = tempLocationImageUrl;
                            locationId = tempLocationId;

                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                            // Switches to the confirmation state, the exact opposite of the
                            // visibility set by refreshView.
                            locationNoticeText.setVisibility(View.VISIBLE);
                            locationImage.setVisibility(View.VISIBLE);
                            userConfirmationText.setVisibility(View.VISIBLE);
                            yesButton.setVisibility(View.VISIBLE);
                            noButton.setVisibility(View.VISIBLE);
                            checkInButton.setVisibility(View.GONE);
                            infoMessageText.setVisibility(View.GONE);

                            Picasso.with(context).load(tempLocationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);

                            break;
                        }
                    }
                }

                // locationId stays null only when no location matched. A matched entry without a
                // "locationId" key still gives an empty, non-null string here.
                if(locationId != null) {
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                    // Persisting and reloading run only when the matched id differs from the
                    // stored one, where the default is an empty string if nothing is stored yet.
                    // Checking in again at the same wash only shows the confirmation.
                    if(!sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "").equals(locationId)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.albetec.SuperWash.KEY_LOCATION_ID", locationId);

                        // commit writes synchronously, so the new id is on disk before the
                        // activity reload calls below run.
                        editor.commit();

                        // A Stripe customer is created only when a publishable key is configured.
                        if(!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                            AppManager.getInstance().createStripeCustomerId();
                        }

                        // Tags the OneSignal subscription with the location id. A JSONException
                        // from put is only logged and does not stop the activity updates that
                        // follow.
                        try {
                            JSONObject oneSignalTags = new JSONObject();
                            oneSignalTags.put("locationId", locationId);

                            OneSignal.sendTags(oneSignalTags);
                        }
                        catch (JSONException jsonException) {
                            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
                        }

                        ((BaseActivity) getActivity()).saveLocationId(locationId);
                        ((BaseActivity) getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                        ((BaseActivity) getActivity()).getMenuItems("com.albetec.SuperWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                        ((BaseActivity) getActivity()).getPushNotificationHistory();
                    }
                }
                else {
                    // Falls back to the hosting activity when onDetach has already cleared the
                    // stored context.
                    Context context = CarWashMemberClubCheckInFragment.this.context != null ? CarWashMemberClubCheckInFragment.this.context : (Context) getActivity();

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();

                    // Resets to the idle state so the user can tap check in again; the alert is
                    // shown on top of it.
                    CarWashMemberClubCheckInFragment.this.refreshView();
                }

                // Runs after every handled fix, matched or not, so each later tap registers the
                // listener again through requestCurrentLocation.
                locationManager.removeUpdates(locationListener);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // The tap only starts the checks; the button is disabled later, and only once location
        // updates have actually been requested.
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CHECK IN...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                requestCurrentLocation();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed YES...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The map from the fragment arguments is changed in place, gaining the matched
                // location's name and image URL before it is passed to the service selection
                // screen.
                HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                parametersMap.put("com.albetec.SuperWash.KEY_LOCATION_NAME", locationName);
                parametersMap.put("com.albetec.SuperWash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, parametersMap);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed NO...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Declining the shown location gives the same not-close message as a failed match
                // and then resets the screen.
                AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

                CarWashMemberClubCheckInFragment.this.refreshView();
            }
        });

        // Sets the initial idle state before any check-in attempt.
        refreshView();

        // The Yelp prompt check runs after the view is fully set up and receives this fragment and
        // its context.
        YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
        yelpReviewManager.checkDisplayYelpRatingsPrompt();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the views go away, because the listener writes to those views.
        locationManager.removeUpdates(locationListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");

        super.onDetach();
        // Cleared after super.onDetach; only the location listener has a fallback for a null
        // context, through getActivity.
        context = null;
    }

    /**
     * Restores the idle state, with only the check-in button and the info message visible. It
     * re-enables the button that requestCurrentLocation disabled and replaces the "Requesting
     * Location..." text.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        checkInButton.setEnabled(true);

        checkInButton.setText("Check In");
        infoMessageText.setText("Tap below when\nyou are ready\nto start your wash!");
    }

    /**
     * The checks run in a fixed order: permission first, then location services on, then
     * high-accuracy mode. Updates are requested only if all three pass, and each failure leads to
     * its own prompt.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");

        boolean isLocationAccessGranted = false;

        // Runtime permissions start at Marshmallow, so on older versions the manifest grant is
        // taken as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isLocationAccessGranted = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        else {
            isLocationAccessGranted = true;
        }

        boolean isLocationServicesAvailable = isLocationServicesAvailable();
        boolean isHighAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + isLocationAccessGranted + "], Location Services Available [" + isLocationServicesAvailable + "], High Accuracy Location Mode Enabled [" + isHighAccuracyLocationModeEnabled + "]");

        if (isLocationAccessGranted) {
            if (isLocationServicesAvailable) {
                if (isHighAccuracyLocationModeEnabled) {
                    // A minimum time and distance of zero ask for every update. Both providers
                    // feed the same listener, and whichever fix arrives first is checked.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");

                    checkInButton.setEnabled(false);
                }
                else {
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else {
                displayLocationServicesAvailableAlert();
            }
        }
        else {
            String[] accessPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            // The request code 10000 is matched in onRequestPermissionsResult. This branch runs
            // only on Marshmallow and later, since older versions always count as granted.
            requestPermissions(accessPermissions, 10000);
        }
    }

    /**
     * On KitKat and later, any LOCATION_MODE other than off counts as available, and a missing
     * setting stays off and gives false. Older versions instead need a non-empty
     * LOCATION_PROVIDERS_ALLOWED list.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationServicesAvailable = true;
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    /**
     * On KitKat and later, this is true only for LOCATION_MODE_HIGH_ACCURACY, so battery-saving or
     * device-only modes give false. Older versions have no mode, so the result there is the same
     * non-empty provider check as isLocationServicesAvailable.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationModeEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    highAccuracyLocationModeEnabled = true;
                }
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        return highAccuracyLocationModeEnabled;
    }

    /**
     * Pressing OK dismisses the alert and opens the system location settings. Nothing re-checks on
     * return, so the user must tap check in again.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(settingsIntent);
                    }
                });
        alertDialog.show();
    }

    /**
     * Shown when location services are on but the mode is not high accuracy; OK opens the same
     * location source settings screen.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(settingsIntent);
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Only this fragment's own request code is handled. An empty grantResults array is treated
        // as a denial.
        if (requestCode == 10000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                // Goes back through the full check sequence, so the services and accuracy checks
                // still run after the permission is granted.
                requestCurrentLocation();
            }
            else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // On denial, the OK button dismisses the alert and opens the location source
                // settings, where the user can change things before retrying.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(settingsIntent);
                            }
                        });
                alertDialog.show();
            }
        }
    }
}
