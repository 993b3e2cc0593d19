package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

// define the app fragment class
public class CarWashFleetWashCodeFragment extends Fragment {

    Context context;

    FrameLayout frameLayout;
    ImageView barcodeImageView;
    TextView programName;
    TextView washCodeValue;
    Button finishedButton;

    /**
     * This holds the window brightness from before onStart raised it, and is written back in
     * onStop.
     */
    float currentScreenBrightness;

    /**
     * These start from the bundle arguments and are overwritten by stored values when a wash code
     * was saved earlier.
     */
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    String sWashCode;
    String sBarcodeValue;
    String sPreAuthorizationTransactionId;

    /**
     * This is non-null only while polling is active.
     */
    Timer timer;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment " + "onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload. Newer ones may call both, which just assigns the
     * same context twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment " + "onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        // Dialogs and image loads use this context. It is null after onDetach.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment " + "onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment " + "onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment " + "onViewCreated...");

        // Try retrieving the needed parameters from the stored master app content
        try {
            // Retrieve the background image parameter
            String backgroundImageUrl = AppManager.getInstance().appContent
                    .getJSONObject("styles")
                    .getString("viewBackgroundImageUrl");

            // Create an image view for the background image
            final ImageView backgroundImage = new ImageView(view.getContext());

            // Set up the frame layout for the view
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_fleet_wash_code_container);

            // Try setting the background image using the Picasso library
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String backgroundImageBlurred = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // The blur is applied when the flag is absent or exactly "Y". Any other value
                    // leaves the image sharp.
                    if (backgroundImageBlurred.isEmpty() || (!backgroundImageBlurred.isEmpty() && backgroundImageBlurred.equals("Y"))) {
                        try {
                            // Make a scaled down copy of the background image
                            Bitmap origImage = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy keeps the blur cheap, e.g. a 1080x1920
                            // image is blurred at 270x480. The int casts truncate, so a width of
                            // 1081 becomes 270.
                            Bitmap input = Bitmap.createScaledBitmap(origImage, (int) (origImage.getWidth() * 0.25), (int) (origImage.getHeight() * 0.25), false);

                            // Apply the blur to the image
                            Bitmap output = AppManager.getInstance().blurImage(input);
                            // Scaling back by 4 restores roughly the original size, e.g. 270x480
                            // back to 1080x1920. Because of the truncation it can come out a few
                            // pixels smaller, which the frame background stretches over.
                            output = Bitmap.createScaledBitmap(output, (int) (output.getWidth() * 4.0), (int) (output.getHeight() * 4.0), false);

                            // Set the background image to the newly blurred image
                            backgroundImage.setImageBitmap(output);

                            // Apply the background image to the frame layout
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError memoryError) {
                            // The two extra bitmap copies can exhaust memory on large images.
                            // Falling back to the unblurred drawable still gives the frame a
                            // background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + memoryError.getMessage() + "]");

                            // Apply the original background image to the frame layout (will not be blurred)
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        // Apply the background image to the frame layout (will not be blurred)
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });


            // Retrieve the name of the car wash fleet app logo image
            String carWashFleetAppLogoImageUrl = AppManager.getInstance().appContent
                    .getJSONObject("carwashfleet")
                    .getString("carWashLogoImageUrl");

            // Set up the car wash fleet app logo image view
            ImageView carWashFleetAppLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
            Picasso.with(context).load(carWashFleetAppLogoImageUrl).into(carWashFleetAppLogoImageView);

            // Set up the remaining view items
            programName = (TextView)view.findViewById(R.id.text_car_wash_fleet_program_name);

            // This placeholder is shown by refreshView until the web service returns a code.
            sWashCode = ".....";
            sBarcodeValue = "";
            sPreAuthorizationTransactionId = "";

            // Extract the incoming parameters
            HashMap<String, String> parameters = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // Set the local variables to the passed parameters
            if (parameters != null) {
                sCarWashServiceId = parameters.get("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID");
                sCarWashProgramId = parameters.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");
                sCarWashProgramName = parameters.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");
            }

            // Attempt to Retrieve any Stored Wash Code Parameters from Shared Preferences
            SharedPreferences carWashPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String storedWashCode = carWashPreferences.getString("com.albetec.SuperWash.KEY_WASH_CODE_FLEET", "");
            String storedBarcodeValue = carWashPreferences.getString("com.albetec.SuperWash.KEY_WASH_BARCODE_FLEET", "");
            String storedCarWashServiceId = carWashPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", "");
            String storedCarWashProgramId = carWashPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", "");
            String storedCarWashProgramName = carWashPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", "");
            String storedPreAuthorizationTransactionId = carWashPreferences.getString("com.albetec.SuperWash.KEY_TRANSACTION_ID", "");


            // If the stored wash code parameter named is available then restore the Wash Code View...
            if (!storedWashCode.isEmpty()) {
                Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Program ID [" + storedCarWashProgramId + "], Program Name [" + storedCarWashProgramName + "]");

                // Stored values win over the bundle arguments, so reopening the screen shows the
                // same code instead of requesting a new one.
                sWashCode = storedWashCode;
                sBarcodeValue = storedBarcodeValue;
                sCarWashServiceId = storedCarWashServiceId;
                sCarWashProgramId = storedCarWashProgramId;
                sCarWashProgramName = storedCarWashProgramName;
                sPreAuthorizationTransactionId = storedPreAuthorizationTransactionId;

                // If a pre-authorization transaction ID value is available then setup the Status Check Timer...
                if (!sPreAuthorizationTransactionId.isEmpty()) {
                    // This resumes polling for a transaction that was still pending when the
                    // screen was last left.
                    setupStatusCheckTimer();
                }
            }

            // Set up the remaining view items
            washCodeValue = (TextView)view.findViewById(R.id.text_car_wash_fleet_wash_code);
            barcodeImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_barcode);

            TextView instructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_instructions);

            // If the time charge parameter is set to yes then set the instructions text differently...
            if (parameters != null && parameters.get("com.albetec.SuperWash.KEY_TIME_CHARGE").equals("Y")) {
                // Time-charge programs get cashier wording. The washCodeSource check below can
                // still overwrite it.
                instructionsTextView.setText("Please have the cashier scan this code");
            }

            // Get the wash code source parameter from the stored app content
            String washCodeSource = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeSource");

            // If the wash code source parameter is set to DRB then ...
            if (!washCodeSource.isEmpty()) {
                // The comparison is exact, so an upper-case value does not match.
                if ("drb".equals(washCodeSource)) {
                    instructionsTextView.setText("Scan or enter this wash code at the kiosk");
                    // 10 dp is converted to pixels before it is used as the text size.
                    washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(10));
                }
            }

            // Setup the view button
            finishedButton = (Button)view.findViewById(R.id.button_car_wash_fleet_finished);
            // A vacuum program skips the confirmation dialog and returns to check-in at once.
            finishedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed FINISHED...");

                    // Provide some audible feedback to the user when button is selected by default
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // If the program ID that was returned indicates a vacuum then ...
                    if (sCarWashProgramId.equals("vacuum")) {
                        // Reset the stored parameters for wash code, barcode, carwash program ID and name
                        resetStoredParameters();

                        // Display the car wash fleet check-in view
                        ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                    }
                    else {
                        // Display the dialog alert indicating to the user to confirm the wash code entry
                        final AlertDialog confirmAlert = new AlertDialog.Builder(context).create();

                        // Set the dialog parameters
                        confirmAlert.setTitle("Finished Your Wash?");
                        // Confirming leads to displayNextView, which clears the stored code, so
                        // "Yes" ends this wash.
                        confirmAlert.setMessage("Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.");
                        confirmAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        confirmAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                // Advance to the next view
                                displayNextView();
                            }
                        });

                        // Display the alert dialog
                        confirmAlert.show();
                    }
                }
            });

            // Perform refresh of the view with initial values
            refreshView();

            // If no wash code is stored then invoke the web service to retrieve one
            if (storedWashCode.isEmpty()) {
                // This is called after refreshView so the placeholder is visible while the request
                // is in flight. A restored code never triggers a new request.
                getCarWashCodeFleet(sCarWashProgramId, sCarWashServiceId);
            }

            TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_thank_you);
            // This looks up the same view as instructionsTextView above.
            TextView memberInstructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_instructions);

            // Retrieve the style parameters for the car wash membership
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // If the text color parameter is an RGB value then ...
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                // Only values containing "rgb" are applied. Otherwise the layout's colors stay.
                int carWashMembershipTextRGBColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                thankYouTextView.setTextColor(carWashMembershipTextRGBColor);
                programName.setTextColor(carWashMembershipTextRGBColor);
                memberInstructionsTextView.setTextColor(carWashMembershipTextRGBColor);
                washCodeValue.setTextColor(carWashMembershipTextRGBColor);
            }
            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                // Get the RGB value for the button color
                int carWashMembershipButtonRGBColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                // Replacing the background drops the layout's own button drawable. The 8 dp
                // corners keep it rounded.
                GradientDrawable buttonShape = new GradientDrawable();
                buttonShape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonShape.setShape(GradientDrawable.RECTANGLE);
                buttonShape.setColor(carWashMembershipButtonRGBColor);

                // Update the button style
                finishedButton.setBackground(buttonShape);
            }

            // Load the slide in animations
            Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Setup the animation associated with the various elements
            carWashFleetAppLogoImageView.startAnimation(slideInTopAnimation);
            // One animation instance is shared by these three views, so they move together.
            thankYouTextView.startAnimation(slideInLeftAnimation);
            programName.startAnimation(slideInLeftAnimation);
            memberInstructionsTextView.startAnimation(slideInLeftAnimation);
            finishedButton.startAnimation(slideInBottomAnimation);
        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment " + "onStart...");

        super.onStart();

        // Access the current window layout parameters
        WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();

        // Save the current screen brightness
        currentScreenBrightness = windowLayoutParams.screenBrightness;

        // Retrieve the current app parameter for display barcode
        String displayBarcodeValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // If the current app parameter indicates the barcode should be displayed then ...
        if (!displayBarcodeValue.isEmpty() && displayBarcodeValue.equals("Y")) {
            // Set the brightness to maximum
            windowLayoutParams.screenBrightness = 1;
            // screenBrightness runs from 0 to 1, so 1 is full brightness. The earlier value was
            // kept in currentScreenBrightness for onStop.
            getActivity().getWindow().setAttributes(windowLayoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment " + "onStop...");

        super.onStop();

        // Access the current window layout parameters
        WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();

        // Reset the screen brightness to the original value
        windowLayoutParams.screenBrightness = currentScreenBrightness;
        // This writes back the value saved in onStart, which may be the platform's no-override
        // value if none was set before.
        getActivity().getWindow().setAttributes(windowLayoutParams);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment " + "onDetach...");

        // Polling ends once the fragment leaves its activity.
        super.onDetach();

        // Reset the context variable to null
        context = null;

        // Stop the status check timer
        stopStatusCheckTimer();
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Update the values of the various view items
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        // Retrieve the current app parameter for display barcode
        String displayBarcodeValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // If the current app parameter indicates the barcode should be displayed and a barcode value is available then ...
        if (context != null && !displayBarcodeValue.isEmpty() && displayBarcodeValue.equals("Y") && !sBarcodeValue.isEmpty()) {
            // Render the barcode image to the view
            String barcodeUrl = "https://www.washservice.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";
            // The image is fetched only when barcode display is on and a barcode value exists.
            Picasso.with(context).load(barcodeUrl).into(barcodeImageView);
        }

        // Determine if the pre-authorization transaction ID is available
        boolean hasTransactionId = !sPreAuthorizationTransactionId.isEmpty();

        // If the pre-authorization transaction ID is available then ...
        if (hasTransactionId) {
            // Extract the incoming parameters
            HashMap<String, String> parameters = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // If the time charge parameter is set to yes then set the button text differently...
            if (parameters != null && parameters.get("com.albetec.SuperWash.KEY_TIME_CHARGE").equals("Y")) {
                // The button text changes only while a transaction is pending. Otherwise the
                // layout's text is kept.
                finishedButton.setText("Show Phone to Cashier");
            }
            else {
                finishedButton.setText("Start Cleaning");
            }
        }

        // Set the enabled state of the finished button based on if the transaction ID is available
        finishedButton.setEnabled(hasTransactionId ? false : true);
    }

    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        // Attempt to retrieve the Shared Preferences for the application
        SharedPreferences carWashPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Set the parameter of the Shared Preferences on the editor
        SharedPreferences.Editor carWashPreferencesEditor = carWashPreferences.edit();

        // Set the stored parameters to empty strings to reset them
        carWashPreferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_CODE_FLEET", "");
        carWashPreferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_BARCODE_FLEET", "");
        carWashPreferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", "");
        carWashPreferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", "");
        carWashPreferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", "");
        carWashPreferencesEditor.putString("com.albetec.SuperWash.KEY_TRANSACTION_ID", "");
        // commit writes synchronously, so the cleared values are stored before the next fragment
        // reads them.
        carWashPreferencesEditor.commit();
    }

    private void displayWashCodeErrorAlert(String errorText) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorText + "]");

        // Determine the context to be used with the dialog alert
        if (context == null && getActivity() == null) {
            return;
        }
        Context alertContext = (context != null) ? context : ((getActivity() == null) ? (Context)AppManager.getInstance() : getActivity());

        // Display the dialog alert indicating the wash code error to the user
        final AlertDialog washCodeErrorAlert = new AlertDialog.Builder(alertContext).create();

        // Set the dialog parameters
        washCodeErrorAlert.setTitle("Oops!");
        washCodeErrorAlert.setMessage(errorText);
        washCodeErrorAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                // Automatically display the car wash check-in fragment to reset the flow
                ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
            }
        });
        washCodeErrorAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                // Invoke the native app to call the support number
                callSupport();
            }
        });

        // Display the alert dialog
        washCodeErrorAlert.show();
    }

    private void callSupport() {
        Log.i("INFO", "Call Support...");

        // Invoke a native app to call the support number
        Intent callSupportIntent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens the dialer with the number filled in. It does not place the call.
        callSupportIntent.setData(Uri.parse("tel:555-010-0199"));
        startActivity(callSupportIntent);
    }

    /**
     * Only one timer is ever created. A second call while one exists does nothing, so restoring
     * stored state and a fresh response cannot double the polling.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        // Set up the timer if not already setup...
        if (timer == null) {
            // Instantiate a timer instance
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the timer's own thread, not the UI thread. View updates from
                    // the result are moved to the UI thread in processTransactionStatusUpdate.
                    getTransactionStatus();
                }
            };

            // The first poll is after 1.5 seconds, then one every 1.5 seconds until
            // stopStatusCheckTimer cancels it.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        // Stop the timer if previously setup...
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so it is dropped here and
            // setupStatusCheckTimer builds a new one if polling is needed later.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Nothing happens once the fragment has no activity.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // Attempt to access the UI thread so that updates to the views will be effective
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // Only "Y" ends the wait. Any other status, or a missing key, leaves the timer
                    // polling.
                    if (timer != null && jsonResponse.optString("transactionComplete").equals("Y")) {
                        // Format the details of the transaction (currently only using the total amount parameter)
                        String fleetChargeText = jsonResponse.optString("totalAmount");
                        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
                        String alertMessage = "Your company's fleet account has been charged " + currencySymbol + fleetChargeText + " for your total wash time. Thank you for your visit!";

                        // Display the dialog alert indicating to the user that the transaction has completed
                        final AlertDialog transactionCompleteAlert = new AlertDialog.Builder(context).create();

                        // Set the dialog parameters
                        transactionCompleteAlert.setTitle("Transaction Complete!");
                        transactionCompleteAlert.setMessage(alertMessage);
                        transactionCompleteAlert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Reset the state of the app parameters
                                dialogInterface.dismiss();
                                displayNextView();
                            }
                        });
                        transactionCompleteAlert.show();

                        // Stop the status check timer
                        stopStatusCheckTimer();

                        // Reset the finished button text and enabled state
                        finishedButton.setText("Finished");
                        // This re-enables the button that refreshView disabled while the
                        // transaction ID was set.
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    private void displayNextView() {
        // Clearing first means the check-in screen and any later wash code screen start without a
        // stored code.
        Log.i("INFO", "Display Next View");

        // Reset the stored parameters for wash code, barcode, carwash program ID and name
        resetStoredParameters();

        // Display the car wash fleet check-in view
        ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
    }


    // Invoke Web Service to set the JSON Object Response to the listener...
    private void getCarWashCodeFleet(String programId, String serviceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        // Retrieve the shared preferences to access the necessary parameters
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Retrieve the user's email address
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        // Get the date for use in the web service call
        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // Only the device's local date is sent as localtime, with no time of day.
        String localTimeStr = simpleDateFormatter.format(new Date());

        // Retrieve the incoming parameters
        HashMap<String, String> parameters = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String preAuthorizationAmount = parameters.get("com.albetec.SuperWash.KEY_PRE_AUTHORIZATION_AMOUNT");

        // Define the web service URL containing the parameters to be received in the JSON Object response
        String webServiceURL = "https://www.washservice.example/ws/mobile/getcarwashcodefleet.php"
                + "?appid=" + "YOUR_APP_ID"
                + "&locationid=" + sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "")
                + "&email=" + Uri.encode(emailAddress)
                + "&programid=" + programId
                + "&serviceid=" + serviceId
                + "&localtime=" + localTimeStr
                + "&preauthamount=" + preAuthorizationAmount;

        // Define the listener for a valid JSON Object response
        final Response.Listener webServiceResponseListener = new Response.Listener <JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Fleet) = [" + jsonResponse.toString() + "]");

                // A missing key (error, errorMessage, washCode, barcodeValue or transactionId)
                // throws JSONException and is only logged. No alert is shown, nothing is saved and
                // the placeholder stays.
                try {
                    // Determine if the web service response indicates and error
                    boolean isError = jsonResponse.getBoolean("error");

                    // If an error is detected in the response then ...
                    if (isError) {
                        // Get the error message from the JSON Object
                        String errorMessage = jsonResponse.getString("errorMessage");

                        // Display the error alert associated with the wash code
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        // Get the wash code, barcode value and transaction ID from the JSON Object
                        final String washCodeStrValue = jsonResponse.getString("washCode");
                        final String barcodeStrValue = jsonResponse.getString("barcodeValue");
                        final String transactionIdStrValue = jsonResponse.getString("transactionId");

                        // Attempt to access the UI thread so that updates to the views will be effective
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCodeStrValue + "], Barcode Value [" + barcodeStrValue + "], Transaction ID [" + transactionIdStrValue + "]");

                                    // Set the local values and refresh the view to display the new values
                                    sWashCode = washCodeStrValue;
                                    sBarcodeValue = barcodeStrValue;
                                    sPreAuthorizationTransactionId = transactionIdStrValue;
                                    refreshView();
                                }
                            });
                        }
                        else {
                            // Without an activity the fields are still updated, so the values can
                            // be persisted below.
                            Log.i("INFO", "Update Wash Code Value [" + washCodeStrValue + "], Barcode Value [" + barcodeStrValue + "]");

                            // Set the local values and refresh the view to display the new values
                            sWashCode = washCodeStrValue;
                            sBarcodeValue = barcodeStrValue;
                            sPreAuthorizationTransactionId = transactionIdStrValue;
                            refreshView();
                        }

                        // If the pre-authorization transaction ID is available then setup the Status Check Timer ...
                        if (!sPreAuthorizationTransactionId.isEmpty() && getActivity() != null) {
                            // Polling starts only when the service returned a non-empty
                            // transaction ID. Otherwise the finished button stays enabled.
                            setupStatusCheckTimer();
                        }

                        // Get the shared preferences to store the wash code
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                        prefsEditor.putString("com.albetec.SuperWash.KEY_WASH_CODE_FLEET", washCodeStrValue);
                        prefsEditor.putString("com.albetec.SuperWash.KEY_WASH_BARCODE_FLEET", barcodeStrValue);
                        prefsEditor.putString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        prefsEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        prefsEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        prefsEditor.putString("com.albetec.SuperWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);

                        // If the program ID is not that of the vacuum then ...
                        if (!sCarWashProgramId.equals("vacuum")) {
                            // Increment the value of the Yelp review prompt interaction counter
                            int yelpInteractionCount = sharedPreferences.getInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            // Only non-vacuum codes count toward the review prompt, each
                            // successful response adding one.
                            prefsEditor.putInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpInteractionCount + 1);
                        }

                        // The values are saved so the next creation of this fragment restores this
                        // code and transaction instead of asking the server again.
                        prefsEditor.commit();
                    }
                }
                catch (JSONException jsonException) {
                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                }
            }
        };

        // Define the listener for an invalid JSON Object response
        final Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Fleet)... Error Message [" + volleyError.getMessage() + "]");

                // This one message covers every network, timeout or parse failure of the request.
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";

                // Display the error alert associated with the wash code
                displayWashCodeErrorAlert(errorMessage);
            }
        };


        // Create a request for a JSON Object response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, null, webServiceResponseListener, webServiceErrorListener);
        // Caching is off so every call reaches the server rather than reusing an earlier response.
        jsonObjectRequest.setShouldCache(false);
        // With a negative retry count Volley makes no second attempt after a failure.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through the singleton and add the JSON request to the queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }

    // Invoke Web Service
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // Define the web service URL for the service call
        String webServiceURL = "https://www.washservice.example/ws/exacta/gettransactionstatus.php";

        // Define the parameters to be passed to the external web service
        Map<String, String> postParameters = new HashMap<String, String>();
        // The ID is read on each tick and sent as the JSON body. A non-null body makes this
        // JsonObjectRequest constructor send a POST.
        postParameters.put("id", sPreAuthorizationTransactionId);

        // Define the listener for a valid JSON Object response
        final Response.Listener webServiceResponseListener = new Response.Listener <JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                processTransactionStatusUpdate(jsonResponse);
            }
        };

        // Define the listener for an invalid JSON Object response
        final Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors are only logged, and the timer keeps polling.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        // Create a request for a JSON Object response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, new JSONObject(postParameters), webServiceResponseListener, webServiceErrorListener);
        jsonObjectRequest.setShouldCache(false);
        // This uses the same no-retry policy. The next timer tick serves as the retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through the singleton and add the JSON request to the queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParameters.toString() + "]");
    }

}
