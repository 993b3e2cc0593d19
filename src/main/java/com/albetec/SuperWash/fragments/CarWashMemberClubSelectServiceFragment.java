/*
 * Fetches the car wash services a member may use at the current location and plan, shows them as
 * styled list rows, and sends the chosen service on to the next screen. onViewCreated sets up the
 * header and calls getCarWashServices. That method sends a Volley GET whose success callback
 * stores the JSON array and calls refreshCarWashServices. The refresh turns the array into service
 * items, binds them to the row adapter, and picks the service itself when there is only one. A row
 * tap, or that single-item case, calls processWashServiceSelection. It writes the selection into
 * the argument parameter map and asks TabsActivity to show a named fragment. The context field is
 * set on attach and cleared on detach, so late responses can be dropped.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***********************************************************************************************************************
 * CARWASH MEMBERSHIP SELECT SERVICE FRAGMENT
***********************************************************************************************************************/

public class CarWashMemberClubSelectServiceFragment extends Fragment {

    /**
     * Set by either onAttach overload and nulled in onDetach. The success callback tests it for
     * null, and it feeds Picasso, the animations, the adapter and the alert dialog.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Holds the last server response. It is assigned only in the success callback, just before
     * refreshCarWashServices reads it.
     */
    JSONArray jsonCarWashServices;
    /**
     * Assigned in onViewCreated before the request is sent, because getCarWashServices and both
     * callbacks switch its visibility.
     */
    ListView listView;
    /**
     * Shares the screen slot with the list and shows "Loading...", the empty-list text or an error
     * text while the list is hidden.
     */
    TextView infoMessage;
    /**
     * The same list object is handed to each new adapter and is cleared and refilled on every
     * refresh, so the adapter's data changes in place.
     */
    ArrayList<CarWashMembershipServiceItem> services = new ArrayList<>();

    // Add Fragment Lifecycle Callbacks
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Context)...");
        // Both overloads store the context, so it is set on platforms that call only the Activity
        // variant. Where the framework's Context variant forwards to the Activity one, the field
        // is simply assigned twice.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place that records the host context for the rest of the fragment.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = layoutInflater.inflate(R.layout.fragment_car_wash_member_club_select_service, container, false);
        return(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onViewCreated...");

        // Set Image URLs
        String sCarWashAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        // Get Views
        ImageView imgAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);

        // Set Logo Image
        Picasso.with(context).load(sCarWashAppLogoImageUrl).into(imgAppLogo);

        // Get Parameters from Bundle
        Bundle args = getArguments();
        // The arguments carry a serializable map of string keys; this screen reads the location
        // name from it, and later methods read the plan and add selection keys.
        HashMap<String, String> bundleParameters = (HashMap<String, String>) args.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sLocationName = bundleParameters.get("com.albetec.SuperWash.KEY_LOCATION_NAME");

        // Display Location Name
        TextView locationNameText = (TextView) view.findViewById(R.id.text_car_wash_member_club_location_name);
        locationNameText.setText(sLocationName);

        // Get Info Message and List View
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_service_info_message);
        // These two fields must be set before getCarWashServices runs, since it hides the list and
        // writes "Loading..." into the message at once.
        listView = (ListView) view.findViewById(R.id.listview_car_wash_member_club_services);

        // Get Car Wash Services
        getCarWashServices();

        // Get Text Views
        TextView locationQuestionText = (TextView) view.findViewById(R.id.text_car_wash_member_club_service_question);

        // Get Text Color Style
        String sTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // Check for Text Color Style
        if (!sTextColor.isEmpty() && (sTextColor.indexOf("rgb") >= 0)) {
            int iTextColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            locationQuestionText.setTextColor(iTextColor);
            locationNameText.setTextColor(iTextColor);
        }

        // Get Animations
        Animation downAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation leftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation upAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Get Views
        ListView listView = (ListView) view.findViewById(R.id.listview_car_wash_member_club_services);

        // Start Animations
        imgAppLogo.startAnimation(downAnimation);
        locationNameText.startAnimation(leftAnimation);
        // One Animation instance drives both text views, so they slide in together.
        locationQuestionText.startAnimation(leftAnimation);
        listView.startAnimation(upAnimation);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onDetach...");
        super.onDetach();
        // Clearing the context marks the fragment as detached so a response arriving afterwards is
        // ignored.
        context = null;
    }

    /**
     * Rebuilds the items from jsonCarWashServices. optString returns "" for any missing field, so
     * every item is built with non-null strings. getJSONObject throws JSONException when an
     * element is not an object, which sends control to the catch block.
     */
    private void refreshCarWashServices() {
        Log.i("INFO", "Refresh Car Wash Services...");
        CarWashMembershipServiceItem carWashMembershipServiceItem;

        // Refresh Services
        try {
            // Clear the Service Array List
            services.clear();

            // Loop Through Services in Service JSON Array
            for (int i = 0; i < jsonCarWashServices.length(); i++) {

                // Get Service Elements
                JSONObject carWashServiceObject = jsonCarWashServices.getJSONObject(i);
                // optString also turns numbers into text, so a JSON programCount of 2 is stored as
                // "2".
                String sServiceId = carWashServiceObject.optString("serviceId");
                String sServiceName = carWashServiceObject.optString("serviceName");
                String sCheckRestrictions = carWashServiceObject.optString("checkRestrictions");
                String sComingSoon = carWashServiceObject.optString("comingSoon");
                String sProgramId = carWashServiceObject.optString("programId");
                String sProgramName = carWashServiceObject.optString("programName");
                String sProgramCount = carWashServiceObject.optString("programCount");
                String sActivationMethod = carWashServiceObject.optString("activationMethod");
                String sNayaxMachineId = carWashServiceObject.optString("nayaxMachineId");
                String sPreAuthorizationAmount = carWashServiceObject.optString("preAuthorizationAmount");
                String sTimeCharge = carWashServiceObject.optString("timeCharge");

                // Add a Car Wash Membership Service Item
                carWashMembershipServiceItem = new CarWashMembershipServiceItem(sServiceId, sServiceName, sCheckRestrictions, sComingSoon, sProgramId, sProgramName, sProgramCount, sActivationMethod, sNayaxMachineId, sPreAuthorizationAmount, sTimeCharge);
                services.add(carWashMembershipServiceItem);
            }

            // See if Only One Service
            if (services.size() == 1) {

                // There is Only One Services, Process Selection of Service
                carWashMembershipServiceItem = services.get(0);
                processWashServiceSelection(carWashMembershipServiceItem);
            }

            // Instantiate the Custom Adapter with the Services
            CarWashMembershipServiceItemArrayAdapter carWashMembershipServiceItemArrayAdapter = new CarWashMembershipServiceItemArrayAdapter(context, R.layout.list_row_car_wash_membership_service_item, services);

            // Assign Adapter to List
            listView.setAdapter(carWashMembershipServiceItemArrayAdapter);

            // Notify Adapter of Changes
            carWashMembershipServiceItemArrayAdapter.notifyDataSetChanged();

            // See if No Services
            if (services.isEmpty()) {

                // There are No Services, Display Information Message
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }
        }
        catch(JSONException exception) {
            // Reached when an array element is not a JSON object. The list is hidden and a generic
            // error replaces it.
            Log.e("ERROR","Exception Occurred... Message [" + exception.getMessage() + "]");

            // Display Information Message
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");
        }
    }

    /**
     * Inner, non-static adapter, so row clicks can call the enclosing fragment's
     * processWashServiceSelection. Each row's background depends on the service's coming-soon flag
     * and on the optional button color style.
     */
    public class CarWashMembershipServiceItemArrayAdapter extends ArrayAdapter<CarWashMembershipServiceItem> {

        /**
         * The context passed in by refreshCarWashServices, used here to get the layout inflater.
         */
        private final Context context;
        private final int resourceId;
        private final List<CarWashMembershipServiceItem> values;

        public CarWashMembershipServiceItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipServiceItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Get the Layout Inflater and Inflate View
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call rather than reusing convertView.
            View rowView = layoutInflator.inflate(resourceId, parent, false);

            // Get Car Wash Membership Item
            final CarWashMembershipServiceItem carWashMembershipServiceItem = values.get(position);

            // Get Car Wash Service Elements
            final String sServiceId = carWashMembershipServiceItem.getServiceId();
            String sServiceName = carWashMembershipServiceItem.getServiceName();
            String sCheckRestrictions = carWashMembershipServiceItem.getCheckRestrictions();
            String sComingSoon = carWashMembershipServiceItem.getComingSoon();
            Log.i("INFO","Created Car Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + sServiceName + "], Check Restrictions [" + sCheckRestrictions + "], Coming Soon [" + sComingSoon + "], Program ID [" + carWashMembershipServiceItem.getProgramId() + "], Program Name [" + carWashMembershipServiceItem.getProgramName() + "], Program Count [" + carWashMembershipServiceItem.getProgramCount() + "], Activation Method [" + carWashMembershipServiceItem.getActivationMethod() + "], Nayax ID [" + carWashMembershipServiceItem.getNayaxMachineId() + "]");

            // Get the Text View
            TextView serviceNameText = (TextView) rowView.findViewById(R.id.text_car_wash_membership_item_name);

            // Change the Car Wash Service Item Row Text
            serviceNameText.setText(sServiceName);

            // Get the Car Wash Item Row Chevron Image View
            ImageView rowChevronImage = (ImageView) rowView.findViewById(R.id.image_car_wash_membership_row_chevron);

            // Set Chevron Color Style
            rowChevronImage.setColorFilter(Color.rgb(255, 255, 255));

            // See if Row View has Button Color Style
            String sButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            Drawable backgroundDrawable;

            // See If This is a Coming Soon Service
            if(sComingSoon.equals("Y")) {

                // Setup Disabled Button Background
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item_disabled);
            }
            else {

                // Check for Button Color Style
                if (!sButtonColor.isEmpty() && (sButtonColor.indexOf("rgb") >= 0)) {
                    // Builds a rounded rectangle in the configured color, with an 8 dp corner
                    // radius converted to pixels by AppManager.
                    int buttonColor = AppManager.getInstance().getColorWithRGB(sButtonColor);

                    // Display the Background Drawable
                    GradientDrawable backgroundGradient = new GradientDrawable();
                    backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    backgroundGradient.setShape(GradientDrawable.RECTANGLE);
                    backgroundGradient.setColor(buttonColor);
                    backgroundDrawable = backgroundGradient;
                }
                else {

                    // Setup Background
                    backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                }
            }

            // Setup Background
            rowView.setBackground(backgroundDrawable);

            // Setup On Click Listener
            rowView.setOnClickListener(new View.OnClickListener() {
                // Plays the standard click sound, then hands the captured item to the shared
                // selection logic.
                @Override
                public void onClick(View view) {
                    Log.i("INFO","Selected Service... ID [" + sServiceId + "]");

                    // Play the Touch Sound
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Process Wash Service Selection
                    processWashServiceSelection(carWashMembershipServiceItem);
                }
            });

            // Return the Row View
            return rowView;
        }
    }

    /**
     * Decides the next screen in a fixed order: coming soon first, then restrictions, then program
     * count, then activation method. Each later test runs only when every earlier one fails. The
     * selected service id is added to the parameter map before any branch, so even a coming-soon
     * tap records it.
     */
    private void processWashServiceSelection(CarWashMembershipServiceItem carWashMembershipServiceItem) {
        Log.i("INFO","Process Wash Service Selection... Service ID [" + carWashMembershipServiceItem.getServiceId() + "]");

        // Get Car Wash Service Elements
        String sServiceId = carWashMembershipServiceItem.getServiceId();
        String sServiceName = carWashMembershipServiceItem.getServiceName();
        String sCheckRestrictions = carWashMembershipServiceItem.getCheckRestrictions();
        String sComingSoon = carWashMembershipServiceItem.getComingSoon();
        String sProgramId = carWashMembershipServiceItem.getProgramId();
        String sProgramName = carWashMembershipServiceItem.getProgramName();
        String sProgramCount = carWashMembershipServiceItem.getProgramCount();
        String sActivationMethod = carWashMembershipServiceItem.getActivationMethod();
        String sNayaxMachineId = carWashMembershipServiceItem.getNayaxMachineId();
        String sPreAuthorizationAmount = carWashMembershipServiceItem.getPreAuthorizationAmount();
        String sTimeCharge = carWashMembershipServiceItem.getTimeCharge();

        // Get Parameters From Bundle
        Bundle args = getArguments();
        // The keys put below go into the map stored in the arguments, and the same map is passed
        // to displayFragment.
        HashMap<String, String> bundleParameters = (HashMap<String, String>) args.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Add Service to Bundle Parameters
        bundleParameters.put("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", sServiceId);

        // See if this Service has "Coming Soon" Status
        if (sComingSoon.equals("Y")) {

            // There is a "Coming Soon" Status for this Service. Display Alert Dialog
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            // Coming-soon services only show this dialog. The OK button dismisses it and no
            // fragment change follows.
            alertDialog.setTitle("Coming Soon!");
            alertDialog.setMessage("The \"" + sServiceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        else if(sCheckRestrictions.equals("Y")) {

            // Check Restrictions for this Service. Display - Car Wash Membership Club Restrictions Fragment
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRestrictions", "", false, bundleParameters);
        }
        else {

            // Check Program Count for the Service
            if (Integer.valueOf(sProgramCount) > 1) {

                // Service has Multiple Programs. Display - Car Wash Membership Club Select Program Fragment
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectProgram", "", false, bundleParameters);
            }
            else {

                // Add Parameters to Bundle for Program ID and Program Name
                bundleParameters.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", sProgramId);
                // These keys are written only on the single-program path, for the activation
                // screens to read.
                bundleParameters.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", sProgramName);

                // Add Parameters to Bundle for Activation Method and Nayax ID
                bundleParameters.put("com.albetec.SuperWash.KEY_ACTIVATION_METHOD", sActivationMethod);
                bundleParameters.put("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);

                // Add Parameter to Bundle for Pre-Authorization Amount
                bundleParameters.put("com.albetec.SuperWash.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);
                // Pre-authorization amount and time charge are passed as the raw strings from the
                // response.
                bundleParameters.put("com.albetec.SuperWash.KEY_TIME_CHARGE", sTimeCharge);

                // Check Activation Method for the Program
                if (sActivationMethod.equals("nayax")) {

                    // Wash uses Nayax. Display - Car Wash Membership Club Nayax Memberhip Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubNayax", "", false, bundleParameters);
                }
                else if(sActivationMethod.equals("qrcodeautomatic")) {

                    // Wash uses QR Code Automatic. Display - Car Wash Membership Club QR Code Automatic Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, bundleParameters);
                }
                else {

                    // Wash uses a Wash Code. Display - Car Wash Membership Club Wash Code Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, bundleParameters);
                }
            }
        }
    }

    /**
     * Shows the loading state and then sends an asynchronous GET built from the stored location
     * id, the user's email and the selected plan id. Results arrive later in one of the two
     * listeners defined here.
     */
    private void getCarWashServices() {
        Log.i("INFO","Get Car Wash Services...");

        // Display Getting Car Wash Services Information Message
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", getActivity().MODE_PRIVATE);

        // Get Member User Information
        String sLocationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        // Both preference reads default to "" when the key has never been saved.
        String sEmailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        // Get Parameters from Bundle
        Bundle args = getArguments();
        HashMap<String, String> bundleParameters = (HashMap<String, String>) args.getSerializable("BUNDLE_PARAMETERS_MAP");
        // The plan id comes from the argument map, put there before this fragment was shown.
        String sPlanId = bundleParameters.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");

        // Get Car Wash Services for this Location for this Member
        // Web Service URL: /ws/mobile/getcarwashservicesmember.php?appid=MOBILE_APP_ID&locationid=LOCATION_ID&email=MEMBER_EMAIL&planid=PLAN_ID
        String url = "https://www.mobile-backend.example/ws/mobile/getcarwashservicesmember.php?appid=YOUR_APP_ID&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sEmailAddress) + "&planid=" + Uri.encode(sPlanId);

        // Set Success Web Service Callback
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            // Volley delivers responses on the main thread, so the views can be changed directly
            // here.
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO","Web Service Response (Get Car Wash Services) = [" + response.toString() + "]");

                // Ignore the Response if the Fragment is No Longer Attached
                if (context == null) {
                    return;
                }

                // Get JSON Response
                jsonCarWashServices = response;

                // Display List View
                listView.setVisibility(View.VISIBLE);
                // The list is shown before the refresh, which may hide it again when the array is
                // empty or malformed.
                infoMessage.setVisibility(View.GONE);

                // Refresh Car Wash Services
                refreshCarWashServices();
            }
        };

        // Set Error Web Service Callback
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the message text changes. The list stays hidden from the loading state, so
                // the message remains on screen.
                Log.i("INFO","Error in Web Service Response (Get Car Wash Services)... Error Message [" + error.getMessage() + "]");

                // Display Error Message
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // Get the JSON Array Request
        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener);
        // Caching is off, so each visit fetches a current service list instead of a stored
        // response.
        jsonRequest.setShouldCache(false);

        // Add Request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Value holder for one service row. Each field keeps the string exactly as read from the
     * response, and nothing changes it after construction.
     */
    public class CarWashMembershipServiceItem {

        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        private String programCount;
        private String activationMethod;
        private String nayaxMachineId;
        private String preAuthorizationAmount;
        private String timeCharge;

        public CarWashMembershipServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon, String programId, String programName, String programCount, String activationMethod, String nayaxMachineId, String preAuthorizationAmount, String timeCharge) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;
            this.programId = programId;
            this.programName = programName;
            this.programCount = programCount;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.timeCharge = timeCharge;
        }

        public String getServiceId() {
            return serviceId;
        }
        public String getServiceName() {
            return serviceName;
        }
        public String getCheckRestrictions() { return checkRestrictions; }
        public String getComingSoon() {
            return comingSoon;
        }
        public String getProgramId() {
            return programId;
        }
        public String getProgramName() {
            return programName;
        }
        public String getProgramCount() { return programCount; }
        public String getActivationMethod() {
            return activationMethod;
        }
        public String getNayaxMachineId() {
            return nayaxMachineId;
        }
        public String getPreAuthorizationAmount() { return preAuthorizationAmount; }
        public String getTimeCharge() { return timeCharge; }
    }
}
