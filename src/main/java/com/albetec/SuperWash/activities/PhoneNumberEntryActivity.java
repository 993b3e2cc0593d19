/*
 * Reads the phone number when continue is pressed and shows a dialog if it is blank. Otherwise it
 * commits the trimmed number to shared preferences and branches on the number of locations in the
 * app content. Two or more locations open FavoriteLocationActivity so the user can pick one, and
 * fewer go straight to its shared continueOnboarding step.
 */
package com.albetec.SuperWash.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.albetec.SuperWash.R;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.Constants;

/**
 * Onboarding step when the content asks for SMS verification: the user enters a phone number, which is
 * stored for the account sign-up, and onboarding goes on.
 */
public class PhoneNumberEntryActivity extends BaseActivity {

    /**
     * Set in onCreate, so continueButtonPressed must not run before the layout is inflated.
     */
    EditText phoneNumberEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_entry);

        RelativeLayout background = (RelativeLayout) findViewById(R.id.activity_phone_number_entry);
        background.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        phoneNumberEditText = (EditText) findViewById(R.id.edit_phone_number);
    }

    /**
     * Takes the tapped View so it can be bound as a click handler, and the click sound plays on
     * that view.
     */
    public void continueButtonPressed(View view) {
        Log.i("INFO", "Pressed CONTINUE");
        view.playSoundEffect(SoundEffectConstants.CLICK);

        // Trimming makes input of only spaces count as empty, and "  555 " is stored as "555".
        String phoneNumber = phoneNumberEditText.getText().toString().trim();
        if (phoneNumber.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Phone Number").setMessage("Please enter your phone number.").setPositiveButton("OK", null).show();
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.albetec.SuperWash.KEY_USER_PHONE_NUMBER", phoneNumber);
        editor.commit();

        // With zero or one location there is nothing to choose, so the picker is skipped.
        if (AppManager.getInstance().appContent.optJSONArray("locations").length() > 1) {
            startActivity(new Intent(this, FavoriteLocationActivity.class));
        } else {
            FavoriteLocationActivity.continueOnboarding(this);
        }
    }
}
