/*
 * Runs a camera QR scanner for an automatic wash order and posts the scanned code to a web service
 * to activate the wash. onViewCreated builds a QR-only detector and a camera source, registers a
 * processor for detections, then calls configureCamera, which starts the preview or requests the
 * camera permission. The first detected code goes to the UI thread, which opens a status dialog
 * and sends the purchase request; the response listeners fill that dialog. Closing it either
 * clears stored order data and opens the first tab, or returns to the confirmation screen.
 */
package com.albetec.SuperWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeAutomaticScanFragment extends Fragment {
    private BarcodeDetector barcodeDetector;

    private CameraSource cameraSource;

    private SurfaceView cameraView;

    /**
     * Latches to true on the first detection and is never reset in this class, so each fragment
     * instance sends at most one purchase request; later frames showing a code still beep but do
     * nothing else.
     */
    private boolean displayedModalDialog = false;

    TextView qrCodeValue;

    Context context;

    /**
     * These three views are assigned in displayQrCodeStatusDialog and written by the web service
     * listeners, so the dialog has to be built before the request is queued.
     */
    Button closeDialogButton;

    ProgressBar progressBar;

    TextView responseMessage;

    /**
     * Set only when the service replies with error false; the dialog's close button reads it to
     * choose between the first tab and the confirmation screen.
     */
    boolean washActivationSuccess = false;

    public CarWashServicesQrCodeAutomaticScanFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onViewCreated...");

        // Captured by the close listener, which reopens the confirmation fragment with these same
        // arguments.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        Button closeButton = view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
            }
        });

        // The availability result is only reported in the debug message; the scanner is set up
        // whether or not it equals SUCCESS.
        int playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        boolean googlePlayServicesAvailable = false;

        if(playServicesAvailable == ConnectionResult.SUCCESS) {
            googlePlayServicesAvailable = true;
        }

        String debugMessage = "Inside CarWashServicesQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + googlePlayServicesAvailable + "]... ";

        // Initialize the global variables
        cameraView = view.findViewById(R.id.live_camera_view);
        // qrCodeValue is only changed once, to a fixed label when a code is detected; the scanned
        // value itself is not shown there.
        qrCodeValue = view.findViewById(R.id.text_qrcodevalue);

        // Create the QR Code Detector
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        // Setup the camera preview
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The full display size is requested as the preview size; for a 1080 by 1920 pixel
        // portrait display, height 1920 and width 1080 are passed in that order.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int cameraPreviewHeight = displayMetrics.heightPixels;
        int cameraPreviewWidth = displayMetrics.widthPixels;

        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(cameraPreviewHeight, cameraPreviewWidth).setAutoFocusEnabled(true).build();

        debugMessage = debugMessage + "Camera Window Height [" + cameraPreviewHeight + " px]... Camera Window Width [" + cameraPreviewWidth + " px]... ";

        // Create Callbacks
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Detections arrive on the detector's worker thread rather than the UI thread,
                // which is why view updates below are posted with runOnUiThread.
                final SparseArray<Barcode> qrCodesDetected = detections.getDetectedItems();

                // Frames with no codes are ignored; when several codes are seen, only the entry at
                // index 0 is used.
                if(qrCodesDetected.size() != 0) {

                    synchronized (context) {
                        // A new ToneGenerator is made for each frame that holds a code and is
                        // released on the main looper after 150 ms, the same length as the tone.
                        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                toneGenerator.release();
                            }
                        }, 150);

                        final String sQrCodeValue = qrCodesDetected.valueAt(0).rawValue;

                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        AppManager.getInstance().sendDebugMessage("Detected QR Code [" + sQrCodeValue + "]!");

                        // getActivity is null once the fragment is detached, so a late frame after
                        // leaving the screen skips the dialog and request.
                        if(getActivity() != null) {
                            if(!displayedModalDialog) {
                                // Setting the flag here on the detector thread, before posting,
                                // rather than inside the runnable, means frames processed while
                                // the runnable waits already see it set and cannot queue a second
                                // purchase.
                                displayedModalDialog = true;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Can only update UI on Main Thread
                                        Log.i("INFO", "Execute Code on Main Thread");

                                        qrCodeValue.setText("QR Code Detected");

                                        // The dialog and the request are started from the UI
                                        // thread because displayQrCodeStatusDialog inflates and
                                        // shows views.
                                        processAutomaticWashQrCodePurchase(sQrCodeValue);
                                    }
                                });
                            }
                        }
                    }
                }
            }

            @Override
            public void release() {}
        });

        // Other initializations
        debugMessage = debugMessage + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // A detector that is not operational cannot detect codes yet; the storage check below only
        // decides whether to tell the user why.
        if(!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver for the sticky ACTION_DEVICE_STORAGE_LOW broadcast
            // returns its current intent if there is one, so a non-null result means storage is
            // low.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;

            debugMessage = debugMessage + "Has Low Storage [" + hasLowStorage + "]... ";

            if(hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        AppManager.getInstance().sendDebugMessage(debugMessage);

        // Camera setup comes last so that cameraSource and cameraView exist before the preview can
        // start.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onDetach...");

        super.onDetach();

        this.context = null;

        // Releasing the camera source when the fragment detaches frees the camera; it runs after
        // context is cleared and does not need it.
        cameraSource.release();
    }

    private void configureCamera() {
        // Starts as granted because runtime permissions exist only from Android M; earlier
        // versions grant CAMERA at install time.
        boolean hasCameraPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                hasCameraPermission = false;
            }
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + hasCameraPermission + "]");

        if (hasCameraPermission) {
            displayCameraPreview();
        } else {
            // 50000 is the request code that onRequestPermissionsResult matches; a grant there
            // calls configureCamera again, which then reaches displayCameraPreview.
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 50000);
        }
    }

    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Created...");

                try {
                    // The start repeats the permission check, so without CAMERA permission the
                    // surface stays empty instead of starting the camera.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException ie) {
                    // A start failure is logged and the user is told the camera could not start.
                    ie.printStackTrace();
                    Toast.makeText(context, "Unable to start the camera. Please close this screen and try again.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping here pairs with the start in surfaceCreated, so the camera only runs
                // while the preview surface exists.
                cameraSource.stop();
            }
        };
        cameraView.getHolder().addCallback(surfaceCallback);

        // When the surface already exists, surfaceCreated is not delivered to the new callback,
        // so it is called here.
        if (cameraView.getHolder().getSurface() != null && cameraView.getHolder().getSurface().isValid()) {
            surfaceCallback.surfaceCreated(cameraView.getHolder());
        }
    }

    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogContentView = inflater.inflate(R.layout.dialog_qr_code_status, null);

        qrCodeStatusDialog.setView(dialogContentView);
        // With cancel and outside touches both disabled, only the close button can dismiss the
        // dialog, and that button stays hidden until a listener reveals it after a response or
        // error.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) dialogContentView.findViewById(R.id.qr_code_status_description);

        progressBar = (ProgressBar) dialogContentView.findViewById(R.id.progress_spinner_qr_code_status);
        // The spinner shows while the request is pending; both listeners hide it when they fill in
        // the message.
        progressBar.setVisibility(ProgressBar.VISIBLE);

        closeDialogButton = (Button) dialogContentView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(Button.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();

                if(washActivationSuccess) {
                    // Stored order values are cleared only after a successful activation; on
                    // failure they stay for a retry from the confirmation screen.
                    resetStoredParameters();

                    // Navigate to first fragment in tab set
                    LinearLayout tabBar = ((TabsActivity) getActivity()).getBottomButtonBar();
                    // The first child of the bottom bar is taken as the first tab, and its tag
                    // must be a TabsActivity.MenuItem supplying the fragment and menu ids.
                    LinearLayout tabButton = (LinearLayout) tabBar.getChildAt(0);

                    String tabFragmentId = ((TabsActivity.MenuItem) tabButton.getTag()).getFragmentId();
                    String menuItemId = ((TabsActivity.MenuItem) tabButton.getTag()).getMenuItemId();

                    ((TabsActivity) getActivity()).highlightSelectedTab(menuItemId);
                    ((TabsActivity) getActivity()).displayFragment(tabFragmentId, "", false, null);
                } else {
                    // The original arguments are read again so the confirmation screen reopens
                    // with the same order and program.
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }

    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        // Reset shared preferences
        SharedPreferences appPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
        // Empty strings are written rather than the keys being removed, so later reads of these
        // keys return an empty string instead of their defaults.
        appPreferencesEditor.putString("com.albetec.SuperWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
        appPreferencesEditor.putString("com.albetec.SuperWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
        appPreferencesEditor.putString("com.albetec.SuperWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
        appPreferencesEditor.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if(requestCode == 50000) {
            // An empty grantResults array, as when the permission interaction is cancelled, counts
            // as a denial; a denial only logs, and the preview stays blank.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for CAMERA Granted");
                configureCamera();
            } else {
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    private void processAutomaticWashQrCodePurchase(String sQrCodeValue) {
        Log.i("INFO", "Process Automatic Wash QR Code Purchase... QR Code ID [" + sQrCodeValue + "]");

        // The dialog is shown first because it creates responseMessage, progressBar and
        // closeDialogButton, which both listeners below write to.
        displayQrCodeStatusDialog();

        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String orderReferenceId = parametersMap.get("com.albetec.SuperWash.KEY_ORDER_REFERENCE_ID");
        final String selectedProgramId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");

        // Only the device's current date is sent, as year-month-day in the default time zone, with
        // no time of day.
        final String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Call web service to activate wash
        SharedPreferences appPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values fall back to an empty string when the key was never stored.
        final String locationId = appPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        final String userEmail = appPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.api-host.example/ws/iotdevice/automaticwashactivation/processrequestpurchase.php";

        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("email", userEmail);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("programid", selectedProgramId);
        postParameters.put("qrcodeid", sQrCodeValue);
        postParameters.put("localtime", localTime);

        final JSONObject postParametersJson = new JSONObject(postParameters);

        Response.Listener<JSONObject> httpRequestCallbackProcessRequestPurchase = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase) = [" + response.toString() + "]");

                try {
                    // getBoolean throws JSONException when error is missing or not a boolean,
                    // which goes to the catch; success is recorded before responseMessage is read,
                    // so a reply with error false but no message still counts as a success when
                    // the dialog closes.
                    if(response.getBoolean("error") == false) {
                        washActivationSuccess = true;
                    }

                    String qrCodePurchaseMessage = response.getString("responseMessage");

                    responseMessage.setText(qrCodePurchaseMessage);

                    progressBar.setVisibility(ProgressBar.GONE);

                    closeDialogButton.setVisibility(Button.VISIBLE);

                }
                catch(JSONException je) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase)... Message [" + je.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(ProgressBar.GONE);

                    closeDialogButton.setVisibility(Button.VISIBLE);
                }
            }
        };

        Response.ErrorListener httpRequestCallbackErrorProcessRequestPurchase = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase)... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(ProgressBar.GONE);

                closeDialogButton.setVisibility(Button.VISIBLE);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, postParametersJson, httpRequestCallbackProcessRequestPurchase, httpRequestCallbackErrorProcessRequestPurchase);
        // Caching is turned off so each purchase post goes to the server instead of being answered
        // from a stored response.
        jsonObjectRequest.setShouldCache(false);
        // A retry count below zero leaves no retry attempts, so a failed purchase post goes
        // straight to the error listener instead of being sent again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the request queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
