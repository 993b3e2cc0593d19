/*
 * Shows the settings screen and keeps it in step with the signed-in state stored in shared
 * preferences and the app content JSON held by AppManager. onViewCreated looks up every view, then
 * refreshView decides which rows, header and buttons are visible and wires their listeners;
 * refreshView runs again after sign-out. Row taps move to other screens through
 * TabsActivity.displayFragment, and support opens a mail chooser. Sign-out clears the stored user,
 * redraws and asks the activity to reload app content. The push switch posts its new value to a
 * web service through the shared Volley queue and reloads app content when the reply reports no
 * error.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Host context, set when the fragment attaches and cleared in onDetach; the sign-out
     * confirmation dialog is built from it.
     */
    Context context;

    FrameLayout frameLayout;

    /**
     * Account header and settings rows, found in onViewCreated; refreshView shows or hides each
     * one and replaces its click listener on every call.
     */
    RelativeLayout accountHeaderContainer;
    RelativeLayout rowSignUpSignIn;
    RelativeLayout rowPhoneNumber;
    RelativeLayout rowUpdateCard;
    RelativeLayout rowChangePassword;
    RelativeLayout rowTextMessages;
    RelativeLayout rowContactSupport;

    /**
     * Set to the stored value in refreshView; only the push switch gets a listener, while the
     * text-message row holding the other switch is always hidden.
     */
    Switch pushNotificationsSwitch;
    Switch textMessagesSwitch;

    Button signOutButton;

    /**
     * Header and phone labels written by refreshView from the stored user data and the app content
     * settings.
     */
    TextView firstName;
    TextView emailAddress;
    TextView phoneNumber;

    /**
     * Newer platform levels call this overload, and older ones call only the Activity overload, so
     * both store the host through onAttachToContext and the field is set whichever one runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside SettingsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside SettingsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Both overloads store the same reference here, so running both does no harm.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside SettingsFragment onCreate...");
    }

    /**
     * Inflates without attaching to the container, because the framework adds the returned view to
     * the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside SettingsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside SettingsFragment onViewCreated...");

        // The arguments must hold MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON; the sign-up row later
        // also reads FRAGMENT_ID from them.
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");

        TextView topToolbarSettingsTitle = (TextView) view.findViewById(R.id.top_toolbar_settings_title);
        topToolbarSettingsTitle.setText(menuItemTitle);

        ImageView settingsBackButton = (ImageView) view.findViewById(R.id.img_settings_back_button);
        settingsBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
            }
        });

        // A missing flag reads as false, so the arrow is hidden unless the caller asks for it.
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        int backButtonVisibility = includeBackButton ? View.VISIBLE : View.GONE;
        settingsBackButton.setVisibility(backButtonVisibility);

        // Every view refreshView touches must be looked up before the refreshView call at the end
        // of this method, or that call would find null fields.
        accountHeaderContainer = (RelativeLayout) view.findViewById(R.id.settings_account_header_container);

        firstName = (TextView) view.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress = (TextView) view.findViewById(R.id.text_settings_account_header_email);

        rowSignUpSignIn = (RelativeLayout) view.findViewById(R.id.settings_row_account_sign_up_sign_in);
        rowPhoneNumber = (RelativeLayout) view.findViewById(R.id.settings_row_account_phone_number);
        rowUpdateCard = (RelativeLayout) view.findViewById(R.id.settings_row_update_card);
        rowChangePassword = (RelativeLayout) view.findViewById(R.id.settings_row_change_password);

        phoneNumber = (TextView) view.findViewById(R.id.text_settings_account_phone_number);

        pushNotificationsSwitch = (Switch) view.findViewById(R.id.switch_settings_row_push_notifications);

        rowTextMessages = (RelativeLayout) view.findViewById(R.id.settings_row_text_messages);
        textMessagesSwitch = (Switch) view.findViewById(R.id.switch_settings_row_text_messages);

        rowContactSupport = (RelativeLayout) view.findViewById(R.id.settings_row_contact_support);

        signOutButton = (Button) view.findViewById(R.id.button_settings_sign_out);

        TextView versionTextView = (TextView) view.findViewById(R.id.text_settings_version);
        versionTextView.setText("Version 1.0");

        refreshView();
    }

    @Override
    public void onDetach() {

        // Dropping the context here keeps the fragment from holding on to a host it is no longer
        // attached to.
        Log.i("INFO", "Inside SettingsFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Called only from the Yes button of the sign-out dialog.
     */
    private void signOut() {

        Log.i("INFO", "Sign Out...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
                "com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        // Resets the three values refreshView reads, so after this the screen draws as signed out,
        // with the header and account rows hidden and the sign-up row shown.
        sharedPreferencesEditor.putBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);
        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", "");

        // Calls commit rather than apply because the write is synchronous, so the refreshView call
        // just below already reads the cleared values.
        sharedPreferencesEditor.commit();

        refreshView();

        // The source tag tells the activity that this app content reload comes from a sign-out.
        String source = "com.albetec.SuperWash.SOURCE_SIGN_OUT_REFRESH";
        ((BaseActivity) getActivity()).getAppContent(source);
    }

    /**
     * Draws the whole screen from two sources: the logged-in flag and user fields in shared
     * preferences, and the styles and settings objects of AppManager's appContent. Any
     * JSONException, such as a missing settings object or key, is only logged and stops the rest
     * of the method, so views after the failing step keep their previous state and listeners.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        try {

            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
                    "com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            boolean userLoggedIn = sharedPreferences.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);
            String userEmailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
            if (userLoggedIn) {

                accountHeaderContainer.setVisibility(View.VISIBLE);

                // If no first name is stored, the header shows Welcome instead.
                String userFirstName = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", "Welcome");
                firstName.setText(userFirstName);

                emailAddress.setText(userEmailAddress);

            } else {
                accountHeaderContainer.setVisibility(View.GONE);
            }

            if (userLoggedIn) {

                rowSignUpSignIn.setVisibility(View.GONE);

                // Only the exact value Y hides the phone row. For example, styles
                // {"includeSmsVerification":"Y"} hides it, while "N", "y" or a missing key all
                // show it.
                String includeSmsVerification = "";

                JSONObject appContentStyles = AppManager.getInstance().appContent.optJSONObject("styles");
                if (!appContentStyles.optString("includeSmsVerification").isEmpty()) {
                    includeSmsVerification = appContentStyles.optString("includeSmsVerification");
                }
                if (!includeSmsVerification.isEmpty() && includeSmsVerification.equals("Y")) {
                    rowPhoneNumber.setVisibility(View.GONE);
                } else {

                    rowPhoneNumber.setVisibility(View.VISIBLE);

                    // getString throws if settings or phoneNumber is missing, which skips every
                    // later step in the catch below.
                    String userPhoneNumber = AppManager.getInstance().appContent.getJSONObject("settings").getString("phoneNumber");
                    String phoneNumberDisplayString;
                    // Checking the literal text null covers a JSON null value as well as an empty
                    // string; both show the prompt. A value of 5551234 shows as Phone 5551234.
                    if (userPhoneNumber.isEmpty() || "null".equals(userPhoneNumber)) {
                        phoneNumberDisplayString = "Enter Your Phone Number";
                    } else {
                        phoneNumberDisplayString = "Phone " + userPhoneNumber;
                    }
                    phoneNumber.setText(phoneNumberDisplayString);

                    rowPhoneNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("INFO", "Pressed PHONE NUMBER");
                            view.playSoundEffect(SoundEffectConstants.CLICK);
                            ((TabsActivity) getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null);

                        }
                    });
                }

                // The card row is shown only when Constants.PAYMENT_PROCESSOR is STRIPE, but its
                // listener is set either way, and it opens the Stripe card screen.
                int updateCardVisibility = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE ? View.VISIBLE : View.GONE;
                rowUpdateCard.setVisibility(updateCardVisibility);
                rowUpdateCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed UPDATE CARD");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null);
                    }
                });

                rowChangePassword.setVisibility(View.VISIBLE);
                rowChangePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed CHANGE PASSWORD");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("ChangePassword", "Change Password", true, null);
                    }
                });

            } else {

                // Signed out: only the sign-up row of the account section stays visible.
                rowSignUpSignIn.setVisibility(View.VISIBLE);
                rowPhoneNumber.setVisibility(View.GONE);
                rowUpdateCard.setVisibility(View.GONE);
                rowChangePassword.setVisibility(View.GONE);

                rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed SIGN UP or SIGN IN");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // These values are read when the row is tapped rather than copied at
                        // refresh time, and passed on so the account flow knows which screen,
                        // title and back-button state to return to after login.
                        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
                        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

                        HashMap<String, String> additionalProperties = new HashMap<>();
                        additionalProperties.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                        additionalProperties.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                        // The map holds only strings, so the flag travels as Y or N;
                        // displayFragment also gets the flag itself as a boolean.
                        additionalProperties.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", ((preLoginIncludeBackButton) ? "Y" : "N"));
                        additionalProperties.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account");
                        // Texts shown by the account overview, sign-up and sign-in screens, passed
                        // in so those screens use them instead of their own.
                        additionalProperties.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create a free account for easy\naccess to premium features\nin our app.");
                        additionalProperties.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Sign Up");
                        additionalProperties.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\ncreate your account.");
                        additionalProperties.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

                        String accountOverviewFragmentToolbarTitle = "Welcome";

                        ((TabsActivity) getActivity()).displayFragment("AccountOverview", accountOverviewFragmentToolbarTitle, preLoginIncludeBackButton, additionalProperties);
                    }
                });
            }

            // Only Y turns the switch on; any other stored text leaves it off.
            String pushNotificationSetting = AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications");
            pushNotificationsSwitch.setChecked("Y".equals(pushNotificationSetting));
            // The listener is set after setChecked, so on the first refresh the initial check does
            // not post an update to the server.
            pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                    Log.i("INFO", "Push Notifications Enabled [" + enabled + "]");
                    // Maps the switch to the Y or N text the web service takes.
                    String enabledString = enabled ? "Y" : "N";
                    updatePushNotificationSetting(enabledString);
                }
            });

            // The text-message row is hidden whether or not a user is signed in.
            rowTextMessages.setVisibility(View.GONE);

            rowContactSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed CONTACT SUPPORT");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Builds a send intent typed text/email with the support address as recipient,
                    // so the chooser lists apps that can send mail.
                    Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
                    sendEmailIntent.setType("text/email");
                    sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
                    // The body opens with twelve blank lines, leaving room to write above the
                    // divider, then one line of device details built from Build.MANUFACTURER,
                    // Build.MODEL and Build.VERSION.RELEASE.
                    String messageText =
                            "\n" +
                            "\n" +
                            "\n" +
                            "\n" +
                            "\n" +
                            "\n" +
                            "\n" +
                            "\n" +
                            "\n" +
                            "\n" +
                            "\n" +
                            "\n" +
                            "-------------------------------------" +
                            "\nTo help us debug issues:" +
                            "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.0";
                    sendEmailIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                    // The chooser lets the user pick the mail app each time instead of using a
                    // default.
                    startActivity(Intent.createChooser(sendEmailIntent, "Send Email"));
                }
            });

            // The sign-out button, like the account header, follows the logged-in flag read at the
            // top of this method.
            if (userLoggedIn) {

                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed SIGN OUT");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Uses the stored context, which is set while the fragment is attached.
                        AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setTitle("Sign Out?");
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Only Yes signs out; Cancel just closes the dialog and changes nothing.
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                signOut();
                            }
                        });
                        alert.show();
                    }
                });

            } else {
                signOutButton.setVisibility(View.GONE);
            }

        } catch (JSONException e) {

            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

        }
    }

    /**
     * Posts the push notification choice for this device and, on success, has the activity reload
     * app content so that a later refreshView reads the new value. A network failure or an error
     * reply is only logged, and the switch keeps the position the user set.
     */
    private void updatePushNotificationSetting(String enabledString) {

        Log.i("INFO", "Update Push Notification Setting... Enabled [" + enabledString + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
                "com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Falls back to an empty device id when none is stored; the request is sent anyway.
        String deviceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");

        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", "YOUR_APP_ID");
        postParams.put("deviceid", deviceId);
        postParams.put("enabled", enabledString);
        String url = "https://api.vendor.example/ws/mobile/updatepushnotificationsetting.php";

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Update Push Notification Setting) = [" + jsonObject.toString() + "]");
                try {
                    // getBoolean throws when the reply has no error key, which lands in the catch
                    // and only logs.
                    boolean error = jsonObject.getBoolean("error");
                    // The fragment may have detached before the reply arrives; getActivity is null
                    // then, so the reload is skipped.
                    if (!error && getActivity() != null) {
                        String source = "com.albetec.SuperWash.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING";
                        ((TabsActivity) getActivity()).getAppContent(source);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Push Notification Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Volley's JsonObjectRequest sends a POST when given a non-null body, so the parameters go
        // as a JSON object in the request body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, errorListener);
        // Caching is turned off so each toggle reaches the server instead of being answered from
        // Volley's cache.
        jsonObjectRequest.setShouldCache(false);
        // The request runs on the shared queue from AppManager, and both listeners run later on
        // the main thread.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    private void updateTextMessageSetting(String enabledString) {

        Log.i("INFO", "Update Text Message Setting... Enabled [" + enabledString + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
                "com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", "YOUR_APP_ID");
        postParams.put("email", userEmailAddress);
        postParams.put("enabled", enabledString);
        String url = "https://api.vendor.example/ws/mobile/updatetextmessagesetting.php";

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + jsonObject.toString() + "]");
                try {
                    boolean error = jsonObject.getBoolean("error");
                    if (!error) {
                        String source = "com.albetec.SuperWash.SOURCE_UPDATE_TEXT_MESSAGE_SETTING";
                        ((TabsActivity) getActivity()).getAppContent(source);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Text Message Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

}
