/*
 * Shows the car wash programs a member can use for a chosen service and passes the chosen program
 * on to the screen that activates it. onViewCreated reads a parameters map from the fragment
 * arguments, styles the logo and labels from AppManager.appContent, and calls getCarWashPrograms.
 * That method sends a Volley GET; its listener stores the JSON array in jsonCarWashPrograms and
 * calls refreshCarWashPrograms. The refresh filters the programs by the membership's restriction
 * flag, binds them to the list, and selects one on its own when exactly one remains. A tap on a
 * row, or that automatic choice, runs processWashProgramSelection, which writes the program into
 * the parameters map and asks TabsActivity to show the matching activation fragment.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

public class CarWashMemberClubSelectProgramFragment extends Fragment {

    /**
     * Set while the fragment is attached and cleared in onDetach; the success listener treats null
     * as "fragment gone" and drops the response.
     */
    Context context;
    FrameLayout frameLayout;
    ListView listView;
    TextView infoMessage;
    TextView restrictionsMessage;
    /**
     * Reused on every refresh: it is cleared and refilled, and the adapter built in
     * refreshCarWashPrograms is handed this same list.
     */
    ArrayList<CarWashMembershipProgramItem> programs = new ArrayList<CarWashMembershipProgramItem>();
    /**
     * Last array returned by the web service; refreshCarWashPrograms reads only this field, so it
     * must be assigned before that call.
     */
    JSONArray jsonCarWashPrograms;

    /**
     * Both onAttach overloads store the same context through onAttachToContext, so it does not
     * matter whether the platform calls one of them or both.
     */
    @Override
    public void onAttach(android.content.Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    /**
     * Deprecated overload for older platforms that only deliver an Activity on attach.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    public CarWashMemberClubSelectProgramFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_program, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onViewCreated...");

        // Load App Logo

        JSONObject jsonCarWashMembershipSettings = AppManager.getInstance().appContent.optJSONObject("carwashmembership");

        // The logo URL comes from the "carwashmembership" object in the app content held by
        // AppManager, so that object must be present.
        String carWashLogoImageUrl = jsonCarWashMembershipSettings.optString("carWashLogoImageUrl");

        ImageView imgAppLogo = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);

        Picasso.with(context).load(carWashLogoImageUrl).into(imgAppLogo);

        // Set the location name on the label

        Bundle bundle = this.getArguments();
        // The arguments must hold a HashMap under BUNDLE_PARAMETERS_MAP; each method looks it up
        // again instead of keeping it in a field.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sLocationName = (String)parametersMap.get("com.albetec.SuperWash.KEY_LOCATION_NAME");

        TextView txtLocationName = (TextView)view.findViewById(R.id.text_car_wash_member_club_location_name);

        txtLocationName.setText(sLocationName);

        // Initialize TextViews and ListView on the Layout

        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_select_program_info_message);
        // These view fields must be assigned before getCarWashPrograms runs, because it changes
        // their visibility right away.
        restrictionsMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_select_program_restrictions_message);
        listView = (ListView)view.findViewById(R.id.listview_car_wash_member_club_programs);

        // Get Car Wash Programs

        String sSelectedServiceId = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID");

        // The request is asynchronous, so the list is filled later by the response listener and
        // not before this method returns.
        getCarWashPrograms(sSelectedServiceId);

        // Get the "Select One" label
        TextView txtSelectOne = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_question);


        // The colour is applied only when the string contains "rgb". For example, "rgb(0,0,0)" is
        // converted by AppManager.getColorWithRGB, while "#000000" or an empty value leaves the
        // layout's colours unchanged.
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {

            int iCarWashMembershipTextColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            txtSelectOne.setTextColor(iCarWashMembershipTextColor);
            txtLocationName.setTextColor(iCarWashMembershipTextColor);
            restrictionsMessage.setTextColor(iCarWashMembershipTextColor);
        }

        // Animate the Layout
        Animation animSlideInTop = AnimationUtils.loadAnimation(context, (R.anim.slide_in_top_fade_in));
        Animation animSlideInLeft = AnimationUtils.loadAnimation(context, (R.anim.slide_in_left_fade_in));
        Animation animSlideInBottom = AnimationUtils.loadAnimation(context, (R.anim.slide_in_bottom_fade_in));

        // Uses the same view id as the listView field, so this is the same list, looked up again
        // only to animate it.
        ListView programListView = (ListView)view.findViewById(R.id.listview_car_wash_member_club_programs);

        // The animations start at once, even though the list stays hidden until the response
        // arrives.
        imgAppLogo.startAnimation(animSlideInTop);
        txtLocationName.startAnimation(animSlideInLeft);
        txtSelectOne.startAnimation(animSlideInLeft);
        programListView.startAnimation(animSlideInBottom);

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onDetach...");

        super.onDetach();
        // Cleared after super.onDetach so that a network response arriving later returns early.
        context = null;

    }

    /**
     * Rebuilds programs from jsonCarWashPrograms. When the membership's has-restrictions value is
     * "Y", only programs whose allowRestrictions is "Y" are kept; for null, "N" or any other
     * value, every program is kept. Example: with restrictions "Y" and three programs marked "Y",
     * "N" and "", one program survives and is selected automatically.
     */
    private void refreshCarWashPrograms() {

        Log.i("INFO", "Refresh Car Wash Programs...");

        // Get the Membership has Restrictions variable

        Bundle bundle = this.getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // The value is read fresh from the arguments on every refresh, so it reflects whatever the
        // previous screen put in the map.
        String sHasRestrictions = (String)parametersMap.get("com.albetec.SuperWash.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS");

        CarWashMembershipProgramItem carWashMembershipProgramItem;

        try {

            programs.clear();

            // getJSONObject throws JSONException if an element is not an object; the catch below
            // then shows an error instead of the list.
            for (int i = 0; i < jsonCarWashPrograms.length(); i++) {

                JSONObject jsonProgram = jsonCarWashPrograms.getJSONObject(i);

                // optString returns "" for a missing key, so no field of an item is null. A JSON
                // null value comes back as the text "null", which getView checks for.
                String sProgramId = jsonProgram.optString("programId");
                String sProgramName = jsonProgram.optString("programName");
                String sCheckRestrictions = jsonProgram.optString("checkRestrictions");
                String sAllowRestrictions = jsonProgram.optString("allowRestrictions");
                String sActivationMethod = jsonProgram.optString("activationMethod");
                String sNayaxMachineId = jsonProgram.optString("nayaxMachineId");
                String sBackgroundColor = jsonProgram.optString("backgroundColor");
                String sPreAuthorizationAmount = jsonProgram.optString("preAuthorizationAmount");
                String sTimeCharge = jsonProgram.optString("timeCharge");

                if (sHasRestrictions != null && sHasRestrictions.equals("Y")) {

                    // Membership has restriction...  Only add program items if sAllowRestrictions value is set to "Y"

                    if (sAllowRestrictions.equals("Y")) {

                        carWashMembershipProgramItem = new CarWashMembershipProgramItem(sProgramId, sProgramName, sCheckRestrictions, sAllowRestrictions, sActivationMethod, sNayaxMachineId, sBackgroundColor,
                                sPreAuthorizationAmount, sTimeCharge);

                        programs.add(carWashMembershipProgramItem);

                    }

                } else {

                    // Membership has no restrictions... Add program item

                    carWashMembershipProgramItem = new CarWashMembershipProgramItem(sProgramId, sProgramName, sCheckRestrictions, sAllowRestrictions, sActivationMethod, sNayaxMachineId, sBackgroundColor,
                            sPreAuthorizationAmount, sTimeCharge);

                    programs.add(carWashMembershipProgramItem);

                }

            }

            // If there is only one program returned, automatically select the program and continue with the rest of the flow in the mobile app

            if (programs.size() == 1) {

                // Navigation to the activation screen starts before the adapter is bound below.
                // The rest of this method still runs on this fragment's views.
                processWashProgramSelection(programs.get(0));

            }

            // The adapter is given the programs list itself, so clearing that list on a later
            // refresh also changes the adapter's data.
            CarWashMembershipProgramItemArrayAdapter carWashMembershipProgramItemArrayAdapter = new CarWashMembershipProgramItemArrayAdapter(context, R.layout.list_row_car_wash_membership_service_item, programs);

            listView.setAdapter(carWashMembershipProgramItemArrayAdapter);

            // The response listener made the list visible just before this call, so an empty
            // result has to hide it again and show the message.
            if (programs.isEmpty()) {

                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Programs Available");

            }

            int iVisibility;

            // The restrictions label depends only on the membership flag, not on how many programs
            // passed the filter.
            if (sHasRestrictions != null && sHasRestrictions.equals("Y")) {

                // Show the restrictions message

                iVisibility = View.VISIBLE;

            } else {

                // Do not show the restrictions message

                iVisibility = View.GONE;

            }

            // Show / Hide the restrictions label

            restrictionsMessage.setVisibility(iVisibility);

        } catch (JSONException je) {

            // Items added before the failing element stay in programs, but the list is hidden, so
            // they are not shown.
            Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Programs");

        }

    }

    /**
     * Builds the request from the location id and email saved in shared preferences plus the
     * service and plan ids, and shows "Loading..." in place of the list until a listener runs.
     * Preference values that are not set fall back to "".
     */
    private void getCarWashPrograms(String sServiceId) {

        Log.i("INFO", "Get Car Wash Programs... Selected Service ID [" + sServiceId + "]");

        // Hide the ListView and Display Loading... on the label
        listView.setVisibility(View.GONE);
        restrictionsMessage.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        AppManager appManager = AppManager.getInstance();
        // The preferences file name and keys must match the ones used where the location and email
        // are saved, or empty values are sent.
        SharedPreferences applicationSharedPreferences = appManager.getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sLocationId = applicationSharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = applicationSharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        // Copied into a final local so that it can be used inside the query string built just
        // below.
        final String sSelectedServiceId = sServiceId;

        Bundle bundle = this.getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String sSelectedPlanId = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");

        // Each value is passed through Uri.encode so that characters such as "@" in the email or
        // spaces do not break the query string.
        String sWebServiceURL = "https://api.example/ws/mobile/getcarwashprogramsmember.php?appid=YOUR_APP_ID" + "&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sUserEmailAddress) + "&serviceid=" + Uri.encode(sSelectedServiceId) + "&planid=" + Uri.encode(sSelectedPlanId);

        Response.Listener<JSONArray> callback = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + response.toString() + "]");

                // Volley delivers the response on the main thread, which may be after the user has
                // left. Touching views then would act on a detached fragment.
                if (context == null) {
                    return;
                }

                // Stored before the refresh call because refreshCarWashPrograms reads the field,
                // not the argument.
                jsonCarWashPrograms = response;

                // Hide Loading... on the label and display the ListView

                listView.setVisibility(View.VISIBLE);
                // The list is made visible before the refresh; the refresh may hide it again when
                // no program is available or parsing fails.
                infoMessage.setVisibility(View.GONE);

                refreshCarWashPrograms();

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + error.getMessage() + "]");

                // The list stays hidden and the message label stays visible from the loading
                // state, so only its text is changed. This listener does not check context.
                infoMessage.setText("Error Retrieving\nCar Wash Programs");

            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, sWebServiceURL, null, callback, errorListener);

        // Caching is turned off so that each visit fetches the current program list instead of a
        // stored response.
        jsonArrayRequest.setShouldCache(false);

        // The request goes through the shared queue kept in AppManager, which sends it and calls
        // one of the two listeners.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + "]");

    }

    /**
     * Copies the selected program's fields into the parameters map and hands that map to the next
     * fragment. An activation method of exactly "nayax" or "qrcodeautomatic" picks those screens;
     * anything else, including "" or a different case, falls through to the wash code screen.
     */
    private void processWashProgramSelection(CarWashMembershipProgramItem carWashMembershipProgramItem) {

        Log.i("INFO", "Process Wash Program Selection... Program ID [" + carWashMembershipProgramItem.getProgramId() + "]");

        // Determine the Program ID of the selected program

        String sSelectedProgramId = carWashMembershipProgramItem.getProgramId();
        String sSelectedProgramName =carWashMembershipProgramItem.getProgramName();
        String sActivationMethod = carWashMembershipProgramItem.getActivationMethod();
        String sNayaxMachineId = carWashMembershipProgramItem.getNayaxMachineId();
        String sPreAuthorizationAmount = carWashMembershipProgramItem.getPreAuthorizationAmount();
        String sTimeCharge = carWashMembershipProgramItem.getTimeCharge();

        Bundle bundle = this.getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // These entries are added to the map read from the arguments, and that map object is what
        // displayFragment receives below.
        parametersMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", sSelectedProgramId);
        parametersMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", sSelectedProgramName);
        parametersMap.put("com.albetec.SuperWash.KEY_ACTIVATION_METHOD", sActivationMethod);
        parametersMap.put("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
        parametersMap.put("com.albetec.SuperWash.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);
        parametersMap.put("com.albetec.SuperWash.KEY_TIME_CHARGE", sTimeCharge);

        // The host activity must be a TabsActivity, because the cast would fail otherwise.
        if (sActivationMethod.equals("nayax")) {

            // Redirect to Nayax Activation Method

            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubNayax", "", false, parametersMap);

        } else if (sActivationMethod.equals("qrcodeautomatic")) {

            // Redirect to QR Code Activation Method

            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);

        } else {

            // Redirect to Wash Code Activation Method

            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);

        }

    }

    /**
     * Holds the text values of one program exactly as optString returned them; the fields are set
     * only in the constructor, and amounts and times are never parsed.
     */
    public class CarWashMembershipProgramItem {

        private String programId;
        private String programName;
        private String checkRestrictions;
        private String allowRestrictions;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;
        private String preAuthorizationAmount;
        private String timeCharge;

        public CarWashMembershipProgramItem(String sProgramId, String sProgramName, String sCheckRestrictions, String sAllowRestrictions, String sActivationMethod, String sNayaxMachineId,
                                            String sBackgroundColor, String sPreAuthorizationAmount, String sTimeCharge) {

            programId = sProgramId;
            programName = sProgramName;
            checkRestrictions = sCheckRestrictions;
            allowRestrictions = sAllowRestrictions;
            activationMethod = sActivationMethod;
            nayaxMachineId = sNayaxMachineId;
            backgroundColor = sBackgroundColor;
            preAuthorizationAmount = sPreAuthorizationAmount;
            timeCharge = sTimeCharge;

        }

        public String getProgramId() {

            return this.programId;

        }

        public String getProgramName() {

            return this.programName;

        }

        public String getCheckRestrictions() {

            return this.checkRestrictions;

        }

        public String getAllowRestrictions() {

            return this.allowRestrictions;

        }

        public String getActivationMethod() {

            return this.activationMethod;

        }

        public String getNayaxMachineId() {

            return this.nayaxMachineId;

        }

        public String getBackgroundColor() {

            return this.backgroundColor;

        }

        public String getPreAuthorizationAmount() {

            return this.preAuthorizationAmount;

        }

        public String getTimeCharge() {

            return this.timeCharge;

        }

    }

    /**
     * Builds one clickable row per program; a tap leads to processWashProgramSelection, the same
     * path as the automatic choice.
     */
    public class CarWashMembershipProgramItemArrayAdapter extends ArrayAdapter<CarWashMembershipProgramItem> {

        private final Context context;
        private final int resourceId;
        private final List<CarWashMembershipProgramItem> values;

        public CarWashMembershipProgramItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipProgramItem> values) {

            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;

        }

        // Called for every view that is created in the ListView

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call without reusing convertView, so each row gets
            // its own views and its own click listener.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(resourceId, parent, false);

            // The position indexes the list given to the constructor, which is the fragment's
            // programs list.
            final CarWashMembershipProgramItem carWashMembershipProgramItem = values.get(position);

            final String sProgramId = carWashMembershipProgramItem.getProgramId();
            final String sProgramName = carWashMembershipProgramItem.getProgramName();
            final String sCheckRestrictions = carWashMembershipProgramItem.getCheckRestrictions();
            final String sAllowRestrictions = carWashMembershipProgramItem.getAllowRestrictions();
            final String sActivationMethod = carWashMembershipProgramItem.getActivationMethod();
            final String sNayaxMachineId = carWashMembershipProgramItem.getNayaxMachineId();
            final String sBackgroundColor = carWashMembershipProgramItem.getBackgroundColor();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName +
                    "], Check Restrictions [" + sCheckRestrictions + "], Allow Restrictions [" + sAllowRestrictions +
                    "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            // Set the value of the program name from the array of car wash membership program items
            TextView txtItemName = (TextView)view.findViewById(R.id.text_car_wash_membership_item_name);
            txtItemName.setText(sProgramName);

            // Set the color of the ">" chevron to white
            ImageView imgViewRowChevron = (ImageView) view.findViewById(R.id.image_car_wash_membership_row_chevron);
            // Tints the chevron image white whatever the row background turns out to be.
            imgViewRowChevron.setColorFilter(Color.rgb(255, 255, 255));


            // Get the button color from the list of styles in the local app content
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            Drawable backgroundDrawable;
            GradientDrawable gradientDrawable;

            // The row background is chosen in a fixed order: the program's own backgroundColor if
            // it contains "rgb", then the styles button colour, then the default drawable.
            // Example: backgroundColor "" with button colour "rgb(0,128,255)" gives a rounded
            // rectangle in that button colour.
            if (sBackgroundColor != null && !"null".equals(sBackgroundColor) && !sBackgroundColor.isEmpty() && sBackgroundColor.indexOf("rgb") >= 0) {

                int iBackgroundColor = AppManager.getInstance().getColorWithRGB(sBackgroundColor);

                gradientDrawable = new GradientDrawable();
                backgroundDrawable = gradientDrawable;
                // An 8 dp corner radius is converted to pixels by AppManager, so the rounding
                // looks the same on every screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(iBackgroundColor);

            } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {

                int iCarWashMembershipButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                gradientDrawable = new GradientDrawable();
                backgroundDrawable = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(iCarWashMembershipButtonColor);

            } else {

                // This uses the outer fragment's getContext(), not the adapter's own context
                // field.
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);

            }

            view.setBackground(backgroundDrawable);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");

                    // Play The default system sound effect on the button click
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // The item and its id are final locals, so the listener keeps the program of
                    // this row even after the list is refreshed.
                    processWashProgramSelection(carWashMembershipProgramItem);

                }

            });

            return view;

        }

    }

}
