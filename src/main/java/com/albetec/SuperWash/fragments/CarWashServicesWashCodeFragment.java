/*
 * Shows the code for a purchased car-wash service and tracks it until the purchase is finished. On
 * view creation it takes the selected service, program and order or transaction IDs from the
 * fragment arguments. It then restores a code saved earlier in shared preferences, or requests a
 * new one from a web service: a pre-authorization request when a transaction ID is present,
 * otherwise an order request. Each response fills the string fields, which refreshView pushes into
 * the views, and a successful response is saved so that reopening the screen restores it instead
 * of fetching again. After a pre-authorization, a Timer polls a transaction-status service until
 * the server reports completion; confirming "finished" clears the saved entries and returns to the
 * services list.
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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

public class CarWashServicesWashCodeFragment extends Fragment {
    /**
     * Host context, set by onAttachToContext and cleared in onDetach; dialogs, image loads and
     * animations use it, so code running after detach sees null here.
     */
    Context context;
    FrameLayout frameLayout;
    Button finishedButton;
    TextView programName;
    TextView washCodeValue;
    TextView freeVacuumCodeValue;
    ImageView barcodeImageView;
    /**
     * The six s-prefixed fields hold what the screen shows. onViewCreated sets them from the
     * arguments or from saved preferences, the web-service callbacks overwrite the code values,
     * refreshView reads them, and the success handlers save them back to preferences.
     */
    String sWashCode;
    String sFreeVacuumCode;
    String sBarcodeValue;
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Non-null only while status polling is active; processTransactionStatusUpdate also treats a
     * non-null value as "still waiting for completion".
     */
    Timer timer;
    /**
     * Window brightness saved in onStart and put back in onStop, so the full brightness used for
     * barcode scanning does not outlast this screen.
     */
    float currentScreenBrightness;

    /**
     * On newer platforms the framework calls this overload, while older ones only call
     * onAttach(Activity); both routes store the same object, so the field is correct whichever one
     * runs, or if both run.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_services_wash_code, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");

        Bundle bundle = getArguments();
        // The parameters map may be null; the code below checks for null before each use and
        // otherwise leaves the fields at their defaults.
        final HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        //Update View Background Image
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        // An off-screen image view is only a target for Picasso; its drawable is copied into the
        // container background once loading succeeds.
        final ImageView backgroundImage = new ImageView(view.getContext());

        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_wash_code_container);

        // Picasso loads the image asynchronously and calls back on the main thread, so the
        // background changes some time after the view is shown.
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                String blurEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                // The blur is on by default: an empty or missing flag and "Y" both blur, and any
                // other value such as "N" sets the image unchanged.
                if (blurEnabled.isEmpty() || (!blurEnabled.isEmpty() && blurEnabled.equals("Y"))) {

                    try {
                        Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                        // The image is blurred at a quarter of its size and then scaled back up by
                        // four, which cuts the work and memory of the blur. For example, 1200x800
                        // becomes 300x200 and returns as 1200x800, while a 1001-pixel width
                        // truncates to 250 and comes back as 1000.
                        int scaledWidth = (int) (bitmap.getWidth() * 0.25);
                        int scaledHeight = (int) (bitmap.getHeight() * 0.25);
                        Bitmap smallerBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

                        AppManager appManager = AppManager.getInstance();
                        Bitmap blurredBitmap = appManager.blurImage(smallerBitmap);

                        int enlargedWidth = (int) (blurredBitmap.getWidth() * 4.0);
                        int enlargedHeight = (int) (blurredBitmap.getHeight() * 4.0);
                        Bitmap larger_bitmap = Bitmap.createScaledBitmap(blurredBitmap, enlargedWidth, enlargedHeight, false);

                        backgroundImage.setImageBitmap(larger_bitmap);
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } catch (OutOfMemoryError error) {
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                } else {
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        //App Logo Image
        String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(logoImageUrl).into(logoImageView);

        //Wash Code
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code);
        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);
        // A time-charge purchase is finished by a cashier scan, so the instruction text changes to
        // match.
        if (parametersMap != null && parametersMap.get("com.albetec.SuperWash.KEY_TIME_CHARGE").equals("Y")) {
            instructionsTextView.setText("Please have the cashier scan this code");
        }

        String washCodeSource = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeSource");
        // Both recognised wash-code sources get the same text and a smaller code font. Because
        // this step runs after the time-charge check, its text replaces the cashier text when both
        // apply.
        if (!washCodeSource.isEmpty() && "drb".equals(washCodeSource)) {
            instructionsTextView.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(10));
        } else if (!washCodeSource.isEmpty() && "ics".equals(washCodeSource)) {
            instructionsTextView.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(10));
        }

        //Car Wash Service Program
        programName = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);

        String orderId = "";
        String transactionId = "";
        // Placeholder shown by the first refreshView until a code is restored or arrives from the
        // server.
        sWashCode = ".....";
        sFreeVacuumCode = "";
        sBarcodeValue = "";

        //Selected Service Parameters
        if (parametersMap != null) {
            sCarWashServiceId = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");
            orderId = (String) parametersMap.get("com.albetec.SuperWash.KEY_ORDER_REFERENCE_ID");
            transactionId = (String) parametersMap.get("com.albetec.SuperWash.KEY_TRANSACTION_ID");
        }

        // Every method in this class uses this same preferences file.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Keys written by the web-service success handlers and cleared by resetStoredParameters;
        // an empty string means nothing is saved.
        String storedWashCode = sharedPreferences.getString("com.albetec.SuperWash.KEY_WASH_CODE_PURCHASE", "");
        String storedFreeVacuumCode = sharedPreferences.getString("com.albetec.SuperWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        String storedBarcodeValue = sharedPreferences.getString("com.albetec.SuperWash.KEY_WASH_BARCODE_PURCHASE", "");
        String storedCarWashServiceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", "");
        String storedCarWashProgramId = sharedPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", "");
        String storedCarWashProgramName = sharedPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", "");

        // A saved code takes precedence over the arguments. All six values are restored together
        // so the screen shows the same purchase after it is recreated, and a non-empty saved code
        // also stops a second request further down.
        if (!storedWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Barcode Value [" + storedBarcodeValue +
                    "], Program ID [" + storedCarWashProgramId + "], Program Name [" + storedCarWashProgramName + "]");
            sWashCode = storedWashCode;
            sFreeVacuumCode = storedFreeVacuumCode;
            sBarcodeValue = storedBarcodeValue;
            sCarWashServiceId = storedCarWashServiceId;
            sCarWashProgramId = storedCarWashProgramId;
            sCarWashProgramName = storedCarWashProgramName;
        }

        //Free Vacuum Code
        freeVacuumCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_free_vacuum_code);

        // Hidden whenever a free vacuum code is shown; otherwise it receives the barcode image in
        // refreshView when barcodes are enabled.
        barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_barcode);

        //Finished Button
        finishedButton = (Button) view.findViewById(R.id.button_car_wash_services_finished);
        // The button only opens a confirmation dialog; leaving the screen happens through the
        // dialog's Yes button.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                String alertTitle = "";
                String alertMessage = "";

                // The title and message are chosen in order: a time charge comes first, then a
                // program ID of "vacuum", and anything else counts as a wash.
                if (parametersMap != null && parametersMap.get("com.albetec.SuperWash.KEY_TIME_CHARGE").equals("Y")) {
                    alertTitle = "Cashier Finished?";
                    alertMessage = "Has the cashier already scanned your app to finalize the payment? Tap \"Yes\" " +
                            "if the cashier already scanned or entered the code on this screen.";
                } else if (sCarWashProgramId.equals("vacuum")) {
                    alertTitle = "Finished Your Vacuum?";
                    alertMessage = "Have you already entered your vacuum code into the teller? Tap \"Yes\" if your vacuum is complete and you have used your code.";
                } else {
                    alertTitle = "Finished Your Wash?";
                    alertMessage = "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.";
                }

                alertDialog.setTitle(alertTitle);
                alertDialog.setMessage(alertMessage);

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Yes clears the saved purchase and goes back to the services list; No just closes
                // the dialog and keeps this screen.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNextView();
                    }
                });
                alertDialog.show();
            }
        });

        // A non-empty transaction ID marks a pre-authorized purchase, which must wait for the
        // server to report completion before the user can finish.
        boolean preAuthorized = (transactionId != null && !transactionId.isEmpty()) ? true : false;

        if (preAuthorized) {
            if (parametersMap != null && parametersMap.get("com.albetec.SuperWash.KEY_TIME_CHARGE").equals("Y")) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }
        // Disabled for pre-authorized purchases; processTransactionStatusUpdate enables it and
        // renames it "Finished" once the transaction completes.
        finishedButton.setEnabled(!preAuthorized);

        // Shows the placeholder or the restored values right away, before any network reply
        // arrives.
        refreshView();

        // Requests a code only when none was restored. The transaction ID picks the
        // pre-authorization endpoint, and the order ID otherwise goes to the plain purchase
        // endpoint.
        if (storedWashCode.isEmpty()) {
            if (transactionId != null && !transactionId.isEmpty()) {
                getCarWashCodePreAuthorization(sCarWashProgramId, sCarWashServiceId, transactionId);
            } else {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId, orderId);
            }
        }

        //Thank You Label
        final TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);

        //Custom Styles (Text Color and Button Color)
        String customTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Each custom colour is applied only when its string contains "rgb"; getColorWithRGB
        // converts it, and other values keep the layout colours.
        String customButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        //Update Custom Text Color
        if (!customTextColor.isEmpty() && (customTextColor.indexOf("rgb") >= 0)) {
            int color = AppManager.getInstance().getColorWithRGB(customTextColor);
            thankYouTextView.setTextColor(color);
            programName.setTextColor(color);
            instructionsTextView.setTextColor(color);
            washCodeValue.setTextColor(color);
        }

        //Update Custom Button Color
        if (!customButtonColor.isEmpty() && (customButtonColor.indexOf("rgb") >= 0)) {
            int color = AppManager.getInstance().getColorWithRGB(customButtonColor);
            // The button colour is drawn as a rectangle with 8dp rounded corners, replacing the
            // button's default background.
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(color);

            finishedButton.setBackground(shape);
        }

        //Slide Animations
        Animation topSlideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // Three views share the left-slide Animation object, so they move in step; the logo and
        // the button each get their own direction.
        Animation leftSlideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomSlideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        logoImageView.startAnimation(topSlideAnimation);

        thankYouTextView.startAnimation(leftSlideAnimation);
        programName.startAnimation(leftSlideAnimation);
        instructionsTextView.startAnimation(leftSlideAnimation);

        finishedButton.startAnimation(bottomSlideAnimation);
    }

    /**
     * Runs each time the fragment becomes visible, so the brightness is captured fresh before any
     * override.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStart...");
        super.onStart();

        //Increase Brightness (for Barcode Scanning)
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Saved even when no override follows, because onStop writes this value back
        // unconditionally.
        currentScreenBrightness = layoutParams.screenBrightness;

        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            // 1.0 is full brightness, set only when barcode display is enabled, to help scanners
            // read the screen.
            layoutParams.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStop...");
        super.onStop();

        //Restore Original Brightness
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Restores the value saved in onStart, including the window's "no override" setting if
        // that was what it held.
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");
        super.onDetach();
        // Cleared so that later callbacks can detect the detach; displayWashCodeErrorAlert falls
        // back to other contexts when this is null.
        context = null;

        // Stops polling so status requests do not continue after the fragment leaves its activity.
        stopStatusCheckTimer();
    }

    /**
     * Copies the s-prefixed fields into the views; it touches views, so callers from other threads
     * post it to the UI thread.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        //Free Vacuum Code
        if (sFreeVacuumCode.isEmpty()) {
            freeVacuumCodeValue.setVisibility(View.GONE);
        } else {
            // A free vacuum code replaces the barcode: the code text is shown and the barcode
            // image view is hidden.
            freeVacuumCodeValue.setText("Free Vacuum " + sFreeVacuumCode);
            freeVacuumCodeValue.setVisibility(View.VISIBLE);
            barcodeImageView.setVisibility(View.GONE);
        }

        //Barcode
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode image is fetched from a web service with the value in the query string, and
        // only when barcode display is "Y" and a value exists.
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            String url = "https://www.service.example/lib/barcode/barcode.php?text=" + sBarcodeValue +
                    "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";
            Picasso.with(context).load(url).into(barcodeImageView);
        }
        Log.i("INFO", "Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");
    }

    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        // Clears the saved purchase before navigating, so the next visit to this screen requests a
        // new code instead of restoring this one.
        resetStoredParameters();

        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
    }

    /**
     * Writes empty strings rather than removing the keys, because onViewCreated treats an empty
     * saved code as "nothing stored".
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
                "com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        preferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_CODE_PURCHASE", "");
        preferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        preferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_BARCODE_PURCHASE", "");
        preferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", "");
        preferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", "");
        preferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", "");

        // commit writes synchronously, so the cleared values are saved before the fragment switch
        // that follows.
        preferencesEditor.commit();
    }

    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Tries the fragment's stored context first, then its activity, and finally the
        // application-wide AppManager instance when the fragment is detached.
        Context dialogContext = context;
        if (dialogContext == null) {
            if (getActivity() == null) {
                dialogContext = AppManager.getInstance();
            } else {
                dialogContext = getActivity();
            }
        }

        AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);

        // Cancel abandons this screen and goes back to the services list.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
            }
        });

        // Call Support closes the dialog and opens the phone dialer through callSupport.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callSupport();
            }
        });
        alertDialog.show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so the
     * app needs no call permission.
     */
    private void callSupport() {
        Log.i("INFO", "Call Support...");

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:555-0100"));
        startActivity(intent);
    }

    /**
     * The null check keeps a single timer: a second call while polling is running does nothing.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {
            timer = new Timer();

            TimerTask updatePageTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // The first status check runs 1.5 seconds after scheduling and then every 1.5 seconds,
            // on the Timer's own background thread.
            timer.schedule(updatePageTask, 1500, 1500);
        }
    }

    /**
     * Cancelling stops future runs, and setting the field to null lets setupStatusCheckTimer start
     * a fresh timer later.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Receives each status reply; nothing happens when the fragment has no activity, and otherwise
     * the work is moved to the UI thread.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    AlertDialog alertDialog;

                    // Several polls can be in flight at once. The first completed reply shows the
                    // dialog and stops the timer, so later replies fail the timer check and are
                    // ignored, which prevents duplicate dialogs.
                    if (timer != null && jsonResponse.optString("transactionComplete").equals("Y")) {
                        String totalAmount = jsonResponse.optString("totalAmount");
                        String chargeAmount = jsonResponse.optString("chargeAmount");
                        String initialAccountBalance = jsonResponse.optString("accountBalance");
                        String updatedAccountBalance = jsonResponse.optString("accountBalanceUpdated");
                        String couponAmount = jsonResponse.optString("couponAmount");

                        // The amounts are passed as strings; getPurchaseDescription parses them
                        // and picks the wording.
                        String details = getPurchaseDescription(totalAmount, chargeAmount, initialAccountBalance, updatedAccountBalance, couponAmount);

                        alertDialog = new AlertDialog.Builder(context).create();

                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(details);

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });

                        alertDialog.show();

                        //Update Account Balance (Refresh)
                        ((TabsActivity)getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Polling stops once completion is seen; the finish button is then enabled
                        // so the user can leave.
                        stopStatusCheckTimer();

                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Builds the completion message from three flags: whether a card charge was made, whether the
     * account balance changed, and whether a coupon was applied. Each amount string must parse as
     * a number, because Double.valueOf throws NumberFormatException otherwise. Locale.US keeps a
     * dot as the decimal separator.
     */
    private String getPurchaseDescription(String totalAmount, String chargeAmount, String initialAccountBalance,
                                          String updatedAccountBalance, String couponAmount) {
        Log.i("INFO", "Get Purchase Description... Total [" + totalAmount + "], Charge [" + chargeAmount +
                "], Balance [" + initialAccountBalance + "], Balance Updated [" + updatedAccountBalance + "]");
        String details = "";

        //Currency Symbol (i.e. $)
        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // Exact comparison of the parsed values; for example, "20.00" and "20" count as unchanged.
        boolean accountBalanceChanged = (Double.valueOf(initialAccountBalance).doubleValue() != Double.valueOf(updatedAccountBalance).doubleValue()) ? true : false;
        boolean couponApplied = (Double.valueOf(couponAmount) > 0.00) ? true : false;
        boolean chargeApplied = (Double.valueOf(chargeAmount) > 0.00) ? true : false;

        // Example: a balance going from 20.00 to 12.50, no coupon and a charge of 3.00 chooses the
        // balance-only branch. The message then says 7.50 was applied from the balance, the
        // remaining payment is 3.00 and the new balance is 12.50.
        if (chargeApplied) {
            if (accountBalanceChanged && couponApplied) {
                double value = Double.valueOf(initialAccountBalance) - Double.valueOf(updatedAccountBalance);
                details = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", value) + " from your account balance to this order plus " +
                        currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon. " +
                        "The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) +
                        " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(updatedAccountBalance)) + ".";
            } else if (accountBalanceChanged) {
                double value = Double.valueOf(initialAccountBalance) - Double.valueOf(updatedAccountBalance);
                details = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", value) + " from your account balance to this order. " +
                        "The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) +
                        " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(updatedAccountBalance)) + ".";
            } else if (couponApplied) {
                details = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) +
                        " from your coupon to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f",
                        Double.valueOf(chargeAmount)) + ".";
            } else {
                details = "Thank you for your purchase! Total amount charged is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
            }
        } else {
            // With no charge, the message says the balance, the coupon or both covered the total.
            // A zero charge with an unchanged balance and no coupon matches no branch.
            if (accountBalanceChanged && couponApplied) {
                details = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(initialAccountBalance)) +
                        " plus the coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) +
                        " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) +
                        " order, so no additional payment is needed. Your new account balance is " + currencySymbol +
                        String.format(Locale.US, "%.2f", Double.valueOf(updatedAccountBalance)) + ".";
            } else if (accountBalanceChanged) {
                details = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(initialAccountBalance)) +
                        " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) +
                        " order, so no additional payment is needed. Your new account balance is " + currencySymbol +
                        String.format(Locale.US, "%.2f", Double.valueOf(updatedAccountBalance)) + ".";
            } else if (couponApplied) {
                details = "Your coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) +
                        " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) +
                        " order, so no additional payment is needed.";
            }
        }
        // Returns an empty string when no branch matched, so the dialog opens with a title and no
        // message.
        return details;
    }

    /**
     * Requests a wash code for a plain order. The email and location ID come from shared
     * preferences, and the URL carries the program ID, the order ID and today's date as
     * yyyy-MM-dd. Only the email is URL-encoded.
     */
    private void getCarWashCode(String carWashProgramId, String carWashServiceId, String orderRefId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId +
                "], Order Reference ID [" + orderRefId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String email = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        String url = "https://www.service.example/ws/mobile/getcarwashcodepurchase.php?" +
                "appid=YOUR_APP_ID&locationid=" + locationId +
                "&email=" + Uri.encode(email) +
                "&programid=" + carWashProgramId +
                "&orderid=" + orderRefId +
                "&localtime=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        Response.Listener<JSONObject> successResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonObject.toString() + "]");

                try {
                    // A reply missing "error" or any of the code keys throws JSONException, which
                    // is only logged, so the placeholder stays on screen and nothing is saved.
                    if (jsonObject.getBoolean("error")) {
                        String errorMessage = jsonObject.getString("errorMessage");

                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = jsonObject.getString("washCode");
                        final String freeVacuumCode = jsonObject.getString("freeVacuumCode");
                        final String barcodeValue = jsonObject.getString("barcodeValue");

                        // Volley delivers replies on the main thread; the activity branch posts
                        // the update through runOnUiThread, and the other branch updates the
                        // fields and views directly.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue +
                                            "], Free Vacuum Code [" + freeVacuumCode + "]");
                                    sWashCode = washCode;
                                    sFreeVacuumCode = freeVacuumCode;
                                    sBarcodeValue = barcodeValue;

                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sFreeVacuumCode = freeVacuumCode;
                            sBarcodeValue = barcodeValue;

                            refreshView();
                        }

                        //Save Wash Code to Shared Preferences
                        SharedPreferences storedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        // The review-prompt interaction counter defaults to 0, so the first
                        // successful purchase saves 1; it rises once per code received.
                        int yelpReviewPromptInteractionCount = storedPreferences.getInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                        yelpReviewPromptInteractionCount++;

                        SharedPreferences.Editor preferencesEditor = storedPreferences.edit();

                        // Saves the code together with the current selection fields so that
                        // onViewCreated can restore this exact purchase later.
                        preferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_CODE_PURCHASE", washCode);
                        preferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", freeVacuumCode);
                        preferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        preferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        preferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        preferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        preferencesEditor.putInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount);

                        // commit writes synchronously, so the code is saved before this callback
                        // returns.
                        preferencesEditor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        // Network or HTTP failures show a generic message with the options to cancel or call
        // support.
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                successResponseListener, errorResponseListener);
        // The reply is not cached, so every request reaches the server.
        jsonObjectRequest.setShouldCache(false);

        // With a negative maximum retry count, Volley sends a single attempt and does not retry,
        // so the purchase request is not sent twice.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Same flow as getCarWashCode but for pre-authorized purchases: it sends the transaction ID
     * instead of the order ID and reads no free vacuum code. On success it also starts status
     * polling.
     */
    private void getCarWashCodePreAuthorization(String carWashProgramId, String carWashServiceId, String transactionId) {
        Log.i("INFO", "Get Car Wash Code Pre Authorization... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId +
                "], Transaction ID [" + transactionId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String email = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        String url = "https://www.service.example/ws/mobile/getcarwashcodepurchasepreauthorize.php?" +
                "appid=YOUR_APP_ID&locationid=" + locationId +
                "&email=" + Uri.encode(email) +
                "&programid=" + carWashProgramId +
                "&transactionid=" + transactionId +
                "&localtime=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        Response.Listener<JSONObject> successResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Pre Authorization) = [" + jsonObject.toString() + "]");

                try {
                    // A JSONException from a missing key is logged only; in that case polling does
                    // not start and nothing is saved.
                    if (jsonObject.getBoolean("error")) {
                        String errorMessage = jsonObject.getString("errorMessage");

                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        // Only the code and the barcode are read, so sFreeVacuumCode keeps its
                        // earlier value.
                        final String washCode = jsonObject.getString("washCode");
                        final String barcodeValue = jsonObject.getString("barcodeValue");

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;

                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;

                            refreshView();
                        }

                        //Start Get Status Timer
                        if (getActivity() != null) {
                            // Polling starts only while the fragment is attached to an activity,
                            // because the timer's replies are delivered through getActivity.
                            setupStatusCheckTimer();
                        }

                        //Save Wash Code to Shared Preferences
                        SharedPreferences storedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        int yelpReviewPromptInteractionCount = storedPreferences.getInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                        yelpReviewPromptInteractionCount++;

                        SharedPreferences.Editor preferencesEditor = storedPreferences.edit();

                        // The free-vacuum key is not written here, so any value saved earlier
                        // under it stays as it was.
                        preferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_CODE_PURCHASE", washCode);
                        preferencesEditor.putString("com.albetec.SuperWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        preferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        preferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        preferencesEditor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        preferencesEditor.putInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount);

                        preferencesEditor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        // Failures show the same generic alert as the order path, and no polling starts.
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Pre Authorization)... Error Message [" +
                        error.getMessage() + "]");

                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                successResponseListener, errorResponseListener);
        jsonObjectRequest.setShouldCache(false);

        RetryPolicy retryPolicy = new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Runs on the Timer thread at each tick; it only queues a Volley request, and its listeners
     * run later on the main thread.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // The transaction ID is read from the fragment arguments at each tick, not from a field.
        Bundle bundle = getArguments();
        HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String transactionId = (String) parametersMap.get("com.albetec.SuperWash.KEY_TRANSACTION_ID");

        String url = "https://www.service.example/ws/exacta/gettransactionstatus.php";

        // The ID is sent as a JSON body {"id": transactionId} in a POST request.
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", transactionId);

        Response.Listener<JSONObject> successResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonObject.toString() + "]");

                // Every reply is passed on, whether or not it reports completion;
                // processTransactionStatusUpdate decides what to do with it.
                processTransactionStatusUpdate(jsonObject);
            }
        };
        // Errors are only logged; the next timer tick simply sends another request.
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" +
                        error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params),
                successResponseListener, errorResponseListener);

        jsonObjectRequest.setShouldCache(false);

        // Single attempt and no cache, as in the code requests, so each tick sends exactly one new
        // request.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }
}
