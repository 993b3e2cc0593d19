/*
 * Runs the car wash check-in screen and decides on view creation where the user goes next.
 * Signed-out users are sent to the account screens, carrying the pre-login arguments. A pending
 * wash code purchase or pending QR code order takes them to the matching screen. A single
 * configured location goes straight to service selection. Otherwise the check-in view is shown: a
 * tap checks permission and location settings, takes one location fix and matches it against the
 * configured locations within 300 meters. The user then confirms before moving on. locationName
 * and locationImageUrl are shared between the single-location path, the location listener and
 * displayCarWashServicesView.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.squareup.picasso.Callback;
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

public class CarWashServicesFragment extends Fragment {

    /**
     * Host context captured on attach and cleared in onDetach, so dialogs built from it only work
     * while the fragment is attached.
     */
    Context context;
    FrameLayout frameLayout;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;
    /**
     * Name and image URL of the chosen location. They are filled either from the only configured
     * location or from the location the fix matched, and are read when navigating to service
     * selection.
     */
    String locationName;
    String locationImageUrl;
    /**
     * Created only on the multi-location check-in path, so both stay null on every other path;
     * onDestroyView checks for that before unregistering.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /*
     * Code to be executed when an activity attaches to the fragment.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_services, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesFragment onViewCreated...");
        try {
            // Login state comes from the app-wide private preferences file; a missing flag counts
            // as logged out.
            SharedPreferences sharedPreferencesCache = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = sharedPreferencesCache.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);
            // getArguments() is dereferenced on every path, not just the signed-out one, so the
            // fragment must always be created with an arguments Bundle.
            String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // User is Logged In...
            if (userLoggedIn) {
                // If a wash code purchase is pending...
                String pendingWashCode = sharedPreferencesCache.getString("com.albetec.SuperWash.KEY_WASH_CODE_PURCHASE", "");
                // Checked before the QR order, so a pending wash code purchase takes priority when
                // both are stored.
                if (!pendingWashCode.isEmpty()) {
                    // Navigate to Purchase Wash Code Fragment...
                    ((TabsActivity) this.getActivity()).displayFragment("CarWashServicesWashCode", "", false, null);
                } else {
                    // If a QR Code (Automatic) order is pending...
                    String orderReferenceId = sharedPreferencesCache.getString("com.albetec.SuperWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
                    // The reference id alone decides this branch; program id and name fall back to
                    // empty strings when absent.
                    if (!orderReferenceId.isEmpty()) {
                        String qrCodeProgramId = sharedPreferencesCache.getString("com.albetec.SuperWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                        String qrCodeProgramName = sharedPreferencesCache.getString("com.albetec.SuperWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                        // Navigate to QR Code (Automatic) Fragment...
                        HashMap<String, String> fragmentParameters = new HashMap<String, String>();
                        // The QR screen receives the stored order reference plus the program id
                        // and name under its own parameter keys.
                        fragmentParameters.put("com.albetec.SuperWash.KEY_ORDER_REFERENCE_ID", orderReferenceId);
                        fragmentParameters.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", qrCodeProgramId);
                        fragmentParameters.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", qrCodeProgramName);
                        ((TabsActivity) this.getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, fragmentParameters);
                    } else {
                        // Zero or several locations both fall through to the check-in view;
                        // exactly one skips it.
                        JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");
                        // If there is only 1 location item...
                        if (locationsJSONArray.length() == 1) {
                            // Set locationName and locationImageUrl...
                            JSONObject locationsJSONObject = locationsJSONArray.optJSONObject(0);
                            // optString yields empty strings if these keys are missing, and those
                            // values are passed on unchanged.
                            locationName = locationsJSONObject.optString("locationName");
                            locationImageUrl = locationsJSONObject.optString("locationImageUrl");
                            // Skip the location notice and proceed to display the services for the location...
                            displayCarWashServicesView();
                        } else {
                            // Display location notice...
                            final String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                            // Off-screen ImageView used only as a target for Picasso; its drawable
                            // is copied onto the container background once loaded.
                            final ImageView backgroundImage = new ImageView(view.getContext());
                            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_container);
                            // The callback runs after the image arrives, so the background is set
                            // asynchronously while the rest of the setup continues.
                            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");
                                    // The image is blurred unless this value is non-empty and not
                                    // "Y". An empty or missing value therefore blurs, as does "Y";
                                    // any other text such as "N" keeps the original.
                                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                                    // Background image does not need to be blurred...
                                    if (!viewBackgroundImageBlur.isEmpty() && !viewBackgroundImageBlur.equals("Y")) {
                                        // Use the original image as is...
                                        frameLayout.setBackground(backgroundImage.getDrawable());
                                    }
                                    // Background image needs to be blurred...
                                    else {
                                        try {
                                            // Blurring a quarter-size copy keeps the blur cheaper.
                                            // Example: 1001x800 becomes 250x200 after integer
                                            // truncation, is blurred, then scaled by 4 to
                                            // 1000x800, so truncation can drop up to 3 pixels per
                                            // side.
                                            Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                                            int bitmapWidth = (int) (bitmap.getWidth() * 0.25);
                                            int bitmapHeight = (int) (bitmap.getHeight() * 0.25);
                                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
                                            bitmap = AppManager.getInstance().blurImage(bitmap);
                                            // Scale the blurred image back up to its original size...
                                            bitmapWidth = (int) (bitmap.getWidth() * 4.0);
                                            bitmapHeight = (int) (bitmap.getHeight() * 4.0);
                                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
                                            backgroundImage.setImageBitmap(bitmap);
                                            frameLayout.setBackground(backgroundImage.getDrawable());
                                        } catch (OutOfMemoryError e) {
                                            // Scaling and blurring allocate extra bitmaps. If
                                            // memory runs out, the unblurred drawable still held
                                            // by backgroundImage is used instead.
                                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                                            // Use the original image if blurring and resizing causes an out of memory error...
                                            frameLayout.setBackground(backgroundImage.getDrawable());
                                        }
                                    }
                                }
                                @Override
                                public void onError() {
                                    // On failure the container keeps whatever background the
                                    // layout already gives it.
                                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                                }
                            });
                            // Also uses throwing getters, so a missing "carwashservices" entry or
                            // logo URL ends setup at the outer catch.
                            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
                            ImageView carWashLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
                            Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImage);
                            // Set layout view items...
                            locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
                            // These views must be bound before refreshView or
                            // displayLocationDetails run, because both touch every one of them.
                            locationImage = (ImageView) view.findViewById(R.id.img_car_wash_services_location);
                            userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
                            checkInButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in);
                            yesButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_yes);
                            noButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_no);
                            infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_info_message);
                            // Set text and button color styles...
                            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
                            String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
                            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                                locationNoticeText.setTextColor(textColor);
                                userConfirmationText.setTextColor(textColor);
                            }
                            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                                // Rounded rectangle with an 8 dp corner radius converted to pixels
                                // for the device. One shape is filled with the configured color
                                // and set on both the Yes and No buttons.
                                GradientDrawable shape = new GradientDrawable();
                                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                shape.setShape(GradientDrawable.RECTANGLE);
                                shape.setColor(buttonColor);
                                yesButton.setBackground(shape);
                                noButton.setBackground(shape);
                            }
                            if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                                int actionButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                                // Same rounded style as the Yes/No buttons, built separately so
                                // the Check In button can carry its own color.
                                GradientDrawable shape = new GradientDrawable();
                                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                shape.setShape(GradientDrawable.RECTANGLE);
                                shape.setColor(actionButtonColor);
                                checkInButton.setBackground(shape);
                            }
                            // Set up action button listeners...
                            locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
                            // Handles the single fix used for check-in. Configured locations are
                            // scanned in array order, and the first one within 300 meters wins,
                            // even if a later one is closer. After that the fix is turned into
                            // either the confirmation view or a "not close enough" alert.
                            locationListener = new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");
                                    // The location list is re-read here rather than captured, so
                                    // it reflects appContent at the moment the fix arrives.
                                    JSONArray locationsJSONArray2 = AppManager.getInstance().appContent.optJSONArray("locations");
                                    String selectedLocationId = null;
                                    for (int i = 0; i < locationsJSONArray2.length(); i++) {
                                        boolean closeToSelectedLocation = false;
                                        JSONObject locationJSONObject = locationsJSONArray2.optJSONObject(i);
                                        String latitude = locationJSONObject.optString("latitude");
                                        String longitude = locationJSONObject.optString("longitude");
                                        // Set before the distance test and reset at the bottom of
                                        // the loop, so after the loop it is non-null only when a
                                        // match broke out early.
                                        selectedLocationId = locationJSONObject.optString("locationId");
                                        String selectedLocationName = locationJSONObject.optString("locationName");
                                        String selectedLocationComingSoon = locationJSONObject.optString("comingSoon");
                                        final String selectedLocationImageUrl = locationJSONObject.optString("locationImageUrl");
                                        // Only locations whose comingSoon is exactly "N" are
                                        // measured; a missing comingSoon reads as empty and the
                                        // location is skipped.
                                        if (latitude != null && longitude != null && selectedLocationComingSoon.equals("N")) {
                                            // A provider-less Location is built only to hold the
                                            // target coordinates, which are parsed from strings by
                                            // Double.valueOf, for distanceTo.
                                            Location selectedLocation = new Location("");
                                            selectedLocation.setLatitude(Double.valueOf(latitude));
                                            selectedLocation.setLongitude(Double.valueOf(longitude));
                                            // distanceTo returns meters. For example 250.0 passes
                                            // the 300 test below, while 300.5 does not.
                                            float distanceInMeters =  location.distanceTo(selectedLocation);
                                            Log.i("INFO", "Distance from Current Location to Location [" + selectedLocationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceInMeters + "] Meters");
                                            if (distanceInMeters <= 300) {
                                                closeToSelectedLocation = true;
                                                locationName = selectedLocationName;
                                                locationImageUrl = selectedLocationImageUrl;
                                            }
                                        }
                                        if (closeToSelectedLocation) {
                                            // Found
                                            Log.i("INFO", "Success! We Are Close to Location [" + selectedLocationName + "]...");
                                            // Routes the view change through the activity when one
                                            // is attached; without an activity it calls the method
                                            // directly.
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Log.i("INFO", "Inside Run Method...");
                                                        displayLocationDetails(selectedLocationImageUrl);
                                                    }
                                                });
                                            } else {
                                                displayLocationDetails(selectedLocationImageUrl);
                                            }
                                            // Leaving here keeps selectedLocationId holding the
                                            // matched id for the persistence step below.
                                            break;
                                        }
                                        // Not close to this location...
                                        selectedLocationId = null;
                                    }
                                    // A match always shows the confirmation view. The steps below
                                    // run only if the matched id differs from the saved one, so
                                    // re-checking in at the same wash changes no stored state.
                                    if (selectedLocationId != null) {
                                        SharedPreferences sharedPreferencesLocationCache = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                        // Save the location id if it is different from the current location id...
                                        if (!sharedPreferencesLocationCache.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "").equals(selectedLocationId)) {
                                            SharedPreferences.Editor editor = sharedPreferencesLocationCache.edit();
                                            editor.putString("com.albetec.SuperWash.KEY_LOCATION_ID", selectedLocationId);
                                            // commit writes synchronously, so the new id is stored
                                            // before the Stripe, OneSignal and activity refresh
                                            // calls below run.
                                            editor.commit();
                                            // Re-create the Stripe Customer Id if using Stripe for Credit Card payments...
                                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                                AppManager.getInstance().createStripeCustomerId();
                                            }
                                            // Update the tag in OneSignal...
                                            try {
                                                JSONObject jsonObject = new JSONObject();
                                                // Tags this device in OneSignal with the new
                                                // location id; a JSON failure is only logged and the
                                                // remaining refresh steps still run.
                                                jsonObject.put("locationId", selectedLocationId);
                                                OneSignal.sendTags(jsonObject);
                                            } catch (JSONException je) {
                                                Log.e("ERROR", "Exception [" + je.getClass().getSimpleName() + "] Occurred... Message [" + je.getMessage() + "]");
                                            }
                                            // Need to update variables and manage state when new location id is saved...
                                            ((BaseActivity)CarWashServicesFragment.this.getActivity()).saveLocationId(selectedLocationId);
                                            ((BaseActivity)CarWashServicesFragment.this.getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                            ((BaseActivity)CarWashServicesFragment.this.getActivity()).getMenuItems("com.albetec.SuperWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                            ((BaseActivity)CarWashServicesFragment.this.getActivity()).getPushNotificationHistory();
                                        }
                                    } else {
                                        // Reached when no eligible location was within 300 meters.
                                        // The alert explains the failure and refreshView restores
                                        // the Check In button that requestCurrentLocation
                                        // disabled.
                                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                        alertDialog.setTitle("Sorry!");
                                        alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();
                                        refreshView();
                                    }
                                    // We only want to get the current location once to determine if we are close to any of our locations...
                                    locationManager.removeUpdates(locationListener);
                                }
                                @Override
                                public void onStatusChanged(String provider, int status, Bundle extras) {}
                                @Override
                                public void onProviderEnabled(String provider) {}
                                @Override
                                public void onProviderDisabled(String provider) {}
                            };
                            // Check In starts the permission and settings checks in
                            // requestCurrentLocation, which may end in a location request, a
                            // settings alert or a permission prompt.
                            checkInButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.i("INFO", "Pressed CHECK IN...");
                                    v.playSoundEffect(SoundEffectConstants.CLICK);
                                    requestCurrentLocation();
                                }
                            });
                            // Yes moves on to service selection with the locationName and
                            // locationImageUrl set by the matched fix.
                            yesButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.i("INFO", "Pressed YES...");
                                    v.playSoundEffect(SoundEffectConstants.CLICK);
                                    // Move to select service view after user confirms they are at the location...
                                    displayCarWashServicesView();
                                }
                            });
                            // No shows the same "not close enough" alert as a failed match and
                            // returns to the initial Check In state.
                            noButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.i("INFO", "Pressed NO...");
                                    v.playSoundEffect(SoundEffectConstants.CLICK);
                                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                    alertDialog.setTitle("Sorry!");
                                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alertDialog.show();
                                    refreshView();
                                }
                            });
                            // Puts the screen into its initial state: Check In visible and
                            // enabled, confirmation views hidden.
                            refreshView();
                            // Check if request to provide a Yelp rating has been prompted to the user...
                            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
                            yelpReviewManager.checkDisplayYelpRatingsPrompt();
                        }
                    }
                }
            } else {
                // User is Not Logged In...
                // Go to Account Overview and Sign-In Fragment...
                HashMap<String, String> fragmentParameters = new HashMap<String, String>();
                // The pre-login fragment id, title and back-button flag are forwarded so the
                // account flow knows where the user was heading. The boolean is encoded as "Y"/"N"
                // because the map holds only strings.
                fragmentParameters.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                fragmentParameters.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                fragmentParameters.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");
                fragmentParameters.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Start Washing Now");
                fragmentParameters.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
                fragmentParameters.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Sign Up Now");
                fragmentParameters.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
                fragmentParameters.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your wash account.");
                ((TabsActivity) this.getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, fragmentParameters);
            }
        } catch (JSONException e) {
            // Any JSONException from the throwing getters above ends setup here with only a log
            // entry, which can leave the check-in views unbound.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDestroyView() {
        // Both fields are null unless the check-in path ran. When set, this stops any pending
        // location request so the listener cannot fire after the view is gone.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach, so the fragment no longer holds the host between detach
        // and any later reattach.
        this.context = null;
    }

    /**
     * Resets the check-in view: shows and re-enables Check In with the prompt text, and hides the
     * location confirmation views. It relies on the view fields bound on the multi-location path.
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
     * Opens the service selection screen, passing locationName and locationImageUrl from whichever
     * path set them; unset values go in as null.
     */
    private void displayCarWashServicesView() {
        Log.i("INFO", "Display Car Wash Services View...");
        // Navigate to select service fragment...
        HashMap<String, String> fragmentParameters = new HashMap<String, String>();
        fragmentParameters.put("com.albetec.SuperWash.KEY_LOCATION_NAME", locationName);
        fragmentParameters.put("com.albetec.SuperWash.KEY_LOCATION_IMAGE_URL", locationImageUrl);
        ((TabsActivity) this.getActivity()).displayFragment("CarWashServicesSelectService", "", false, fragmentParameters);
    }

    /**
     * Switches to the confirmation view: shows the location notice, image and Yes/No buttons,
     * hides Check In and the info text, and loads the location image with a placeholder while it
     * downloads.
     */
    private void displayLocationDetails(String selectedLocationImageUrl) {
        Log.i("INFO", "Display Location Details...");
        // Display location...
        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);
        Picasso.with(context).load(selectedLocationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }

    /**
     * Checks run in a fixed order: runtime permission first, then whether location services are
     * on, then high-accuracy mode. Only when all three pass are updates requested; each failure
     * has its own alert or prompt, and the user taps Check In again afterwards.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");
        boolean permissionGranted = true;
        // Before Android M, location permission is granted at install time, so permissionGranted
        // stays true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        }
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        if (permissionGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationModeEnabled) {
                    // Request updates from both the network and GPS providers...
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    infoMessageText.setText("Requesting Location...");
                    // Disabling the button stops repeated taps from registering extra requests.
                    // refreshView or leaving the screen are the only ways it comes back.
                    checkInButton.setEnabled(false);
                } else {
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                displayLocationServicesAvailableAlert();
            }
        } else {
            // Only reachable on Android M and above. The request code 10000 is matched in
            // onRequestPermissionsResult, which retries this method once permission is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * Reports whether any location source is enabled, using the API available on the running
     * platform level.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable;
        // Running API 19 (KitKat) or Higher...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            locationServicesAvailable = false;
            // Starting at 0, which is LOCATION_MODE_OFF, means an unreadable setting counts as
            // location off.
            int locationMode = 0;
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
            // Running below API 19 (below KitKat)...
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    /**
     * Reports whether location mode is high accuracy. On KitKat and above only
     * LOCATION_MODE_HIGH_ACCURACY qualifies, while battery-saving or sensors-only modes fail.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationModeEnabled;
        // Running API 19 (KitKat) or Higher...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            highAccuracyLocationModeEnabled = false;
            // A missing setting leaves this at 0 (off), so the result is false.
            int locationMode = 0;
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
            // Running below API 19 (below KitKat)...
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            // No mode setting exists before KitKat, so any allowed provider is treated as high
            // accuracy and the result matches isLocationServicesAvailable.
            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * Shown when location is off. OK dismisses the dialog and opens the system location settings;
     * nothing re-checks on return, so the user must tap Check In again.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Go directly to Settings from Alert button...
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.show();
    }

    /**
     * Shown when location is on but not in high-accuracy mode. Like the previous alert, OK opens
     * location settings and the user retries Check In on return.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Go directly to Settings from Alert button...
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.show();
    }

    /**
     * Handles the answer to the permission prompt raised in requestCurrentLocation; other request
     * codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        if (requestCode == 10000) {
            // An empty grantResults array, such as when the prompt is interrupted, is treated as a
            // denial. A grant re-enters requestCurrentLocation, which then goes on to the location
            // settings checks.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                // Request current location now that we have permission to do so...
                requestCurrentLocation();
            } else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
                // On denial the alert's OK button opens the system location settings screen.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Go directly to Settings from Alert button...
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });
                alertDialog.show();
            }
        }
    }
}
