/*
 * Scans QR codes from the live camera and sends the first decoded value to an activation web
 * service as JSON. onViewCreated builds the barcode detector and camera source, attaches the
 * detection processor and then calls configureCamera. configureCamera either starts the preview or
 * asks for camera permission; onRequestPermissionsResult calls it again once permission is
 * granted. The first detection hands off to the UI thread, which opens a status dialog and queues
 * the Volley request, and the response fills that dialog. The close button then leaves the screen,
 * and onDetach releases the camera source and tone generator.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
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

public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment {

    /**
     * Surface that shows the camera preview. It is found in onViewCreated, and both
     * displayCameraPreview and the surface callback use it.
     */
    private SurfaceView cameraView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Guard that lets only one detection open the status dialog and send a request. It is read and
     * set on the detector thread, and set again on the UI thread.
     */
    private boolean displayedModalDialog = false;
    /**
     * Context stored by onAttachToContext and set to null in onDetach. The detector processor
     * synchronizes on it, and it is used for the Toasts, the dialog builder and the detector and
     * camera builders.
     */
    Context context;
    TextView qrCodeValue;
    /**
     * This field and the two below are assigned in displayQrCodeStatusDialog and read by the
     * Volley listeners, so the dialog has to exist before the request is queued.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Becomes true only when the response's "error" field is false. Nothing in this class resets
     * it, and it decides where the dialog's close button navigates.
     */
    boolean washActivationSuccess = false;
    /**
     * Created together with the fragment instance and released in onDetach. It plays a 150 ms pip
     * for detected codes.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    // For Marshmallow and later versions of Android
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    // For pre-Marshmallow versions of Android
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Both onAttach overloads come here, so context is stored whichever one the platform calls.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");
        // Inflates without attaching to the container, because the fragment manager adds the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {

        // Retrieve the arguments that were set during the creation of this fragment
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");
        // The fragment must be created with a serialized HashMap under this key. The same map is
        // passed back when the user returns to the automatic screen.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        Button closeButton = (Button) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE...");
                // Goes back to the automatic screen with the same parameter map, so its selections
                // survive the round trip.
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            }
        });

        // The result is only compared with SUCCESS for the debug message; scanning setup continues
        // either way.
        int playServicesCheckResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        String debugMessage = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... " +
                "Google Play Services Available [" + (playServicesCheckResult == ConnectionResult.SUCCESS) + "]... ";

        // The SurfaceView that will contain the live camera output
        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);

        // The TextView that will display the QR Code data
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);

        // Configure the object to recognize barcode events
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        DisplayMetrics dm = new DisplayMetrics();
        // The display size in pixels is read here and passed as the requested preview size for the
        // camera source below.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int cameraWindowHeight = dm.heightPixels;
        int cameraWindowWidth = dm.widthPixels;

        // Configure the camera that will be used to focus on QR Codes
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(cameraWindowHeight, cameraWindowWidth).setAutoFocusEnabled(true).build();

        debugMessage += "Camera Window Height [" + cameraWindowHeight + " px]... Camera Window Width [" + cameraWindowWidth + " px]... ";

        // The camera source feeds frames to barcodeDetector, which calls this processor off the
        // main thread with the codes found in each frame.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Detected items are keyed by id. When several codes are in view, only the one at
                // index 0 is used.
                final SparseArray<Barcode> qrCodesList = detections.getDetectedItems();

                // Check if there is a barcode in view
                if (qrCodesList.size() != 0) {
                    // Locks on context so that overlapping detection callbacks do not both pass
                    // the flag check below.
                    synchronized (context) {
                        // The tone plays for every frame that contains a code, even after an
                        // activation has already been sent, because it sits before the flag check.
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                        final String decodedQrCode = qrCodesList.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + decodedQrCode + "]");
                        AppManager.getInstance().sendDebugMessage("Detected QR Code [" + decodedQrCode + "]!");
                        // The flag is read and set here on the detector thread before the
                        // runnable is posted. Once set, nothing in this class
                        // clears it, so one fragment instance submits at most one activation
                        // through this path. The getActivity() check skips frames that arrive
                        // after the fragment has left its activity.
                        if ((getActivity() != null) && (!displayedModalDialog)) {
                            displayedModalDialog = true;
                            // The dialog and the text view may only be touched on the main thread,
                            // so the rest of the work is posted there.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Execute Code on Main Thread");
                                    qrCodeValue.setText("QR Code Detected");
                                    displayedModalDialog = true;
                                    // Runs on the UI thread because it builds an AlertDialog, and
                                    // the Volley listeners later update that dialog's views.
                                    processAutomaticWashQrCodeMember(decodedQrCode);
                                }
                            });
                        }
                    }
                }
            }
        });

        debugMessage += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // A detector that is not operational yields no detections. Here the only extra step is a
        // check of whether low storage is the likely cause.
        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
            IntentFilter lowFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver just returns the current sticky broadcast for this
            // action. A non-null result means the device storage-low broadcast is in effect.
            Intent lowStorageIntent = getActivity().registerReceiver(null, lowFilter);

            boolean deviceStorageIsLow = (lowStorageIntent != null);
            debugMessage += "Has Low Storage [" + deviceStorageIsLow + "]... ";

            if (deviceStorageIsLow) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Sends one combined line holding the Play Services result, the display size, the detector
        // state and, when relevant, the storage state.
        AppManager.getInstance().sendDebugMessage(debugMessage);

        // Camera setup runs last, after the processor is attached, so frames are never delivered
        // to a detector without a processor.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();
        // context is cleared here, so any Toast or dialog code that runs after detach would
        // receive null.
        context = null;
        cameraSource.release();
        toneGenerator.release();
    }

    private void configureCamera() {
        // True before Android M, where permissions are granted at install, or when the runtime
        // CAMERA permission is already held. The check uses the AppManager instance as its
        // context.
        boolean cameraPermissionGranted = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) ? false : true;
        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraPermissionGranted + "]");

        if (cameraPermissionGranted)
            displayCameraPreview();
        else {
            // Request permission from user
            final String[] requiredPermissions = {Manifest.permission.CAMERA};
            // This code must match the value tested in onRequestPermissionsResult, or the grant
            // result would be ignored.
            final int requestCode = 50000;
            requestPermissions(requiredPermissions, requestCode);
        }
    }

    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        // Add the camera preview logic to the Surface View
        SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Created...");
                try {
                    // The surface may be created well after configureCamera ran, so the permission
                    // is checked again before opening the camera. An IOException is printed and
                    // the user is told the camera could not start.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                        // Starting the source opens the camera, draws its output on this surface
                        // and begins passing frames to barcodeDetector.
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Unable to start the camera. Please close this screen and try again.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the camera when the surface goes away. If a new surface is created later,
                // surfaceCreated starts it again.
                cameraSource.stop();
            }
        };
        // The callback is added on each call to displayCameraPreview, including the call made
        // after a permission grant.
        cameraView.getHolder().addCallback(surfaceCallback);

        // When the surface already exists, surfaceCreated is not delivered to the new callback,
        // so it is called here.
        if (cameraView.getHolder().getSurface() != null && cameraView.getHolder().getSurface().isValid()) {
            surfaceCallback.surfaceCreated(cameraView.getHolder());
        }
    }

    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");
        // getView() must not be null, which holds because this runs only from a detection posted
        // while the fragment is attached.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Get a new instance of AlertDialog
        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();

        // Inflate the layout and set it as the view for the dialog
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogView);
        // The dialog cannot be dismissed by back or by an outside touch, so the close button is
        // the only exit, and it appears only after the request finishes.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        // Get the TextView that will display the response message
        responseMessage = (TextView) dialogView.findViewById(R.id.qr_code_status_description);

        // Get the ProgressBar and set its visibility
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) dialogView.findViewById(R.id.button_qr_code_status_close);
        // Hidden until a response or error listener shows it, so the user cannot leave while the
        // request is in flight.
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                qrCodeStatusDialog.dismiss();
                // On success the user goes to the summary screen with no parameters; otherwise
                // back to the automatic screen with the original arguments so they can retry.
                if (washActivationSuccess)
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                else {
                    final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
                }
            }
        });

        // Show the dialog on screen
        qrCodeStatusDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Check that it is the camera permission request
        if (requestCode == 50000) {
            // Check if the only required permission has been granted
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.i("INFO", "Permission for CAMERA Granted");
                // Camera permission has been granted
                configureCamera();
            } else {
                // Log an error message
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    private void processAutomaticWashQrCodeMember(final String qrCodeId) {
        Log.i("INFO", "Process Automatic Wash QR Code Member... QR Code ID [" + qrCodeId + "]");
        // The dialog is built first so that responseMessage, progressBar and closeDialogButton
        // exist before either listener runs.
        displayQrCodeStatusDialog();

        // Retrieve the arguments that were set during the creation of this fragment
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // These values come from the selection screen's parameter map, and a missing key gives
        // null.
        String programId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");
        String planId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");
        String vehicleId = parametersMap.get("com.albetec.SuperWash.KEY_VEHICLE_ID");

        // Retrieve the local date
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // Sends only the device's local calendar day, in year-month-day form, using the default
        // time zone.
        String localTime = dateFormatter.format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings rather than null.
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        String appId = "YOUR_APP_ID";
        String requestUrl = "https://service.example/ws/iotdevice/automaticwashactivation/processrequestmember.php";
        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("appid", appId);
        requestParameters.put("locationid", locationId);
        requestParameters.put("email", emailAddress);
        requestParameters.put("programid", programId);
        requestParameters.put("qrcodeid", qrCodeId);
        requestParameters.put("localtime", localTime);
        requestParameters.put("planid", planId);
        requestParameters.put("vehicleid", vehicleId);

        // Formulate the request and handle the response
        JsonObjectRequest processAutomaticWashHttpRequest = new JsonObjectRequest(
                requestUrl,
                new JSONObject(requestParameters),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member) = [" + response.toString() + "]");
                        try {
                            // Check for error
                            boolean error = response.getBoolean("error");
                            if (!error)
                                washActivationSuccess = true;

                            // Retrieve response message
                            String responseMessageContent = response.getString("responseMessage");
                            responseMessage.setText(responseMessageContent);
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member)... Message [" + e.getMessage() + "]");
                            responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Called for network failures, timeouts and non-success HTTP status codes.
                        // It shows the same generic message and leaves washActivationSuccess
                        // unchanged.
                        Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member)... Error Message [" + error.getMessage() + "]");
                        responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                }
        );

        // Do not cache the response
        processAutomaticWashHttpRequest.setShouldCache(false);

        // Define the retry policy for the request:
        // a timeout of 0 and a negative retry count, so the request is never retried
        processAutomaticWashHttpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the JSON request queue
        AppManager.getInstance().httpRequestQueue.add(processAutomaticWashHttpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "], Post Parameters [" + requestParameters.toString() + "]");
    }

}
