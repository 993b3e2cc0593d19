/*
 * Shows the signed-in user's vehicles and membership plans, fetched as a JSON array from a web
 * service with Volley, and lets the user pick an active one before starting a wash, changing a
 * plan or adding one. onViewCreated wires the buttons and calls getVehiclesPlans, which shows
 * "Loading..." with the start button disabled until the response arrives. The response is kept in
 * jsonVehiclesPlans, and refreshView rebuilds the VehiclePlan list and adapter from it and sets
 * the start button's state. Rows read selectedVehicleId to draw their highlight; tapping an active
 * row updates the selection and calls refreshView again, so every row is redrawn.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubSummaryFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; used for the row adapter and the "Oops!" alert, so
     * both need the fragment to be attached.
     */
    Context context;

    /**
     * Last array received from the web service, null until the first response; refreshView
     * rebuilds vehiclesPlans from it on every refresh.
     */
    JSONArray jsonVehiclesPlans = null;
    ArrayList<VehiclePlan> vehiclesPlans = new ArrayList<VehiclePlan>();
    ExpandableHeightListView listView;
    TextView infoMessage;
    Button startWashingButton;
    /**
     * Current choice, null until a row is tapped or the only plan is auto-selected; the start
     * button reads these and each row compares selectedVehicleId with its own ID to draw the
     * highlight.
     */
    String selectedVehicleId = null, selectedPlanId = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Context)...");

        // Both onAttach overloads send the host to the same setter, so context is set whichever
        // one the platform calls.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Single place where context is stored, shared by both onAttach overloads.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onViewCreated...");

        //Login credentials
        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String firstName = sp.getString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", "");

        // An empty stored first name gives "Welcome!", and a name such as "Alex" gives "Welcome,
        // Alex!".
        String welcomeMessage = firstName.isEmpty() ? "Welcome!" : "Welcome, " + firstName + "!";
        ((TextView) view.findViewById(R.id.text_car_wash_member_club_summary_welcome)).setText(welcomeMessage);

        listView = (ExpandableHeightListView) view.findViewById(R.id.listview_vehicles_plans);

        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_no_plans);

        Button addVehiclePlanButton = (Button) view.findViewById(R.id.button_add_vehicle_plan);
        addVehiclePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ADD VEHICLE PLAN");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Tells the plan-selection screen which screen it came from and asks it for the
                // discounted plans ("Y").
                Map<String, String> args = new HashMap<String, String>();
                args.put("com.albetec.SuperWash.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClubSummary");
                args.put("com.albetec.SuperWash.KEY_DISCOUNTED_PLANS", "Y");

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, args);
            }
        });

        // optString returns "" for a missing key, so an absent or empty memberClubMultipleVehicles
        // setting counts as "N" and hides the add button; only the exact value "Y" shows it.
        final String multipleVehiclesAllowed = AppManager.getInstance().appContent.optJSONObject("styles")
                .optString("memberClubMultipleVehicles").isEmpty() ?
                "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles");

        addVehiclePlanButton.setVisibility(multipleVehiclesAllowed.equals("Y") ?
                View.VISIBLE : View.GONE);

        //Button to continue
        startWashingButton = (Button) view.findViewById(R.id.button_car_wash_member_club_start_washing);
        startWashingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed START WASHING");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                String carWashAttendantMode = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashAttendantMode");
                // Same default as the styles flag: a missing or empty attendant setting is treated
                // as "N".
                carWashAttendantMode = carWashAttendantMode.isEmpty() ? "N" : carWashAttendantMode;

                // In attendant mode the user goes straight to QR scanning, so no vehicle or plan
                // has to be selected.
                if (carWashAttendantMode.equals("Y")) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
                } else if ((selectedVehicleId == null || selectedPlanId == null)) {
                    AlertDialog alert = new AlertDialog.Builder(context).create();
                    alert.setTitle("Oops!");
                    alert.setMessage("Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.");

                    // Set Button (OK) Text
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    alert.show();
                } else {
                    // Hands the chosen vehicle and plan IDs to the check-in screen; neither is
                    // null here because of the check above.
                    Map<String, String> args = new HashMap<String, String>();
                    args.put("com.albetec.SuperWash.KEY_VEHICLE_ID", selectedVehicleId);
                    args.put("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID", selectedPlanId);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCheckIn", "", false, args);
                }
            }
        });

        //Get vehicle plans from back-end
        getVehiclesPlans();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onDetach...");

        super.onDetach();

        // Cleared so the fragment does not hold the host after detaching; refreshView and the
        // alert would then get a null context.
        context = null;
    }

    /**
     * Rebuilds the list from jsonVehiclesPlans, may auto-select a plan, attaches a new adapter and
     * sets the start button's enabled state and background. Row taps call it as well as the web
     * service response.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        // Cleared first so that repeated refreshes after row taps replace the rows instead of
        // adding duplicates.
        vehiclesPlans.clear();

        if (jsonVehiclesPlans != null) {
            for (int i = 0; i < jsonVehiclesPlans.length(); i++) {

                JSONObject jsonObj = jsonVehiclesPlans.optJSONObject(i);

                // optString yields "" for missing keys, and on Android's org.json a JSON null
                // comes back as the string "null", which is why the date checks in getView compare
                // against "null".
                String vehicleId = jsonObj.optString("vehicleId");
                String make = jsonObj.optString("make");
                String model = jsonObj.optString("model");
                String color = jsonObj.optString("color");
                String licensePlateNumber = jsonObj.optString("licensePlateNumber");
                String planId = jsonObj.optString("planId");
                String planName = jsonObj.optString("planName");
                String discountPlan = jsonObj.optString("discountPlan");
                String cancelled = jsonObj.optString("cancelled");
                String cancelledDateTimeUTC = jsonObj.optString("cancelledDateTimeUTC");
                String nextBillingDateTimeUTC = jsonObj.optString("nextBillingDateTimeUTC");

                vehiclesPlans.add(new VehiclePlan(vehicleId, make, model, color, licensePlateNumber, planId, planName, discountPlan, cancelled, cancelledDateTimeUTC, nextBillingDateTimeUTC));
            }
        }

        // A single row is selected only when its cancelled flag is exactly "N"; a single cancelled
        // plan leaves the selection null. With two or more rows nothing is chosen here, and an
        // earlier selection is kept.
        if (vehiclesPlans.size() == 1) { //Auto-select if only one vehicle and plan exists
            VehiclePlan onlyVehiclePlan = vehiclesPlans.get(0);

            if (onlyVehiclePlan.getCancelled().equals("N")) {
                selectedVehicleId = onlyVehiclePlan.getVehicleId();
                selectedPlanId = onlyVehiclePlan.getPlanId();
            }
        }

        // A new adapter over the same vehiclesPlans list is attached on each refresh, so every
        // row's getView runs again and picks up the current selection.
        VehiclePlanArrayAdapter adapter = new VehiclePlanArrayAdapter(context, R.layout.list_row_vehicle_plan, vehiclesPlans);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setExpanded(true);

        boolean enable = false;

        // Runs after onResponse has shown the list, so an empty array switches the view back to
        // hidden with the "No Plans" message.
        if (vehiclesPlans.isEmpty()) {
            listView.setVisibility(View.GONE);

            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans");
        }

        //Override flag
        String carWashAttendantMode = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashAttendantMode");
        carWashAttendantMode = carWashAttendantMode.isEmpty() ? "N" : carWashAttendantMode;

        // Starts from the disabled look; the two-argument getDrawable is used from Lollipop on and
        // the single-argument form on older versions, and the same choice is repeated wherever a
        // drawable is loaded.
        Drawable buttonDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // Enabled in attendant mode even with no plans, or in normal mode when at least one row
        // exists. Any other setting value, such as "X", matches neither test, so the button stays
        // disabled.
        if ((carWashAttendantMode.equals("N") && !vehiclesPlans.isEmpty()) ||
                carWashAttendantMode.equals("Y")) {
            buttonDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            enable = true;
        }

        startWashingButton.setEnabled(enable);
        startWashingButton.setBackground(buttonDrawable);
    }

    /**
     * Requests the user's vehicle plans, keyed by the stored email address, and puts the screen
     * into its loading state until the reply arrives.
     */
    private void getVehiclesPlans() {
        Log.i("INFO", "Get Vehicles Plans...");

        Drawable buttonDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // Disabled before the request so the user cannot start a wash until refreshView has
        // decided the button's state from the response.
        startWashingButton.setEnabled(false);
        startWashingButton.setBackground(buttonDrawable);

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        //Login credentials
        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sp.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        // Uri.encode escapes the address for the query string; for example '@' becomes %40 and '+'
        // becomes %2B.
        String url = "https://www.ws-host.example/ws/mobile/getvehiclesplans.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress);
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonPlans) {
                Log.i("INFO", "Web Service Response (Get Vehicles Plans) = [" + jsonPlans.toString() + "]");

                // Stored before refreshView so the rebuild reads the new array; later refreshes
                // from row taps reuse it without another request.
                jsonVehiclesPlans = jsonPlans;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshView();
            }
        };
        // On failure only a log line is written, so the list stays hidden, "Loading..." stays on
        // screen and the start button stays disabled.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicles Plans)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener);
        // Caching is turned off so each visit fetches the current plans rather than a stored
        // reply.
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Turns each VehiclePlan into a row showing its vehicle, plate, plan and dates, with its
     * selected or cancelled look, and handles row taps and the change-plan link. Because it is an
     * inner class, it reads and writes the fragment's selection fields.
     */
    public class VehiclePlanArrayAdapter extends ArrayAdapter<VehiclePlan> {
        private final Context context;
        private final int resourceId;
        private final List<VehiclePlan> values;

        public VehiclePlanArrayAdapter(Context context, int resourceId, List<VehiclePlan> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and does not reuse convertView.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            VehiclePlan item = values.get(position);

            // Held in final locals so the click listeners created below can capture this row's
            // values.
            final String sVehicleId = item.getVehicleId();
            final String sMake = item.getMake();
            final String sModel = item.getModel();
            final String sColor = item.getColor();
            final String sLicensePlateNumber = item.getLicensePlateNumber();
            final String sPlanId = item.getPlanId();
            final String sPlanName = item.getPlanName();
            final String sDiscountPlan = item.getDiscountPlan();
            final String sCancelled = item.getCancelled();
            final String sCancelledDateTimeUTC = item.getCancelledDateTimeUTC();
            final String sNextBillingDateTimeUTC = item.getNextBillingDateTimeUTC();

            Drawable selectedDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                    getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan) :
                    getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);

            // The cancelled look takes precedence: a cancelled row whose vehicle ID matches the
            // selection still gets the cancelled background, and the selected background is used
            // only for active rows.
            if (sCancelled.equals("Y")) {
                selectedDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                        getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled) :
                        getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null);
            } else if (selectedVehicleId != null && selectedVehicleId.equals(sVehicleId)) {
                selectedDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                        getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected) :
                        getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
            }

            rowView.setBackground(selectedDrawable);

            // The checkmark needs both a matching vehicle ID and cancelled equal to "N". Rows are
            // matched to the selection by vehicle ID alone, not by plan ID.
            int visibility = (selectedVehicleId != null && selectedVehicleId.equals(sVehicleId)
                    && sCancelled.equals("N")) ? View.VISIBLE : View.GONE;
            ((ImageView) rowView.findViewById(R.id.image_selected_checkmark)).setVisibility(visibility);

            ((ImageView) rowView.findViewById(R.id.image_cancelled_x)).setVisibility(sCancelled.equals("Y") ? View.VISIBLE : View.GONE);

            ((TextView) rowView.findViewById(R.id.text_vehicle_description)).setText(sMake + " " + sModel + " " + sColor);

            TextView plateNumber = (TextView) rowView.findViewById(R.id.text_license_plate_number);

            // The "Plate # " line is hidden when the plate string is empty, for example when the
            // key was missing from the JSON.
            visibility = sLicensePlateNumber.isEmpty() ? View.GONE : View.VISIBLE;
            plateNumber.setText("Plate # " + sLicensePlateNumber);
            plateNumber.setVisibility(visibility);

            ((TextView) rowView.findViewById(R.id.text_membership_plan)).setText(sPlanName);

            TextView nextBillingDate = (TextView) rowView.findViewById(R.id.text_member_plan_next_billing_date);

            // The billing date is shown only for an active plan that has a billing timestamp and
            // no cancellation timestamp, where absent or JSON null values both count as missing.
            if (sCancelled.equals("N") && sNextBillingDateTimeUTC != null && !"null".equals(sNextBillingDateTimeUTC)
                    && (sCancelledDateTimeUTC ==  null || "null".equals(sCancelledDateTimeUTC))) {
                // The string is parsed as epoch milliseconds and formatted in the device's default
                // time zone as day, full month name and four-digit year.
                nextBillingDate.setText("Next Billing Date - " + new SimpleDateFormat("d MMMM yyyy").format(new Date(Long.valueOf(sNextBillingDateTimeUTC).longValue())));
                nextBillingDate.setVisibility(View.VISIBLE);
            } else {
                nextBillingDate.setVisibility(View.GONE);
            }

            TextView cancellationDate = (TextView) rowView.findViewById(R.id.text_member_plan_cancellation_date);

            // A cancellation date is shown whenever a timestamp exists, whatever the cancelled
            // flag says; it is parsed the same way as the billing date.
            if (sCancelledDateTimeUTC !=  null && !"null".equals(sCancelledDateTimeUTC)) {
                cancellationDate.setText("Cancellation Date - " + new SimpleDateFormat("d MMMM yyyy").format(new Date(Long.valueOf(sCancelledDateTimeUTC).longValue())));
                cancellationDate.setVisibility(View.VISIBLE);
            } else {
                cancellationDate.setVisibility(View.GONE);
            }

            TextView changePlan = (TextView) rowView.findViewById(R.id.text_membership_change_plan);
            changePlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CHANGE PLAN");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Passes all of this row's details to the update screen; unlike the other
                    // navigations, this call passes true as the third argument.
                    Map<String, String> args = new HashMap<String, String>();
                    args.put("com.albetec.SuperWash.KEY_VEHICLE_ID", sVehicleId);
                    args.put("com.albetec.SuperWash.KEY_VEHICLE_MAKE", sMake);
                    args.put("com.albetec.SuperWash.KEY_VEHICLE_MODEL", sModel);
                    args.put("com.albetec.SuperWash.KEY_VEHICLE_COLOR", sColor);
                    args.put("com.albetec.SuperWash.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
                    args.put("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID", sPlanId);
                    args.put("com.albetec.SuperWash.KEY_SELECTED_PLAN_NAME", sPlanName);
                    args.put("com.albetec.SuperWash.KEY_DISCOUNTED_PLANS", sDiscountPlan);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", true, args);
                }
            });
            // The change-plan link is hidden once a cancellation timestamp exists, even if the
            // cancelled flag is still "N".
            visibility = (sCancelledDateTimeUTC !=  null && !"null".equals(sCancelledDateTimeUTC)) ? View.GONE : View.VISIBLE;
            changePlan.setVisibility(visibility);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Vehicle ID [" + sVehicleId + "], Plan ID [" + sPlanId + "]");

                    // Taps on cancelled rows are only logged. An active row becomes the selection,
                    // and refreshView redraws all rows so the highlight and checkmark move to it.
                    if (sCancelled.equals("N")) {
                        selectedVehicleId = sVehicleId;
                        selectedPlanId = sPlanId;
                        refreshView();
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Holds the string fields read from one element of the response array. cancelled is compared
     * against "Y" and "N", and the two date fields hold epoch-millisecond strings or "null".
     */
    public class VehiclePlan {
        private String vehicleId, make, model, color, licensePlateNumber, planId, planName, discountPlan, cancelled, cancelledDateTimeUTC, nextBillingDateTimeUTC;

        public VehiclePlan(String vehicleId, String make, String model, String color, String licensePlateNumber, String planId, String planName, String discountPlan, String cancelled, String cancelledDateTimeUTC, String nextBillingDateTimeUTC) {
            this.vehicleId = vehicleId;
            this.make = make;
            this.model = model;
            this.color = color;
            this.licensePlateNumber = licensePlateNumber;
            this.planId = planId;
            this.planName = planName;
            this.discountPlan = discountPlan;
            this.cancelled = cancelled;
            this.cancelledDateTimeUTC = cancelledDateTimeUTC;
            this.nextBillingDateTimeUTC = nextBillingDateTimeUTC;
        }

        public String getVehicleId() {
            return vehicleId;
        }

        public String getMake() {
            return make;
        }

        public String getModel() {
            return model;
        }

        public String getColor() {
            return color;
        }

        public String getLicensePlateNumber() {
            return licensePlateNumber;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getDiscountPlan() {
            return discountPlan;
        }

        public String getCancelled() {
            return cancelled;
        }

        public String getCancelledDateTimeUTC() {
            return cancelledDateTimeUTC;
        }

        public String getNextBillingDateTimeUTC() {
            return nextBillingDateTimeUTC;
        }
    }
}
