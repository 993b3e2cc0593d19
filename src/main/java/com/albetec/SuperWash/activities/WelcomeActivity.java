package com.albetec.SuperWash.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Onboarding welcome screen. It shows the app icon and name from AppManager.appContent, and Get
 * Started moves to the next onboarding step according to flags in that content.
 */
public class WelcomeActivity extends BaseActivity {

    //---------------
    // Instance Vars
    //---------------
    ImageView appIcon;
    TextView appName;
    TextView welcomeGreetingLine1;
    TextView welcomeGreetingLine2;

    //--------------------
    // Overridden Methods
    //--------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call Super
        super.onCreate(savedInstanceState);

        // Set the Content View
        setContentView(R.layout.activity_welcome);
        Log.i("", "Inside WelcomeActivity onCreate...savedInstanceState is null [" + (savedInstanceState == null) + "]");

        // Load the Saved Instance State
        if (savedInstanceState != null) {
            // Bundle copies are parsed only when AppManager has lost its field and the bundle
            // holds a saved string, so content already in memory is never overwritten. A parse
            // failure is only logged and leaves the field as it was.
            try {
                // Check the App Content
                Log.i("INFO", "AppManager.appContent null [" + (AppManager.getInstance().appContent == null) + "], JSON_APP_CONTENT null [" + (savedInstanceState.getString("JSON_APP_CONTENT") == null) + "]");

                // Check the App Menu
                Log.i("INFO", "AppManager.menuItems null [" + (AppManager.getInstance().menuItems == null) + "], JSON_MENU_ITEMS null [" + (savedInstanceState.getString("JSON_MENU_ITEMS") == null) + "]");

                // Load the App Content
                if (AppManager.getInstance().appContent == null && savedInstanceState.getString("JSON_APP_CONTENT") != null) {
                    AppManager.getInstance().appContent = new JSONObject(savedInstanceState.getString("JSON_APP_CONTENT"));
                }

                // Load the App Menu
                if (AppManager.getInstance().menuItems == null && savedInstanceState.getString("JSON_MENU_ITEMS") != null) {
                    AppManager.getInstance().menuItems = new JSONArray(savedInstanceState.getString("JSON_MENU_ITEMS"));
                }
            } catch (JSONException jsonException) {
                // Log the exception message
                String errorMessage = "Exception Occurred... Message [" + jsonException.getMessage() + "]";
                Log.e("ERROR", errorMessage);
            }
        }

        // Set the Background Color
        RelativeLayout welcomeActivityBackground = (RelativeLayout)findViewById(R.id.activity_welcome);
        welcomeActivityBackground.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        // Load the Welcome Images from the Internet
        String appIconImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("appIconImageUrl");

        // Set the App Icon
        appIcon = (ImageView)findViewById(R.id.img_appicon);
        appIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Set the Image Shape
        Transformation imageShapeTransformation = new RoundedTransformationBuilder()
                .borderColor(Color.WHITE)
                .borderWidthDp(8)
                .cornerRadiusDp(50)
                .oval(false)
                .build();

        // Update the Welcome Image
        Picasso.with(this).load(appIconImageUrl).transform(imageShapeTransformation).into(appIcon);

        // Set the App Name
        String appNameText = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

        appName = (TextView)findViewById(R.id.text_appname);
        appName.setText(appNameText);

        // Set the Welcome Greeting Text
        welcomeGreetingLine1 = (TextView)findViewById(R.id.text_welcome_greeting_line_1);
        welcomeGreetingLine2 = (TextView)findViewById(R.id.text_welcome_greeting_line_2);
        welcomeGreetingLine1.setText("Ready to experience the");
        welcomeGreetingLine2.setText("future of car washing?");

        // Set the App Logo Image Dimensions
        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.activity_welcome);
        // The parent's width is zero before the first layout pass, so icon sizing waits for a
        // global layout callback.
        final ViewTreeObserver layoutObserver = mainLayout.getViewTreeObserver();
        final RelativeLayout parentLayout = mainLayout;
        layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Calculate the Logo Image Dimensions
                int logoImageWidth = (int)((double)parentLayout.getWidth() * 0.40d);
                // The icon is square, 40% of the parent width. A 1080 px wide parent gives 432 x
                // 432.
                int logoImageHeight = logoImageWidth;

                // Log the Image Dimensions
                String logoImageDimensionsInfoMessage = "Setting Image Dimensions... Width [" + logoImageWidth + "], Height [" + logoImageHeight + "]... Parent Width [" + parentLayout.getWidth() + "], Height [" + parentLayout.getHeight() + "]";
                Log.i("INFO", logoImageDimensionsInfoMessage);

                // Set the Image Width and Height
                ViewGroup.LayoutParams layoutParameters = appIcon.getLayoutParams();
                // Sizing runs once, because the listener unregisters itself after the first layout
                // pass.
                layoutParameters.width = logoImageWidth;
                layoutParameters.height = logoImageHeight;
                appIcon.setLayoutParams(layoutParameters);

                // Remove the Global Layout Listener
                parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Stores appContent and menuItems as JSON strings under the same keys onCreate reads. A null
     * field is not written, so onCreate sees no key for it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Call Super
        super.onSaveInstanceState(outState);

        // Log the Save Instance State Call
        Log.i("INFO", "Inside WelcomeActivity onSaveInstanceState...");

        // Save the App Content
        if (AppManager.getInstance().appContent != null) {
            outState.putString("JSON_APP_CONTENT", AppManager.getInstance().appContent.toString());
        }

        // Save the App Menu
        if (AppManager.getInstance().menuItems != null) {
            outState.putString("JSON_MENU_ITEMS", AppManager.getInstance().menuItems.toString());
        }
    }

    /**
     * Only logs here, because restoring the JSON is already done in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call Super
        super.onRestoreInstanceState(savedInstanceState);

        // Log the Restore Instance State Call
        Log.i("INFO", "Inside WelcomeActivity onRestoreInstanceState...");
    }

    //-------------------------------
    // Event Handling Support Methods
    //-------------------------------

    public void getStartedButtonPressed(View view) {
        // Play a Sound
        Log.i("INFO", "Pressed GET STARTED!");
        view.playSoundEffect(SoundEffectConstants.CLICK);

        // Determine if SMS Verification is Active
        String includeSmsVerification = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
        // SMS verification is shown only when styles.includeSmsVerification is exactly "Y". A
        // missing setting reads as an empty string and skips it.
        if (!includeSmsVerification.isEmpty() && includeSmsVerification.equals("Y")) {
            // Show the Phone Number Entry Activity
            Intent intent = new Intent(this, PhoneNumberEntryActivity.class);
            startActivity(intent);
        } else {
            // Check the Location Count
            int locationCount = AppManager.getInstance().appContent.optJSONArray("locations").length();
            Log.i("INFO", "Location Count [" + locationCount + "]");

            // With more than one location the user picks a favorite first. Zero or one location
            // skips that step.
            if (locationCount > 1) {
                // Show the Favorite Location Activity to set up the user's default favorite location
                startActivity(new Intent(this, FavoriteLocationActivity.class));
            } else {
                // Get the Skip Location Permission View setting
                String skipLocationPermissionViewSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView");

                // Skipping the permission screen means onboarding ends here, so the completed flag
                // is stored before going straight to the tabs.
                if ("Y".equals(skipLocationPermissionViewSetting)) {
                    // Save the user has onboarded
                    Context context = getApplicationContext();
                    final String SHARED_PREFERENCES_KEY = "com.albetec.SuperWash.SHARED_PREFERENCES_KEY";
                    final String KEY_USER_COMPLETED_ONBOARDING = "com.albetec.SuperWash.KEY_USER_COMPLETED_ONBOARDING";
                    // The file name and key must match wherever the onboarding flag is read.
                    SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_USER_COMPLETED_ONBOARDING, true);
                    // commit writes synchronously, so the flag is already stored when TabsActivity
                    // starts.
                    editor.commit();

                    // Automatically navigate to the Tabs Activity
                    startActivity(new Intent(this, TabsActivity.class));
                } else {
                    // Show the Location Request Activity
                    startActivity(new Intent(this, LocationRequestActivity.class));
                }
            }
        }
    }
}
