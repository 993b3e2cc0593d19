/*
 * Fetches the membership plans for the saved location and user from a web service, shows each plan
 * as a styled row, lets the user pick one, and passes the choice to the next screen. onViewCreated
 * reads the parameters map from the arguments, wires the Back and Continue buttons and starts the
 * request. The response handler stores the JSON array and calls loadMembershipPlans, which
 * rebuilds the plan list, installs a new adapter and calls refreshMembershipPlans. The selection
 * lives in three fragment fields: row clicks write them, the adapter reads the id to draw a
 * border, and Continue copies all three into the map.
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

public class CarWashMemberClubSelectPlanFragment extends Fragment {
    /**
     * Set on attach and cleared on detach, so the response listener treats null as "fragment gone"
     * and skips any UI work; it is also the context handed to the adapter.
     */
    Context context;

    TextView infoMessage;
    ListView listView;
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    /**
     * Latest array from the web service; loadMembershipPlans reads it and rebuilds membershipPlans
     * from it.
     */
    JSONArray jsonCarWashMembershipPlans;
    /**
     * The adapter is built over this same list object, so clearing and refilling it changes what
     * the adapter shows.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();
    Button continueButton;
    /**
     * Null means no plan is picked yet. Only a row click sets these three fields, and nothing here
     * clears them, so a choice survives a reload of the list.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;

    /**
     * Called when the fragment is attached to a context.
     */
    @Override
    public void onAttach(Context context) {
        // On newer platforms the framework's onAttach(Context) itself calls onAttach(Activity), so
        // onAttachToContext can run twice with the same host; older platforms call only the
        // Activity overload.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Called when the fragment is attached to an activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Called when a fragment is first attached to a context.
     */
    private void onAttachToContext(Context context) {

        // Saves the host so onDetach can null it and so the adapter can be built after the
        // fragment is attached.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreate...");
    }

    /**
     * Creates the Fragment View.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_plan, container, false);
    }

    /**
     * This event is triggered soon after onCreateView() has finished.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onViewCreated...");

        // Extract value of data field from Bundle.
        Bundle bundle = getArguments();
        // The arguments must carry a HashMap under this key. The map is captured by both click
        // listeners: Back reads the previous fragment id from it, and Continue adds the selection
        // to it and passes it on.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // View components
        ImageView imgBack = (ImageView) view.findViewById(R.id.img_car_wash_member_club_select_plan_back_button);
        imgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The target of Back comes from the caller's map rather than being fixed here.
                String previousFragmentId = parametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_FRAGMENT_ID");
                ((TabsActivity) getActivity()).displayFragment(previousFragmentId, "", false, null);
            }
        });

        // infoMessage and listView must be found before getCarWashMemberPlans runs, because that
        // method sets both views' visibility at once.
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);
        listView = (ListView) view.findViewById(R.id.listview_membership_plans);
        // continueButton is assigned only after this call. This works because Volley posts the
        // response to the main thread later, after this method returns, so refreshMembershipPlans
        // finds the button set.
        getCarWashMemberPlans();

        continueButton = (Button) view.findViewById(R.id.button_select_plan_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Put Selected Plan information into parameters container.
                parametersMap.put("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID", selectedPlanId);
                // The values were captured from the clicked row. The button is enabled only after
                // refreshMembershipPlans sees a non-null selectedPlanId.
                parametersMap.put("com.albetec.SuperWash.KEY_SELECTED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.albetec.SuperWash.KEY_SELECTED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubAddVehicle", "", true, parametersMap);
            }
        });
    }

    /**
     * Invoked when the Fragment is visible to the User.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onStart...");

        super.onStart();
    }

    /**
     * Invoked when the Fragment is no longer visible to the User.
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onStop...");
        super.onStop();
    }

    /**
     * Invoked when the fragment is no longer associated with its parent activity.
     */
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onDetach...");

        super.onDetach();

        // Release references.
        context = null;
    }

    /**
     * Builds the plan list from the web service response and fills the ListView.
     */
    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        // Clear ListView contents.
        membershipPlans.clear();

        // optString returns "" for a missing key and the text "null" for a JSON null, which is why
        // the adapter checks for both before using a color.
        for (int i=0; i < this.jsonCarWashMembershipPlans.length(); i++) {

            JSONObject jsonObject = this.jsonCarWashMembershipPlans.optJSONObject(i);

            String planId = jsonObject.optString("planId");
            String planName = jsonObject.optString("planName");
            String planMonthlyPrice = jsonObject.optString("planMonthlyPrice");
            String planDescription = jsonObject.optString("planDescription");
            String gradientTopColor = jsonObject.optString("gradientTopColor");
            String gradientBottomColor =  jsonObject.optString("gradientBottomColor");
            String textColor =  jsonObject.optString("textColor");

            MembershipPlan membershipPlan = new MembershipPlan(planId, planName, planMonthlyPrice, planDescription, gradientTopColor, gradientBottomColor, textColor);
            membershipPlans.add(membershipPlan);
        }

        // Get the current ListView scroll position.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // An empty list has no child at 0, so the offset falls back to 0.
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // Replace current ListView adapter with new adapter.
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, this.membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Reset the ListView scroll position.
        listView.setSelectionFromTop(index, top);

        // Only the empty case changes visibility here; for a non-empty result the response handler
        // has already shown the list and hidden the message.
        if (membershipPlans.isEmpty() == true) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Sets the Continue button to match the current selection once rows exist.
        refreshMembershipPlans();
    }

    /**
     * Redraws the plan list and enables the Continue button once a plan is selected.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        // Makes the list call getView again for the visible rows, so the border moves to the newly
        // selected plan.
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // The selection is judged only by the id; the name and price are set along with it by the
        // same click.
        boolean isPlanSelected = (this.selectedPlanId == null) ? false : true;

        Drawable drawableProcessPaymentDisabled;
        // The two-argument getDrawable, which takes a theme, exists from Lollipop on; older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawableProcessPaymentDisabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            drawableProcessPaymentDisabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        Drawable drawable;
        if(isPlanSelected == true) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        } else {
            // Both branches pick a drawable, so the button's look always matches the enabled flag
            // set just below.
            drawable = drawableProcessPaymentDisabled;
        }

        // The enabled state and the background are set together so that a disabled button never
        // shows the enabled drawable.
        continueButton.setEnabled(isPlanSelected);
        continueButton.setBackground(drawable);
    }

    /**
     * Invoke Web Service to get Car Wash Membership Plans.
     */
    private void getCarWashMemberPlans() {

        Log.i("INFO", "Get Car Wash Membership Plans...");

        // Hides the list and shows "Loading..." until the response handler shows the list or the
        // error handler changes the text.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Both values default to "" when no preference was saved.
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        Bundle bundle = getArguments();
        HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        // The discount value comes from the caller's parameters map, not from preferences.
        String discountedMembershipPlans = parametersMap.get("com.albetec.SuperWash.KEY_DISCOUNTED_PLANS");

        String url = "https://www.carwash-services.example/ws/mobile/getcarwashmemberplans.php?appid=YOUR_APP_ID&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmailAddress) + "&discount=" + Uri.encode(discountedMembershipPlans);

        // Invoke Web Service to get Car Wash Membership Plans.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    public void onResponse(JSONArray response) {
                        Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");

                        // The fragment may have been detached while the request was in flight.
                        if (context == null) {
                            return;
                        }

                        // The array is stored in a field because loadMembershipPlans reads it from
                        // there instead of taking a parameter.
                        jsonCarWashMembershipPlans = response;

                        // The list is shown first; loadMembershipPlans hides it again if the array
                        // is empty.
                        listView.setVisibility(View.VISIBLE);
                        infoMessage.setVisibility(View.GONE);

                        loadMembershipPlans();
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                        // On failure the list stays hidden from the loading step, and the message
                        // replaces "Loading...".
                        infoMessage.setText("Error Retrieving\nCar Wash Services");
                    }
                }
        );

        // Turns off Volley's response cache, so each visit fetches the plans from the network.
        jsonArrayRequest.setShouldCache(false);

        // Invoke Web Service.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Adapter that renders one row per Membership Plan.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {

        /**
         * Inside getView this field hides the fragment's own context field; selectedPlanId, by
         * contrast, still refers to the outer fragment.
         */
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

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused, so each redraw
            // also attaches a new click listener.
            View rowView = inflater.inflate(resourceId, parent, false);

            MembershipPlan membershipPlan = values.get(position);
            final String sPlanId = membershipPlan.getPlanId();
            final String sPlanName = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            String sPlanDescription = membershipPlan.getPlanDescription();
            String sGradientTopColor = membershipPlan.getGradientTopColor();
            String sGradientBottomColor = membershipPlan.getGradientBottomColor();
            String sTextColor = membershipPlan.getTextColor();

            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            int textColor;
            // A color is used only when the string contains "rgb". Null, the text "null", "" or
            // any other format falls back to white.
            if ((sTextColor != null) && !"null".equals(sTextColor) && !sTextColor.isEmpty() && (sTextColor.indexOf("rgb") >= 0)) {
                textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            } else {
                textColor = Color.rgb(255, 255, 255);
            }

            TextView textViewPlanName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            textViewPlanName.setText(sPlanName);
            textViewPlanName.setTextColor(textColor);

            // The shared app content must hold "app" and "styles" objects, since both lookups
            // below are used without a null check.
            JSONObject jsonAppContent = AppManager.getInstance().appContent.optJSONObject("app");
            String currencySymbol = jsonAppContent.optString("currencySymbol");

            TextView textViewPrice = (TextView) rowView.findViewById(R.id.text_car_wash_member_price);
            // Strips ".00" so whole prices look shorter: "29.00" shows as the symbol plus "29",
            // while "29.50" is left as is.
            textViewPrice.setText(currencySymbol + sPlanMonthlyPrice.replace(".00", ""));
            textViewPrice.setTextColor(textColor);

            TextView textViewPerMonth = (TextView) rowView.findViewById(R.id.text_car_wash_member_per_month);
            textViewPerMonth.setTextColor(textColor);

            TextView textViewDescription = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            textViewDescription.setText(sPlanDescription);
            textViewDescription.setTextColor(textColor);

            // Rows are matched by id, so if the response repeats an id, every row with that id
            // gets the selected border.
            boolean isPlanSelected = (selectedPlanId != null) && sPlanId.equals(selectedPlanId) ? true : false;

            JSONObject jsonStyles =  AppManager.getInstance().appContent.optJSONObject("styles");
            String carWashMembershipButtonColor = jsonStyles.optString("carWashMembershipButtonColor");

            Drawable background;
            // A gradient needs both colors to pass these checks; if only one is valid, the row
            // uses the style color or the default drawable instead.
            boolean isGradientTopColorDefined = (sGradientTopColor != null) && !"null".equals(sGradientTopColor) && !sGradientTopColor.isEmpty() && (sGradientTopColor.indexOf("rgb") >= 0) ? true : false;
            boolean isGradientBottomColorDefined = (sGradientBottomColor != null) && !"null".equals(sGradientBottomColor) && !sGradientBottomColor.isEmpty() && (sGradientBottomColor.indexOf("rgb") >= 0) ? true : false;

            if ((isGradientTopColorDefined == true) && (isGradientBottomColorDefined == true)) {

                int[] colors = new int[2];
                colors[0] = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
                colors[1] = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);

                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                background = gradientDrawable;
                // Corner radius and, below, border width are given in dp and turned into pixels so
                // they look the same on every screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                // The black border marking the selection is drawn only in the gradient branch;
                // rows using the other two backgrounds show no selection border.
                if (isPlanSelected == true) {
                    // Selected item border color (Black)
                    int selectedBorderColor = Color.rgb(0, 0, 0);

                    // Set border for selected list item.
                    gradientDrawable.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), selectedBorderColor);
                }

            } else if ((carWashMembershipButtonColor.isEmpty() == false) && (carWashMembershipButtonColor.indexOf("rgb") >= 0)) {
                // This fallback applies when the plan has no full gradient and the app style color
                // contains "rgb"; it draws a flat rounded rectangle in that color.
                int carWashMembershipButtonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                // Create background drawable using [carWashMembershipButtonColor] as the fill color.
                GradientDrawable drawableBackground = new GradientDrawable();
                background = drawableBackground;
                drawableBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                drawableBackground.setShape(GradientDrawable.RECTANGLE);
                drawableBackground.setColor(carWashMembershipButtonColorValue);
            } else {
                // Create background drawable using predefined color.
                background = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            // The background is set on the whole row, so it sits behind all four text views.
            rowView.setBackground(background);

            // The listener holds this row's id, name and price. Writing them to the fragment and
            // calling refreshMembershipPlans redraws every row and enables Continue.
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");

                    selectedPlanId = sPlanId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;

                    refreshMembershipPlans();
                }
            });

            return rowView;
        }
    }

    /**
     * Data object for Membership Plan information.
     */
    public class MembershipPlan {
        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;

        /**
         * Holds the plan's fields exactly as optString returned them, so any field may be "" or
         * "null"; the adapter decides how to handle those values.
         */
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
            return this.planId;
        }

        public String getPlanName() {
            return this.planName;
        }

        public String getPlanMonthlyPrice() {
            return this.planMonthlyPrice;
        }

        public String getPlanDescription() {
            return this.planDescription;
        }

        public String getGradientTopColor() {
            return this.gradientTopColor;
        }

        public String getGradientBottomColor() {
            return this.gradientBottomColor;
        }

        public String getTextColor() {
            return this.textColor;
        }
    }
}
