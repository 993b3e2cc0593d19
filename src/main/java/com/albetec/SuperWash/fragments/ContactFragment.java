/*
 * Builds the contact screen for one location chosen through the fragment arguments, reading that
 * location's details from the shared JSON content held by AppManager. onViewCreated does all the
 * work: it loads a background image that may be blurred, sets the title and back button, finds the
 * matching location entry, and then shows a map and tappable address, phone, hours, email and
 * website rows, hiding each row whose value is the text "null". The make-preferred button saves
 * the location id, tells the host TabsActivity to reload its data, and then redraws itself through
 * refreshMakePreferredLocationButton, which compares the saved id with this fragment's id.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach, so code that uses it, such as the
     * Play Services check and the button redraw, only works while the fragment is attached.
     */
    Context context;

    /**
     * Kept as a field because the click handler and refreshMakePreferredLocationButton both change
     * its text, enabled state and background after onViewCreated has returned.
     */
    Button makePreferredLocationButton;
    /**
     * Kept as a field so the Picasso callback, which runs after loading finishes, can set the
     * background on the container found in onViewCreated.
     */
    FrameLayout frameLayout;

    /**
     * Id of the location shown, taken from the arguments map; it selects the entry in the
     * locations array and is the value saved as the preferred location.
     */
    String locationId;

    /**
     * On newer platform levels the framework can call both overloads for the same attach; each
     * only stores the same context, so a second call does no harm.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ContactFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Covers older platform levels that only call the Activity overload; the Activity is a
     * Context, so it passes through the same helper.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ContactFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ContactFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ContactFragment onCreateView...");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ContactFragment onViewCreated...");

        try {

            // The arguments must hold a serialized HashMap under this key; if the arguments or the
            // map are missing, this line throws, and the JSONException catch below does not handle
            // that.
            HashMap<String, Object> parameters = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            locationId = (String) parameters.get("com.albetec.SuperWash.KEY_SELECTED_LOCATION_ID");

            JSONArray locationsArray = AppManager.getInstance().appContent.getJSONArray("locations");
            // Held as a final local so the back button handler and the preferred-button check at
            // the end can read it.
            final int locationCount = locationsArray.length();

            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_contact_container);
            // The image goes into an ImageView that is never added to the layout; it only holds
            // the downloaded drawable so the callback can take it out and use it as the container
            // background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    //Blur the background image (if instructed to do so)
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurs when the style value is empty, which covers a missing key, or exactly
                    // "Y"; any other value, such as "N", leaves the image sharp.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                        try {

                            // 1) Take the downloaded image and scale it down to 25%
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy costs less memory and time; the int
                            // casts truncate, so a 1001 by 801 image becomes 250 by 200.
                            Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                            // 2) Blur the image
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallBitmap);

                            // 3) Scale the blurred image back up to 400%
                            blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);

                            // 4) Display the image
                            backgroundImage.setImageBitmap(blurredBitmap);
                            // Uses the drawable that setImageBitmap has just set, so the
                            // background is the blurred bitmap.
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            // If memory runs out part way through, the background falls back to
                            // the unblurred drawable that is still in the ImageView.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }

                    }
                    else { //Do not blur the image
                        // Without blur the downloaded drawable is used as it is.
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                }

                @Override
                public void onError() {
                    // On failure the container keeps whatever background the layout gave it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Read here so the map marker callback can use it as the marker title.
            String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName").toString();

            TextView title = (TextView) view.findViewById(R.id.top_toolbar_contact_title);
            // The toolbar title comes from the caller's arguments, not from the JSON content.
            title.setText(getArguments().getString("MENU_ITEM_TITLE"));

            //Contact Back Button
            ImageView contactBackButton = (ImageView) view.findViewById(R.id.img_contact_back_button);
            contactBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // With more than one location the back button returns to the Locations tab,
                    // otherwise to More; for example, a count of 3 gives "Locations" for both the
                    // tab and its title, and a count of 1 gives "More" for both.
                    String displayTabFragment = (locationCount > 1) ? "Locations" : "More";
                    String menuItemTitle = (locationCount <= 1) ? "More" : "Locations";
                    boolean includeBackButton = false;
                    // A null map means the target fragment gets no extra parameters and no back
                    // button.
                    HashMap<String, Object> parameters = null;
                    ((TabsActivity) getActivity()).displayFragment(displayTabFragment, menuItemTitle, includeBackButton, parameters);
                }
            });

            //Set the visibility of the Contact Back Button
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // GONE, not INVISIBLE, so the hidden button takes up no space in the toolbar.
            contactBackButton.setVisibility((includeBackButton) ? ImageView.VISIBLE : ImageView.GONE);

            //Gather the locations information
            final String latitude;
            final String longitude;
            final String address;
            final String phoneNumber;
            final String hours;
            final String emailAddress;
            final String websiteAddress;
            // Searches the locations array a second time; the first result fills the final locals
            // used by the click handlers below.
            JSONArray locationsArray2 = AppManager.getInstance().appContent.getJSONArray("locations");
            // These stay null when no entry matches locationId, so every later check must allow
            // for a null value.
            String latitude2 = null;
            String longitude2 = null;
            String address2 = null;
            String phoneNumber2 = null;
            String hours2 = null;
            String emailAddress2 = null;
            String websiteAddress2 = null;
            for (int i = 0; i < locationsArray2.length(); i++) {
                JSONObject object = locationsArray2.getJSONObject(i);

                String locationId = object.optString("locationId");
                // The first entry whose id matches wins; the break stops the search, so a
                // duplicate id later in the array is ignored.
                if (locationId.equals(this.locationId)) {

                    // optString gives the text "null" for a JSON null value and an empty string
                    // for a missing key, which is why the checks below test for both.
                    latitude2 = object.optString("latitude");
                    longitude2 = object.optString("longitude");
                    address2 = object.optString("address");
                    phoneNumber2 = object.optString("phoneNumber");
                    hours2 = object.optString("hours");
                    emailAddress2 = object.optString("emailAddress");
                    websiteAddress2 = object.optString("locationWebAddress");

                    break;
                }
            }
            // Copied into final locals because anonymous listener classes can only capture final
            // or effectively final variables.
            latitude = latitude2;
            longitude = longitude2;
            address = address2;
            phoneNumber = phoneNumber2;
            hours = hours2;
            emailAddress = emailAddress2;
            websiteAddress = websiteAddress2;

            //Google Maps
            boolean googlePlayServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
            Log.i("INFO", "Google Play Services Available [" + googlePlayServicesAvailable + "]");

            final FrameLayout googleMapContainer = (FrameLayout) view.findViewById(R.id.google_map_container);
            if (googlePlayServicesAvailable) {

                Log.i("INFO", "Latitude [" + latitude + "], Longitude [" + longitude + "]");
                // The map is hidden when either coordinate is null, empty or the text "null",
                // since any of these would fail to parse in onMapReady.
                if (latitude == null || longitude == null || latitude.isEmpty() || longitude.isEmpty() || "null".equals(latitude) || "null".equals(longitude)) {
                    googleMapContainer.setVisibility(FrameLayout.GONE);
                }
                else {
                    googleMapContainer.setVisibility(FrameLayout.VISIBLE);

                    MapFragment mapViewFragment = MapFragment.newInstance();
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    // replace swaps out any map already in the container; commit runs the
                    // transaction later, which is why the map is requested through getMapAsync.
                    fragmentTransaction.replace(R.id.google_map_container, mapViewFragment);
                    fragmentTransaction.commit();
                    mapViewFragment.setRetainInstance(false);

                    //noinspection ResourceType
                    mapViewFragment.getMapAsync(new OnMapReadyCallback() {

                        @Override
                        public void onMapReady(GoogleMap gmap) {
                            Log.i("INFO", "Map is Ready");

                            // Both strings passed the checks above; they still have to parse as
                            // numbers, for example "40.5" and "-3.7".
                            LatLng locationLatLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                            // Zoom 15 frames the area around the marker at street level.
                            CameraPosition cameraPosition = new CameraPosition.Builder().target(locationLatLng).zoom(15.0f).build();
                            gmap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            gmap.addMarker(new MarkerOptions().position(locationLatLng).title(appName));
                            gmap.getUiSettings().setCompassEnabled(true);
                            gmap.getUiSettings().setMapToolbarEnabled(true);
                            gmap.getUiSettings().setZoomControlsEnabled(true);
                        }
                    });

                }

            }
            else {
                // Without Play Services no map can be drawn, so a fixed placeholder image fills
                // the container instead.
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.placeholder_map);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                googleMapContainer.addView(imageView);
            }

            //Address
            Log.i("INFO", "Address [" + address + "]");
            final RelativeLayout addressContainer = (RelativeLayout) view.findViewById(R.id.address_container);
            // A null address, from no matching location, passes this test as well as real text;
            // only the exact text "null" hides the row.
            if (!"null".equals(address)) {
                addressContainer.setVisibility(RelativeLayout.VISIBLE);
                ((TextView) view.findViewById(R.id.text_address_body)).setText(address);
                addressContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed Address [" + address + "]");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        Intent intent;
                        try {
                            // The address is URL encoded so spaces and commas survive in the
                            // query, and the request then opens in any app that handles the link.
                            String url = "http://maps.google.com/?q=" + URLEncoder.encode(address, "UTF-8");
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            // Catches both the encoding exception and the failure to start an
                            // activity when no app can open the link.
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        }
                    }
                });
            }
            else {
                addressContainer.setVisibility(RelativeLayout.GONE);
            }

            //Phone Number
            Log.i("INFO", "Phone Number [" + phoneNumber + "]");
            final RelativeLayout phoneNumberContainer = (RelativeLayout) view.findViewById(R.id.phone_number_container);
            if (!"null".equals(phoneNumber)) {
                phoneNumberContainer.setVisibility(RelativeLayout.VISIBLE);
                ((TextView) view.findViewById(R.id.text_phone_number_body)).setText(phoneNumber);
                phoneNumberContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed Phone Number [" + phoneNumber + "]");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
                        // ACTION_DIAL only fills in the dialer with the number; the user must
                        // still press call, so no call permission is needed.
                        intent.setData(Uri.parse("tel:" + phoneNumber));
                        startActivity(intent);
                    }
                });
            }
            else {
                phoneNumberContainer.setVisibility(RelativeLayout.GONE);
            }

            //Hours
            Log.i("INFO", "Hours [" + hours + "]");
            RelativeLayout hoursContainer = (RelativeLayout) view.findViewById(R.id.hours_container);
            // Hours is the only row with no click action; it just shows the text.
            if (!"null".equals(hours)) {
                hoursContainer.setVisibility(RelativeLayout.VISIBLE);
                ((TextView) view.findViewById(R.id.text_hours_body)).setText(hours);
            }
            else {
                hoursContainer.setVisibility(RelativeLayout.GONE);
            }

            //Email Address
            Log.i("INFO", "Email Address [" + emailAddress + "]");
            final RelativeLayout emailContainer = (RelativeLayout) view.findViewById(R.id.email_container);
            if (!"null".equals(emailAddress)) {
                emailContainer.setVisibility(RelativeLayout.VISIBLE);
                ((TextView) view.findViewById(R.id.text_email_body)).setText(emailAddress);
                emailContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed Email [" + emailAddress + "]");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        Intent intent = new Intent (Intent.ACTION_SEND);
                        // The chooser lets the user pick the mail app, and EXTRA_EMAIL must be a
                        // String array even for a single address.
                        intent.setType ("text/email");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
                        startActivity(Intent.createChooser(intent, "Send Email"));
                    }
                });
            }
            else {
                emailContainer.setVisibility(RelativeLayout.GONE);
            }

            //Web Address
            Log.i("INFO", "Web Address [" + websiteAddress + "]");
            final RelativeLayout websiteContainer = (RelativeLayout) view.findViewById(R.id.website_container);
            // Unlike the other rows, this one also hides when the value is null, which protects
            // startsWith in the click handler.
            if (websiteAddress != null && !"null".equals(websiteAddress)) {
                websiteContainer.setVisibility(RelativeLayout.VISIBLE);
                ((TextView) view.findViewById(R.id.text_website_body)).setText(websiteAddress);
                websiteContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        String url = (websiteAddress.startsWith("http")) ? websiteAddress : "http://" + websiteAddress;
                        Log.i("INFO", "Pressed Web Address [" + url + "]");
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                });
            }
            else {
                websiteContainer.setVisibility(RelativeLayout.GONE);
            }

            //Make Preferred Location Button
            makePreferredLocationButton = (Button) view.findViewById(R.id.button_make_preferred_location);
            makePreferredLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed MAKE PREFERRED LOCATION Button");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    //Save the locationId to Shared Preferences
                    SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("com.albetec.SuperWash.KEY_LOCATION_ID", locationId);
                    // commit writes synchronously, so the saved id is already in place when the
                    // button is redrawn at the end of this handler.
                    editor.commit();

                    //Stripe - Create Customer ID (if a publishable key is set)
                    if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                        AppManager.getInstance().createStripeCustomerId();
                    }

                    //Send the locationId tag to OneSignal
                    try {
                        JSONObject tags = new JSONObject();
                        tags.put("locationId", locationId);
                        // Tags the push service record with the chosen location so notifications
                        // can be targeted by location.
                        OneSignal.sendTags(tags);
                    }
                    catch (JSONException e) {
                        Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                    }

                    //Call methods in TabsActivity
                    ((TabsActivity)getActivity()).saveLocationId(locationId);
                    ((TabsActivity)getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_LOCATION_REFRESH");
                    ((TabsActivity)getActivity()).getMenuItems("com.albetec.SuperWash.SOURCE_UPDATED_LOCATION_REFRESH");
                    ((TabsActivity)getActivity()).getPushNotificationHistory();

                    //Refresh make preferred location button
                    refreshMakePreferredLocationButton();
                }
            });

            //Make Preferred Location Button
            if (locationCount == 1) {
                makePreferredLocationButton.setVisibility(Button.GONE);
            }
            else {
                refreshMakePreferredLocationButton();
            }

        }
        catch (JSONException e) {
            // A missing JSON key stops the rest of the setup, leaving the views after that point
            // as the layout defines them.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ContactFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so the fragment no longer holds the host after detaching;
        // code that needs context must not run after this.
        context = null;
    }

    private void refreshMakePreferredLocationButton() {
        Log.i("INFO", "Refresh Make Preferred Location Button");

        //Get the preferred locationId from Shared Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to an empty string when nothing has been saved, so no location matches until
        // one is chosen.
        String preferredLocationId = preferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        // When the saved id equals this fragment's id the button is disabled and shows the "no"
        // style, since choosing it again would change nothing; otherwise it is enabled with the
        // normal style.
        if (preferredLocationId.equals(locationId)) {
            makePreferredLocationButton.setText("This Is Your Preferred Location");
            makePreferredLocationButton.setEnabled(false);
            makePreferredLocationButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_onboarding_no));
        }
        else {
            makePreferredLocationButton.setText("Make This Preferred Location");
            makePreferredLocationButton.setEnabled(true);
            makePreferredLocationButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_onboarding));
        }

    }

}
