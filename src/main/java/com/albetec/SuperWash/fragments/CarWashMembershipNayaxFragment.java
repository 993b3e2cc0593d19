/*
 * Shows the chosen wash program over a styled background and lets the user start it on a vending
 * machine through a remote web service. A tap on the activate button disables it, opens a modal
 * status dialog and posts an activation request. A successful reply stores the transaction id and
 * starts a Timer that queues status requests from a background thread. Each status reply is handed
 * to the UI thread, which updates the dialog and stops the Timer on a final step. The dialog's
 * close button restores the activate button and, when exitScreen was set, switches the host
 * TabsActivity to the check-in screen.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen sends one activation request for the chosen program, then polls the transaction
 * status until the server reports a terminal step or five minutes have passed.
 */
public class CarWashMembershipNayaxFragment extends Fragment {

    /**
     * Host context captured on attach and cleared in onDetach; the activation reply handler checks
     * it before starting the Timer.
     */
    Context context;
    Button activateMachineButton;
    Button closeDialogButton;
    /**
     * transactionStatus, progressBar and closeDialogButton belong to the status dialog and are
     * only set once displayTransactionStatusDialog runs. Every reply handler writes to them, so
     * the dialog must be shown before any request is queued.
     */
    TextView transactionStatus;
    FrameLayout frameLayout;

    ProgressBar progressBar;
    /**
     * Non-null exactly while polling is active; both UI-thread handlers test it to drop work that
     * arrives after stopStatusCheckTimer.
     */
    Timer timer;
    /**
     * Absolute cut-off in SystemClock.elapsedRealtime milliseconds, which counts from boot and
     * does not jump when the wall clock is changed.
     */
    long statusCheckDeadline;

    /**
     * Empty until the activation reply supplies an id; each status poll sends the current value.
     */
    String nayaxTransactionId = "";
    /**
     * Set by outcomes that end the flow: a final step, the deadline, or an error flag in the
     * activation reply. A network failure or an unreadable activation reply leaves it unchanged,
     * so closing the dialog keeps the user on this screen to try again.
     */
    boolean exitScreen = false;
    /**
     * Label saved before it is replaced with Processing..., and restored by the dialog's close
     * button.
     */
    CharSequence activateButtonText;

    /**
     * The framework recreates fragments through a public no-argument constructor, so inputs arrive
     * through getArguments instead.
     */
    public CarWashMembershipNayaxFragment () {
    }


    /**
     * Both onAttach overloads funnel into onAttachToContext, so context is set whichever variant
     * the platform calls. Where both run, the second assignment stores the same object.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onAttach(Context)...");
        onAttachToContext(context);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {

        super.onCreate(savedInstanceBundle);
        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceBundle) {

        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to container itself.
        return layoutInflater.inflate(R.layout.fragment_car_wash_membership_nayax, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceBundle) {

        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onViewCreated...");

        try {

            // Inputs come from a serialized map stored under BUNDLE_PARAMETERS_MAP; notifyNayax
            // reads the same map again for the ids it posts.
            HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String selectedProgramName = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");
            String selectedProgramPrice = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE");
            String nayaxMachineId = (String)parametersMap.get("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID");
            Log.i("INFO", "Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxMachineId + "]");

            // getJSONObject and getString throw JSONException when a key is missing, which skips
            // the rest of this method, including wiring the activate button.
            JSONObject appStyles = AppManager.getInstance().appContent.getJSONObject("styles");
            final String backgroundImageUrl = appStyles.getString("viewBackgroundImageUrl");

            // A detached ImageView serves only as Picasso's target, so the loaded drawable can
            // then be used as the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_membership_nayax_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {

                    Bitmap imageBitmap;
                    Bitmap backgroundBitmap;
                    int originalWidth;
                    int scaledWidth;
                    int originalHeight;
                    int scaledHeight;

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String backgroundIsBlurred = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The test reduces to this: a non-empty value other than Y shows the image as
                    // is. An empty or missing value (optString yields an empty string) or Y takes
                    // the blur path.
                    if ((! backgroundIsBlurred.isEmpty()) && ((backgroundIsBlurred.isEmpty()) || (! backgroundIsBlurred.equals("Y")))) {

                        frameLayout.setBackground(backgroundImage.getDrawable());

                    }
                    else {

                        try {

                            // Blur a quarter-size copy, then scale it back up
                            imageBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            originalWidth = imageBitmap.getWidth();
                            // Casting truncates. For example, a 1081 by 1921 image becomes 270 by
                            // 480, and scaling back by 4 gives 1080 by 1920, so the result can be
                            // a few pixels smaller than the source.
                            originalWidth = (int)(originalWidth * 0.25d);
                            originalHeight = imageBitmap.getHeight();
                            originalHeight = (int)(originalHeight * 0.25d);
                            // filter is false, so both resizes skip bilinear filtering; the blur
                            // in between smooths the small copy.
                            backgroundBitmap = Bitmap.createScaledBitmap(imageBitmap, originalWidth, originalHeight, false);
                            backgroundBitmap = AppManager.getInstance().blurImage(backgroundBitmap);
                            scaledWidth = backgroundBitmap.getWidth();
                            scaledWidth = (int) (scaledWidth * 4.0d);
                            scaledHeight = backgroundBitmap.getHeight();
                            scaledHeight = (int) (scaledHeight * 4.0d);
                            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, scaledWidth, scaledHeight, false);
                            backgroundImage.setImageBitmap(backgroundBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }
                        catch (OutOfMemoryError e) {

                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            // Falls back to whatever drawable the ImageView holds. If the failure
                            // came before setImageBitmap, that is still the original unblurred
                            // image.
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    }

                }

                @Override
                public void onError() {

                    // Only logged; the container background is left unchanged.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");

                }

            });

            JSONObject appCarWashMembership = AppManager.getInstance().appContent.getJSONObject("carwashmembership");
            final String appLogoImageUrl = appCarWashMembership.getString("carWashLogoImageUrl");

            final ImageView imgLogo = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            // Uses the context stored at attach time rather than the view's context.
            Picasso.with(this.context).load(appLogoImageUrl).into(imgLogo);

            TextView textProgramName = (TextView) view.findViewById(R.id.text_car_wash_membership_program_name);
            TextView textProgramDescription = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);

            textProgramName.setText(selectedProgramName);
            textProgramDescription.setText(selectedProgramName);

            activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);
            activateMachineButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed ACTIVATE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Disabling the button blocks a second activation while this one runs; only
                    // the dialog's close button re-enables it.
                    activateButtonText = activateMachineButton.getText();
                    activateMachineButton.setText("Processing...");
                    activateMachineButton.setEnabled(false);

                    notifyNayax();

                }

            });
        }
        catch (JSONException e) {

            // Only logged, with no message shown to the user.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

        }

    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onStart...");
        super.onStart();

    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onStop...");
        super.onStop();

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onDetach...");
        super.onDetach();
        // With context cleared, a late activation reply does not start polling. Stopping the Timer
        // means no further status requests are queued after detaching.
        this.context = null;
        this.stopStatusCheckTimer();

    }

    private void displayTransactionStatusDialog() {

        Log.i("INFO", "Display Transaction Status Dialog");

        // getView must still be non-null here; this runs only from the activate button's click
        // handler.
        this.getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(this.context).create();
        View dialogContentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(dialogContentView);
        // Neither back nor an outside touch closes the dialog. The close button, hidden until an
        // outcome is known, is the only way out.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        transactionStatus = (TextView)dialogContentView.findViewById(R.id.nayax_transaction_status_description);

        progressBar = (ProgressBar)dialogContentView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button)dialogContentView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                transactionStatusDialog.dismiss();
                // The saved label is restored before any navigation; exitScreen then decides
                // whether to leave for the check-in screen.
                activateMachineButton.setText(activateButtonText);
                activateMachineButton.setEnabled(true);

                if (exitScreen == true) {

                    ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);

                }

            }

        });

        transactionStatusDialog.show();

    }

    private void setupStatusCheckTimer() {

        TimerTask statusCheckTask;

        Log.i("INFO", "Setup Status Check Timer");

        // The guard keeps a second Timer from starting if this is called while one is already
        // running.
        if (this.timer == null) {

            this.timer = new Timer();
            // 300000 ms is five minutes. At one poll every 1.5 s, that allows about 200 status
            // requests.
            statusCheckDeadline = SystemClock.elapsedRealtime() + 300000;
            statusCheckTask = new TimerTask() {

                @Override
                public void run() {

                    // This runs on the Timer's background thread and only queues a request; the UI
                    // work happens later in processTransactionStatusUpdate. With no final step
                    // within five minutes (the status service failing, or the machine never
                    // finishing), it instead ends polling on the UI thread and shows the close button.
                    Activity activity = getActivity();
                    // Each tick queues a new request without waiting for the previous reply, so
                    // several can be in flight. Once the timer is stopped, the UI-thread check
                    // discards their replies.
                    if (SystemClock.elapsedRealtime() < statusCheckDeadline) getTransactionStatus();
                    else if (activity != null) activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // A final step processed just before this runnable may already have
                            // stopped the timer; returning keeps that outcome's message on screen.
                            if (timer == null) return;

                            exitScreen = true;
                            transactionStatus.setText("The status of your transaction could not be confirmed. Please refer to the machine or contact support if the error continues.");
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);

                            stopStatusCheckTimer();

                        }

                    });

                }

            };
            // First poll 1.5 s after the activation reply, then every 1.5 s measured from the
            // previous run.
            this.timer.schedule(statusCheckTask, 1500, 1500);

        }

    }

    private void stopStatusCheckTimer() {

        Log.i("INFO", "Stop Status Check Timer");

        if (this.timer != null) {

            // cancel discards pending ticks, but a tick already running may still finish. That is
            // why the UI-thread handlers recheck timer.
            this.timer.cancel();
            this.timer = null;

        }

    }

    private void processTransactionStatusUpdate(final JSONObject transactionStatusResponse) {

        Log.i("INFO", "Process Transaction Status Update");

        // getActivity is null once detached, and the reply is then dropped.
        if ((CarWashMembershipNayaxFragment.this.getActivity() != null)) {

            CarWashMembershipNayaxFragment.this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    // A response that arrives after polling has stopped is stale and is ignored.
                    if (timer == null) return;

                    JSONObject appMetaData = AppManager.getInstance().appContent.optJSONObject("app");
                    String currencySymbol = appMetaData.optString("currencySymbol");

                    // A missing currentStep yields an empty string, which matches no branch. Any
                    // unrecognised step leaves the dialog as is, and polling continues until the
                    // deadline.
                    String currentStep = transactionStatusResponse.optString("currentStep");

                    // NOTIFY_SENT and AUTHORIZATION_RECEIVED only update the text; polling
                    // continues.
                    if (currentStep.equals("NOTIFY_SENT")) {

                        transactionStatus.setText("Contacting Machine...");

                    }
                    else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {

                        transactionStatus.setText("Please refer to the machine and select your item(s)...");

                    }
                    else if (currentStep.equals("SETTLEMENT_RECEIVED")) {

                        // SETTLEMENT_RECEIVED and SALE_RECEIVED also ask TabsActivity to reload
                        // app content with the balance-refresh source. The cancel, refund and
                        // sale-end branches do not.
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity)getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stopping after the UI updates makes any later reply hit the timer check
                        // above and be ignored.
                        stopStatusCheckTimer();

                    }
                    else if (currentStep.equals("CANCEL_RECEIVED")) {

                        exitScreen = true;
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    }
                    else if (currentStep.equals("REFUND_RECEIVED")) {

                        exitScreen = true;
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    }
                    else if (currentStep.equals("SALE_RECEIVED")) {

                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity)getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();

                    }
                    else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {

                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    }

                }

            });

        }

    }

    private void notifyNayax() {

        Log.i("INFO", "Notify Nayax");

        // The dialog is shown first because the reply listeners below write to its views.
        this.displayTransactionStatusDialog();

        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String nayaxMachineId = (String)parametersMap.get("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID");
        String selectedServiceId = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID");
        String selectedProgramId = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // Holds only the year-month-day date in the device's default time zone, with no time of
        // day.
        String localTime = dateFormatter.format(new Date());

        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences are sent as empty strings.
        String locationId = sharedPrefs.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPrefs.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        final Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", "YOUR_APP_ID");
        postParams.put("locationid", locationId);
        postParams.put("email", userEmailAddress);
        postParams.put("nayaxid", nayaxMachineId);
        postParams.put("serviceid", selectedServiceId);
        postParams.put("programid", selectedProgramId);
        postParams.put("localtime", localTime);

        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject responseJson) {

                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + responseJson.toString() + "]");

                try {

                    // getBoolean throws when error is absent or not readable as a boolean, and the
                    // catch below then treats the activation as failed.
                    boolean notifyServiceError = responseJson.getBoolean("error");

                    if (notifyServiceError == true) {

                        String notifyServiceErrorMessage = responseJson.getString("errorMessage");
                        transactionStatus.setText(notifyServiceErrorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        exitScreen = true;

                    }
                    else {

                        // getString throws if transactionId is missing, which lands in the catch
                        // with polling never started.
                        nayaxTransactionId = responseJson.getString("transactionId");
                        // A null context means the fragment has detached meanwhile, so no Timer is
                        // created.
                        if (context != null) {
                            setupStatusCheckTimer();
                        }

                    }

                }
                catch (JSONException e) {

                    // exitScreen is not set here, so closing the dialog returns to this screen
                    // with the button enabled again.
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + e.getMessage() + "]");
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                }

            }

        };

        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], " +
                        "Network Response Status Code [" + ((error.networkResponse != null) ? error.networkResponse.statusCode : "") + "], Raw Data [" + ((error.networkResponse != null) ? new String(error.networkResponse.data) : "") + "]");

                // As with an unreadable reply, exitScreen stays unchanged, so the user can retry
                // after closing.
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);

            }

        };

        String webServiceUrl = "https://www.appvendor.example/ws/nayax/notify.php";
        // Passing a non-null JSONObject body makes Volley send this as a POST with a JSON body.
        JsonObjectRequest request = new JsonObjectRequest(webServiceUrl, new JSONObject(postParams), webServiceResponseListener, webServiceErrorListener);
        request.setShouldCache(false);
        // With a retry count below zero, DefaultRetryPolicy gives up after the first failure, so
        // the request is never resent.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParams.toString() + "]");

    }

    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");

        final Map<String, String> postParams = new HashMap<String, String>();
        // Sends whatever id the activation reply stored.
        postParams.put("id", nayaxTransactionId);

        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject responseJson) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + responseJson.toString() + "]");
                processTransactionStatusUpdate(responseJson);

            }

        };

        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Failed polls are only logged; the next tick tries again until the deadline.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], " +
                        "Network Response Status Code [" + ((error.networkResponse != null) ? error.networkResponse.statusCode : "") + "], Raw Data [" + ((error.networkResponse != null) ? new String(error.networkResponse.data) : "") + "]");

            }

        };

        String webServiceUrl = "https://www.appvendor.example/ws/nayax/gettransactionstatus.php";
        JsonObjectRequest request = new JsonObjectRequest(webServiceUrl, new JSONObject(postParams), webServiceResponseListener, webServiceErrorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide request queue shared with the activation request.
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParams.toString() + "]");

    }

}
