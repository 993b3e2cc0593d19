/*
 * Shows the car wash services offered at the customer's chosen location and sends the customer's
 * choice on to the next screen. onViewCreated styles the screen, loading a background (optionally
 * blurred) and a logo through Picasso, and showing the location name, then calls
 * getCarWashServices. That method queues an uncached Volley GET tagged with this fragment. Its
 * response listener stores the array and calls refreshCarWashServices, which turns each entry into
 * a CarWashServiceItem and binds CarWashServiceItemArrayAdapter. Tapping a row, or receiving
 * exactly one service, runs processWashServiceSelection, which writes the choice into the
 * parameters map from the fragment arguments and asks TabsActivity to show a dialog, the
 * restrictions screen, program selection or payment.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
 * Implements the Car Wash Services Select Service Fragment for the Car Wash Services Tab.
 */
public class CarWashServicesSelectServiceFragment extends Fragment
{
    // Context of Application Activity
    Context context;

    /**
     * Container that receives the loaded background image. onViewCreated assigns it before
     * starting the Picasso load, because the load callback reads it.
     */
    FrameLayout frameLayout;
    /**
     * Status text shown in place of the list while loading, after a request error, or when no
     * services come back. Its visibility is always toggled opposite to listView.
     */
    TextView infoMessage;
    /**
     * The list of services. getCarWashServices hides it before the request, and the response
     * listener and refreshCarWashServices decide whether it shows.
     */
    ListView listView;

    /**
     * Raw array from the last successful web service response. It stays null until then, and
     * refreshCarWashServices reads this field rather than taking an argument.
     */
    JSONArray jsonCarWashServices;
    /**
     * Backing list handed to the adapter. refreshCarWashServices clears and refills this same
     * instance on each response.
     */
    ArrayList<CarWashServiceItem> services = new ArrayList<CarWashServiceItem>();

    /**
     * Both attach overloads store the host through onAttachToContext, so context is set whichever
     * overload the platform calls.
     */
    @Override
    public void onAttach (Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * The Activity overload covers platform levels that only deliver onAttach(Activity).
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach (Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * The only place that sets context. onDetach sets it back to null, so code that runs after
     * detach sees null.
     */
    private void onAttachToContext (Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate (Bundle bundle)
    {
        super.onCreate(bundle);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onCreate...");
    }

    /**
     * attachToRoot is false because the framework adds the returned view to viewGroup itself.
     */
    @Override
    public View onCreateView (LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onCreateView...");

        View view = layoutInflater.inflate(R.layout.fragment_car_wash_services_select_service, viewGroup, false);

        return view;
    }

    /**
     * Runs with the view inflated in onCreateView. Required keys read with getJSONObject or
     * getString throw JSONException when absent. That skips every remaining setup step, including
     * the service request and the animations, and only logs.
     */
    public void onViewCreated (final View view, Bundle bundle)
    {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onViewCreated...");

        try
        {
            // Load the background image from the URL specified in the JSON App Content File for the "viewBackgroundImageUrl" parameter.
            //
            String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Off-screen ImageView used only as Picasso's target. It is never added to the layout;
            // its drawable is copied onto the container background instead.
            final ImageView imageView = new ImageView(view.getContext());

            // Must be assigned before the load below, since the asynchronous callback uses
            // frameLayout.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_select_service_container);

            // The load is asynchronous: the rest of onViewCreated runs at once, and the background
            // appears only when onSuccess fires.
            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(imageView,
                    new Callback() {
                        @Override
                        public void onSuccess ()
                        {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                            // optString returns an empty string for a missing key, so an absent
                            // setting takes the blur branch.
                            String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            // Blur happens when the setting is empty or exactly "Y". Any other
                            // value, such as "N", shows the image as loaded.
                            if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y")))
                            {
                                try
                                {
                                    // The background image is blurred, so scale it down, blur it and then scale up:
                                    //
                                    //   1.  Scale the image down to 25% of the width and height of the actual image (without filtering).
                                    //   2.  Blur the scaled down image.
                                    //   3.  Scale the result back up by a factor of 4 for display.
                                    //
                                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                    // Picasso has put a BitmapDrawable into imageView by the time
                                    // onSuccess runs, so the cast reads the loaded bitmap.
                                    int width = bitmap.getWidth(), height = bitmap.getHeight();

                                    // Quarter size, truncated by the int cast. A 1200x800 image
                                    // becomes 300x200, and a width of 1001 becomes 250.
                                    int newWidth = (int) (width * 0.25), newHeight = (int) (height * 0.25);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                                    // Blurring the reduced bitmap touches about one sixteenth of
                                    // the original pixel count.
                                    bitmap = AppManager.getInstance().blurImage(bitmap);

                                    width = bitmap.getWidth();
                                    height = bitmap.getHeight();

                                    // Scaling by 4 brings the size back near the original. 300x200
                                    // returns to 1200x800, but a truncated 250 returns as 1000,
                                    // not 1001. Filtering is off in both scale steps.
                                    newWidth = (int) (width * 4.0);
                                    newHeight = (int) (height * 4.0);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

                                    // The processed bitmap is placed in the holder view so its
                                    // drawable can be reused as the background.
                                    imageView.setImageBitmap(bitmap);
                                    frameLayout.setBackground(imageView.getDrawable());
                                }
                                catch (OutOfMemoryError e)
                                {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                    // imageView still holds Picasso's unprocessed image here,
                                    // because setImageBitmap runs only after every scaling and
                                    // blur step succeeds. The unblurred image is shown instead.
                                    frameLayout.setBackground(imageView.getDrawable());
                                }
                            }
                            else
                                frameLayout.setBackground(imageView.getDrawable());
                        }

                        @Override
                        public void onError ()
                        {
                            // On failure the container keeps whatever background the layout
                            // defines. Nothing else waits on this load.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            // Load the app logo image from the URL specified in the JSON App Content File for the "carWashLogoImageUrl" parameter (NOTE: this is loaded in the
            // common Car Wash Services JSON Object vs. within the given tab).
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
            // The logo URL comes from the shared "carwashservices" object rather than from
            // "styles". A missing key throws JSONException and ends setup.
            ImageView imgCarWashAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);

            // Load the app logo image and display the image on the app logo ImageView.
            //
            Picasso.with(context).load(carWashLogoImageUrl).into(imgCarWashAppLogo);

            // Get the Location Name...
            Bundle parametersBundle = getArguments();

            // The arguments carry a HashMap under BUNDLE_PARAMETERS_MAP.
            // processWashServiceSelection later adds the selection to this map and passes it to
            // the next fragment.
            HashMap<String, String> paramsMap = (HashMap<String, String>) parametersBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
            String locationName = paramsMap.get("com.albetec.SuperWash.KEY_LOCATION_NAME");

            TextView locationNameTextView = (TextView) view.findViewById(R.id.text_car_wash_services_location_name);
            locationNameTextView.setText(locationName);

            // Only display the Location Name if there is more than one location.
            boolean hasMultipleLocations = (AppManager.getInstance().appContent.optJSONArray("locations").length() > 1) ? true : false;
            // With zero or one location the name is GONE, so it takes no space. With two or more
            // locations it is VISIBLE.
            locationNameTextView.setVisibility(hasMultipleLocations ? View.VISIBLE : View.GONE);

            // Both views must be assigned before getCarWashServices, which immediately toggles
            // their visibility and whose listeners use them later.
            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_services_select_service_info_message);
            listView = (ListView) view.findViewById(R.id.listview_car_wash_services);
            getCarWashServices();

            TextView serviceQuestionTextView = (TextView) view.findViewById(R.id.text_car_wash_services_service_question);

            //  Apply text HTML color defined in the app content JSON object if there is one defined.
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            // Only values containing "rgb" are converted, for example an "rgb(...)" string. Empty
            // or other formats keep the layout's text colors.
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0)
            {
                // One parsed color is applied to both the question text and the location name.
                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                serviceQuestionTextView.setTextColor(color);
                locationNameTextView.setTextColor(color);
            }

            // Setup the Slide In Top Fade In animation for the app logo image.
            //
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);

            // Setup the Slide In Left Fade In animation for the Location Name and select service text views.
            final Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);

            // Setup the Slide In Bottom Fade In animation for the car wash services list.
            final Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // A fresh lookup of the same list view, used here only to start its entry animation.
            ListView listView = (ListView) view.findViewById(R.id.listview_car_wash_services);

            // Apply the animations we defined above to the appropriate views.
            //
            imgCarWashAppLogo.startAnimation(slideInTopFadeInAnimation);
            // The location name and the question share one Animation instance, so they slide in
            // together.
            locationNameTextView.startAnimation(slideInLeftFadeInAnimation);
            serviceQuestionTextView.startAnimation(slideInLeftFadeInAnimation);
            listView.startAnimation(slideInBottomFadeInAnimation);
        }
        catch (JSONException e)
        {
            // Logs the failure and leaves the rest of the screen unset up. Nothing is retried.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart ()
    {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop ()
    {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach ()
    {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onDetach...");

        // Cancels every request tagged with this fragment by getCarWashServices, so Volley does
        // not deliver responses to listeners that touch views after detach.
        AppManager.getInstance().httpRequestQueue.cancelAll(this);
        super.onDetach();
        // Cleared after super.onDetach, matching the assignment in onAttachToContext.
        context = null;
    }

    /**
     * Rebuilds services from jsonCarWashServices and binds a new adapter. It is called only from
     * the response listener, after that listener has stored the array and made the list visible.
     */
    private void refreshCarWashServices ()
    {
        Log.i("INFO", "Refresh Car Wash Services...");

        services.clear();

        // One CarWashServiceItem per array element, in server order, which is also the row order.
        for (int i = 0; i < this.jsonCarWashServices.length(); i++)
        {
            JSONObject jsonService = this.jsonCarWashServices.optJSONObject(i);

            // optString gives an empty string for a missing key, so every stored field is a
            // non-null String. Flags are compared later against "Y".
            String serviceId = jsonService.optString("serviceId");
            String serviceName = jsonService.optString("serviceName");
            String checkRestrictions = jsonService.optString("checkRestrictions");
            String comingSoon = jsonService.optString("comingSoon");
            String programId = jsonService.optString("programId");
            String programName = jsonService.optString("programName");
            String programCount = jsonService.optString("programCount");
            String price = jsonService.optString("price");
            String discountPrice = jsonService.optString("discountPrice");
            String perMinute = jsonService.optString("perMinute");
            String preAuthorizationAmount = jsonService.optString("preAuthorizationAmount");
            String hidePrice = jsonService.optString("hidePrice");
            String timeCharge = jsonService.optString("timeCharge");
            String activationMethod = jsonService.optString("activationMethod");
            String nayaxMachineId = jsonService.optString("nayaxMachineId");
            String applyDiscount = jsonService.optString("applyDiscount");

            // Arguments are passed positionally and are all Strings, so their order must match the
            // constructor exactly.
            CarWashServiceItem carWashServiceItem = new CarWashServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName,
                programCount, price, discountPrice, perMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId, applyDiscount);

            services.add(carWashServiceItem);
        }

        // Optimization...  If there is only one service, then select it immediately
        //      since the customer has no real choice...
        //
        if (services.size() == 1)
            processWashServiceSelection(services.get(0));

        // The adapter is bound even when a single service has already triggered navigation, so
        // that one row still appears in the list.
        CarWashServiceItemArrayAdapter adapter = new CarWashServiceItemArrayAdapter(context, R.layout.list_row_car_wash_service_item, services);
        listView.setAdapter(adapter);
        // A new adapter is built on each refresh around the same services list instance.
        adapter.notifyDataSetChanged();

        if (services.isEmpty())
        {
            // An empty response hides the list again and reuses infoMessage, which the response
            // listener had just hidden.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);

            infoMessage.setText("No Services Available");
        }
    }

    /**
     * Stores the chosen service id and routes on the item's flags. "Y" in comingSoon shows a
     * dialog, and that check wins over restrictions. Otherwise checkRestrictions "Y" opens the
     * restrictions screen. Otherwise the program count picks either program selection or payment.
     */
    private void processWashServiceSelection (CarWashServiceItem serviceItem)
    {
        Log.i("INFO", "Process Wash Service Selection... Service ID [" + serviceItem.getServiceId() + "]");

        final String serviceId = serviceItem.getServiceId();
        final String serviceName = serviceItem.getServiceName();
        final String checkRestrictions = serviceItem.getCheckRestrictions();
        final String comingSoon = serviceItem.getComingSoon();
        final String programId = serviceItem.getProgramId();
        final String programName = serviceItem.getProgramName();
        final String programPrice = serviceItem.getPrice();
        final String discountPrice = serviceItem.getDiscountPrice();
        final String perMinutePricing = serviceItem.getPerMinute();
        final String preAuthorizationAmount = serviceItem.getPreAuthorizationAmount();
        final String hidePrice = serviceItem.getHidePrice();
        final String timeCharge = serviceItem.getTimeCharge();
        final String programCount = serviceItem.getProgramCount();
        final String activationMethod = serviceItem.getActivationMethod();
        final String nayaxMachineId = serviceItem.getNayaxMachineId();
        final String applyDiscount = serviceItem.getApplyDiscount();

        // Uses the same arguments map that onViewCreated read, so changes here travel with the map
        // to the next fragment.
        Bundle parametersBundle = getArguments();

        // Set service selection in the Parameters Map...
        HashMap<String, String> paramsMap = (HashMap<String, String>) parametersBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        // The id is stored even for a coming-soon service, where no navigation follows.
        paramsMap.put("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", serviceId);

        // Flags match only the exact string "Y". "y" or an empty value count as not set.
        if (comingSoon.equals("Y"))
        {
            // Display a dialog message to the customer indicating that this service is coming soon.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

            alertDialog.setTitle("Coming Soon!");
            // Shows the service name inside quotes. The neutral OK button only dismisses the
            // dialog.
            alertDialog.setMessage("The \"" + serviceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                {
                    public void onClick (DialogInterface dialogInterface, int i)
                    {
                        // Dismissing leaves the customer on this list.
                        dialogInterface.dismiss();
                    }
                });

            alertDialog.show();
        }
        else if (checkRestrictions.equals("Y"))
        {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesRestrictions", "", false, paramsMap);
        }
        else
        {
            // The count is text parsed here. "3" goes to program selection, while "1" or "0" go
            // straight to payment with this item's single program.
            if (Integer.valueOf(programCount) > 1)
            {
                // Process program selection...
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectProgram", "", false, paramsMap);
            }
            else
            {
                // There is only one program available for this service, so we launch the payment page to collect/confirm payment information.
                paramsMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", programId);
                // Copies the single program's details into the map so the payment fragment gets
                // them without another lookup. The program id is stored just above.
                paramsMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", programName);
                paramsMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE", programPrice);
                paramsMap.put("com.albetec.SuperWash.KEY_DISCOUNT_PRICE", discountPrice);
                paramsMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PER_MINUTE", perMinutePricing);
                paramsMap.put("com.albetec.SuperWash.KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
                paramsMap.put("com.albetec.SuperWash.KEY_HIDE_PRICE", hidePrice);
                paramsMap.put("com.albetec.SuperWash.KEY_TIME_CHARGE", timeCharge);
                paramsMap.put("com.albetec.SuperWash.KEY_ACTIVATION_METHOD", activationMethod);
                paramsMap.put("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID", nayaxMachineId);
                paramsMap.put("com.albetec.SuperWash.KEY_APPLY_DISCOUNT", applyDiscount);

                // Two-step choice. The first comparison picks between two fragment ids, and the
                // second overrides the result when PAYMENT_PROCESSOR equals the other checked
                // constant. A processor matching neither constant ends on the default id.
                String paymentFragmentId = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ? "CarWashServicesPaymentRealex" : "CarWashServicesPaymentStripe";
                paymentFragmentId = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ? "CarWashServicesPaymentMoneris" : paymentFragmentId;
                ((TabsActivity) getActivity()).displayFragment(paymentFragmentId, "", false, paramsMap);
            }
        }
    }

    /**
     * Shows "Loading...", builds the request URL from the stored location id, and queues a GET on
     * the shared Volley queue. The listeners swap between list and status text.
     */
    private void getCarWashServices ()
    {
        Log.i("INFO", "Get Car Wash Services...");

        // Get the selected location id, to then kick off processing to retrieve
        // the car wash service items from the web service.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);

        infoMessage.setText("Loading...");

        // Location id read from private shared preferences. If it was never saved, the default
        // empty string is still appended to the request.
        String locationId = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        // The location id is appended as the final query parameter.
        final String URL = "https://api.carwash-vendor.example/ws/mobile/getcarwashservicespurchase.php?appid=YOUR_APP_ID&locationid=" + locationId;

        Response.Listener<JSONArray> myResponseListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse (JSONArray jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Services) = [" + jsonResponse.toString() + "]");
                // Stored first because refreshCarWashServices reads the field, not the listener
                // argument.
                jsonCarWashServices = jsonResponse;

                // The list is shown before the refresh. refreshCarWashServices hides it again if
                // the array is empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashServices();
            }
        };

        Response.ErrorListener myResponseErrorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse (VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services)... Error Message [" + error.getMessage() + "]");

                // The list stays hidden, as set before the request, and this text replaces
                // "Loading...". Nothing retries the request.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // Queue the request without caching the response.
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.GET, URL, null, myResponseListener, myResponseErrorListener);
        // Caching is off, so each call reaches the server and shows current services.
        jsObjRequest.setShouldCache(false);
        // This tag lets onDetach cancel the request through cancelAll(this).
        jsObjRequest.setTag(this);
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
    }

    /**
     * Inner class, so each row's click handler can call the enclosing fragment's
     * processWashServiceSelection. It styles every row from the item flags and appContent.
     */
    public class CarWashServiceItemArrayAdapter extends ArrayAdapter<CarWashServiceItem>
    {
        /**
         * The context passed at construction, which refreshCarWashServices supplies as the
         * fragment's context. It is used for inflating rows and loading drawables.
         */
        private final Context context;
        private final int resourceId;
        private final List<CarWashServiceItem> values;

        public CarWashServiceItemArrayAdapter (Context context, int resourceID, List<CarWashServiceItem> values)
        {
            super(context, resourceID, values);
            this.context = context;
            this.resourceId = resourceID;
            this.values = values;
        }

        @Override
        public View getView (final int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated for every call and convertView is ignored, so no state
            // carries over between recycled positions.
            final View rowView = inflater.inflate(resourceId, parent, false);
            final CarWashServiceItem carWashServiceItem = values.get(position);

            String serviceId = carWashServiceItem.getServiceId();
            String serviceName = carWashServiceItem.getServiceName();
            String checkRestrictions = carWashServiceItem.getCheckRestrictions();
            String comingSoon = carWashServiceItem.getComingSoon();
            String programId = carWashServiceItem.getProgramId();
            String programName = carWashServiceItem.getProgramName();
            String programCount = carWashServiceItem.getProgramCount();
            String price = carWashServiceItem.getPrice();
            String discountPrice = carWashServiceItem.getDiscountPrice();
            String perMinute = carWashServiceItem.getPerMinute();
            String preAuthorizationAmount = carWashServiceItem.getPreAuthorizationAmount();
            String hidePrice = carWashServiceItem.getHidePrice();
            String activationMethod = carWashServiceItem.getActivationMethod();
            String nayaxMachineId = carWashServiceItem.getNayaxMachineId();
            String applyDiscount = carWashServiceItem.getApplyDiscount();

            Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + serviceId + "], Service Name [" + serviceName + "], Check Restrictions ["
                + checkRestrictions + "], Coming Soon [" + comingSoon + "], Program ID [" + programId + "], Program Name [" + programName + "], Program Count ["
                + programCount + "], Price [" + price + "], Activation Method [" + activationMethod + "], Nayax ID [" + nayaxMachineId + "], Pre Authorization Amount ["
                + preAuthorizationAmount + "]");

            // Get our text fields that have been defined within the RowView to set the values
            // that we retrieved from the response...
            //
            TextView txtServiceName = (TextView) rowView.findViewById(R.id.text_car_wash_item_name);
            txtServiceName.setText(serviceName);

            TextView txtCarWashPrice = (TextView) rowView.findViewById(R.id.text_car_wash_item_price);

            // Requires an "app" object in appContent. The currency symbol is an empty string when
            // its key is absent.
            JSONObject jsonObjApp = AppManager.getInstance().appContent.optJSONObject("app");
            String currSymbol = jsonObjApp.optString("currencySymbol");

            // If we have multiple programs defined, display "Multiple options", else we display either
            // the regular price, per minute pricing (if turned on) or discounted price (if turned on).
            //
            String priceDescription;
            // Example with symbol "$": applyDiscount "Y", price "10.00" and discountPrice "8.00"
            // give "$8 (Regular Price $10)". With perMinute "Y" and price "0.50", the text is
            // "$0.50 per minute", because replace removes only the literal ".00".
            if (Integer.valueOf(programCount) > 1)
                priceDescription = "Multiple options";
            else
            {
                // A discount shows only when the flag is "Y" and the two strings differ. "10.00"
                // and "10.00" fall through to regular or per-minute text, while "10.00" and "10"
                // count as different.
                if (applyDiscount.equals("Y") && !price.equals(discountPrice))
                    priceDescription = currSymbol + discountPrice.replace(".00", "") + " (Regular Price " + currSymbol + price.replace(".00", "") + ")";
                else
                    priceDescription = (perMinute.equals("Y")) ? currSymbol + price.replace(".00", "") + " per minute" : currSymbol + price.replace(".00", "");
            }

            txtCarWashPrice.setText(priceDescription);
            // hidePrice "Y" removes the price from the layout. The text is still computed
            // beforehand.
            txtCarWashPrice.setVisibility((hidePrice.equals("Y")) ? View.GONE : View.VISIBLE);

            // Row chevron, tinted to white just below whatever the drawable's own color is.
            ImageView imageRowChervon = (ImageView) rowView.findViewById(R.id.image_car_wash_item_row_chevron);

            // Tint the row chevron white.
            imageRowChervon.setColorFilter(Color.rgb(255, 255, 255));

            // Apply button color defined in the app content JSON object if there is one defined.
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Set the background of the row: disabled if coming soon, else the color from the JSON object, or the default background.
            Drawable buttonBackgroundColorDrawable;
            // Coming-soon rows get the disabled background even when a color is configured. They
            // stay clickable, and processWashServiceSelection answers the tap with the dialog.
            if (comingSoon.equals("Y"))
            {
                buttonBackgroundColorDrawable = ContextCompat.getDrawable(context, R.drawable.background_car_wash_membership_list_item_disabled);
            }
            else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0)
            {
                // Convert the rgb(...) color value into a color and use it for a rounded rectangle drawable.
                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable selectDrawable = new GradientDrawable();
                // 8 dp is converted to pixels so the corner rounding looks the same across screen
                // densities.
                selectDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                selectDrawable.setShape(GradientDrawable.RECTANGLE);
                selectDrawable.setColor(color);
                buttonBackgroundColorDrawable = selectDrawable;
            }
            else
                buttonBackgroundColorDrawable = ContextCompat.getDrawable(context, R.drawable.background_car_wash_membership_list_item);

            // Each row gets its own drawable instance from one of the three branches.
            rowView.setBackground(buttonBackgroundColorDrawable);

            // Note:  A new view is inflated for EACH item within the adapter; a ViewHolder could be used
            // instead if efficiency becomes a concern for large lists.
            //

            rowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick (View view)
                    {
                        // carWashServiceItem is captured per row, so each listener acts on the
                        // item at its own position.
                        Log.i("INFO", "Selected Service... ID [" + carWashServiceItem.getServiceId() + "]");

                        //Play predefined system click sound.
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Runs the same routing as the single-service shortcut in
                        // refreshCarWashServices.
                        processWashServiceSelection(carWashServiceItem);
                    }
                });

            return rowView;
        }
    }

    /**
     * Holder for one service's values, kept as the strings read from JSON. It has no setters, so
     * the values are fixed at construction, and callers interpret the "Y" flags and numeric text.
     */
    public class CarWashServiceItem
    {
        // Car Wash Service ID
        private String serviceId;

        // Car Wash Service Name
        private String serviceName;

        /**
         * checkRestrictions, comingSoon, perMinute, hidePrice and applyDiscount are compared
         * against "Y" by callers. programCount is parsed with Integer.valueOf, and prices are
         * shown as text.
         */
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        private String programCount;
        private String price;
        private String discountPrice;
        private String perMinute;
        private String preAuthorizationAmount;
        private String hidePrice;
        private String timeCharge;
        private String activationMethod;
        private String nayaxMachineId;
        private String applyDiscount;

        /**
         * Every parameter is a String, so two swapped arguments compile without complaint. The
         * call in refreshCarWashServices must keep this order.
         */
        public CarWashServiceItem (String serviceId, String serviceName, String checkRestrictions, String comingSoon,
            String programId, String programName, String programCount, String price, String discountPrice, String perMinute,
            String preAuthorizationAmount, String hidePrice, String timeCharge, String activationMethod, String nayaxMachineId, String applyDiscount)
        {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;
            this.programId = programId;
            this.programName = programName;
            this.programCount = programCount;
            this.price = price;
            this.discountPrice = discountPrice;
            this.perMinute = perMinute;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.hidePrice = hidePrice;
            this.timeCharge = timeCharge;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.applyDiscount = applyDiscount;
        }

        /**
         * Like every getter here, it returns the stored value unchanged. That value may be an
         * empty string when the JSON lacked the key.
         */
        public String getServiceId ()
        {
            return serviceId;
        }

        public String getServiceName ()
        {
            return serviceName;
        }

        public String getCheckRestrictions ()
        {
            return checkRestrictions;
        }

        public String getComingSoon ()
        {
            return comingSoon;
        }

        public String getProgramId ()
        {
            return programId;
        }

        public String getProgramName ()
        {
            return programName;
        }

        /**
         * Returned as text. processWashServiceSelection and getView both parse it with
         * Integer.valueOf.
         */
        public String getProgramCount ()
        {
            return programCount;
        }

        public String getPrice ()
        {
            return price;
        }

        public String getDiscountPrice ()
        {
            return discountPrice;
        }

        public String getPerMinute()
        {
            return perMinute;
        }

        public String getPreAuthorizationAmount()
        {
            return preAuthorizationAmount;
        }

        public String getHidePrice()
        {
            return hidePrice;
        }

        /**
         * Used only when forwarding a single-program selection under KEY_TIME_CHARGE. The row
         * display does not read it.
         */
        public String getTimeCharge ()
        {
            return timeCharge;
        }

        public String getActivationMethod ()
        {
            return activationMethod;
        }

        public String getNayaxMachineId ()
        {
            return nayaxMachineId;
        }

        /**
         * Combined with a comparison of price and discountPrice in getView to decide whether the
         * discounted text is shown.
         */
        public String getApplyDiscount ()
        {
            return applyDiscount;
        }
    }

}
