package com.albetec.SuperWash.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.lzyzsd.circleprogress.Utils;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.utilities.AppManager;

import java.io.UnsupportedEncodingException;

/**
 * Activity that is displayed while the app loads its configuration. This screen basically shows a spinner or progress meter
 * indicating that the app is loading and not ready/responsive until the loading is complete.
 *
 */
public class LoadingActivity extends BaseActivity {

    DonutProgress donutProgressMeter;
    /**
     * Progress shown in the donut meter, from 0 to 100. Each of the two content broadcasts adds
     * 50, so both arriving gives 100. The receiver caps the value at 100 if a broadcast repeats.
     */
    int loadingPercentComplete;

    /**
     * These flags are set true in onStart when the load is requested, and cleared by the receiver
     * when the matching broadcast arrives. While either is true, onStart does not request the load
     * a second time, for example after returning from another app.
     */
    boolean loadingAppContent = false;
    boolean loadingMenuItems = false;

    BroadcastReceiver broadcastReceiver;

    /**
     * Override the onCreate method to perform any necessary processing before the activity becomes visible to the screen.
     *
     * @param savedInstanceState state of the saved instance of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must always call the super class onCreate method first
        super.onCreate(savedInstanceState);

        // Set the content view using an XML file that defines the UI layout (strings, buttons, imageviews, etc.)
        setContentView(R.layout.activity_loading);

        Log.i("INFO", "Inside LoadingActivity onCreate...");

        // Start the loading percent at zero
        loadingPercentComplete = 0;

        // Get the donut progress view (circular progress with a gap in the middle)
        donutProgressMeter = (DonutProgress)findViewById(R.id.donut_progress_loading);

        // Set the starting value in the donut progress view based on the loading percent complete
        donutProgressMeter.setProgress(loadingPercentComplete);

        // Set the donut progress view's finished stroke color
        donutProgressMeter.setFinishedStrokeColor(Color.rgb(208, 95, 95));

        // Set the donut progress view's unfinished stroke color
        donutProgressMeter.setUnfinishedStrokeColor(Color.rgb(100, 100, 100));

        // Set the donut progress view's stroke width
        donutProgressMeter.setFinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8));
        donutProgressMeter.setUnfinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8));

        // Set the donut progress view's text values color
        donutProgressMeter.setTextColor(Color.rgb(135, 135, 135));

        // Get a reference to the NFC adapter, if available, and check to see if it is enabled or not
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // getDefaultAdapter returns null on devices without NFC. The result is only logged, and
        // nothing here depends on it.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            Log.i("INFO", "----------------------");
            Log.i("INFO", "NFC Is Enabled!");
            Log.i("INFO", "----------------------");
        } else {
            Log.i("INFO", "----------------------");
            Log.i("INFO", "NFC Is NOT Enabled!");
            Log.i("INFO", "----------------------");
        }

        // Hide the powered by text and logo
        TextView poweredByText = (TextView)findViewById(R.id.text_poweredby);
        ImageView beaconLogoImage = (ImageView)findViewById(R.id.img_beaconmobilelogo);
        poweredByText.setVisibility(View.GONE);
        beaconLogoImage.setVisibility(View.GONE);

    }

    /**
     * Override the onStart method to perform any necessary processing before the activity becomes visible to the user.
     */
    @Override
    protected void onStart() {

        // Must always call the super class onStart method first
        super.onStart();

        Log.i("INFO", "Inside LoadingActivity onStart...");

        // Register for the broadcast intents that notify this activity when the web service content has been received
        IntentFilter intentFilter = new IntentFilter();
        // These action strings must match the ones compared in LoadingActivityReceiver.onReceive.
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");

        // Create the broadcast receiver
        broadcastReceiver = new LoadingActivityReceiver(this);

        // Register the broadcast receiver to start receiving the broadcast intents
        this.registerReceiver(broadcastReceiver, intentFilter);

        // If neither the app content nor the menu items are currently loading, then notify that the application
        // has become active so that the app's configuration gets loaded
        if (!loadingAppContent && !loadingMenuItems) {
            // The load is requested only when neither load is pending. After both broadcasts have
            // cleared the flags, a later onStart requests the load again.
            this.applicationDidBecomeActive("com.albetec.SuperWash.SOURCE_LOADING");
            loadingAppContent = true;
            loadingMenuItems = true;
        }

    }

    /**
     * Defines any logic that needs to occur when the activity is resumed.
     */
    @Override
    protected void onResume() {

        // Must always call the super class onResume method first
        super.onResume();

        // getIntent returns the intent that launched this activity, because onNewIntent does not
        // call setIntent. Once handled, it is replaced so that a later resume does not handle it again.
        Log.i("INFO", "Inside LoadingActivity onResume...");

        // Process any NFC events for this activity
        this.handleNfcIntent(this.getIntent());
        this.setIntent(new Intent(this, LoadingActivity.class));

    }

    /**
     * Override the onStop method to perform any necessary processing.
     */
    @Override
    protected void onStop() {

        // The receiver exists only between onStart and onStop. Broadcasts sent while the activity
        // is stopped are not received here, and each onStart creates and registers a fresh
        // receiver.
        Log.i("INFO", "Inside LoadingActivity onStop...");

        // Unregister this activity's broadcast receiver for the web service content broadcast intents
        this.unregisterReceiver(broadcastReceiver);

        // Must always call the super class onStop method last
        super.onStop();

    }

    /**
     * Custom new intent handler for this activity so that we can perform any processing when this activity gets called from the OS for certain intents
     * like NFC intents
     */
    @Override
    public void onNewIntent(Intent intent) {

        // Must always call the super class onNewIntent method first
        super.onNewIntent(intent);

        Log.i("INFO", "Inside LoadingActivity onNewIntent...");

        // Process any NFC events for this activity
        this.handleNfcIntent(intent);

    }

    /**
     * Process any NFC events for this activity
     *
     * @param intent the intent to pass to the handler
     */
    private void handleNfcIntent(Intent intent) {

        Log.i("INFO", "Handle NFC Intent");

        // Make sure the intent is for an NFC tag and look for NDEF messages
        if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

            Log.i("INFO", "Got NFC NDEF_DISCOVERED Intent!");

            // Check to get one or more NDEF messages from the NFC tag
            Parcelable[] ndefMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // The extra is absent when the tag held no NDEF data, so a null array is skipped.
            if (ndefMessages != null) {

                // Loop through each NDEF message and look for stored text
                for (int index = 0; index < ndefMessages.length; index++) {

                    // For each NDEF message, get the records and check the payload (text)
                    NdefRecord[] ndefRecords = ((NdefMessage)ndefMessages[index]).getRecords();
                    // The break after the first non-empty text leaves only this message's records.
                    // Remaining messages are still scanned, so processNfcTag can run once per
                    // message.
                    for (NdefRecord ndefRecord : ndefRecords) {

                        // A text record payload is a status byte, then the language code, then the
                        // text. Records with an empty payload are skipped.
                        byte[] payload = ndefRecord.getPayload();
                        if (payload.length == 0) {
                            continue;
                        }
                        // Bit 7 of the status byte selects UTF-16 when set, otherwise UTF-8.
                        String textEncoding = ((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
                        // The low six bits give the language code length. Example: a status byte
                        // of 0x02 means UTF-8 with a 2-byte code such as "en", so the text starts
                        // at offset 3 and is payload.length - 3 bytes long.
                        int languageCodeLength = payload[0] & 0x3F; // Get the Language Code length, e.g. "en"
                        try {

                            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
                            String ndefStoredText = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                            // new String(payload) decodes the whole payload, status byte included,
                            // with the platform default charset; it is only logged.
                            Log.i("INFO", "NDEF Payload [" + new String(payload) + "], Language Code [" + languageCode + "], NDEF Stored Text [" + ndefStoredText + "]");

                            // Check to see if we got a non-empty NDEF record and if so, process it otherwise continue to the next loop iteration
                            if (!ndefStoredText.isEmpty()) {

                                // Call the global app manager to process the NFC tag with the NDEF stored text
                                AppManager.getInstance().processNfcTag(ndefStoredText);

                                // Stop checking the remaining records of this NDEF message
                                break;

                            }

                        } catch (UnsupportedEncodingException | IndexOutOfBoundsException exception) {

                            // A failure on one record is logged, and the loop moves on to the next
                            // record.
                            Log.i("ERROR", "Error Parsing NFC NDEF Payload... Message [" + exception.getMessage() + "]");

                        }

                    }

                }

            }

        }

    }

    /**
     * Checks whether the app content and menu items have been loaded and, if so, displays the next activity.
     *
     */
    private void checkLoadingCompletion() {

        Log.i("INFO", "Check Loading Completion for LoadingActivity...");

        // Check to see if the app's content and menu items have been retrieved from the web service
        boolean appContentLoadingComplete = !loadingAppContent;
        // Completion is judged by this activity's loading flags, which the receiver clears once
        // per load, so the next activity starts once, when both of this load's broadcasts came.
        boolean menuItemsLoadingComplete = !loadingMenuItems;

        // If both the app's content and menu items have been retrieved from the web service then exit this activity
        if (appContentLoadingComplete && menuItemsLoadingComplete) {

            // Go to the tabs activity only if the user has previously completed the onboarding process. Otherwise, go to the welcome screen of the onboarding process.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
            // The preferences file and key must match those written by
            // LocationRequestActivity.displayNextView. A missing key reads as false, so a fresh
            // install goes to WelcomeActivity.
            if (sharedPreferences.getBoolean("com.albetec.SuperWash.KEY_USER_COMPLETED_ONBOARDING", false)) {

                Log.i("INFO", "Onboarding Completed");

                // Display the tabs activity...
                Intent tabsIntent = new Intent(this, TabsActivity.class);
                this.startActivity(tabsIntent);

            } else {

                Log.i("INFO", "Onboarding Not Completed");

                // Display the first activity in the onboarding sequence...
                Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
                this.startActivity(welcomeIntent);

            }

        }

    }

    /**
     * Broadcast receiver for this activity's broadcast intents.  Note the broadcast intents are received when the web service content arrives.
     *
     */
    public class LoadingActivityReceiver extends BroadcastReceiver {

        /**
         * The receiver writes the outer activity's fields directly. A receiver registered without
         * a handler runs onReceive on the main thread, so the progress view is updated on that
         * thread.
         */
        private LoadingActivity activity = null;

        /**
         * Constructor for this class that captures the parent activity calling this method.  The parent activity is stored internal to this class
         * so that it can be used to access any UI elements to update the activity as necessary when the content arrives.
         *
         * @param parentActivity is the mobile app that is displaying a screen (activity).
         *
         */
        public LoadingActivityReceiver(LoadingActivity parentActivity) {

            this.activity = parentActivity;

        }

        /**
         * Called when the receiver receives a broadcast Intent. The broadcast intent action specifies which content
         * was received and its extras carry the source.
         *
         * @param context of the broadcast receiver
         * @param intent that was broadcast by the caller.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // getExtras is dereferenced unconditionally, so every broadcast is expected to carry
            // extras. A missing SOURCE key only logs null.
            Log.i("INFO", "LoadingActivityReceiver Got Intent Action [" + intent.getAction() + "], Source [" + intent.getExtras().getString("com.albetec.SuperWash.SOURCE") + "]");

            // The += runs before the comparison, so the field already holds the new sum, and the
            // ternary writes 100 back only when the sum overshot. Example: 0 becomes 50, 50
            // becomes 100, and a repeat at 100 gives 150, stored as 100.
            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED") && activity.loadingAppContent) {

                // Update the donut progress meter indicating the loading percent completed
                // Make sure the loading percent complete is limited to a max value of 100 percent
                activity.loadingPercentComplete = (activity.loadingPercentComplete += 50) > 100 ? 100 : activity.loadingPercentComplete;
                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete +"%]");

                // Set this flag indicating that the app content has been received
                activity.loadingAppContent = false;

                // Check to see if all the loading has completed
                activity.checkLoadingCompletion();

            }

            // This is the same clamp written the other way round. The two branches are separate
            // ifs, but an intent carries one action, so at most one of them runs.
            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_MENU_ITEMS_RECEIVED") && activity.loadingMenuItems) {

                // Update the donut progress meter indicating the loading percent completed
                // Make sure the loading percent complete is limited to a max value of 100 percent
                activity.loadingPercentComplete = (activity.loadingPercentComplete += 50) <= 100 ? activity.loadingPercentComplete : 100;
                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete +"%]");

                // Set this flag indicating that the menu items have been received
                activity.loadingMenuItems= false;

                // Check to see if all the loading has completed
                activity.checkLoadingCompletion();

            }

        }

    }

}
