/*
 * Drives a member's vending-machine activation from one button press. The press disables the
 * button and calls notifyNayax, which opens a status dialog that cannot be cancelled and posts the
 * member's selection. A good reply stores the transaction id and starts a Timer whose ticks each
 * queue a status request. Each status reply is handed to the UI thread, where a final step stops
 * the timer, hides the spinner, shows the close button and sets exitScreen. The timer field
 * doubles as the "polling active" flag: stopStatusCheckTimer nulls it, and late callbacks check it
 * to drop stale work.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
 * Lets a member activate a vending machine. It posts one notify request, then polls the
 * transaction status every 1.5 s and shows progress in a dialog until a final step arrives or five
 * minutes have passed.
 */
public class CarWashMemberClubNayaxFragment extends Fragment {

    FrameLayout frameLayout;
    Button activateMachineButton;
    /**
     * Label text read in onViewCreated, so the close button can put it back after the button
     * showed "Processing...".
     */
    CharSequence activateMachineButtonText;
    Context context;
    /**
     * Empty until a notify reply supplies it; each status poll sends it as "id".
     */
    String nayaxTransactionId = "";
    /**
     * Non-null exactly while polling runs; the UI-thread callbacks test it to decide whether a
     * result is still wanted.
     */
    Timer timer;
    /**
     * Based on elapsedRealtime, so changing the device clock does not move the five-minute cutoff.
     */
    long statusCheckDeadline;
    /**
     * These three views are assigned each time the dialog is built, and every response handler
     * writes to them, so no handler may run before displayTransactionStatusDialog.
     */
    Button closeDialogButton;
    ProgressBar progressBar;
    TextView transactionStatus;
    /**
     * Picks what the close button does: true after a final step, a timeout or a server-reported
     * error sends the user to the summary screen; false restores the activate button for another
     * try.
     */
    boolean exitScreen = false;

    /**
     * Either overload may be the one the platform calls; both just store the host as context.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Context)...");
        onAttachToContext(context);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreateView...");

        View layoutView = inflater.inflate(R.layout.fragment_car_wash_member_club_nayax, container, false);

        return layoutView;

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onViewCreated...");

        // Needs the arguments bundle to carry this map, and the three keys read below are cast
        // straight to String.
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedProgramName = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");
        String selectedProgramPrice = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE");
        String nayaxMachineId = (String) parametersMap.get("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID");

        Log.i("INFO", "Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxMachineId + "]");

        // Relies on appContent holding a "carwashmembership" object; optJSONObject returns null
        // when it is absent, and the chained call would then fail.
        String appLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);

        Picasso.with(context).load(appLogoUrl).into(appLogoImageView);

        TextView titleTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        TextView selectedProgramNameTextView = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);

        titleTextView.setText(selectedProgramName);
        selectedProgramNameTextView.setText(selectedProgramName);

        activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);
        activateMachineButtonText = activateMachineButton.getText();

        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed ACTIVATE");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The button stays disabled until the dialog's close button re-enables it, so a
                // second notify cannot start while one is in flight.
                activateMachineButton.setText("Processing...");
                activateMachineButton.setEnabled(false);

                notifyNayax();

            }
        });


    }

    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStart...");

        super.onStart();

    }

    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStop...");

        super.onStop();

    }

    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onDetach...");

        super.onDetach();

        // Cleared before stopping the timer; the notify reply checks context, so a reply arriving
        // after detach starts no polling.
        context = null;

        // Ends the timer thread so no further status requests are queued once the fragment is
        // gone.
        stopStatusCheckTimer();

    }

    private void displayTransactionStatusDialog() {

        Log.i("INFO", "Display Transaction Status Dialog");

        // The fragment's root view is used here only to play the click sound.
        View dialogView = getView();

        dialogView.playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();

        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(layoutView);

        // With both flags off, the only way out is the close button, which stays hidden until an
        // outcome is known.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        transactionStatus = (TextView) layoutView.findViewById(R.id.nayax_transaction_status_description);

        progressBar = (ProgressBar) layoutView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) layoutView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CLOSE");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                transactionStatusDialog.dismiss();

                if (exitScreen) {

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

                } else {

                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);

                }

            }
        });

        transactionStatusDialog.show();

    }

    private void setupStatusCheckTimer() {

        Log.i("INFO", "Setup Status Check Timer");

        // A call while polling is already running does nothing, so there is at most one timer and
        // one deadline.
        if (timer == null) {

            timer = new Timer();
            // 300000 ms is five minutes from the moment polling starts.
            statusCheckDeadline = SystemClock.elapsedRealtime() + 300000;

            // With no final step within five minutes (the status service failing, or the machine
            // never finishing), polling ends and the close button shows.
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {

                    Activity activity = getActivity();
                    // Runs on the Timer's own thread; before the deadline it only queues a
                    // request, and the reply is handled later through
                    // processTransactionStatusUpdate.
                    if (SystemClock.elapsedRealtime() < statusCheckDeadline) getTransactionStatus();
                    else if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A final step handled just before this runs has already nulled timer,
                            // so this check keeps the timeout text from overwriting the real
                            // outcome.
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

            // First poll 1.5 s after setup, then every 1.5 s; 300000 / 1500 gives about 200 polls
            // before the deadline.
            timer.schedule(timerTask, 1500, 1500);

        }

    }

    private void stopStatusCheckTimer() {

        Log.i("INFO", "Stop Status Check Timer");

        // Safe to call repeatedly: after the first call timer is null and the rest is skipped.
        if (timer != null) {

            timer.cancel();

            timer = null;

        }

    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {

        Log.i("INFO", "Process Transaction Status Update");

        // getActivity is null once detached, and the reply is then dropped.
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    // A response that arrives after polling has stopped is stale and is ignored.
                    if (timer == null) return;

                    // optString yields an empty string when the key is missing, so a missing or
                    // unknown step matches no branch and polling simply continues.
                    String currentStep = jsonResponse.optString("currentStep");

                    // The first two steps are progress only: the text changes and the timer keeps
                    // running.
                    if (currentStep.equals("NOTIFY_SENT")) {

                        transactionStatus.setText("Contacting Machine...");

                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {

                        transactionStatus.setText("Please refer to the machine and select your item(s)...");

                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {

                        // Each branch from here on is final: it sets exitScreen, swaps the spinner
                        // for the close button and stops polling. Settlement and sale also ask
                        // TabsActivity to reload app content with the balance-refresh source;
                        // cancel, refund and sale-end do not.
                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity) getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();

                    } else if (currentStep.equals("CANCEL_RECEIVED")) {

                        exitScreen = true;

                        transactionStatus.setText("Transaction cancelled...");

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    } else if (currentStep.equals("REFUND_RECEIVED")) {

                        exitScreen = true;

                        transactionStatus.setText("Transaction refunded...");

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    } else if (currentStep.equals("SALE_RECEIVED")) {

                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity) getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();

                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {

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

        // The dialog is built first so transactionStatus, progressBar and closeDialogButton exist
        // before any listener below can touch them.
        displayTransactionStatusDialog();

        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedNayaxMachineId = (String) parametersMap.get("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID");
        String selectedProgramId = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");
        String selectedPlanId = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");
        String selectedVehicleId = (String) parametersMap.get("com.albetec.SuperWash.KEY_VEHICLE_ID");

        // Despite the parameter name, this carries only the date in the device's default time
        // zone, with no time of day.
        String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Missing preferences fall back to empty strings, which are sent as they are.
        String selectedLocationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        final String url = "https://www.vendor.example/ws/nayax/notifymember.php";

        Map<String, String> params = new HashMap<String, String>();

        String appId = "YOUR_APP_ID";

        params.put("appid", appId);
        params.put("locationid", selectedLocationId);
        params.put("email", userEmailAddress);
        params.put("nayaxid", selectedNayaxMachineId);
        params.put("programid", selectedProgramId);
        params.put("localtime", localTime);
        params.put("planid", selectedPlanId);
        params.put("vehicleid", selectedVehicleId);

        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");

                try {

                    // A missing or non-boolean "error" throws JSONException and lands in the catch
                    // below.
                    Boolean error = response.getBoolean("error");

                    if (error) {

                        String errorMessage = response.getString("errorMessage");

                        transactionStatus.setText(errorMessage);

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        // A server-reported error ends the flow, so closing goes to the summary
                        // screen.
                        exitScreen = true;

                    } else {

                        // A missing "transactionId" also throws into the catch, and then no
                        // polling starts.
                        nayaxTransactionId = response.getString("transactionId");

                        // Skips polling when the fragment was detached while the request was in
                        // flight.
                        if (context != null) {
                            setupStatusCheckTimer();
                        }

                    }

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + e.getMessage() + "]");

                    // exitScreen is left false here, so closing the dialog re-enables the activate
                    // button.
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);

                    closeDialogButton.setVisibility(View.VISIBLE);

                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // networkResponse is null when no response was received (e.g. no connection or timeout)
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");

                // As with the parse failure, exitScreen is untouched, so the close button brings
                // back the activate button.
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);

                closeDialogButton.setVisibility(View.VISIBLE);

            }
        };

        // Volley's JsonObjectRequest sends a POST whenever a JSON body is given, so the params go
        // as a JSON body rather than form fields.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), successListener, errorListener);

        // Caching is off so every call, and every poll in particular, reaches the server.
        jsonObjectRequest.setShouldCache(false);

        // A retry count of -1 means Volley gives up after the first failure and makes no retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

    }

    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");

        final String url = "https://www.vendor.example/ws/nayax/gettransactionstatus.php";

        Map<String, String> params = new HashMap<String, String>();

        // Polling only starts after a notify reply has set this, so it holds the id from that
        // reply.
        params.put("id", nayaxTransactionId);

        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                processTransactionStatusUpdate(response);

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // networkResponse is null when no response was received (e.g. no connection or timeout)
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");

            }
        };

        // Same request settings as the notify call: POST with a JSON body, no cache, no retry.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), successListener, errorListener);

        jsonObjectRequest.setShouldCache(false);

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

    }

}
