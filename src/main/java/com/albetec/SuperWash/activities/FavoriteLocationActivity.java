/*
 * Lists location names from the app content's "locations" array in array order, so a tapped row's
 * position also indexes the location object whose id is saved. Saving the id writes it to shared
 * preferences, may create a payment customer id, sends it as a push tag, and then calls inherited
 * methods that store it and refresh the content, the menu items and the notification history. The
 * static continueOnboarding then starts the next screen. PhoneNumberEntryActivity also calls
 * continueOnboarding when there is at most one location, so it must not depend on this screen
 * having been shown.
 */
package com.albetec.SuperWash.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.onesignal.OneSignal;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Onboarding step for a car wash with several locations: the user picks a favorite location, which is
 * stored and saved on the server, and onboarding goes on.
 */
public class FavoriteLocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_location);

        RelativeLayout background = (RelativeLayout) findViewById(R.id.activity_favorite_location);
        background.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        // Names are added in the same order as the JSON array, so list position i maps back to
        // locations[i] in the click handler below.
        final JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
        ArrayList<String> locationNames = new ArrayList<>();
        for (int i = 0; i < locations.length(); i++) {
            locationNames.add(locations.optJSONObject(i).optString("locationName"));
        }

        ListView listView = (ListView) findViewById(R.id.listview_favorite_locations);
        // With this adapter the row position equals the index into locationNames, and so into
        // locations.
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.list_row_favorite_location, locationNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                clickedView.playSoundEffect(SoundEffectConstants.CLICK);
                // Position indexes the same final locations array, so tapping the second row saves
                // locations[1]'s "locationId".
                saveFavoriteLocation(locations.optJSONObject(position).optString("locationId"));
                // The id is saved before the next screen starts. This activity is not finished, so
                // it stays below the next screen.
                continueOnboarding(FavoriteLocationActivity.this);
            }
        });
    }

    private void saveFavoriteLocation(String locationId) {
        Log.i("INFO", "Selected Favorite Location [" + locationId + "]");
        // commit writes synchronously, so the id is already stored when the inherited calls below
        // run.
        SharedPreferences.Editor editor = getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.albetec.SuperWash.KEY_LOCATION_ID", locationId);
        editor.commit();

        // Only a non-empty publishable key creates the customer id; an empty one skips that step.
        if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
            AppManager.getInstance().createStripeCustomerId();
        }

        // A failure while building the tag is only logged, and the save and refresh calls below
        // still run.
        try {
            JSONObject tags = new JSONObject();
            tags.put("locationId", locationId);
            OneSignal.sendTags(tags);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Both refreshes get the same source string marking them as caused by a location change.
        saveLocationId(locationId);
        getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_LOCATION_REFRESH");
        getMenuItems("com.albetec.SuperWash.SOURCE_UPDATED_LOCATION_REFRESH");
        getPushNotificationHistory();
    }

    /**
     * The onboarding step after the location is known: the location permission screen, or the tabs when
     * the content skips it.
     */
    static void continueOnboarding(Activity activity) {
        // Only the exact string "Y" skips the permission screen. A missing key gives "" and goes
        // to LocationRequestActivity.
        String skipLocationPermissionViewSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView");
        if ("Y".equals(skipLocationPermissionViewSetting)) {
            // On the skip path the onboarding-complete flag is committed here, before TabsActivity
            // starts.
            SharedPreferences.Editor editor = activity.getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
            editor.putBoolean("com.albetec.SuperWash.KEY_USER_COMPLETED_ONBOARDING", true);
            editor.commit();
            activity.startActivity(new Intent(activity, TabsActivity.class));
        } else {
            activity.startActivity(new Intent(activity, LocationRequestActivity.class));
        }
    }
}
