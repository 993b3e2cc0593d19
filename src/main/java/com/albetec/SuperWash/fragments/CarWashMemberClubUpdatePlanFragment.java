package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for changing an existing membership plan. The arguments must carry a HashMap under
 * "BUNDLE_PARAMETERS_MAP", and it is read again at each step. Plans are fetched from the web
 * service, and Continue becomes usable only once a plan other than the current one is picked.
 */
public class CarWashMemberClubUpdatePlanFragment extends Fragment {
    // View references.
    ListView listView;
    TextView infoMessage;
    Button continueButton;
    Context context;

    // Membership plans data.
    JSONArray jsonCarWashMembershipPlans;
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    /**
     * Null means the user has not tapped a plan yet. While it stays null, the rows outline the
     * original plan instead.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * On newer platforms the framework's onAttach(Context) also calls this overload, so
     * onAttachToContext can run twice with the same host. It only stores the reference, so the
     * repeat changes nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
    }

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");

        View rootView = layoutInflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");

        // Retrieve initial parameters (Vehicle Make, Vehicle Model, Vehicle Color, License Plate Number).
        // Note: We are required to pass these, if available, to subsequent Fragments in the flow.
        Bundle carWashMemberClubUpdatePlanParameters = getArguments();
        // The license plate entry must be present, even if empty, because isEmpty() is called on
        // it below. The map and the "BUNDLE_PARAMETERS_MAP" key must also exist.
        HashMap<String,String> carWashMemberClubSignUpParameters;
        carWashMemberClubSignUpParameters =
                (HashMap<String,String>) carWashMemberClubUpdatePlanParameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String vehicleMake = carWashMemberClubSignUpParameters.get("com.albetec.SuperWash.KEY_VEHICLE_MAKE");
        final String vehicleModel = carWashMemberClubSignUpParameters.get("com.albetec.SuperWash.KEY_VEHICLE_MODEL");
        final String vehicleColor = carWashMemberClubSignUpParameters.get("com.albetec.SuperWash.KEY_VEHICLE_COLOR");
        final String licensePlateNumber = carWashMemberClubSignUpParameters.get("com.albetec.SuperWash.KEY_LICENSE_PLATE_NUMBER");

        // Hook the onClick event of the BACK button.
        ImageView btnCarWashMemberClubUpdatePlanBack = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);

        btnCarWashMemberClubUpdatePlanBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed BACK");

                // Play the click sound effect.
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Navigate to CARWASHMEMBERCLUBSUMMARY fragment.
                TabsActivity tabsActivity = ((TabsActivity) getActivity());
                tabsActivity.displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        // Report the vehicle description on top of the form.
        TextView textCarWashMemberClubVehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        // Example: "Ford Focus Blue (ABC123)" with a plate, or "Ford Focus Blue" when the plate is
        // empty.
        textCarWashMemberClubVehicleDescription.setText(licensePlateNumber.isEmpty() ?
                vehicleMake + " " + vehicleModel + " " + vehicleColor :
                vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")");

        // Initialize view references.
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);
        // listView and infoMessage must be assigned before the fetch below, which uses them
        // immediately to show "Loading...".
        listView = (ListView) view.findViewById(R.id.listview_membership_plans);

        // Get the membership plans from the web service and load them into a ListView.
        getCarWashMemberPlans();

        // This is assigned after the fetch starts. Volley delivers the response on the main thread
        // only after this method returns, so refreshMembershipPlans always finds it set.
        continueButton = (Button) view.findViewById(R.id.button_update_plan_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CONTINUE!");

                // Play the click sound effect.
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Collect the parameters collected so far during the currently ongoing Car Wash Club Update Plan process.
                Bundle carWashMemberClubUpdatePlanParameters2 = getArguments();
                HashMap<String,String> carWashMemberClubSignUpParameters2;
                carWashMemberClubSignUpParameters2 =
                        (HashMap<String,String>) carWashMemberClubUpdatePlanParameters2.getSerializable("BUNDLE_PARAMETERS_MAP");
                // The selection fields can only be non-null here once a row was tapped.
                // refreshMembershipPlans enables this button only for a plan that differs from the
                // original.
                carWashMemberClubSignUpParameters2.put("com.albetec.SuperWash.KEY_UPDATED_PLAN_ID", selectedPlanId);
                carWashMemberClubSignUpParameters2.put("com.albetec.SuperWash.KEY_UPDATED_PLAN_NAME", selectedPlanName);
                carWashMemberClubSignUpParameters2.put("com.albetec.SuperWash.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);

                // Navigate to next fragment.
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment("CarWashMemberClubUpdateBillingStripe", "", true, carWashMemberClubSignUpParameters2);
            }
        });

        // Hook the onClick event of the CANCEL PLAN button (optional, based on content setup).
        String enableCancelPlan =  AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");
        if (enableCancelPlan == null || enableCancelPlan.isEmpty()) {
            enableCancelPlan = "N";
        }
        boolean enableCancelPlanButton = enableCancelPlan.equals("Y");
        Button cancelPlanButton = (Button) view.findViewById(R.id.button_cancel_plan);
        cancelPlanButton.setVisibility(enableCancelPlanButton ? View.VISIBLE : View.GONE);

        // The listener is attached even when the button is GONE. A GONE view receives no clicks.
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CANCEL PLAN!");

                // Play the click sound effect.
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Pass along the parameters collected so far during the currently ongoing Update Plan process.
                Bundle carWashMemberClubUpdatePlanParameters2 = getArguments();
                HashMap<String,String> carWashMemberClubSignUpParameters2;
                carWashMemberClubSignUpParameters2 =
                        (HashMap<String,String>) carWashMemberClubUpdatePlanParameters2.getSerializable("BUNDLE_PARAMETERS_MAP");

                // Navigate to the Cancel Plan screen.
                TabsActivity tabsActivity = ((TabsActivity) getActivity());
                tabsActivity.displayFragment("CarWashMemberClubCancelPlan", "", true, carWashMemberClubSignUpParameters2);
            }
        });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");

        super.onDetach();

        // After detach the context is null, and any later adapter creation would get that null.
        context = null;
    }

    /**
     * Rebuilds the plan list from the last response. optString yields "" for absent keys, so a
     * plan missing a field still gets a row.
     */
    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        // Initialize the list of Membership Plans that will be used to load the ListView.
        membershipPlans.clear();

        // Iterate through the Membership Plans retrieved from the web service...
        for (int i = 0; i < jsonCarWashMembershipPlans.length(); i++) {
            // Get the next Membership Plan in the JSON array of Car Wash Members retrieved from web service.
            JSONObject jsonMembershipPlan = jsonCarWashMembershipPlans.optJSONObject(i);

            // Get the planId, planName, planMonthlyPrice and planDescription attributes of the plan returned by web service.
            String sPlanId = jsonMembershipPlan.optString("planId");
            String sPlanName = jsonMembershipPlan.optString("planName");
            String sPlanMonthlyPrice = jsonMembershipPlan.optString("planMonthlyPrice");
            String sPlanDescription = jsonMembershipPlan.optString("planDescription");

            // Get Top Color, Bottom Color and Text Color.
            String sGradientTopColor = jsonMembershipPlan.optString("gradientTopColor");
            String sGradientBottomColor = jsonMembershipPlan.optString("gradientBottomColor");
            String sTextColor = jsonMembershipPlan.optString("textColor");

            // Add the plan to the list.
            membershipPlans.add(new MembershipPlan(sPlanId, sPlanName, sPlanMonthlyPrice, sPlanDescription, sGradientTopColor, sGradientBottomColor, sTextColor));
        }

        // Get the scroll state.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // The offset is relative to the padding. For example, a row top of 4 px with 10 px padding
        // gives -6, so the row is restored partly scrolled out by 6 px.
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // Load the ListView with Car Wash Members.
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();
        listView.setSelectionFromTop(index, top);

        // Determine if the listview has plans in it.
        if (membershipPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Update the membership plans.
        refreshMembershipPlans();
    }

    /**
     * Redraws the rows so the outline follows the selection, and recomputes whether Continue is
     * allowed. If the arguments hold no original plan id, any tapped plan enables Continue.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        // Ask the list adapter to refresh.
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Check if we need to enable the CONTINUE button.
        // Business logic: only enable Continue button after selecting a different plan (not the original/current plan).
        boolean enableContinueButton = false;
        Bundle carWashMemberClubUpdatePlanParameters = getArguments();
        HashMap<String,String> carWashMemberClubSignUpParameters;
        carWashMemberClubSignUpParameters =
                (HashMap<String,String>) carWashMemberClubUpdatePlanParameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String originalPlanId = carWashMemberClubSignUpParameters.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");
        if (selectedPlanId != null && !selectedPlanId.equals(originalPlanId)) {
            enableContinueButton = true;
        }

        // Compute the background color of the CONTINUE button.
        Drawable drawableButtonBackground = null;
        if (enableContinueButton) {
            // getDrawable(int, Theme) exists only from Lollipop on. Older platforms use the
            // deprecated one-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawableButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                drawableButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawableButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            } else {
                drawableButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }
        }

        // Enable/Disable the button and set its color appropriately.
        continueButton.setEnabled(enableContinueButton);
        continueButton.setBackground(drawableButtonBackground);
    }

    /**
     * Starts an asynchronous fetch. Until it answers, the list is hidden and "Loading..." is
     * shown.
     */
    private void getCarWashMemberPlans() {
        Log.i("INFO", "Get Car Wash Membership Plans...");

        // Show the loading message.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Read preferences saved in SharedPreferences object for this context.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get the location id selected by user and stored into shared preferences.
        String locationId = prefs.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        // Get the e-mail address of the user stored into shared preferences.
        String userEmailAddress = prefs.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        // Retrieve passed parameters.
        String carWashDiscountedPlansFlag = "";
        Bundle carWashMemberClubUpdatePlanParameters = getArguments();
        HashMap<String,String> carWashMemberClubSignUpParameters;
        carWashMemberClubSignUpParameters =
                (HashMap<String,String>) carWashMemberClubUpdatePlanParameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        carWashDiscountedPlansFlag = carWashMemberClubSignUpParameters.get("com.albetec.SuperWash.KEY_DISCOUNTED_PLANS");

        // Invoke the web service.
        String url =
                "https://mobile-services.example/ws/mobile/getcarwashmemberplans.php" +
                        "?appid=" + "YOUR_APP_ID" +
                        "&locationid=" + Uri.encode(locationId) +
                        "&email=" + Uri.encode(userEmailAddress) +
                        "&discount=" + carWashDiscountedPlansFlag;

        // Volley runs both callbacks on the main thread, so they touch views directly.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + jsonResponse.toString() + "]");

                // The fragment is no longer attached, so there is nothing to show the plans in.
                if (context == null) {
                    return;
                }

                // Save the JSON response.
                jsonCarWashMembershipPlans = jsonResponse;

                // Show the plans list and hide the loading message.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // Load plans.
                loadMembershipPlans();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list stays hidden and only the message text changes. Nothing
                // retries the request.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");

                // Report error.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        });

        // Caching is off, so every visit fetches the current plans instead of a stored response.
        jsonArrayRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Holds one plan exactly as the service returned it. The price stays a string, so it is never
     * parsed.
     */
    public class MembershipPlan {
        // Public methods.
        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor) {
            this.planId = planId;
            this.planName = planName;
            this.planMonthlyPrice = planMonthlyPrice;
            this.planDescription = planDescription;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getPlanMonthlyPrice() {
            return planMonthlyPrice;
        }

        public String getPlanDescription() {
            return planDescription;
        }

        public String getGradientTopColor() {
            return gradientTopColor;
        }

        public String getGradientBottomColor() {
            return gradientBottomColor;
        }

        public String getTextColor() {
            return textColor;
        }

        // Private member variables.
        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
    }

    /**
     * Wraps the fragment's own membershipPlans list, so clearing and refilling that list changes
     * what this adapter shows.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {
        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;

        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflate a new row view from XML.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call. No listener or background from an earlier row
            // carries over.
            View rowView = inflater.inflate(resourceId, parent, false);

            // Get an instance of MembershipPlan class corresponding to this row.
            MembershipPlan membershipPlanCurrent = values.get(position);

            // Instantiate the variables to be assigned to MembershipPlan fields.
            final String sPlanId = membershipPlanCurrent.getPlanId();
            final String sPlanName = membershipPlanCurrent.getPlanName();
            final String sPlanMonthlyPrice = membershipPlanCurrent.getPlanMonthlyPrice();
            String sPlanDescription = membershipPlanCurrent.getPlanDescription();
            String sGradientTopColor = membershipPlanCurrent.getGradientTopColor();
            String sGradientBottomColor = membershipPlanCurrent.getGradientBottomColor();
            String sTextColor = membershipPlanCurrent.getTextColor();

            // Log the field object variables.
            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            // Get a color object for the text color take in its main form (RGB).
            int textColor;
            // Android's optString turns a JSON null into the text "null", so that value is treated
            // like a missing one. Any string without "rgb", such as "#FFFFFF", also falls back to
            // white.
            if (sTextColor == null || "null".equals(sTextColor) || sTextColor.isEmpty() || sTextColor.indexOf("rgb") < 0) {
                // We default to a text color of white.
                textColor = Color.rgb(255, 255, 255);
            } else {
                // We take the text color defined within the app's content.
                textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            }

            // Set the values to this particular row.
            TextView txtCarWashProgramName = (TextView)rowView.findViewById(R.id.text_car_wash_program_name);
            txtCarWashProgramName.setText(sPlanName);
            txtCarWashProgramName.setTextColor(textColor);

            // Retrieve the currency symbol from the app content under the "app" node.
            JSONObject jsonApp = AppManager.getInstance().appContent.optJSONObject("app");
            String currencySymbol = jsonApp.optString("currencySymbol");

            TextView txtCarWashMemberPrice = (TextView)rowView.findViewById(R.id.text_car_wash_member_price);
            // Only a trailing ".00" is dropped. For example, "25.00" with symbol "$" shows "$25",
            // while "25.50" shows "$25.50".
            txtCarWashMemberPrice.setText(currencySymbol + sPlanMonthlyPrice.replace(".00", ""));
            txtCarWashMemberPrice.setTextColor(textColor);

            TextView txtCarWashMemberPerMonth = (TextView)rowView.findViewById(R.id.text_car_wash_member_per_month);
            txtCarWashMemberPerMonth.setTextColor(textColor);

            TextView txtCarWashMemberDescription = (TextView)rowView.findViewById(R.id.text_car_wash_program_description);
            txtCarWashMemberDescription.setText(sPlanDescription);
            txtCarWashMemberDescription.setTextColor(textColor);

            // Set the background color of this particular row based on the state (selected/unselected).
            final Bundle carWashMemberClubUpdatePlanParameters = getArguments();
            final HashMap<String,String> carWashMemberClubUpdatePlanParameters2;
            carWashMemberClubUpdatePlanParameters2 =
                    (HashMap<String,String>) carWashMemberClubUpdatePlanParameters.getSerializable("BUNDLE_PARAMETERS_MAP");
            final String originalPlanId = carWashMemberClubUpdatePlanParameters2.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");

            boolean hilitePlan = false;
            // originalPlanId must be present here, since equals is called on it. Until the user
            // taps a row, the original plan is outlined. After that, only the tapped plan is.
            if (selectedPlanId == null && originalPlanId.equals(sPlanId)) {
                // If no plan was selected by user, yet this is the original plan the user had...
                hilitePlan = true;
            } else if (selectedPlanId != null && sPlanId.equals(selectedPlanId)) {
                // This is the selected plan.
                hilitePlan = true;
            }

            Drawable drawableButtonBackground = null;
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            boolean hasTopColor = (sGradientTopColor != null && !"null".equals(sGradientTopColor) && !sGradientTopColor.isEmpty()
                    && sGradientTopColor.indexOf("rgb") >= 0);
            boolean hasBottomColor = (sGradientBottomColor != null && !"null".equals(sGradientBottomColor) && !sGradientBottomColor.isEmpty()
                    && sGradientBottomColor.indexOf("rgb") >= 0);

            // Paint the button based on its background gradient colors.
            if (hasTopColor && hasBottomColor) {
                // We have colors defined for both top and bottom parts.
                int[] colors = new int[] {
                        AppManager.getInstance().getColorWithRGB(sGradientTopColor),
                        AppManager.getInstance().getColorWithRGB(sGradientBottomColor)
                };

                // Paint the row with a gradient color.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); // Convert to current device's pixels to maintain same physical rounding in all devices.
                gd.setShape(GradientDrawable.RECTANGLE);
                drawableButtonBackground = gd;

                // If the membership plan is hilited.
                if (hilitePlan) {
                    // A 5 dp black stroke marks the highlighted plan. It is converted to pixels
                    // like the 8 dp corner radius.
                    gd.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), Color.rgb(0, 0, 0));
                }
            } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                // There is a fixed color defined to paint all current gradient background colors equally.
                int nCarWashMembershipButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); // Convert to current device's pixels to maintain same physical rounding in all devices.
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(nCarWashMembershipButtonColor);
                drawableButtonBackground = gd;
            } else {
                // Assume XML-defined coloring.
                drawableButtonBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            // Set the background style.
            rowView.setBackground(drawableButtonBackground);

            // Hook the event click of the row.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");
                    // Values captured when the row was built are stored as the selection. The
                    // refresh then redraws every row and re-evaluates Continue.
                    selectedPlanId = sPlanId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;
                    refreshMembershipPlans();
                }
            });

            return rowView;
        }
    }
}
