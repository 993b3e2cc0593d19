/*
 * Runs a staged rating prompt. checkDisplayYelpRatingsPrompt reads a stored interaction count and
 * a responded flag from shared preferences, plus a hide flag from the app content. It shows the
 * first dialog when the count is a positive multiple of the threshold. That dialog raises the
 * count and branches to a negative or a positive follow-up dialog. Sending feedback by email and
 * opening the review page both set the responded flag, which stops later prompts, while "Not Now"
 * leaves the flag unset. Every method goes through the same preferences file on the AppManager
 * instance.
 */
package com.albetec.SuperWash.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class YelpReviewManager {
    /**
     * The context builds each AlertDialog, and the fragment starts the email chooser and browser
     * activities.
     */
    Context context;
    Fragment fragment;

    public YelpReviewManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating Yelp Review Manager...");
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayYelpRatingsPrompt() {
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int interactionCount = sharedPrefs.getInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);

        boolean userResponded = sharedPrefs.getBoolean("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", false);
        // The app content must hold a "styles" object here. If the "hideYelpRatingsPrompt" key is
        // missing, optString yields an empty string, which is not "Y" and so leaves the prompt
        // enabled.
        String hideYelpPrompt =
                AppManager.getInstance().appContent.optJSONObject("styles").optString("hideYelpRatingsPrompt");

        // With a threshold of 5, counts 5, 10 and 15 pass the modulo test, 7 leaves a remainder of
        // 2 and fails, and 0 is rejected by the first test. A threshold of 0 would make the modulo
        // throw ArithmeticException.
        int yelpPromptThreshold = 5; // This threshold must be greater than 0
        Log.i("INFO", "Check Display Yelp Ratings Prompt... Current Interaction Count [" + interactionCount + "], " +
                "Threshold [" + yelpPromptThreshold + "], User Responded [" + userResponded + "]");

        // All four conditions must hold, so a "Y" in the app content or a stored response
        // suppresses the prompt whatever the count is.
        if ((interactionCount > 0) && (interactionCount % yelpPromptThreshold == 0) && (!userResponded)
            && (!hideYelpPrompt.equals("Y"))) {

            // ...then display rating prompt (if count reaches threshold & user hasn't previously already responded)
            displayYelpRatingsPrompt();
        }
    }

    public void displayYelpRatingsPrompt() {
        Log.i("INFO", "Display Yelp Ratings Prompt...");
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String promptMessage;

        // The empty default covers the case where no first name was ever saved, which selects the
        // shorter question.
        String userName = sharedPrefs.getString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", "");

        if (userName.isEmpty()) {
            promptMessage = "How has your experience been so far?";
        } else {
            promptMessage = "How has your experience been so far, " + userName + "?";
        }

        // Increment the prompt interaction count
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        // The count goes up before the dialog appears, so each display counts even if the user
        // just dismisses it. A count of 5 becomes 6, and the check will not pass again until the
        // count reaches 10. commit writes synchronously.
        prefsEditor.putInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT",
                sharedPrefs.getInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1); // Increment by 1
        prefsEditor.commit();

        AlertDialog ratingsPromptDialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);

        // The dialog is created from the builder with nothing set; its title and buttons are set
        // on the dialog itself before show.
        ratingsPromptDialog = dialogBuilder.create();
        ratingsPromptDialog.setTitle(promptMessage);
        // Neither first-level button sets the responded flag; only the actions in the follow-up
        // dialogs do that.
        ratingsPromptDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "It's OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNegativeRatingPrompt();
            }
        });

        ratingsPromptDialog.setButton(AlertDialog.BUTTON_POSITIVE, "It's Great!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayPositiveRatingPrompt();
            }
        });

        ratingsPromptDialog.show();
    }

    private void displayNegativeRatingPrompt() {
        Log.i("INFO", "Display Negative Rating Prompt...");

        AlertDialog negativeRatingPromptDialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);

        negativeRatingPromptDialog = dialogBuilder.create();
        negativeRatingPromptDialog.setTitle("We'd love to hear more");
        negativeRatingPromptDialog.setMessage(
                "Sorry to hear we're not quite meeting your expectations. " +
                        "Would you mind telling us how we can serve you better?");

        // Leaving through "Not Now" keeps the responded flag false, so the prompt can appear again
        // at the next multiple of the threshold.
        negativeRatingPromptDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

                // The 'Not Now' button does nothing more than dismiss the dialog...
                dialog.dismiss();
            }
        });

        negativeRatingPromptDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Give Feedback", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

                // the 'Give Feedback' button displays a feedback email form for the user to contact us directly...
                dialog.dismiss();
                displayFeedbackEmail();
            }
        });

        /* Display Dialog */
        negativeRatingPromptDialog.show();
    }

    private void displayPositiveRatingPrompt() {
        Log.i("INFO", "Display Positive Rating Prompt...");

        AlertDialog positiveRatingPromptDialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);

        positiveRatingPromptDialog = dialogBuilder.create();
        positiveRatingPromptDialog.setTitle("Excellent!");
        positiveRatingPromptDialog.setMessage(
                "So glad you've had a great experience so far!\n\n" +
                        "Would you mind doing us a small favor and rate us on Yelp?\n\n" +
                        "Your positive feedback is really important and helps us to serve you better.");

        // As in the negative dialog, "Not Now" records no response, so the prompt stays eligible.
        positiveRatingPromptDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

                // The 'Not Now' button does nothing more than dismiss the dialog...
                dialog.dismiss();
            }
        });

        positiveRatingPromptDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Give Rating", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

                // the 'Give Rating' button opens the Yelp review page...
                dialog.dismiss();
                displayYelpReviewPage();
            }
        });

        /* Display Dialog */
        positiveRatingPromptDialog.show();
    }

    private void displayFeedbackEmail() {
        Log.i("INFO", "Display Feedback Email...");

        SharedPreferences sharedPrefs =
                AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        // ...and set user prompted response to true
        prefsEditor.putBoolean("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true);
        // The flag is committed before the email app opens, so the user counts as having responded
        // even if they back out of the chooser.
        prefsEditor.commit();

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "feedback@mail.example" });
        // The run of blank lines places the device line (maker, model and OS release) below the
        // area where the user types.
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                "\n\n\n\n\n\n\n\n\n\n\n\n" +
                        "-------------------------------------\n" +
                        "To help us debug issues:\n" +
                        Build.MANUFACTURER + " " + Build.MODEL + ", " +
                        "Android OS " + Build.VERSION.RELEASE + ", " +
                        "v1.0");
        // createChooser lets the user pick which app handles the send intent, and the fragment
        // launches it.
        fragment.startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    public void displayYelpReviewPage() {
        Log.i("INFO", "Display Yelp Review Page...");

        // Use the Yelp URL from the app content
        String yelpUrl = AppManager.getInstance().appContent.optJSONObject("yelp").optString("yelpUrl");

        if (!yelpUrl.isEmpty()) {

            SharedPreferences sharedPrefs =
                    AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

            // ...and set user prompted response to true
            prefsEditor.putBoolean("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true);
            prefsEditor.commit();

            if (!yelpUrl.startsWith("http")) {
                yelpUrl = "http://" + yelpUrl;
            }

            Log.i("INFO", "Open Browser to Web Address [" + yelpUrl + "]");

            // ...go to Yelp in browser
            Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(yelpUrl));

            // An ACTION_VIEW intent with an http URI is resolved by the system to a browser or
            // another app that handles the link.
            fragment.startActivity(browserIntent);
        }
    }
}
