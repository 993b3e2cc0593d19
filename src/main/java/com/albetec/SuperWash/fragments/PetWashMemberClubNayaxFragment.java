/*
 * Lets a member start a paid program on a machine and then follows that one transaction to its
 * end. A tap on the activate button disables it, opens a status dialog that cannot be cancelled,
 * and posts an activation request. A success reply stores the returned transaction id and starts a
 * Timer that polls a status service every 1.5 seconds. Each status reply is applied on the UI
 * thread, where a terminal step or the five-minute deadline stops the timer and reveals the close
 * button. The timer, exitScreen and the dialog views are shared between the Timer thread, Volley
 * callbacks and click handlers, and a null timer is the sign that polling has ended.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen activates a machine for the selected member program, shows a status dialog and polls
 * the transaction status until a terminal step arrives or five minutes have passed.
 */
public class PetWashMemberClubNayaxFragment extends Fragment {

    /**
     * Set by onAttachToContext and cleared in onDetach. It is used by the dialog builder and by
     * Picasso, and it is checked before polling starts.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Non-null only while polling runs: it is created in setupStatusCheckTimer and nulled in
     * stopStatusCheckTimer, so the UI-thread callbacks read it as a flag to drop late results.
     */
    Timer timer;
    /**
     * An absolute time on the SystemClock.elapsedRealtime() clock, after which polling gives up.
     * That clock does not jump when the wall clock is changed.
     */
    long statusCheckDeadline;

    TextView transactionStatus;
    ProgressBar progressBar;

    Button activateMachineButton;
    Button closeDialogButton;

    /**
     * Holds the button label from before "Processing..." so the close handler can put it back when
     * the screen stays open.
     */
    CharSequence activateMachineButtonText;

    /**
     * Filled from the activation reply and sent as "id" on every status poll. It stays empty until
     * that reply succeeds.
     */
    String nayaxTransactionId = "";

    /**
     * Chooses what the close button does: true navigates to the summary screen, and false
     * re-enables the activate button for another attempt. It becomes true on a server-reported
     * error, on any terminal step and on the timeout, but not on a network failure or an
     * unparsable activation reply.
     */
    boolean exitScreen = false;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * On newer platform levels the framework's onAttach(Context) also calls this overload, so the
     * context can be stored twice with the same object.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreateView...");

        // Return Instantiated Layout
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_nayax, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onViewCreated...");

        // Retrieve Bundled Parameters
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // All values come from the serializable map under "BUNDLE_PARAMETERS_MAP", so the fragment
        // needs arguments holding that map. notifyNayax reads the same map again for the ids.
        String selectedProgramName = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");
        String selectedProgramPrice = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE");
        String nayaxMachineId = (String) parametersMap.get("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID");

        Log.i("INFO", "Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxMachineId + "]");

        // Use Local App Content to Update UI Elements
        String appLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView appLogoImageView = view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        Picasso.with(context).load(appLogoImageUrl).into(appLogoImageView);

        // Both views receive the program name; no separate description is read from the arguments.
        TextView selectedProgramNameTextView = view.findViewById(R.id.text_pet_wash_member_club_program_name);
        TextView selectedProgramDescriptionTextView = view.findViewById(R.id.text_pet_wash_services_item_description);
        selectedProgramNameTextView.setText(selectedProgramName);
        selectedProgramDescriptionTextView.setText(selectedProgramName);

        // Activate Local Button
        activateMachineButton = view.findViewById(R.id.button_activate_nayax_machine);
        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed ACTIVATE");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The label is saved before it is replaced, since restoring it later needs the
                // original text.
                activateMachineButtonText = activateMachineButton.getText();
                activateMachineButton.setText("Processing...");
                activateMachineButton.setEnabled(false);

                // The button stays disabled from here until the close handler runs, so a second
                // tap cannot start a parallel activation.
                notifyNayax();
            }
        });
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onDetach...");

        super.onDetach();

        // Clearing context makes the activation reply skip setupStatusCheckTimer if it arrives
        // after the fragment has left its activity.
        context = null;

        // Stopping the timer here ends polling when the fragment leaves, so no further status
        // requests are queued for a screen that is gone.
        stopStatusCheckTimer();
    }

    /**
     * Builds the dialog and stores its status text, spinner and close button in fields. Every
     * later status or error update writes to those fields, so this must run before any request
     * listener can fire, which is why notifyNayax calls it first.
     */
    private void displayTransactionStatusDialog()
    {
        Log.i("INFO", "Display Transaction Status Dialog");

        // Play Click Sound Effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Create Dialog
        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
        View transactionStatusView = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(transactionStatusView);
        // With both cancel paths off, the close button is the only way out, and it appears only
        // after a final outcome, an error or the timeout.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        transactionStatus = transactionStatusView.findViewById(R.id.nayax_transaction_status_description);

        progressBar = transactionStatusView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);

        // Close Button
        closeDialogButton = transactionStatusView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed CLOSE");

                // Play Click Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                transactionStatusDialog.dismiss();

                // Example: after SALE_RECEIVED, exitScreen is true and close opens the summary.
                // After a network error on activation it is still false, so the saved label
                // returns and the button is enabled for a retry.
                if (exitScreen)
                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                else
                {
                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        });

        transactionStatusDialog.show();
    }

    /**
     * Does nothing if a timer already exists, so a repeated call cannot start a second poller or
     * reset the deadline.
     */
    private void setupStatusCheckTimer()
    {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null)
        {
            timer = new Timer();
            // 300000 ms is five minutes. With a 1.5 s period and a first run after 1.5 s, about
            // 199 polls are sent before the tick at roughly 300 s takes the timeout path.
            statusCheckDeadline = SystemClock.elapsedRealtime() + 300000;

            // With no final step within five minutes (the status service failing, or the machine
            // never finishing), polling ends and the close button shows.
            TimerTask statusCheckTask = new TimerTask() {
                @Override
                public void run()
                {
                    // This runs on the Timer's own background thread, not the UI thread, so any
                    // view change must go through runOnUiThread. getActivity() returns null once
                    // the fragment is detached.
                    Activity activity = getActivity();
                    // Each tick queues a new request without waiting for the previous one, so
                    // replies can overlap or arrive out of order, and each is judged on its own
                    // step.
                    if (SystemClock.elapsedRealtime() < statusCheckDeadline) getTransactionStatus();
                    else if (activity != null) activity.runOnUiThread(new Runnable() {
                        public void run()
                        {
                            // A terminal reply may have stopped polling between this tick and the
                            // UI run. Returning here keeps its message from being overwritten by
                            // the timeout text.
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

            // Repeate Task Every 1.5 Seconds
            timer.schedule(statusCheckTask, 1500, 1500);
        }
    }

    /**
     * Can be called more than once: after the first call the timer is null and later calls only
     * log. cancel() stops future ticks, but a run already in progress still finishes.
     */
    private void stopStatusCheckTimer()
    {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called from the Volley reply listener. The update is posted to the UI thread and skipped
     * entirely if the fragment has no activity.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse)
    {
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                public void run()
                {
                    Log.i("INFO", "UI Thread Run Method");

                    // A response that arrives after polling has stopped is stale and is ignored.
                    if (timer == null) return;

                    // optString returns an empty string for a missing step, which matches no
                    // branch, so the dialog is left as it is and polling goes on.
                    String transactionStep = jsonResponse.optString("currentStep");

                    // NOTIFY_SENT and AUTHORIZATION_RECEIVED only change the text and keep
                    // polling; each of the other listed steps is terminal and stops the timer.
                    if (transactionStep.equals("NOTIFY_SENT"))
                        transactionStatus.setText("Contacting Machine...");
                    else if (transactionStep.equals("AUTHORIZATION_RECEIVED"))
                        transactionStatus.setText("Please refer to the machine and select your item(s)...");
                    else if (transactionStep.equals("SETTLEMENT_RECEIVED"))
                    {
                        // Settlement, like a sale, also asks TabsActivity to fetch app content
                        // again with the balance-refresh source. Cancel, refund and sale-end do
                        // not.
                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Update Local App Content
                        ((TabsActivity) getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();
                    }
                    else if (transactionStep.equals("CANCEL_RECEIVED"))
                    {
                        // Cancel and refund end the flow like a success, but with their own text
                        // and no content refresh.
                        exitScreen = true;

                        transactionStatus.setText("Transaction cancelled...");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                    }
                    else if (transactionStep.equals("REFUND_RECEIVED"))
                    {
                        exitScreen = true;

                        transactionStatus.setText("Transaction refunded...");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                    }
                    else if (transactionStep.equals("SALE_RECEIVED"))
                    {
                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Update Local App Content
                        ((TabsActivity) getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();
                    }
                    else if (transactionStep.equals("SALE_END_NOTIFICATION_RECEIVED"))
                    {
                        // Shows the same thank-you text as a sale but does not request a content
                        // refresh.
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

    /**
     * Posts the activation request. Its reply either ends the dialog with the server's error text
     * or starts polling through setupStatusCheckTimer.
     */
    @SuppressWarnings("unchecked")
    private void notifyNayax()
    {
        Log.i("INFO", "Notify Nayax");

        // Display Initial Transaction Status Dialog
        displayTransactionStatusDialog();

        // Retrieve Bundled Parameters
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // The bundle is read again here rather than kept from onViewCreated, so both methods
        // depend on the same keys being present.
        String nayaxMachineId = (String) parametersMap.get("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID");
        String selectedProgramId = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");
        String selectedPlanId = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");
        String selectedPetId = (String) parametersMap.get("com.albetec.SuperWash.KEY_PET_ID");

        // Retrieve Current Local Time and Format Date String
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // The localtime value carries only a four-digit year, month and day joined by dashes, in
        // the device's default time zone, with no time of day.
        String currentLocalTimeString = dateFormatter.format(new Date());

        // A missing location or email address is sent as an empty string.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        // The raw Map becomes the JSON request body through new JSONObject(postParameters) below.
        Map postParameters = new HashMap();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("email", userEmailAddress);
        postParameters.put("nayaxid", nayaxMachineId);
        postParameters.put("programid", selectedProgramId);
        postParameters.put("localtime", currentLocalTimeString);
        postParameters.put("planid", selectedPlanId);
        postParameters.put("petid", selectedPetId);

        // Web Service Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Notify Nayax Pet) = [" + jsonResponse.toString() + "]");

                try
                {
                    // Retrieve Values From JSON Response Object
                    boolean error = jsonResponse.getBoolean("error");

                    // When error is true, the server's errorMessage is shown and exitScreen is
                    // set, so close leaves the screen. A missing error or transactionId key throws
                    // JSONException and lands in the catch below.
                    if (error)
                    {
                        String errorMessage = jsonResponse.getString("errorMessage");

                        transactionStatus.setText(errorMessage);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Set Exit Screen Global Field To True
                        PetWashMemberClubNayaxFragment.this.exitScreen = true;
                    }
                    else
                    {
                        String transactionId = jsonResponse.getString("transactionId");

                        nayaxTransactionId = transactionId;

                        // Begin Polling Transaction Status
                        if (context != null)
                        {
                            // Polling starts only while the fragment is still attached, since
                            // onDetach clears context.
                            setupStatusCheckTimer();
                        }
                    }
                }
                catch (JSONException jsonException)
                {
                    // A malformed reply leaves exitScreen false, so close restores the button and
                    // the user can try again.
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax Pet)... Message [" + jsonException.getMessage() + "]");

                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Web Service Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // Network failures also leave exitScreen false and never start polling.
                Log.i("INFO", "Error in Web Service Response (Notify Nayax Pet)... Error Message [" + volleyError.getMessage() + "]");

                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Instantiate HttpRequest
        JsonObjectRequest httpRequest = new JsonObjectRequest("https://www.appvendor.example/ws/nayax/notifymemberpet.php", new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        // A negative retry count means Volley makes no second attempt. setShouldCache(false) keeps
        // replies out of Volley's cache, so every request reaches the server.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add HttpRequest to Queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.appvendor.example/ws/nayax/notifymemberpet.php], Post Parameters [" + postParameters.toString() + "]");
    }

    @SuppressWarnings("unchecked")
    private void getTransactionStatus()
    {
        Log.i("INFO", "Get Transaction Status");

        // Sends only the transaction id. The timer starts only after that id has been stored from
        // a successful activation reply.
        Map postParameters = new HashMap();
        postParameters.put("id", nayaxTransactionId);

        // Web Service Response Listener
        Response.Listener<JSONObject> transactionStatusListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // Volley delivers this on the main thread; processTransactionStatusUpdate still
                // posts through runOnUiThread and applies its stale-reply check there.
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        // Web Service Error Listener
        Response.ErrorListener transactionStatusErrorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // Network Response is absent when no connection or a timeout occurred
                String statusCode = "";
                String rawData = "";
                // The error body is decoded with the platform default charset, only for the log
                // line below.
                if (volleyError.networkResponse != null)
                {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                    if (volleyError.networkResponse.data != null)
                        rawData = new String(volleyError.networkResponse.data);
                }

                // A failed poll is only logged. Nothing changes on screen, and the next tick tries
                // again until the deadline.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + volleyError.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
            }
        };

        // Instantiate HttpRequest
        JsonObjectRequest httpRequest = new JsonObjectRequest("https://www.appvendor.example/ws/nayax/gettransactionstatus.php", new JSONObject(postParameters), transactionStatusListener, transactionStatusErrorListener);
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add HttpRequest to Queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.appvendor.example/ws/nayax/gettransactionstatus.php], Post Parameters [" + postParameters.toString() + "]");
    }
}
