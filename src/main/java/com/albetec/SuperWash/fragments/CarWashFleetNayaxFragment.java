/*
 * Charges a selected wash program to the user's fleet account, starts a remote machine, and
 * reports progress in a modal dialog. onViewCreated reads the program and machine from the
 * fragment arguments, styles the screen from AppManager's app content, and wires the activate
 * button to notifyNayax. notifyNayax opens the status dialog and posts one activation request. If
 * that succeeds, it stores the returned transaction id and starts a Timer that calls
 * getTransactionStatus on each tick. Each status reply reaches processTransactionStatusUpdate on
 * the UI thread, where a final step, or the deadline, stops the timer and shows the close button.
 * The fields hold the dialog views, the timer and the flags these callbacks share.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for charging a selected program to a fleet account and activating a Nayax machine. It
 * sends one activation request, then polls the transaction status every 1.5 s and shows progress
 * in a modal dialog until a final step arrives or five minutes have passed.
 */
public class CarWashFleetNayaxFragment extends Fragment
{
    /**
     * Set by onAttachToContext and cleared in onDetach; the activation success path checks it so
     * polling never starts for a detached fragment.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * These dialog views are reassigned each time displayTransactionStatusDialog runs, so
     * callbacks always write to the most recently built dialog.
     */
    TextView transactionStatus;
    /**
     * Non-null exactly while polling is active: setupStatusCheckTimer creates it and
     * stopStatusCheckTimer nulls it. UI-thread callbacks treat null as a signal to drop late work.
     */
    Timer timer;
    /**
     * Deadline on the elapsedRealtime clock (milliseconds since boot), which wall-clock changes do
     * not move.
     */
    long statusCheckDeadline;
    Button activateMachineButton;
    /**
     * The button label saved before it becomes "Processing...", so the error paths can restore it.
     */
    CharSequence activateMachineButtonText;
    Button closeDialogButton;
    ProgressBar progressBar;

    /**
     * Stays empty until the activation reply supplies an id; it is sent as the "id" parameter of
     * every status poll.
     */
    String nayaxTransactionId = "";
    /**
     * Set when the transaction reaches an end state or the server reports an error; it makes the
     * close button navigate back to the check-in screen.
     */
    boolean exitScreen = false;

    /**
     * Both onAttach overloads route to onAttachToContext. On newer platforms the superclass's
     * Context overload also invokes the Activity overload, so the field may be written twice.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetNayaxFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * The single place where the attached context is stored.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashFleetNayaxFragment onCreateView...");
        // Passing false leaves attaching the view to the container to the fragment manager.
        return inflater.inflate(R.layout.fragment_car_wash_fleet_nayax, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesNayaxFragment onViewCreated...");

        // Any required key missing from the app content ("styles", "viewBackgroundImageUrl",
        // "carwashfleet", "carWashLogoImageUrl") throws a JSONException. The exception is only
        // logged, and the steps after it, including wiring the activate button, do not run.
        try
        {
            // Retrieve the various items from the Bundle //
            Bundle dataBundle = getArguments();
            // The arguments must carry a HashMap under this key; the unchecked cast relies on
            // whoever built the bundle.
            HashMap<String, String> parametersMap = (HashMap<String, String>)dataBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
            String programName = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");
            String programPrice = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE");
            String nayaxMachineId = parametersMap.get("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID");
            // optJSONObject returns null when "app" is absent. optString returns "" when the
            // symbol is absent, so the symbol may display as nothing.
            JSONObject appContentCurrencySymbolObject = (AppManager.getInstance().appContent).optJSONObject("app");
            String currencySymbol = appContentCurrencySymbolObject.optString("currencySymbol");

            Log.i("INFO", "Program Name [" + programName + "], Price [" + programPrice + "], Nayax ID [" + nayaxMachineId + "]");

            // 1. Styles //
            JSONObject appContentViewBackgroundImage = (AppManager.getInstance().appContent).getJSONObject("styles");
            final String backgroundImageUrl = appContentViewBackgroundImage.getString("viewBackgroundImageUrl");

            // This ImageView is never added to the layout. It only serves as a Picasso target, so
            // that its loaded drawable can be copied to the FrameLayout background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_fleet_nayax_container);

            // Picasso loads asynchronously and calls this callback on the main thread once the
            // image arrives or fails.
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            JSONObject appContentViewBackgroundImageBlur = (AppManager.getInstance().appContent).optJSONObject("styles");
                            String viewBackgroundImageBlur = appContentViewBackgroundImageBlur.optString("viewBackgroundImageBlur");

                            // Blur is applied when the flag is absent (empty) or exactly "Y". Any
                            // other value, such as "N", uses the image as loaded.
                            if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y")))
                            {
                                try
                                {
                                    Bitmap sourceBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

                                    // Shrinking to a quarter per side lets blurImage work on a
                                    // sixteenth of the pixels. For example, 1080x1920 becomes
                                    // 270x480 here, and multiplying by 4 below restores 1080x1920.
                                    int newSourceBitmapWidth = (int)(sourceBitmap.getWidth() * 0.25);
                                    int newSourceBitmapHeight = (int)(sourceBitmap.getHeight() * 0.25);

                                    Bitmap newSourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, newSourceBitmapWidth, newSourceBitmapHeight, false);
                                    Bitmap blurredBitmap = AppManager.getInstance().blurImage(newSourceBitmap);

                                    // The int casts truncate, so odd sizes lose a few pixels: a
                                    // width of 1001 becomes 250, then 1000.
                                    int imageWidth = (int)(blurredBitmap.getWidth() * 4.0);
                                    int imageHeight = (int)(blurredBitmap.getHeight() * 4.0);

                                    backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, imageWidth, imageHeight, false));
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                                catch (OutOfMemoryError oome)
                                {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                            else
                            {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError()
                        {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            JSONObject appContentCarWashLogoImage = (AppManager.getInstance().appContent).getJSONObject("carwashfleet");
            String carWashLogoImageUrl = appContentCarWashLogoImage.getString("carWashLogoImageUrl");

            ImageView carWashLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
            // The logo load uses the stored attached context rather than the view's context.
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

            // 2. Car Wash Services Setup //
            TextView programNameTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_program_name);
            TextView programDescriptionTextView = (TextView)view.findViewById(R.id.text_car_wash_services_item_description);
            programNameTextView.setText(programName);
            // The description view also shows the program name.
            programDescriptionTextView.setText(programName);

            TextView priceTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_payment_amount);
            // The price string is shown exactly as passed in. For example, a symbol "$" and a
            // price "7.50" give "$7.50 (Charged to Account)".
            priceTextView.setText(currencySymbol + programPrice + " (Charged to Account)");

            // 3. Setup the ACTIVATE Machine Button //
            activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);
            // Disabling the button prevents a second activation while a request is in flight. Only
            // the network-error and parse-error paths of notifyNayax enable it again.
            activateMachineButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed ACTIVATE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    activateMachineButtonText = activateMachineButton.getText();
                    activateMachineButton.setText("Processing...");
                    activateMachineButton.setEnabled(false);
                    notifyNayax();
                }
            });
        }
        catch (JSONException jEx)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + jEx.getMessage() + "]");
        }
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashServicesNayaxFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashServicesNayaxFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashServicesNayaxFragment onDetach...");
        super.onDetach();
        this.context = null;

        stopStatusCheckTimer();
    }

    /**
     * Builds a dialog that cannot be cancelled. The only way out is the close button, which stays
     * hidden until a final step, a timeout or an error.
     */
    private void displayTransactionStatusDialog()
    {
        // 1. Setup the Transaction Status Dialog View //
        Log.i("INFO", "Display Transaction Status Dialog");
        // getView() must be non-null here; it is, because the dialog only opens from the activate
        // button's click.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
        View transactionStatusDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(transactionStatusDialogView);
        // The back key and outside touches cannot dismiss the dialog, so the user always sees the
        // outcome.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        // 2. Set the Status Text //
        transactionStatus = (TextView)transactionStatusDialogView.findViewById(R.id.nayax_transaction_status_description);
        progressBar = (ProgressBar)transactionStatusDialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);

        // Attach and configure the button for closing the dialog (hidden until the transaction reaches a final status or fails) //
        closeDialogButton = (Button)transactionStatusDialogView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // After dismissing, the screen only returns to check-in when exitScreen is true.
                // After a network or parse failure the user stays here with the activate button
                // enabled again.
                transactionStatusDialog.dismiss();

                // If pressing the "Close" button triggers the user being navigated back to the Check-In screen, do so here //
                if (exitScreen)
                {
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                }
            }
        });

        transactionStatusDialog.show();
    }

    /**
     * The null check keeps a second Timer from starting, and fixes the deadline once, when polling
     * begins.
     */
    private void setupStatusCheckTimer()
    {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null)
        {
            timer = new Timer();
            // 300000 ms is five minutes. At one poll per 1.5 s, that allows about 200 polls.
            statusCheckDeadline = SystemClock.elapsedRealtime() + 300000;

            // With no final step within five minutes (the status service failing, or the machine
            // never finishing), polling ends and the close button shows.
            TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // TimerTask.run executes on the Timer's own background thread.
                    // getTransactionStatus only queues a Volley request, while UI changes are
                    // posted to the UI thread.
                    Activity activity = getActivity();
                    // Before the deadline each tick polls. After it, the timeout message is posted
                    // to the UI thread, or nothing happens if the activity is gone.
                    if (SystemClock.elapsedRealtime() < statusCheckDeadline) getTransactionStatus();
                    else if (activity != null) activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A final status may have stopped the timer after this Runnable was
                            // posted; returning keeps its message from being overwritten. Ticks
                            // posted after this one also return here, because this Runnable nulls
                            // the timer.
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

            // The first run is 1.5 s after scheduling and then every 1.5 s with fixed delay. Each
            // tick sends a new request without waiting for the previous reply.
            timer.schedule(timerTask, 1500L, 1500L);
        }
    }

    /**
     * Safe to call repeatedly. Timer.cancel drops future runs but lets a run already in progress
     * finish, which is why the UI callbacks check the timer again.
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
     * Volley delivers replies on the main thread, and this method posts them to the UI thread
     * again. A missing or unrecognised currentStep ("" from optString) leaves the dialog
     * unchanged, and polling continues.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse)
    {
        Log.i("INFO", "Process Transaction Status Update");

        if (this.getActivity() != null)
        {
            this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.i("INFO", "UI Thread Run Method");

                    // A response that arrives after polling has stopped is stale and is ignored.
                    if (timer == null) return;

                    JSONObject appContentCurrencySymbolObject = (AppManager.getInstance().appContent).optJSONObject("app");
                    String currencySymbol = appContentCurrencySymbolObject.optString("currencySymbol");

                    // Decode the resulting JSON object //
                    String currentStep = jsonResponse.optString("currentStep");

                    // The first two steps are intermediate: they only change the text and keep
                    // polling.
                    if (currentStep.equals("NOTIFY_SENT"))
                    {
                        transactionStatus.setText("Contacting Machine...");
                    }
                    else if (currentStep.equals("AUTHORIZATION_RECEIVED"))
                    {
                        transactionStatus.setText("Please refer to the machine and select your item(s)...");
                    }
                    else if (currentStep.equals("SETTLEMENT_RECEIVED"))
                    {
                        // Steps from here on are final: each one sets exitScreen, shows the close
                        // button and stops the timer.
                        exitScreen = true;

                        // Parse out the Transaction Amount and display the message to the user after the payment has been approved (message includes the total charged to the account as confirmation)
                        String chargeAmount = jsonResponse.optString("chargeAmount");
                        // The amount is formatted with two decimals in the US locale, so "12.5"
                        // becomes "12.50". An empty or non-numeric chargeAmount makes
                        // Double.valueOf throw NumberFormatException.
                        String message = "Thank you for your purchase! Total amount charged to your company's fleet account is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";

                        transactionStatus.setText(message);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Force Application to reload the account balance //
                        ((TabsActivity)getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Once the timer is null, replies still in flight hit the guard above and
                        // are ignored.
                        stopStatusCheckTimer();
                    }
                    else if (currentStep.equals("CANCEL_RECEIVED"))
                    {
                        exitScreen = true;

                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                    }
                    else if (currentStep.equals("REFUND_RECEIVED"))
                    {
                        exitScreen = true;

                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                    }
                    else if (currentStep.equals("SALE_RECEIVED"))
                    {
                        // Handled the same way as settlement: the charged amount is shown and the
                        // account balance is refreshed.
                        exitScreen = true;

                        // Parse out the Transaction Amount and display the message to the user after the payment has been approved (message includes the total charged to the account as confirmation)
                        String chargeAmount = jsonResponse.optString("chargeAmount");
                        String message = "Thank you for your purchase! Total amount charged to your company's fleet account is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";

                        transactionStatus.setText(message);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Force Application to reload the account balance //
                        ((TabsActivity)getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();
                    }
                    else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED"))
                    {
                        // This final step shows no amount and does not refresh the balance.
                        exitScreen = true;

                        transactionStatus.setText("Thank you for your purchase!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }

    /**
     * The dialog is built first, because both response listeners write to its views.
     */
    private void notifyNayax()
    {
        Log.i("INFO", "Notify Nayax");

        // 1. Setup and display the transaction status dialog //
        displayTransactionStatusDialog();

        // 2. Setup to call the Notify Nayax web service //
        // 2a. Set the POST parameters //
        String postUrl = "https://service.example/ws/nayax/notifyfleet.php";
        String nayaxAppId = "YOUR_NAYAX_APP_ID";
        Bundle dataBundle = getArguments();
        HashMap<String, String> parametersMap = (HashMap<String, String>)dataBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String nayaxMachineId = parametersMap.get("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID");
        String programId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");
        Date currentTime = new Date();
        // Only the date part is sent, formatted in the device's default time zone; for example,
        // "2024-03-05".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String localTime = formatter.format(currentTime);
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values default to "" when they were never stored.
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> notifyNayaxPostParameters = new HashMap<String, String>();
        notifyNayaxPostParameters.put("appid", nayaxAppId);
        notifyNayaxPostParameters.put("locationid", locationId);
        notifyNayaxPostParameters.put("email", userEmailAddress);
        notifyNayaxPostParameters.put("nayaxid", nayaxMachineId);
        notifyNayaxPostParameters.put("programid", programId);
        notifyNayaxPostParameters.put("localtime", localTime);

        // 2b. Invoked the Web Service using Volley //
        Response.Listener<JSONObject> postNotifyNayaxListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");

                try
                {
                    // getBoolean throws if "error" is missing or not a boolean, which leads to the
                    // parse-error path below.
                    boolean errorFlag = response.getBoolean("error");

                    if (!errorFlag)
                    {
                        // Store the Nayax Transaction ID in memory so it can be passed to the Get Transaction Status service //
                        String transactionId = response.getString("transactionId");
                        nayaxTransactionId = transactionId;

                        // context is null after onDetach; in that case the id is still stored, but
                        // no polling starts.
                        if (context != null)
                        {
                            setupStatusCheckTimer();
                        }
                    }
                    else
                    {
                        // The server rejected the activation. exitScreen makes the close button
                        // leave the screen, and the activate button stays disabled.
                        String errorMessage = response.getString("errorMessage");
                        transactionStatus.setText(errorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        exitScreen = true;
                    }
                }
                catch(JSONException jEx)
                {
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + jEx.getMessage() + "]");

                    // On a malformed reply the button is restored so the user can retry.
                    // exitScreen is left as it was, so closing keeps the user here.
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        };

        Response.ErrorListener postNotifyNayaxErrorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // No network response is available for errors such as timeouts or missing connectivity //
                int statusCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                // Handled like a parse failure: the error is shown and the activate button is
                // enabled again for a retry.
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
                activateMachineButton.setText(activateMachineButtonText);
                activateMachineButton.setEnabled(true);
            }
        };

        // A JsonObjectRequest built with a non-null body and no method argument is sent as a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(postUrl, new JSONObject(notifyNayaxPostParameters), postNotifyNayaxListener, postNotifyNayaxErrorListener);
        jsonObjectRequest.setShouldCache(false);
        // A negative retry count leaves no retry attempts, so a failed activation is never resent
        // automatically.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + postUrl + "], Post Parameters [" + notifyNayaxPostParameters.toString() + "]");
    }

    /**
     * Called from the Timer thread on every tick; it sends the id stored by the activation reply.
     */
    private void getTransactionStatus()
    {
        Log.i("INFO", "Get Transaction Status");

        // 1. Setup to call the Get Transaction Status web service //
        // 1a. Set the POST parameters //
        String postUrl = "https://service.example/ws/nayax/gettransactionstatus.php";

        Map<String, String> statusPostParameters = new HashMap<String, String>();
        // nayaxTransactionId is always set before this runs, because the timer only starts after
        // it is stored.
        statusPostParameters.put("id", nayaxTransactionId);

        // 1b. Invoke the web service using Volley //
        Response.Listener<JSONObject> postTransactionStatusListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                // All handling of the status, including ignoring stale replies, happens in
                // processTransactionStatusUpdate.
                processTransactionStatusUpdate(response);
            }
        };

        Response.ErrorListener postTransactionStatusErrorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // No network response is available for errors such as timeouts or missing connectivity //
                int statusCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";
                // Poll failures are only logged. The next tick tries again until the five-minute
                // deadline ends polling.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(postUrl, new JSONObject(statusPostParameters), postTransactionStatusListener, postTransactionStatusErrorListener);
        jsonObjectRequest.setShouldCache(false);
        // As with activation, each poll gets a single attempt, so slow replies can overlap with
        // later polls.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + postUrl + "], Post Parameters [" + statusPostParameters.toString() + "]");
    }
}
