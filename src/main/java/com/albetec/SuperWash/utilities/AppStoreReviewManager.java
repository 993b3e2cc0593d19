/*
 * Built with the fragment that hosts the prompt and a context for the dialog. The prompt's title
 * uses "appName" from the content's "app" object. "Not Now" only dismisses the dialog. "Rate Now"
 * dismisses it, reads the store URL from the same object and starts an ACTION_VIEW intent through
 * the fragment.
 */
package com.albetec.SuperWash.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Asks the user to rate the app and opens the app's store page from the app content.
 */
public class AppStoreReviewManager {
    Context context;
    Fragment fragment;

    public AppStoreReviewManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating App Store Review Manager...");
        this.fragment = fragment;
        this.context = context;
    }

    public void displayAppStoreRatingsPrompt() {
        Log.i("INFO", "Display App Store Ratings Prompt...");
        // optString gives "" for a missing name, which makes the title "Enjoying ?".
        String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

        AlertDialog ratingsPromptDialog = new AlertDialog.Builder(this.context).create();
        ratingsPromptDialog.setTitle("Enjoying " + appName + "?");
        ratingsPromptDialog.setMessage("Would you mind taking a moment to rate us on Google Play?");
        ratingsPromptDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ratingsPromptDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Rate Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The URL is read at tap time, so content refreshed after the dialog opened is
                // what gets used.
                String storeUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");
                Log.i("INFO", "Open Store Page [" + storeUrl + "]");
                // Started through the fragment, so the fragment must still be attached to its
                // activity when the button is tapped.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(storeUrl)));
            }
        });
        ratingsPromptDialog.show();
    }
}
