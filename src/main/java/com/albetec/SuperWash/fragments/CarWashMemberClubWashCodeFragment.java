/*
 * Shows a member's car wash code, taken from shared preferences when one was already issued,
 * otherwise requested from a web service using the program and service ids passed in the fragment
 * arguments. A received code, barcode value and pre-authorization transaction id are held in
 * fields, drawn by refreshView and saved to preferences so reopening the screen restores them.
 * While a transaction id is present, a Timer polls the transaction status every 1.5 seconds; a
 * completed response shows a dialog, stops polling and re-enables the finish button. Finishing
 * clears the stored values and asks the hosting TabsActivity to show the summary fragment. Screen
 * brightness is raised while the fragment is started if barcodes are displayed, and put back on
 * stop.
 */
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state is shared between lifecycle callbacks, Volley response listeners and the status-check
 * timer, so every field here may be read or written from more than one of those paths.
 */
public class CarWashMemberClubWashCodeFragment extends Fragment {

    /**
     * Set by whichever onAttach overload the platform calls and set back to null in onDetach; the
     * dialogs built later use this field as their context.
     */
    Context context;
    /**
     * Captured in onStart before any change and written back in onStop.
     */
    float currentScreenBrightness;

    Button finishedButton;

    FrameLayout frameLayout;
    TextView programName;
    TextView washCodeValue;
    ImageView barcodeImageView;

    /**
     * Non-null only while polling. setupStatusCheckTimer treats null as "not running", so repeated
     * calls never start a second poller, and processTransactionStatusUpdate checks it so responses
     * that arrive after polling stopped are ignored.
     */
    Timer timer;

    /**
     * sWashCode starts as the "....." placeholder until a code is known; an empty sBarcodeValue
     * means no barcode image is loaded; an empty sPreAuthorizationTransactionId means no polling
     * and an enabled finish button.
     */
    String sWashCode;
    String sBarcodeValue;
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    String sPreAuthorizationTransactionId;

    @Override
    public void onAttach(Context context) {
        // Both onAttach overloads funnel into onAttachToContext, so the context field is set
        // whichever one the platform calls.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // Deprecated overload kept alongside the Context one; it stores the activity as the
        // context.
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated...");

        // A JSONException from any of the required getJSONObject or getString lookups skips every
        // step after it, straight to the catch at the end of this method.
        try {
            String imageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // The image is loaded into an ImageView that is never added to the layout; only its
            // resulting drawable is used, as the frame's background in the callback.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_wash_code_container);
            Picasso.with(view.getContext())
                    .load(imageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + imageUrl + "]");

                            String mustBlurImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // Blurring happens when the flag is empty or exactly "Y"; any other
                            // value uses the loaded image unchanged.
                            if (mustBlurImage.isEmpty() || (!mustBlurImage.isEmpty() && mustBlurImage.equals("Y"))) {
                                try {
                                    Bitmap backgroundImageBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                    // The bitmap is shrunk to a quarter in each dimension before
                                    // AppManager.blurImage, then scaled back up by four. For a
                                    // 1080 by 1920 image that is 270 by 480 and back to 1080 by
                                    // 1920; for a width of 1081, 270.25 truncates to 270, so the
                                    // result is 1080 wide, up to three pixels narrower than the
                                    // source.
                                    double width = (double) backgroundImageBitmap.getWidth() * 0.25;
                                    double height = (double) backgroundImageBitmap.getHeight() * 0.25;
                                    Bitmap blurredImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, (int) width, (int) height, false);
                                    blurredImageBitmap = AppManager.getInstance().blurImage(blurredImageBitmap);
                                    width = (double) blurredImageBitmap.getWidth() * 4;
                                    height = (double) blurredImageBitmap.getHeight() * 4;
                                    blurredImageBitmap = Bitmap.createScaledBitmap(blurredImageBitmap, (int) width, (int) height, false);
                                    backgroundImage.setImageBitmap(blurredImageBitmap);
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                } catch (OutOfMemoryError error) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                            else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError() {
                            // On failure the frame simply keeps the background defined in its
                            // layout.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            String appLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
            Picasso.with(context).load(appLogoImageUrl).into(appLogoImageView);

            /* Initialize Views. */
            programName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);

            // Defaults used when nothing is restored; they also make the isEmpty checks further
            // down safe before any response arrives.
            sWashCode = ".....";
            sBarcodeValue = "";
            sPreAuthorizationTransactionId = "";

            /* Extract Parameters from the Arguments Bundle. */
            Bundle argumentsBundle = getArguments();
            // The arguments map may be absent, in which case the service, program and name fields
            // stay unset unless a saved code supplies them.
            HashMap<String,String> parametersMap = (HashMap<String,String>) argumentsBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
            if (parametersMap != null) {
                sCarWashServiceId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID");
                sCarWashProgramId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");
                sCarWashProgramName = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");
            }

            /* Restore a View from Saved Preferences? */
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // These keys are written by the success path of getCarWashCode and cleared by
            // resetStoredParameters.
            String washCode = sharedPreferences.getString("com.albetec.SuperWash.KEY_WASH_CODE", "");
            String barcodeValue = sharedPreferences.getString("com.albetec.SuperWash.KEY_WASH_BARCODE", "");
            String serviceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", "");
            String programId = sharedPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", "");
            String savedProgramName = sharedPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", "");
            String preAuthorizationTransactionId = sharedPreferences.getString("com.albetec.SuperWash.KEY_TRANSACTION_ID", "");

            // A stored code takes priority over the arguments: all six fields are overwritten from
            // preferences, including the program name, so the screen shows the code issued earlier
            // even if the arguments name another program.
            if (!washCode.isEmpty()) {
                Log.i("INFO", "Restoring Wash Code View... Wash Code [" + washCode + "], Program ID [" + programId + "], Program Name [" + savedProgramName + "]");

                sWashCode = washCode;
                sBarcodeValue = barcodeValue;
                sCarWashServiceId = serviceId;
                sCarWashProgramId = programId;
                sCarWashProgramName = savedProgramName;
                sPreAuthorizationTransactionId = preAuthorizationTransactionId;

                /* Start the Status Check Timer. */
                if (!sPreAuthorizationTransactionId.isEmpty()) {
                    setupStatusCheckTimer();
                }
            }

            washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_member_club_wash_code);

            barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_barcode);

            final TextView instructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_member_club_instructions);

            if (parametersMap != null) {
                /* Change Instruction Text for Teller Transaction. */
                String isTimeCharge = parametersMap.get("com.albetec.SuperWash.KEY_TIME_CHARGE");
                // A time-charge flag of "Y" switches the instructions to the cashier wording;
                // refreshView reads the same flag again to label the button.
                if (isTimeCharge.equals("Y")) {
                    instructionsTextView.setText("Please have the cashier scan this code");
                }
            }

            String washCodeSource = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeSource");
            // Both recognised sources get the same instruction text and a 10 dp size converted to
            // pixels by AppManager; any other value keeps the layout's text and size.
            if (!washCodeSource.isEmpty() && washCodeSource.equals("drb")) {
                instructionsTextView.setText("Scan or enter this wash code");

                /* Set Font Size. */
                washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(10));
            }
            else if (!washCodeSource.isEmpty() && washCodeSource.equals("ics")) {
                instructionsTextView.setText("Scan or enter this wash code");

                /* Set Font Size. */
                washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(10));
            }

            finishedButton = (Button) view.findViewById(R.id.button_car_wash_member_club_finished);
            finishedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed FINISHED...");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // The vacuum program skips the confirmation dialog and goes straight to
                    // clearing stored values and showing the summary.
                    if (sCarWashProgramId.equals("vacuum")) {
                        /* Display a new view. */
                        resetStoredParameters();

                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                    }
                    else {
                        // Every other program asks for confirmation first; "No" only closes the
                        // dialog and leaves the code and stored values in place.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Finished Your Wash?");
                        alertDialog.setMessage("Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.");

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Clears stored values before navigating, so the next visit to
                                // this screen requests a fresh code instead of restoring this one.
                                displayNextView();
                            }
                        });

                        alertDialog.show();
                    }
                }
            });

            // Drawn before the request is sent, so the placeholder or the restored code is visible
            // at once.
            refreshView();

            /* Retrieve Wash Code from Web Service? */
            if (washCode.isEmpty()) {
                // Keyed on the local washCode read from preferences: a restored code never
                // triggers a new request.
                getCarWashCode(sCarWashProgramId, sCarWashServiceId);
            }

            /* Theme the View. */
            final TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_member_club_thank_you);

            String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // Colours are applied only when the style string contains "rgb" and are parsed by
            // AppManager.getColorWithRGB; otherwise the layout colours remain.
            if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
                int textColorValue = AppManager.getInstance().getColorWithRGB(textColor);
                thankYouTextView.setTextColor(textColorValue);
                programName.setTextColor(textColorValue);
                instructionsTextView.setTextColor(textColorValue);
                washCodeValue.setTextColor(textColorValue);
            }
            if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0) {
                int buttonColorValue = AppManager.getInstance().getColorWithRGB(buttonColor);
                // Replaces the button background with a rectangle filled with the configured
                // colour and rounded by 8 dp converted to pixels.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(buttonColorValue);
                finishedButton.setBackground(drawable);
            }

            /* Animate Elements. */
            Animation topDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // One Animation instance is shared by the three text views, so they slide in together;
            // the logo and the button each get their own.
            Animation leftRightAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation bottomUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            appLogoImageView.startAnimation(topDownAnimation);
            thankYouTextView.startAnimation(leftRightAnimation);
            programName.startAnimation(leftRightAnimation);
            instructionsTextView.startAnimation(leftRightAnimation);
            finishedButton.startAnimation(bottomUpAnimation);

        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStart...");

        super.onStart();

        /* Set the Display Brightness to Max. */
        WindowManager.LayoutParams windowManagerLayoutParams = getActivity().getWindow().getAttributes();
        // The current value is saved whether or not it is changed below, so onStop always has
        // something to restore.
        currentScreenBrightness = windowManagerLayoutParams.screenBrightness;

        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Maximum brightness is used only when barcodes are displayed.
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            windowManagerLayoutParams.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(windowManagerLayoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStop...");

        super.onStop();

        /* Set the Display Brightness Back to Default. */
        WindowManager.LayoutParams windowManagerLayoutParams = getActivity().getWindow().getAttributes();
        // Runs whatever the display flag is; when brightness was not raised it writes back the
        // same value it read.
        windowManagerLayoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(windowManagerLayoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onDetach...");

        super.onDetach();

        // Cancelling here ends polling when the fragment leaves its activity; with timer back at
        // null, any status response still in flight is dropped by processTransactionStatusUpdate.
        context = null;
        stopStatusCheckTimer();
    }

    /**
     * Pushes the current field values into the views and sets the finish button's state; called
     * once from onViewCreated and again when a code arrives.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        /* Set Program Name. */
        programName.setText(sCarWashProgramName);

        /* Set Wash Code. */
        washCodeValue.setText(sWashCode);

        /* Set Barcode. */
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode image is requested only when barcodes are enabled and a barcode value is
        // known; the value is placed directly into the query with fixed size and symbology
        // parameters.
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            String serviceUrl = "https://www.service-host.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";

            /* Load the External Barcode Image. */
            Picasso.with(context).load(serviceUrl).into(barcodeImageView);
        }

        Log.i("INFO", "Display Barcode [" + displayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        /* Modify Start Cleaning Button? */
        boolean holdWashCode = !sPreAuthorizationTransactionId.isEmpty();
        if (holdWashCode) {
            Bundle argumentsBundle = getArguments();
            HashMap<String,String> parametersMap = (HashMap<String,String>) argumentsBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
            // The teller case is decided by re-reading the time-charge flag from the arguments,
            // not from any field.
            if (parametersMap != null && parametersMap.get("com.albetec.SuperWash.KEY_TIME_CHARGE").equals("Y")) {
                /* Teller Transaction. */
                finishedButton.setText("Show Phone to Cashier");
            }
            else {
                finishedButton.setText("Start Cleaning");
            }
        }
        finishedButton.setEnabled(!holdWashCode);
    }

    /**
     * Shared by the "Yes" confirmation and the transaction-complete dialog: stored values are
     * cleared first so the summary screen and any later visit start without a saved code.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        /* Display a new view. */
        resetStoredParameters();

        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Keys are set to empty strings rather than removed; onViewCreated treats an empty wash code
     * as "nothing to restore", which is what makes this a reset.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        /* Reset stored parameters. */
        SharedPreferences.Editor sharedPreferencesEditor = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_CODE", "");
        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_BARCODE", "");
        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", "");
        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", "");
        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_TRANSACTION_ID", "");
        // commit writes synchronously, so the cleared values are in place before the next fragment
        // is displayed.
        sharedPreferencesEditor.commit();
    }

    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Returns without a dialog when the fragment is no longer attached to an activity.
        if (getActivity() == null) {
            return;
        }
        // Prefers the stored context and falls back to the activity.
        Context useContext = context == null ? (getActivity() == null ? AppManager.getInstance() : getActivity()) : context;
        AlertDialog alertDialog = new AlertDialog.Builder(useContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                callSupport();
            }
        });

        alertDialog.show();
    }

    /**
     * ACTION_DIAL opens the dialer with the support number filled in; the user still has to place
     * the call.
     */
    private void callSupport() {
        Log.i("INFO", "Call Support...");

        /* Start an external Intent. */
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:555-555-0100"));
        startActivity(intent);
    }

    /**
     * Starts polling once; the null check makes repeat calls, from a restore or from a new code,
     * do nothing while a timer exists.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {
            timer = new Timer();

            // TimerTask runs on the Timer's own background thread, so each tick only queues a
            // request; UI changes happen later through runOnUiThread.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            /* Schedule the Task: Every 1.5 Seconds After a 1.5 Second Delay. */
            timer.schedule(timerTask, 1500L, 1500L);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            // cancel discards any pending ticks; resetting to null lets setupStatusCheckTimer
            // start a new timer later.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the UI thread when an activity is attached and does nothing otherwise.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString gives an empty string for a missing key, so anything other than
                    // "Y" leaves the screen as is and polling continues. Because
                    // stopStatusCheckTimer nulls timer below, only the first completed response
                    // shows the dialog; later overlapping responses fail the timer check.
                    if (timer != null && jsonResponse.optString("transactionComplete").equals("Y")) {
                        String welcomeText = "";
                        // The greeting includes the saved first name when one is stored, for
                        // example "... Thank you for your visit, Ann!".
                        String firstName = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", "");
                        if (firstName.isEmpty()) {
                            welcomeText = "Your member wash is now complete. Thank you for your visit!";
                        }
                        else {
                            welcomeText = "Your member wash is now complete. Thank you for your visit, " + firstName + "!";
                        }

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(welcomeText);

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                displayNextView();
                            }
                        });

                        alertDialog.show();

                        /* Stop the Timer. */
                        stopStatusCheckTimer();

                        /* Update the Button Text. */
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Issues the GET request for a new code and, on success, updates the fields, starts polling
     * and saves everything needed to restore the screen.
     */
    private void getCarWashCode(final String carWashProgramId, final String carWashServiceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        /* Encode the e-mail address so characters like '+' or '&' survive the query string. */
        String encodedEmailAddress;
        try {
            // UTF-8 is always supported on Android, so the raw-address fallback in the catch is
            // only there to satisfy the checked exception.
            encodedEmailAddress = URLEncoder.encode(emailAddress, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            encodedEmailAddress = emailAddress;
        }

        // Device-local date, formatted as four-digit year, two-digit month and two-digit day.
        String currentDate = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());

        Bundle argumentsBundle = getArguments();
        HashMap<String,String> parametersMap = (HashMap<String,String>) argumentsBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        // With an empty map the plan, vehicle and pre-authorization amount lookups return null,
        // which string concatenation places in the URL as the text "null".
        if (parametersMap == null) {
            parametersMap = new HashMap<>();
        }

        String serviceUrl = "https://www.service-host.example/ws/mobile/getcarwashcodemember.php?appid=YOUR_APP_ID&locationid=" + locationId + "&email=" + encodedEmailAddress + "&programid=" + carWashProgramId + "&serviceid=" + carWashServiceId + "&localtime=" + currentDate + "&planid=" + parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID") + "&vehicleid=" + parametersMap.get("com.albetec.SuperWash.KEY_VEHICLE_ID") + "&preauthamount=" + parametersMap.get("com.albetec.SuperWash.KEY_PRE_AUTHORIZATION_AMOUNT");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");

                try {
                    // A true error flag shows the server's message; a missing flag or message
                    // throws JSONException, which is only logged below.
                    if (response.getBoolean("error")) {
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        /* Wash Code. */
                        final String washCode = response.getString("washCode");

                        /* Barcode Displayed. */
                        final String barcodeValue = response.getString("barcodeValue");

                        /* Pre-Authorization Transaction ID. */
                        final String preauthTransactionId = response.getString("transactionId");

                        // With an attached activity the fields are updated and the view redrawn
                        // through runOnUiThread; otherwise the update is done directly in this
                        // listener.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = preauthTransactionId;

                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = preauthTransactionId;

                            refreshView();
                        }

                        /* Start the Status Check Timer. */
                        if (!sPreAuthorizationTransactionId.isEmpty() && getActivity() != null) {
                            setupStatusCheckTimer();
                        }

                        /* Save Parameters to Preferences. */
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_CODE", washCode);
                        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_BARCODE", barcodeValue);
                        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);

                        /* Increment Interaction Count? */
                        if (!sCarWashProgramId.equals("vacuum")) {
                            int savedInteractionCount = sharedPreferences.getInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            sharedPreferencesEditor.putInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", savedInteractionCount + 1);
                        }

                        // One commit writes the saved values and the counter together.
                        sharedPreferencesEditor.commit();
                    }
                }
                catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                // Network and parse failures reported by Volley all share this generic message and
                // the same alert as server-side errors.
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        // With a null body, this JsonObjectRequest constructor sends a GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(serviceUrl, null, responseListener, errorListener);
        // Caching is off so every call reaches the server. With a maximum retry count of -1,
        // Volley does not retry a failed attempt.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "]");
    }

    /**
     * Called from the timer thread on every tick; it reads the transaction id field as it is at
     * that moment.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        Map<String,String> postParams = new HashMap<>();
        // The id is sent as the JSON request body, giving a body of the form {"id":
        // transactionId}.
        postParams.put("id", sPreAuthorizationTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // All handling, including the completion check, happens in
                // processTransactionStatusUpdate.
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the next timer tick sends another request.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        String serviceUrl = "https://www.service-host.example/ws/exacta/gettransactionstatus.php";
        // Passing a non-null body makes this JsonObjectRequest constructor send a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(serviceUrl, new JSONObject(postParams), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }

}
