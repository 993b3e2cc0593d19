/*
 * Shows a sign-up form inside TabsActivity, checks what the user typed, and posts it as JSON to a
 * sign-up web service through the shared Volley queue in AppManager. onViewCreated wires the views
 * and reads the arguments bundle and AppManager's app content to decide whether the last-name and
 * birthday rows appear, storing "Y"/"N" in two fields. signUpButtonPressed reads those fields, so
 * it relies on onViewCreated having run first. When every field passes, it calls accountSignUp,
 * whose listeners either show an alert through handleAccountSignUpError or save login flags in
 * shared preferences and ask TabsActivity to show the fragment named in the BUNDLE_PARAMETERS_MAP
 * argument. The context field is set on attach and cleared on detach so that late network replies
 * show no dialog.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.activities.TermsPrivacyActivity;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its arguments bundle to carry MENU_ITEM_TITLE, INCLUDE_BACK_BUTTON and a HashMap under
 * BUNDLE_PARAMETERS_MAP; the map is passed on unchanged to whichever fragment is shown next.
 */
public class AccountSignUpFragment extends Fragment {

    /**
     * Used to build dialogs, the animation and the terms Intent; null after onDetach, which
     * handleAccountSignUpError checks before building an alert.
     */
    Context context;
    EditText firstName, lastName, emailAddress, birthday, password;
    ProgressBar spinner;
    FrameLayout frameLayout;
    Button signUpButton;
    /**
     * Lets the "first or full name?" question appear once per fragment instance; after it has been
     * shown, a first name with a space is accepted on the next press.
     */
    boolean firstNameAlertDisplayed = false;
    /**
     * Each holds "Y" or "N", set in onViewCreated; signUpButtonPressed calls equals on them, so
     * they must be set before the button can be pressed.
     */
    String sLastNameRequired, sIncludeBirthdayInput;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AccountSignUpFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside AccountSignUpFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AccountSignUpFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountSignUpFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_sign_up, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountSignUpFragment onViewCreated...");

        // Adjust colors based on content...
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.fragment_account_sign_up_container);
        frameLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        // Set Toolbar Title...
        TextView textView = (TextView) view.findViewById(R.id.top_toolbar_account_sign_up_title);
        // The title comes from the arguments of whoever displayed this fragment, not from layout
        // text.
        textView.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // Unchecked cast: the argument must be a HashMap<String, String> or a ClassCastException
        // is thrown here.
        HashMap<String, String> bundleParameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        TextView descriptionTextView = (TextView) view.findViewById(R.id.text_sign_up_description);
        descriptionTextView.setText(bundleParameters.get("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION"));

        // Set Toolbar Back Button listener
        ImageView imageView = (ImageView) view.findViewById(R.id.img_account_sign_up_back_button);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                // For sound effect...
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                // Reads the map from the arguments again at click time instead of using the outer
                // local variable.
                HashMap<String, String> bundleParameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                String includePreLoginBackButton = bundleParameters.get("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON");
                boolean bIncludeBackButton = false;
                // Calling equals on the literal gives false when the key is absent or null, so the
                // back button is left out by default.
                if ("Y".equals(includePreLoginBackButton)) {
                    bIncludeBackButton = true;
                }
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", bIncludeBackButton, bundleParameters);
            }
        });
        // Bundle.getBoolean returns false when the key is missing, so the back icon is hidden
        // unless the caller asked for it.
        boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        if (bIncludeBackButton) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Set Terms & Privacy button listener...
        Button button = (Button) view.findViewById(R.id.button_terms_privacy);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed TERMS & PRIVACY!");
                // For sound effect...
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                // display Terms & Privacy Activity
                Intent intent = new Intent(context, TermsPrivacyActivity.class);
                startActivity(intent);
            }
        });

        // Get the EditText components
        firstName = (EditText) view.findViewById(R.id.account_sign_up_input_first_name);
        lastName = (EditText) view.findViewById(R.id.account_sign_up_input_last_name);
        emailAddress = (EditText) view.findViewById(R.id.account_sign_up_input_email_address);
        birthday = (EditText) view.findViewById(R.id.account_sign_up_input_birthday);
        password = (EditText) view.findViewById(R.id.account_sign_up_input_password);

        // Each input's background must be a GradientDrawable (a shape drawable), or these casts
        // throw; recoloring it matches the fields to the onboarding background.
        GradientDrawable dr1 = (GradientDrawable) firstName.getBackground();
        dr1.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        GradientDrawable dr2 = (GradientDrawable) lastName.getBackground();
        dr2.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        GradientDrawable dr3 = (GradientDrawable) emailAddress.getBackground();
        dr3.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        GradientDrawable dr4 = (GradientDrawable) birthday.getBackground();
        dr4.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        GradientDrawable dr5 = (GradientDrawable) password.getBackground();
        dr5.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        // Check to see if the last name input shows or not...
        if (AppManager.getInstance().appContent.optJSONObject("app").optString("lastNameRequired").isEmpty()) {
            sLastNameRequired = "N";
        } else {
            sLastNameRequired = AppManager.getInstance().appContent.optJSONObject("app").optString("lastNameRequired");
        }
        int nLastNameVisibility;
        if (sLastNameRequired.equals("Y")) {
            nLastNameVisibility = View.VISIBLE;
        } else {
            nLastNameVisibility = View.GONE;
        }
        LinearLayout lastNameInputContainer = (LinearLayout) view.findViewById(R.id.container_account_sign_up_input_last_name);
        View horizontalLineLastName = (View) view.findViewById(R.id.horizontal_line_account_sign_up_last_name);
        // Container and divider are hidden together with GONE, so the hidden row takes no space in
        // the form.
        lastNameInputContainer.setVisibility(nLastNameVisibility);
        horizontalLineLastName.setVisibility(nLastNameVisibility);

        // Check to see if the Birthday input shows or not...
        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("includeBirthdayInput").isEmpty()) {
            sIncludeBirthdayInput = "N";
        } else {
            sIncludeBirthdayInput = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeBirthdayInput");
        }
        int nBirthdayVisibility;
        if (sIncludeBirthdayInput.equals("Y")) {
            nBirthdayVisibility = View.VISIBLE;
        } else {
            nBirthdayVisibility = View.GONE;
        }
        LinearLayout birthdayInputContainer = (LinearLayout) view.findViewById(R.id.container_account_sign_up_input_birthday);
        View horizontalLineBirthday = (View) view.findViewById(R.id.horizontal_line_birthday);
        birthdayInputContainer.setVisibility(nBirthdayVisibility);
        horizontalLineBirthday.setVisibility(nBirthdayVisibility);

        // Initializing progress bar
        spinner = (ProgressBar) view.findViewById(R.id.progress_spinner_sign_up);
        // INVISIBLE rather than GONE keeps the spinner's space, so showing it during a request
        // does not shift the layout.
        spinner.setVisibility(View.INVISIBLE);

        // Set "Sign Up" button listener
        signUpButton = (Button) view.findViewById(R.id.button_account_sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SIGN UP!");
                // For sound effect...
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                signUpButtonPressed();
            }
        });

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AccountSignUpFragment onDetach...");
        super.onDetach();
        // Clearing the context lets a network reply that arrives after detach skip its alert
        // instead of building a dialog on a stale host.
        context = null;

    }

    /**
     * Checks run in the order first name, last name, email, birthday, password; the first failure
     * shakes that field's icon or shows an alert and returns, and only a full pass locks the
     * button and sends the request.
     */
    public void signUpButtonPressed() {

        Log.i("INFO", "Sign Up Button Pressed");

        // Set up animation
        Animation animation = AnimationUtils.loadAnimation(context,R.anim.animation_wiggle);

        // Validate input data...
        String firstNameText = firstName.getText().toString().trim();
        // Length is measured after trim, so "A" fails while "  Al " becomes "Al" and passes.
        if (firstNameText.length() < 2) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.img_sign_up_avatar);
            imageView.startAnimation(animation);
            return;
        } else {
            // Only inner spaces can trigger this, since trim removes outer ones; "Mary Ann" gets
            // the question once, and pressing again with the same text moves on because the flag
            // is now set.
            if (!firstNameAlertDisplayed && firstNameText.indexOf(" ") >= 0) {
                // Create alert dialog box...
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Quick Question...");
                alertDialog.setMessage("Is \"" + firstNameText + "\" your first name or your full name?  Please just enter your FIRST NAME :)");
                alertDialog.setButton (DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertDialog.show();
                firstNameAlertDisplayed = true;
                return;
            }
        }

        String lastNameText = "";
        // When the last-name row is hidden, an empty string is sent and the length check below is
        // skipped.
        if (sLastNameRequired.equals("Y")) {
            lastNameText = lastName.getText().toString().trim();
        }
        if (sLastNameRequired.equals("Y") && lastNameText.length() < 2) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.img_sign_up_avatar_last_name);
            imageView.startAnimation(animation);
            return;
        }

        String emailAddressText = emailAddress.getText().toString().trim();
        // valid email?
        if (!((TabsActivity) getActivity()).isValidEmail(emailAddressText)) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.img_sign_up_email);
            imageView.startAnimation(animation);
            return;
        }

        String birthdayText = "";
        if (sIncludeBirthdayInput.equals("Y")) {
            birthdayText = birthday.getText().toString().trim();
        }
        boolean bValidBirthday = true;
        // Birthday is optional: empty passes, otherwise exactly four digits are required. "0512"
        // passes, "512" fails on length, "05-2" fails the digit pattern; the digits are not
        // checked as a real month and day, so "9999" passes.
        if (sIncludeBirthdayInput.equals("Y") && !birthdayText.isEmpty() && (birthdayText.length() != 4 || !birthdayText.matches("[0-9]+"))) {
            bValidBirthday = false;
            ImageView imageView = (ImageView) getView().findViewById(R.id.img_sign_up_birthday);
            imageView.startAnimation(animation);
        }
        // On a bad birthday the icon shakes and the explanatory alert opens in the same press.
        if (!bValidBirthday) {
            // Create alert dialog box...
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Oops!");
            alertDialog.setMessage("Just enter four digits for the month and day of your birthday (MMDD), such as 0512 for May 12 or 0709 for July 9.");
            alertDialog.setButton (DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        // The password is trimmed before both the check and the request, so surrounding spaces are
        // never sent.
        String passwordText = password.getText().toString().trim();

        if (passwordText.length() < 4) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.img_sign_up_password);
            imageView.startAnimation(animation);
            return;
        }

        // Shown and disabled here, and restored by both listeners in accountSignUp, so a second
        // press cannot send a duplicate request while one is in flight.
        spinner.setVisibility(View.VISIBLE);
        signUpButton.setEnabled(false);

        accountSignUp(firstNameText, lastNameText, emailAddressText, birthdayText, passwordText);

    }

    /**
     * Adds the device, location and phone values saved earlier in shared preferences; each falls
     * back to "" when it was never stored.
     */
    public void accountSignUp(String firstName, String lastName, String emailAddress, String birthday, String password) {
        Log.i("INFO", "Account Sign Up... First Name [" + firstName + "], Last Name [" + lastName + "], Email Address [" + emailAddress + "], Birthday [" + birthday + "], Password [***]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String phoneNumber = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_PHONE_NUMBER", "");

        // Post parameters for the sign up web service
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", "YOUR_APP_ID");
        postParams.put("deviceid", deviceId);
        postParams.put("firstname", firstName);
        postParams.put("lastname", lastName);
        postParams.put("email", emailAddress);
        postParams.put("birthday", birthday);
        postParams.put("phone", phoneNumber);
        postParams.put("password", password);
        postParams.put("locationid", locationId);

        // Response received from the server
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                Log.i("INFO", "Web Service Response (Account Sign Up) = [" + response.toString() + "]");
                // The UI is restored before parsing, so it recovers on the error, success and
                // JSON-exception paths alike.
                spinner.setVisibility(View.INVISIBLE);
                signUpButton.setEnabled(true);
                try {
                    // A missing "error" key, or one that is not a boolean, throws JSONException
                    // and ends in the generic message in the catch block.
                    boolean isError = response.getBoolean("error");
                    if (isError) {
                        // Handle Sign Up Error
                        String errorMessage = response.getString("errorMessage");
                        handleAccountSignUpError("Oops!", errorMessage);
                    } else {
                        // commit writes at once, so the login flags and user details are stored
                        // before the next fragment reads them.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", true);
                        editor.putBoolean("com.albetec.SuperWash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                        editor.putString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", emailAddress);
                        editor.putString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", firstName);
                        editor.commit();
                        // If the fragment was detached while waiting, the login is still saved but
                        // no navigation happens.
                        if (getActivity() == null) {
                            return;
                        }
                        // Move on to the fragment that was requested before login...
                        HashMap<String, String> bundleParameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        String preLoginFragmentId = bundleParameters.get("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID");
                        String preLoginMenuItemTitle = bundleParameters.get("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE");
                        String includePreLoginBackButton = bundleParameters.get("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON");
                        boolean bIncludePreLoginBackButton = false;
                        if ("Y".equals(includePreLoginBackButton)) {
                            bIncludePreLoginBackButton = true;
                        }
                        ((TabsActivity) getActivity()).displayFragment(preLoginFragmentId, preLoginMenuItemTitle, bIncludePreLoginBackButton, bundleParameters);
                    }
                } catch (JSONException e) {
                    //  Handle Sign Up Error
                    Log.i("INFO", "Error Parsing JSON (Account Sign Up)... Message [" + e.getMessage() + "]");
                    handleAccountSignUpError("Oops!", "An error occurred during the signup process, please try again or contact our support team.");
                }
            }
        };

        // Error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Account Sign Up)... Error Message [" + error.getMessage() + "]");
                spinner.setVisibility(View.INVISIBLE);
                signUpButton.setEnabled(true);
                //  Handle Error
                handleAccountSignUpError("Oops!", "An error occurred during the signup process, please try again or contact our support team.");
            }
        };

        // Create a JSON Object request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                "https://www.service.example/ws/mobile/accountsignup.php",
                new JSONObject(postParams),
                responseListener,
                errorListener);

        // Disable default caching
        jsonObjectRequest.setShouldCache(false);

        // Add request to RequestQueue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is shared app-wide through AppManager, so this request is sent alongside
        // requests queued by other screens.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        // Keep the password out of the log
        Map<String, String> loggedParams = new HashMap<String, String>(postParams);
        loggedParams.put("password", "***");
        Log.i("INFO", "Invoked Web Service at URL [" + "https://www.service.example/ws/mobile/accountsignup.php" + "], Post Parameters [" + loggedParams.toString() + "]");

    }

    /**
     * Called from both listeners and the JSON catch block, always with the title "Oops!"; it logs
     * the message even when no dialog can be shown.
     */
    public void handleAccountSignUpError(String errorTitle, String errorMessage) {
        Log.i("INFO", "Handle Account Sign Up Error... Title [" + errorTitle + "], Message [" + errorMessage + "]");
        // Skips the dialog once onDetach has cleared the context, because the builder needs a live
        // context.
        if (context == null) {
            return;
        }
        // Alert dialog box...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(errorTitle);
        alertDialog.setMessage(errorMessage);
        // OK button listener
        alertDialog.setButton (DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

}
