/*
 * Shows the car wash programs for the service chosen earlier and passes the picked program on to a
 * payment screen. onViewCreated styles the screen from the shared AppManager app content (a
 * blurred background image, the logo, the location name, header colours and animations) and starts
 * a Volley GET for the programs. The response is stored in jsonCarWashPrograms, and
 * refreshCarWashPrograms turns it into filtered CarWashProgramItem rows for
 * CarWashProgramItemArrayAdapter. Each row is coloured from its own JSON colours with fallbacks,
 * and a tap writes the program's fields into the fragment's argument map and asks TabsActivity to
 * show a payment fragment. The argument map under BUNDLE_PARAMETERS_MAP is the shared state read
 * at setup, at refresh and on tap; context is set on attach and cleared on detach so a late
 * network reply can be dropped.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its arguments to hold a serializable HashMap under BUNDLE_PARAMETERS_MAP with the
 * location name, the selected service id and the restrictions flag; setup, refresh and row taps
 * all read that same map instance.
 */
public class CarWashServicesSelectProgramFragment extends Fragment {

    /**
     * Host context, set by onAttachToContext and set back to null in onDetach; the program
     * response listener checks it for null so that it ignores replies that arrive after the
     * fragment is detached.
     */
    Context context;
    /**
     * Root container that receives the loaded background image as its own background once Picasso
     * finishes.
     */
    FrameLayout frameLayout;
    /**
     * infoMessage shows the loading, error and empty-list text in place of the list;
     * restrictionsMessage is visible only when the restrictions flag in the arguments is "Y".
     */
    TextView infoMessage, restrictionsMessage;
    ListView listView;
    /**
     * Last program array returned by the web service; refreshCarWashPrograms reads it, so it must
     * be set before that method runs.
     */
    JSONArray jsonCarWashPrograms;

    /**
     * Backing list for the row adapter; it is cleared and refilled on each refresh rather than
     * replaced, and each new adapter is built over this same list.
     */
    ArrayList<CarWashProgramItem> programs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // Deprecated overload for platform versions that call only onAttach(Activity).
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_select_program, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onViewCreated...");

        JSONObject jsonStyles;
        JSONArray jsonLocations;
        String viewBackgroundImageUrl, carWashLogoImageUrl, locationName, carWashHeaderTextColor;

        // Any JSONException from a missing required key ends the whole setup, so later steps such
        // as the program request never start; a background load already started still completes.
        try {

            // getJSONObject and getString throw if styles or viewBackgroundImageUrl is missing,
            // unlike the opt calls used further down.
            jsonStyles = AppManager.getInstance().appContent.getJSONObject("styles");
            viewBackgroundImageUrl = jsonStyles.getString("viewBackgroundImageUrl");
            // The URL and the ImageView are held in final locals because the anonymous Picasso
            // callback captures them; the ImageView is never added to the layout and serves only
            // as a target from which the decoded drawable is taken.
            final String backgroundImageUrl = viewBackgroundImageUrl;
            final ImageView backgroundImage = new ImageView(view.getContext());

            // Get the Frame Layout container
            frameLayout = view.findViewById(R.id.fragment_car_wash_services_select_program_container);

            // The load runs asynchronously; onSuccess runs after onViewCreated has returned, and
            // only then is the frame background set.
            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String value = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blurs when the style flag is empty or missing (optString gives an empty
                    // string) and when it is "Y"; any other value, such as "N", uses the image as
                    // loaded.
                    if (value.isEmpty() || !value.isEmpty() && value.equals("Y")) {

                        try {

                            // Get the Bitmap from the ImageView
                            Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

                            // Scale Down the Image
                            int scaledWidth = (int)(bitmap.getWidth() * 0.25);
                            int scaledHeight = (int)(bitmap.getHeight() * 0.25);
                            // Blurring a quarter-size copy costs less work and memory: a 1080 x
                            // 1920 bitmap becomes 270 x 480, is blurred, and is then scaled back
                            // up by 4 to 1080 x 1920.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                                    bitmap, scaledWidth, scaledHeight, false);

                            // Blur the Image
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            // Scaling back up by 4 restores roughly the original size; a width not
                            // divisible by 4 loses a few pixels, e.g. 1081 becomes 270 and then
                            // 1080.
                            scaledWidth = (int)(blurredBitmap.getWidth() * 4.0);
                            scaledHeight = (int)(blurredBitmap.getHeight() * 4.0);
                            blurredBitmap = Bitmap.createScaledBitmap(
                                    blurredBitmap, scaledWidth, scaledHeight, false);

                            // Set the Result into the ImageView
                            backgroundImage.setImageBitmap(blurredBitmap);

                            // Overlay the Frame Layout with the Background Image
                            Drawable drawable = backgroundImage.getDrawable();
                            frameLayout.setBackground(drawable);

                        }
                        catch (OutOfMemoryError ex) {
                            // Scaling and blurring allocate extra bitmaps; if memory runs out, the
                            // unblurred drawable is still used so the screen keeps a background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");

                            // Overlay the Frame Layout with the Background Image without Blurring
                            Drawable drawable = backgroundImage.getDrawable();
                            frameLayout.setBackground(drawable);
                        }

                    }
                    else {

                        // Overlay the Frame Layout with the Background Image without Blurring
                        Drawable drawable = backgroundImage.getDrawable();
                        frameLayout.setBackground(drawable);
                    }
                }

                @Override
                public void onError() {
                    // On failure the frame background is left unchanged.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // jsonStyles is reused for the carwashservices section; a missing section or logo URL
            // throws here and stops the rest of setup.
            jsonStyles = AppManager.getInstance().appContent.getJSONObject("carwashservices");
            carWashLogoImageUrl = jsonStyles.getString("carWashLogoImageUrl");

            final ImageView logo = view.findViewById(R.id.img_car_wash_services_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(logo);

            // Unchecked cast: the arguments must hold a HashMap under this key, placed there by
            // whoever created the fragment; the same map is read again in refreshCarWashPrograms
            // and written to on a row tap.
            HashMap<String, Object> paramsMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            locationName = (String)paramsMap.get("com.albetec.SuperWash.KEY_LOCATION_NAME");

            TextView text = view.findViewById(R.id.text_car_wash_services_location_name);
            text.setText(locationName);

            jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");
            // The location name is shown only when the app content lists more than one location: 1
            // location hides it, 3 locations show it.
            text.setVisibility(jsonLocations.length() > 1 ? View.VISIBLE : View.GONE);

            infoMessage = view.findViewById(R.id.text_car_wash_services_select_program_info_message);
            restrictionsMessage = view.findViewById(R.id.text_car_wash_services_select_program_restrictions_message);
            // These views must be assigned before getCarWashPrograms, which changes their
            // visibility straight away.
            listView = view.findViewById(R.id.listview_car_wash_services_programs);

            // Get the Car Wash Programs
            String selectedServiceId = (String)paramsMap.get("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID");
            getCarWashPrograms(selectedServiceId);

            // The header text colour comes from the membership text colour style and is applied
            // only when the value contains "rgb", the form passed to getColorWithRGB; otherwise
            // the layout's colours stay.
            carWashHeaderTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            if (!carWashHeaderTextColor.isEmpty() && carWashHeaderTextColor.indexOf("rgb") >= 0) {

                int headerTextColor = AppManager.getInstance().getColorWithRGB(carWashHeaderTextColor);
                TextView textView = view.findViewById(R.id.text_car_wash_services_program_question);
                textView.setTextColor(headerTextColor);

                text = view.findViewById(R.id.text_car_wash_services_location_name);
                text.setTextColor(headerTextColor);

                restrictionsMessage.setTextColor(headerTextColor);
            }

            // Get the Animations
            Animation animSlideInFadeIn, animLocationName, animList;
            // The left-slide animation object is shared by the location name and the question
            // text, so both move together.
            animSlideInFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            animLocationName = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            animList = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Apply the Animations to the Logo Image View
            logo.startAnimation(animSlideInFadeIn);

            // Apply the Animations to the Text Views
            text = view.findViewById(R.id.text_car_wash_services_location_name);
            text.startAnimation(animLocationName);
            text = view.findViewById(R.id.text_car_wash_services_program_question);
            text.startAnimation(animLocationName);

            // Apply the Animation to the Car Wash Programs List View
            listView.startAnimation(animList);

        }
        catch (JSONException ex) {
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... " +
                    "Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so that the pending response listener can tell the fragment
        // is gone and skip its views.
        this.context = null;
    }

    /**
     * Builds the rows from jsonCarWashPrograms. When the restrictions flag is not "Y" (absent
     * included), every program is listed; when it is "Y", only programs whose allowRestrictions is
     * "Y" are kept. For example, three programs with allowRestrictions "Y", "N" and empty give
     * three rows without restrictions and one row with them.
     */
    private void refreshCarWashPrograms() {

        Log.i("INFO", "Refresh Car Wash Programs...");

        HashMap<String, Object> paramsMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String hasRestrictions = (String)paramsMap.get("com.albetec.SuperWash.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS");

        programs.clear();

        // optString gives an empty string for a missing key, so every field is non-null; a JSON
        // null reads back as the text "null", which the colour checks in getView screen out.
        for (int i = 0; i < jsonCarWashPrograms.length(); i++) {
            JSONObject jsonProgram = jsonCarWashPrograms.optJSONObject(i);
            String programId = jsonProgram.optString("programId");
            String programName = jsonProgram.optString("programName");
            String programDescription = jsonProgram.optString("programDescription");
            String checkRestrictions = jsonProgram.optString("checkRestrictions");
            String allowRestrictions = jsonProgram.optString("allowRestrictions");
            String price = jsonProgram.optString("price");
            String discountPrice = jsonProgram.optString("discountPrice");
            String perMinute = jsonProgram.optString("perMinute");
            String preAuthorizationAmount = jsonProgram.optString("preAuthorizationAmount");
            String hidePrice = jsonProgram.optString("hidePrice");
            String timeCharge = jsonProgram.optString("timeCharge");
            String activationMethod = jsonProgram.optString("activationMethod");
            String nayaxMachineId = jsonProgram.optString("nayaxMachineId");
            String backgroundColor = jsonProgram.optString("backgroundColor");
            String textColor = jsonProgram.optString("textColor");
            String gradientTopColor = jsonProgram.optString("gradientTopColor");
            String gradientBottomColor = jsonProgram.optString("gradientBottomColor");
            String applyDiscount = jsonProgram.optString("applyDiscount");

            if (hasRestrictions == null || !hasRestrictions.equals("Y")) {
                programs.add(new CarWashProgramItem(programId, programName, programDescription,
                        checkRestrictions, allowRestrictions, price, discountPrice, perMinute,
                        preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId,
                        backgroundColor, textColor, gradientTopColor, gradientBottomColor, applyDiscount));
            }
            else {
                if (allowRestrictions.equals("Y")) {
                    programs.add(new CarWashProgramItem(programId, programName, programDescription,
                            checkRestrictions, allowRestrictions, price, discountPrice, perMinute,
                            preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId,
                            backgroundColor, textColor, gradientTopColor, gradientBottomColor, applyDiscount));
                }
            }
        }

        // Create the Array Adapter to present Car Wash Service items in a list
        CarWashProgramItemArrayAdapter adapter = new CarWashProgramItemArrayAdapter(context,
                R.layout.list_row_car_wash_program_item_gradient, programs);

        // Assign the Array Adapter to the ListView
        listView.setAdapter(adapter);

        // Refresh the list on the screen (causes the ListView to reflect changes to the
        // underlying data set backing the Array Adapter)
        adapter.notifyDataSetChanged();

        // onResponse made the list visible before calling here; an empty result hides it again and
        // reuses infoMessage for the empty state.
        if (programs.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Programs Available");
        }

        // Visible exactly when the flag is "Y"; getCarWashPrograms hid it during loading.
        restrictionsMessage.setVisibility((hasRestrictions != null && hasRestrictions.equals("Y") ? View.VISIBLE : View.GONE));

    }

    /**
     * Puts the screen into a loading state and queues an uncached GET for the programs of the
     * selected service at the stored location; the reply arrives later through the listeners
     * below. listView, infoMessage and restrictionsMessage must already be assigned.
     */
    private void getCarWashPrograms(String selectedServiceId) {

        Log.i("INFO", "Get Car Wash Programs... Selected Service ID [" + selectedServiceId + "]");

        listView.setVisibility(View.GONE);
        restrictionsMessage.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        AppManager appManager = AppManager.getInstance();

        // Obtain the Shared Preferences object in private mode
        SharedPreferences sharedPreferences = appManager.getSharedPreferences(
                "com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The location id comes from shared preferences, not from the arguments; when none is
        // stored, the query is sent with an empty locationid.
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        // Create the URL
        String url = "https://api.example/ws/mobile/getcarwashprogramspurchase.php?appid="
                + "YOUR_APP_ID" + "&locationid=" + locationId + "&serviceid="
                + selectedServiceId;

        // Volley delivers both callbacks on the main thread, so the views can be touched directly.
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" +
                        response.toString() + "]");

                // The fragment may have been detached while the request was in flight.
                if (context == null) {
                    return;
                }

                jsonCarWashPrograms = response;

                // The list is made visible before the refresh; refreshCarWashPrograms hides it
                // again if no program passes the filter.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashPrograms();
            }
        };

        // On failure the list stays hidden, and infoMessage, already visible from the loading
        // state, switches to an error text; no retry is made.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... " +
                        "Error Message [" + error.getMessage() + "]");

                infoMessage.setText("Error Retrieving\nCar Wash Programs");

            }
        };

        // Create the Request (JSON Array with HTTP GET)
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                url, null, listener, errorListener);

        // Set the caching
        jsonArrayRequest.setShouldCache(false);

        // Add the request to the queue
        appManager.httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Holds one program's fields exactly as the strings read from the JSON; flags such as
     * hidePrice, perMinute and applyDiscount are compared against "Y" in getView. Values are fixed
     * at construction.
     */
    public class CarWashProgramItem {
        private String programId, programName, programDescription, checkRestrictions,
                allowRestrictions, price, discountPrice, perMinute, preAuthorizationAmount, hidePrice,
                timeCharge, activationMethod, nayaxMachineId, backgroundColor, textColor,
                gradientTopColor, gradientBottomColor, applyDiscount;

        public CarWashProgramItem(String programId, String programName, String programDescription,
                           String checkRestrictions, String allowRestrictions, String price,
                           String discountPrice, String perMinute, String preAuthorizationAmount,
                           String hidePrice, String timeCharge, String activationMethod,
                           String nayaxMachineId, String backgroundColor, String textColor,
                           String gradientTopColor, String gradientBottomColor,
                           String applyDiscount) {
            this.programId = programId;
            this.programName = programName;
            this.programDescription = programDescription;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.price = price;
            this.discountPrice = discountPrice;
            this.perMinute = perMinute;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.hidePrice = hidePrice;
            this.timeCharge = timeCharge;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.applyDiscount = applyDiscount;
        }

        public String getProgramId() { return programId; }
        public String getProgramName() { return programName; }
        public String getProgramDescription() { return programDescription; }
        public String getCheckRestrictions() { return checkRestrictions; }
        public String getAllowRestrictions() { return allowRestrictions; }
        public String getPrice() { return price; }
        public String getDiscountPrice() { return discountPrice; }
        public String getPerMinute() { return perMinute; }
        public String getPreAuthorizationAmount() { return preAuthorizationAmount; }
        public String getHidePrice() { return hidePrice; }
        public String getTimeCharge() { return timeCharge; }
        public String getActivationMethod() { return activationMethod; }
        public String getNayaxMachineId() { return nayaxMachineId; }
        public String getBackgroundColor() { return backgroundColor; }
        public String getTextColor() { return textColor; }
        public String getGradientTopColor() { return gradientTopColor; }
        public String getGradientBottomColor() { return gradientBottomColor; }
        public String getApplyDiscount() { return applyDiscount; }
    }

    /**
     * Renders each CarWashProgramItem into a row of the given layout and wires the row's tap to
     * the payment step; values is the same list passed to the superclass, the fragment's programs
     * list.
     */
    public class CarWashProgramItemArrayAdapter extends ArrayAdapter<CarWashProgramItem> {

        private final Context context;
        private final int resourceId;
        private final List<CarWashProgramItem> values;

        public CarWashProgramItemArrayAdapter(Context context, int textViewResourceId,
                                              List<CarWashProgramItem> items) {
            super(context, textViewResourceId, items);

            this.context = context;
            this.resourceId = textViewResourceId;
            this.values = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, so each row gets fresh views and its own click
            // listener.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(resourceId, parent, false);

            // Get the Data (Car Wash Program Item)
            CarWashProgramItem item = values.get(position);

            // The values that the click listener uses are declared final so the anonymous listener
            // can capture them; the rest are used only while building the row.
            final String programId = item.getProgramId();
            final String programName = item.getProgramName();
            final String programDescription = item.getProgramDescription();
            String checkRestrictions = item.getCheckRestrictions();
            String allowRestrictions = item.getAllowRestrictions();
            final String price = item.getPrice();
            final String discountPrice = item.getDiscountPrice();
            final String perMinute = item.getPerMinute();
            final String preAuthorizationAmount = item.getPreAuthorizationAmount();
            final String hidePrice = item.getHidePrice();
            final String timeCharge = item.getTimeCharge();
            final String activationMethod = item.getActivationMethod();
            final String nayaxMachineId = item.getNayaxMachineId();
            String backgroundColor = item.getBackgroundColor();
            String textColor = item.getTextColor();
            String gradientTopColor = item.getGradientTopColor();
            String gradientBottomColor = item.getGradientBottomColor();
            final String applyDiscount = item.getApplyDiscount();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + programId + "], " +
                    "Program Name [" + programName + "], Check Restrictions [" + checkRestrictions + "], " +
                    "Allow Restrictions [" + allowRestrictions + "], Price [" + price + "], " +
                    "Activation Method [" + activationMethod + "], Nayax ID [" + nayaxMachineId + "]");

            // Text defaults to white; a textColor containing "rgb" replaces it, while an empty,
            // missing or "null" value keeps the default.
            int colorText = Color.rgb(255, 255, 255);

            // Set the Text Color
            if (textColor != null && !"null".equals(textColor) && !textColor.isEmpty() &&
                    textColor.indexOf("rgb") >= 0) {
                colorText = AppManager.getInstance().getColorWithRGB(textColor);
            }

            // Render the text for the program name
            TextView programNameText = rowView.findViewById(R.id.text_car_wash_program_name);
            programNameText.setText(programName);
            programNameText.setTextColor(colorText);

            // The app and styles sections are read from the shared app content again for every
            // row.
            JSONObject jsonApp = AppManager.getInstance().appContent.optJSONObject("app");
            String currencySymbol = jsonApp.optString("currencySymbol");

            // Render the text for the program price
            String priceText;
            // The discounted price is shown only when applyDiscount is "Y" and the two price
            // strings differ; the comparison is on text, so "8.00" and "8.0" count as different.
            // With symbol "$", price "10.00" and discount "8.00", this gives "$8.00".
            if (applyDiscount.equals("Y") && !price.equals(discountPrice)) {
                priceText = currencySymbol + discountPrice;
            }
            else {
                priceText = currencySymbol + price;
            }
            // Removes every ".00", so "$8.00" becomes "$8", and with perMinute "Y" the row reads
            // "$8 / min"; when hidePrice is "Y" the price view is blank but the row is still
            // listed.
            priceText = priceText.replace(".00", "");
            if (perMinute.equals("Y")) {
                priceText = priceText + " / min";
            }
            TextView programPriceText = rowView.findViewById(R.id.text_car_wash_program_price);
            programPriceText.setText(hidePrice.equals("Y") ? "" : priceText);
            programPriceText.setTextColor(colorText);

            // Display the Discount program price
            String discountPriceText;
            // Built for every row but shown only under the same condition as the discounted main
            // price, e.g. "Discount Price $8 / min (Regular Price $10 / min)" after the ".00"
            // removal.
            if (perMinute.equals("Y")) {
                discountPriceText = "Discount Price " + currencySymbol + discountPrice +
                        " / min (Regular Price " + currencySymbol + price + " / min)";
            }
            else {
                discountPriceText = "Discount Price " + currencySymbol + discountPrice +
                        " (Regular Price " + currencySymbol + price + ")";
            }
            discountPriceText = discountPriceText.replace(".00", "");
            int discountPriceVisibility = (applyDiscount.equals("Y") && !price.equals(discountPrice)) ?
                    View.VISIBLE : View.GONE;
            TextView discountProgramPriceText = rowView.findViewById(R.id.text_car_wash_discount_description);
            discountProgramPriceText.setVisibility(discountPriceVisibility);
            discountProgramPriceText.setText(discountPriceText);

            // Render the text for the program description
            TextView programDescriptionText = rowView.findViewById(R.id.text_car_wash_program_description);
            programDescriptionText.setText(programDescription);
            programDescriptionText.setTextColor(colorText);

            // Make the Car Wash Program item rounded, with background color that matches the Mobile App

            JSONObject jsonAppStyles = AppManager.getInstance().appContent.optJSONObject("styles");
            String carWashMembershipButtonColor = jsonAppStyles.optString("carWashMembershipButtonColor");

            Drawable drawable;

            // Each gradient end counts only when it is non-null, not the text "null", non-empty
            // and contains "rgb".
            boolean isValidGradientTopColor;
            if (gradientTopColor != null && !"null".equals(gradientTopColor) && !gradientTopColor.isEmpty() &&
                    gradientTopColor.indexOf("rgb") >= 0) {
                isValidGradientTopColor = true;
            }
            else {
                isValidGradientTopColor = false;
            }

            boolean isValidGradientBottomColor;
            if (gradientBottomColor != null && !"null".equals(gradientBottomColor) && !gradientBottomColor.isEmpty() &&
                    gradientBottomColor.indexOf("rgb") >= 0) {
                isValidGradientBottomColor = true;
            }
            else {
                isValidGradientBottomColor = false;
            }

            // Apply the Gradient Background Colors (prioritized over Background Color)
            if (isValidGradientTopColor && isValidGradientBottomColor) {
                // The background is chosen in this order: both gradient colours give a
                // top-to-bottom gradient, else the row's backgroundColor, else the app-wide
                // carWashMembershipButtonColor style, else a default drawable resource. Every
                // generated shape uses an 8 dp corner radius converted to pixels.
                int[] colors = new int[] {
                    AppManager.getInstance().getColorWithRGB(gradientTopColor),
                    AppManager.getInstance().getColorWithRGB(gradientBottomColor)
                };
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);
                drawable = gd;
            }
            else {
                // Apply the background color
                if (backgroundColor != null && !"null".equals(backgroundColor) && !backgroundColor.isEmpty() &&
                        backgroundColor.indexOf("rgb") >= 0) {
                    int colorBackground = AppManager.getInstance().getColorWithRGB(backgroundColor);
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setColor(colorBackground);
                    drawable = gd;
                }
                else {
                    // optString never returns null here, so only the empty and "rgb" tests guard
                    // the style colour.
                    if (!carWashMembershipButtonColor.isEmpty() &&
                            carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                        int colorBackground = AppManager.getInstance().getColorWithRGB(
                                carWashMembershipButtonColor);
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gd.setShape(GradientDrawable.RECTANGLE);
                        gd.setColor(colorBackground);
                        drawable = gd;
                    }
                    else {
                        // Apply the default drawable
                        drawable = ContextCompat.getDrawable(getContext(),
                                R.drawable.background_car_wash_membership_list_item);
                    }
                }
            }

            rowView.setBackground(drawable);

            // The listener captures this row's final locals, so each row passes on its own
            // program's values.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Program... ID [" + programId + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Get the Bundle passed to the fragment
                    HashMap<String, Object> paramsMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Update the Bundle passed to the fragment to set the Program properties
                    paramsMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", programId);
                    // The argument map is changed in place, so the selected program values stay in
                    // this fragment's arguments and travel to the next screen in the same map; the
                    // description, restriction flags and colours are not passed.
                    paramsMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", programName);
                    paramsMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE", price);
                    paramsMap.put("com.albetec.SuperWash.KEY_DISCOUNT_PRICE", discountPrice);
                    paramsMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PER_MINUTE", perMinute);
                    paramsMap.put("com.albetec.SuperWash.KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
                    paramsMap.put("com.albetec.SuperWash.KEY_HIDE_PRICE", hidePrice);
                    paramsMap.put("com.albetec.SuperWash.KEY_TIME_CHARGE", timeCharge);
                    paramsMap.put("com.albetec.SuperWash.KEY_ACTIVATION_METHOD", activationMethod);
                    paramsMap.put("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID", nayaxMachineId);
                    paramsMap.put("com.albetec.SuperWash.KEY_APPLY_DISCOUNT", applyDiscount);

                    // The first test picks between two payment fragment names, and the second
                    // overrides that result for one more processor value, so one of three names is
                    // chosen from Constants.PAYMENT_PROCESSOR.
                    String paymentFragmentName = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ?
                            "CarWashServicesPaymentRealex" :
                            "CarWashServicesPaymentStripe";

                    paymentFragmentName = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ?
                            "CarWashServicesPaymentMoneris" :
                            paymentFragmentName;

                    // Call the method in TabsActivity to display the Payment Fragment
                    TabsActivity tabsActivity = (TabsActivity)getActivity();
                    // The cast requires the host activity to be TabsActivity; displayFragment
                    // receives the updated map as the next fragment's parameters.
                    tabsActivity.displayFragment(paymentFragmentName, "", false, paramsMap);
                }
            });

            // Return the newly created row view for this list item
            return rowView;
        }
    }
}
