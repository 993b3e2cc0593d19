/*
 * Refreshes the app's server data whenever an activity built on this class comes back from the
 * background, and supplies the web-service calls its screens use. Each call reads the device id,
 * email and location id it needs from one private SharedPreferences file, then queues a Volley
 * request on the queue held by the AppManager singleton. When a response arrives, the JSON is
 * stored on an AppManager field and an action is broadcast so other components can react. A device
 * id must be obtained once through createAppUserDevice before the calls that pass it send anything
 * but an empty value. Requests started together complete in no fixed order.
 */
package com.albetec.SuperWash.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.GeofenceConfigurationManager;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit the lifecycle logging and every web-service helper below; of the lifecycle
 * hooks, only onRestart starts a refresh, so the first launch of an activity does not call
 * applicationDidBecomeActive from here.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means the activity is being created fresh; a non-null one means it is
        // being rebuilt after the system destroyed it.
        Log.i("INFO", "Inside BaseActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("INFO", "Inside BaseActivity onStart...");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("INFO", "Inside BaseActivity onPause...");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("INFO", "Inside BaseActivity onRestart...");
        // onRestart fires only when the activity becomes visible again after onStop, so this
        // refresh runs on return from the background or from another screen that covered it, never
        // on first creation.
        applicationDidBecomeActive("com.albetec.SuperWash.SOURCE_RESTART");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside BaseActivity onResume...");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("INFO", "Inside BaseActivity onStop...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("INFO", "Inside BaseActivity onDestroy...");
    }

    /**
     * The source tag is passed on to getAppContent and getMenuItems, whose broadcasts carry it as
     * an extra so receivers can tell why the data was reloaded. Nothing is fetched without a
     * connection; a dialog is shown instead.
     */
    public void applicationDidBecomeActive(String source) {
        Log.i("INFO", "Application Did Become Active... Source [" + source + "]");

        if (isInternetActive()) {
            getAppContent(source);
            getMenuItems(source);
            // These three requests are queued without waiting for one another, and each reads the
            // device id from preferences as it builds its URL; on a first run the id is not yet
            // stored, so they send it empty.
            getPushNotificationHistory();

            String deviceId;
            Context context = getApplicationContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
            // A null default, unlike the empty-string default used elsewhere, separates a device
            // that was never registered from any stored value.
            deviceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_DEVICE_ID",null);

            if (deviceId == null) {
                // Registration stores the returned device id in its response callback, so later
                // calls pick it up; access is logged only when an id already exists.
                createAppUserDevice();
            }
            else {
                Log.i("INFO", "Loaded Device ID [" + deviceId + "]");
                logAccess();
            }

            Intent intent = new Intent();
            intent.setAction("com.albetec.SuperWash.APPLICATION_DID_BECOME_ACTIVE");
            // Sent as soon as the requests are queued, before any response arrives, so a receiver
            // of this action cannot assume the fetched data is in AppManager yet; the
            // WEB_SERVICE_* broadcasts mark that.
            sendBroadcast(intent);
        }
        else {
            AlertDialog alertDialog;
            // The only button just dismisses the dialog; no retry is scheduled here, so the next
            // refresh attempt comes with the next onRestart.
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("No Internet Connection");
            alertDialog.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * A network that is still connecting counts as active, so a true result does not promise that
     * requests will succeed; failures then reach each request's error listener. With no default
     * network, getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isInternetActive() {
        Context context = getApplicationContext();
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean active = (networkInfo != null) && (networkInfo.isConnectedOrConnecting());

        Log.i("INFO", "Internet Active [" + active + "]");

        return active;
    }

    /**
     * Checks if an email address is a valid email address
     */
    public boolean isValidEmail(String email) {
        Log.i("INFO", "Checking for Email Validity [" + email + "]");
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Generate a HMAC (Hash-based Message Authentication Code) for the given message string and key string
     */
    private String generateHashHMAC(String message, String key) {
        Log.i("INFO", "Generate Hash HMAC... Message [" + message + "]");

        // Stays empty if anything below throws, so a caller gets "" instead of an exception and
        // must be ready to send an empty hash.
        String generatedHash = "";

        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key string's UTF-8 bytes become the HMAC-SHA256 key; the message is encoded the
            // same way, so the same strings always give the same hash.
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm()));
            // HMAC-SHA256 yields 32 bytes, which Base64 turns into 44 characters; NO_WRAP keeps
            // them on one line so the value can go straight into a JSON field.
            generatedHash = Base64.encodeToString(mac.doFinal(message.getBytes("UTF-8")), Base64.NO_WRAP);
            Log.i("INFO", "Generated Hash HMAC [" + generatedHash + "]");
        }
        catch (Exception e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        return generatedHash;
    }

    /**
     * Registers this install with the server and stores the device id it returns. The body carries
     * the app id, "android", the OS release, the app version "1.0", and the manufacturer and model
     * joined by one space.
     */
    public void createAppUserDevice() {
        Log.i("INFO", "Create App User Device...");

        String url = "https://www.backend.example/ws/mobile/createappuserdevice.php";
        JsonObjectRequest jsonObjectRequest;
        Map<String, String> requestParameters;
        Response.Listener<JSONObject> responseListener;
        Response.ErrorListener errorListener;

        requestParameters = new HashMap<>();
        requestParameters.put("appid", "APP_ID_PLACEHOLDER");
        requestParameters.put("ostype", "android");
        requestParameters.put("osversion", Build.VERSION.RELEASE);
        requestParameters.put("appversion", "1.0");
        requestParameters.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);

        responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Create App User Device) = [" + response.toString() + "]");

                try {
                    // getBoolean throws if "error" is missing or not a boolean; the catch below
                    // then only logs, so such a response stores no device id.
                    boolean error = response.getBoolean("error");

                    if (error) {
                        Log.i("INFO", "Error Creating App User Device...");
                    }
                    else {
                        String deviceId = response.getString("deviceId");
                        Log.i("INFO", "Got Device ID [" + deviceId + "]");

                        String currentDeviceToken;
                        String playerId;

                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.albetec.SuperWash.KEY_DEVICE_ID", deviceId);
                        // commit writes synchronously, so the id is on disk before the reads just
                        // below and before any later request builds its parameters from it.
                        editor.commit();

                        JSONObject tags = new JSONObject();
                        tags.put("deviceId", deviceId);
                        // Tags this push subscription with the device id so server-side pushes can
                        // target this device.
                        OneSignal.sendTags(tags);

                        currentDeviceToken = sharedPreferences.getString("com.albetec.SuperWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        // Both default to "" when not yet saved, so the check below waits until a
                        // messaging token and a player id have each been stored.
                        playerId = sharedPreferences.getString("com.albetec.SuperWash.KEY_ONESIGNAL_PLAYER_ID", "");

                        // If necessary, save Device Token and Player ID (OneSignal)
                        if ((!currentDeviceToken.equals("")) && (!playerId.equals(""))) {
                            AppManager.getInstance().saveDeviceTokenPlayerId(currentDeviceToken, playerId);
                        }
                    }
                }
                catch (JSONException jsonException) {
                    Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + jsonException.getMessage() + "]");
                }
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message [" + error.getMessage() + "]");
            }
        };

        // With a non-null body, this Volley constructor sends a POST whose body is the parameters
        // as a JSON object.
        jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(requestParameters), responseListener, errorListener);
        // Caching is off so every call reaches the server instead of reusing an earlier response.
        jsonObjectRequest.setShouldCache(false); // Disable caching
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + requestParameters.toString() + "]");
    }
    /**
     * Loads the main app content for the stored email, device and location, keeps it on
     * AppManager, and either settles a default location or broadcasts that content arrived.
     */
    public void getAppContent(final String source) {
        Log.i("INFO", "Get App Content... Source [" + source + "]");

        String url;
        JsonObjectRequest jsonObjectRequest;
        Response.Listener<JSONObject> responseListener;
        Response.ErrorListener errorListener;
        SharedPreferences sharedPreferences;
        String email, deviceId, locationId;

        sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        email = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        deviceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");
        locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        // Only the email is URI-encoded; the device and location ids are inserted as stored, and
        // an empty value still leaves its key in place, as in "&deviceid=&locationid=".
        url = "https://www.backend.example/ws/mobile/getappcontent.php?appid=APP_ID_PLACEHOLDER&email=" + Uri.encode(email) + "&deviceid=" + deviceId + "&locationid=" + locationId;

        responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // Replaced before any parsing, so AppManager holds the new content even when a
                // later step below throws and skips the broadcast.
                AppManager.getInstance().appContent = response;

                boolean updateSubscription = false;
                String currentActiveSubscription, previousActiveSubscription;
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                try {
                    // If the locationId is empty and only the default location exists in appContent, then set the default locationId
                    if ((AppManager.getInstance().appContent.getJSONArray("locations").length() == 1) && ("".equals(locationId))) {
                        JSONArray locations = AppManager.getInstance().appContent.getJSONArray("locations");
                        for (int i = 0; i < locations.length(); i++) {
                            JSONObject jsonObject = locations.getJSONObject(i);
                            String defaultLocationId = jsonObject.optString("locationId");

                            // optString gives "" for a missing key, so entries without an id are
                            // skipped; the loop stops at the first entry that has one.
                            if (!defaultLocationId.isEmpty()) {
                                editor.putString("com.albetec.SuperWash.KEY_LOCATION_ID", defaultLocationId);
                                editor.commit();

                                // A customer is created only when a publishable key is configured;
                                // with an empty key this step is skipped.
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                    AppManager.getInstance().createStripeCustomerId();
                                }

                                try {
                                    JSONObject tags = new JSONObject();
                                    tags.put("locationId", defaultLocationId);
                                    OneSignal.sendTags(tags);
                                }
                                catch (JSONException e) {
                                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                }

                                // Reports the chosen location to the server; the preference was
                                // already written above, so it does not wait for that reply.
                                saveLocationId(defaultLocationId);

                                // Re-runs every fetch for the new location. The repeated
                                // getAppContent reads the now non-empty stored id, so it takes the
                                // else branch and cannot loop back here; this branch sends no
                                // content broadcast itself, so receivers get one from that second
                                // response.
                                getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_LOCATION_REFRESH");
                                getMenuItems("com.albetec.SuperWash.SOURCE_UPDATED_LOCATION_REFRESH");
                                getPushNotificationHistory();

                                break;
                            }
                        }
                    }
                    else {
                        // Reached when a location is already stored or the server lists zero or
                        // several locations.
                        AppManager.getInstance().preloadImages();

                        // Throws if "settings" or "activeSubscription" is missing, which skips the
                        // broadcast and geofence setup below.
                        currentActiveSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");
                        previousActiveSubscription = sharedPreferences.getString("com.albetec.SuperWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");
                        // A tag is sent on the first run, or when the value changed; for example,
                        // stored "basic" and current "premium" sends "premium" and saves it, while
                        // an unchanged value makes no push-service call.
                        if (previousActiveSubscription.equals("") || (!currentActiveSubscription.equals(previousActiveSubscription))) {
                            updateSubscription = true;
                        }

                        if (updateSubscription) {
                            try {
                                JSONObject tags = new JSONObject();
                                tags.put("activeSubscription", currentActiveSubscription);
                                OneSignal.sendTags(tags);
                            }
                            catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            editor.putString("com.albetec.SuperWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", currentActiveSubscription);
                            editor.commit();
                        }

                        Intent intent = new Intent();
                        intent.setAction("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
                        // Lets the broadcast also reach receivers in packages that are in the
                        // stopped state.
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        // Passes on the caller's source tag, so a receiver can tell, for example,
                        // a restart refresh from a balance-update refresh.
                        intent.putExtra("com.albetec.SuperWash.SOURCE", source);
                        sendBroadcast(intent);

                        // Geofence setup runs on AsyncTask's shared background executor instead of
                        // the response thread, so it may finish before or after receivers handle
                        // the broadcast above.
                        AsyncTask.execute(new Runnable() {
                            @Override public void run() {
                                GeofenceConfigurationManager.getInstance().configureGeofence();
                            }
                        });
                    }
                }
                catch (JSONException jsonException) {
                    Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
                }
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        // A null body makes this constructor send a GET, with all parameters in the URL.
        jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false); // Disable caching
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Loads the menu items for the stored location and email, stores the array on AppManager, and
     * broadcasts with the caller's source tag.
     */
    public void getMenuItems(final String source) {
        Log.i("INFO", "Get Menu Items... Source [" + source + "]");

        String url;
        JsonArrayRequest jsonArrayRequest;
        Response.Listener<JSONArray> responseListener;
        Response.ErrorListener errorListener;
        SharedPreferences sharedPreferences;
        String email, locationId;

        sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        email = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        url = "https://www.backend.example/ws/mobile/getmenuitems.php?appid=APP_ID_PLACEHOLDER&locationid=" + locationId + "&email=" + Uri.encode(email);

        responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Menu Items) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(response);

                // Replaced whole on each success; on a failed request the previous array stays in
                // place.
                AppManager.getInstance().menuItems = response;

                Intent intent = new Intent();
                intent.setAction("com.albetec.SuperWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.albetec.SuperWash.SOURCE", source);
                sendBroadcast(intent);
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message [" + error.getMessage() + "]");
            }
        };

        // The method is given explicitly here because this JsonArrayRequest constructor needs it;
        // GET with a null body keeps the parameters in the URL.
        jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener);
        jsonArrayRequest.setShouldCache(false); // Disable caching
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Loads the push-notification history for this device, email and location and stores the array
     * on AppManager; unlike the two fetches above, its broadcast carries no source extra.
     */
    public void getPushNotificationHistory() {
        Log.i("INFO", "Get Push Notification History...");

        String url;
        JsonArrayRequest jsonArrayRequest;
        Response.Listener<JSONArray> responseListener;
        Response.ErrorListener errorListener;
        SharedPreferences sharedPreferences;
        String deviceId, email, locationId;

        sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        deviceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");
        email = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        url = "https://www.backend.example/ws/mobile/getpushnotificationhistory.php?appid=APP_ID_PLACEHOLDER&deviceid=" + deviceId + "&email=" + Uri.encode(email) + "&locationid=" + locationId;

        responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Push Notification History) = [" + response.toString() + "]");

                AppManager.getInstance().pushNotificationHistory = response;

                Intent intent = new Intent();
                intent.setAction("com.albetec.SuperWash.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message [" + error.getMessage() + "]");
            }
        };

        jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener);
        jsonArrayRequest.setShouldCache(false); // Disable caching
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Records an app launch on the server with the device id and app version; the response is only
     * logged and changes no state.
     */
    public void logAccess() {
        Log.i("INFO", "Log Access...");

        String url = "https://www.backend.example/ws/mobile/logaccess.php";
        JsonObjectRequest jsonObjectRequest;
        Map<String, String> requestParameters;
        Response.Listener<JSONObject> responseListener;
        Response.ErrorListener errorListener;
        Context context;
        SharedPreferences sharedPreferences;
        String deviceId;

        context = getApplicationContext();
        sharedPreferences = context.getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Called only after a device id was found in applicationDidBecomeActive, so it normally
        // sends a non-empty id.
        deviceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");

        requestParameters = new HashMap<>();
        requestParameters.put("appid", "APP_ID_PLACEHOLDER");
        requestParameters.put("deviceid", deviceId);
        requestParameters.put("appversion", "1.0");

        responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Log Access) = [" + response.toString() + "]");
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message [" + error.getMessage() + "]");
            }
        };

        jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(requestParameters), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false); // Disable caching
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + requestParameters.toString() + "]");
    }

    /**
     * Sends the chosen location id and this device's id to the server. It does not write the
     * location to preferences; callers such as getAppContent store it themselves first.
     */
    public void saveLocationId(String locationId) {
        Log.i("INFO", "Save Location ID [" + locationId + "]");

        String url = "https://www.backend.example/ws/mobile/savelocationid.php";
        JsonObjectRequest jsonObjectRequest;
        Map<String, String> requestParameters;
        Response.Listener<JSONObject> responseListener;
        Response.ErrorListener errorListener;
        String deviceId;
        SharedPreferences sharedPreferences;

        sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        deviceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");

        requestParameters = new HashMap<>();
        requestParameters.put("locationid", locationId);
        requestParameters.put("deviceid", deviceId);

        responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Location ID) = [" + response.toString() + "]");
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(requestParameters), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false); // Disable caching
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + requestParameters.toString() + "]");
    }

    /**
     * Loads the payment customer for the stored email and location by GET, keeps it on
     * AppManager.stripeCustomer and broadcasts when it arrives; a failure only logs and leaves the
     * old value.
     */
    public void stripeGetCustomer() {
        Log.i("INFO", "Stripe Get Customer...");

        String url;
        JsonObjectRequest jsonObjectRequest;
        Response.Listener<JSONObject> responseListener;
        Response.ErrorListener errorListener;
        SharedPreferences sharedPreferences;
        String email, locationId;

        sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        email = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        url = "https://www.backend.example/ws/mobile/stripegetcustomer.php?appid=APP_ID_PLACEHOLDER&email=" + Uri.encode(email) + "&locationid=" + locationId;

        responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                AppManager.getInstance().stripeCustomer = response;

                Intent intent = new Intent();
                intent.setAction("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false); // Disable caching
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Works like stripeGetCustomer against its own endpoint, filling AppManager.monerisCustomer
     * and sending its own broadcast action.
     */
    public void monerisGetCustomer() {
        Log.i("INFO", "Moneris Get Customer...");

        String url;
        JsonObjectRequest jsonObjectRequest;
        Response.Listener<JSONObject> responseListener;
        Response.ErrorListener errorListener;
        SharedPreferences sharedPreferences;
        String email, locationId;

        sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        email = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        url = "https://www.backend.example/ws/mobile/monerisgetcustomer.php?appid=APP_ID_PLACEHOLDER&email=" + Uri.encode(email) + "&locationid=" + locationId;

        responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                AppManager.getInstance().monerisCustomer = response;

                Intent intent = new Intent();
                intent.setAction("com.albetec.SuperWash.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false); // Disable caching
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Adds to the account balance on the server with an HMAC over the request details, then
     * reloads app content so screens see the new balance. The amount is passed as a string and
     * sent unchanged.
     */
    public void updateAccountBalance(String additionalBalance) {
        Log.i("INFO", "Update Account Balance [" + additionalBalance + "]");

        String url = "https://www.backend.example/ws/mobile/updatebalance.php";
        JsonObjectRequest jsonObjectRequest;
        Map<String, String> requestParameters;
        Response.Listener<JSONObject> responseListener;
        Response.ErrorListener errorListener;
        SharedPreferences sharedPreferences;
        String deviceId, email;

        sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        deviceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");
        email = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        requestParameters = new HashMap<>();

        String hashMessage = "";
        hashMessage += deviceId + ".";
        hashMessage += "APP_ID_PLACEHOLDER" + ".";
        hashMessage += email + ".";
        hashMessage += "1.0" + ".";
        hashMessage += additionalBalance;
        // The same app id string serves as the HMAC key; if hashing fails, an empty hash is sent.
        String generatedHash = generateHashHMAC(hashMessage, "APP_ID_PLACEHOLDER");

        requestParameters.put("deviceid", deviceId);
        requestParameters.put("amount", additionalBalance);
        // The email goes into the hash but not into the body, so only the device id, amount and
        // hash are posted.
        requestParameters.put("hash", generatedHash);

        responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Account Balance) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        // Only a reply whose "error" flag is false triggers the refresh; its
                        // source tag lets receivers of the content broadcast see that the balance
                        // changed.
                        getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                    }
                }
                catch (JSONException jsonException) {
                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + jsonException.getMessage() + "]");
                }
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message [" + error.getMessage() + "]");
            }
        };

        jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(requestParameters), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false); // Disable caching
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + requestParameters.toString() + "]");
    }
}
