/*
 * Application subclass that acts as the app-wide hub: onCreate publishes the instance through
 * getInstance, builds one Volley request queue, and sets up crash reporting and push notifications
 * before any activity runs. Screens share JSON content, payment data, cart items and a URL-keyed
 * bitmap cache through the public fields. The web service calls read device, location and email
 * values from one shared-preferences file and post them as JSON through the queue. On reply they
 * only log, or store a flag. The other methods are helpers for unit and colour conversion,
 * relative date text, font lookup, chunked JSON logging and the string form of menu item option
 * values.
 */
package com.albetec.SuperWash.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.stripe.android.model.Card;

import io.fabric.sdk.android.Fabric;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android creates this object once per process, before any activity, provided the manifest names
 * it as the application class.
 */
public class AppManager extends Application
{
	// persist this data in memory instead of storing as static members
	public JSONObject appContent = null;
	/**
	 * These holders start as null and live only as long as the process, so readers must handle
	 * null, for example after the process is restarted.
	 */
	public JSONArray menuItems = null;
	public JSONArray pushNotificationHistory = null;
	public JSONObject stripeCustomer = null;
	public JSONObject monerisCustomer = null;

	// persist the HTTP request queue in memory
	public RequestQueue httpRequestQueue = null;

	// persist this data in memory instead of storing as static members
	public Card creditDebitCard = null;
	/**
	 * Unlike the null fields, the cart starts as an empty list and can be iterated at once;
	 * ArrayList is not synchronized, so use it from one thread only.
	 */
	public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<>();

	// globally accessible Bitmap cache
	public ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();

	// manager singleton instance
	private static AppManager instance;

	/**
	 * Returns the object stored in onCreate, and null for any code that runs before the
	 * application has been created.
	 */
	public static AppManager getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		// The instance is published right after this, before the queue and callbacks exist, so
		// getInstance inside the IDs callback sees this object with its queue already built.
		super.onCreate();

		// create singleton instance
		instance = this;

		// create the HTTP request queue for the web service requests
		httpRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter()
		{
			// the superwash.backend setting points every web service request at that host instead
			@Override
			public String rewriteUrl(String originalUrl)
			{
				// The rewrite hook runs for every request the queue sends, and URLs pass through
				// unchanged when the property is unset.
				String backend = System.getProperty("superwash.backend");
				return backend == null ? originalUrl : originalUrl.replaceFirst("^https?://[^/]+", backend);
			}
		}));

		Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");

		// register with the activity lifecycle callbacks
		registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());

		// initialize Fabric Crashlytics
		Fabric.with(this, new Crashlytics());

		// initialize OneSignal library and set the remote notification received handler
		OneSignal.startInit(this)
				.setNotificationReceivedHandler(new PushNotificationReceivedHandler())
				.init();

		// handle IDs available delegate
		OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler()
		{
			@Override
			public void idsAvailable(String playerId, String deviceToken)
			{
				Log.i("INFO", "----------------------------------------------------------------");
				Log.i("INFO", "OneSignal Player ID [" + playerId + "], Device Token [" + deviceToken + "]");
				Log.i("INFO", "----------------------------------------------------------------");

				// Both IDs are written first, and commit writes synchronously, so they stay stored
				// even when the server call below is skipped.
				SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("com.albetec.SuperWash.KEY_ONESIGNAL_PLAYER_ID", playerId);
				editor.putString("com.albetec.SuperWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", deviceToken);
				editor.commit();

				// a device ID is required before saving on the server
				if (sharedPreferences.getString("com.albetec.SuperWash.KEY_DEVICE_ID", "").equals(""))
				{
					Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");
				}
				else
				{
					// save OneSignal Player ID on server
					AppManager.getInstance().saveDeviceTokenPlayerId(deviceToken, playerId);
				}
			}
		});
	}

	public void sendDebugMessage(String debugMessage)
	{
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Log.i("INFO", "Inside Application onLowMemory()...");
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
		Log.i("INFO", "Inside Application onTerminate()...");
	}

	// void return type, save device token and OneSignal player ID on server
	public void saveDeviceTokenPlayerId(final String deviceToken, final String playerId)
	{
		Log.i("INFO", "Save Device Token [" + deviceToken + "] and OneSignal Player ID [" + playerId + "]");

		// An unset device ID would be sent as an empty string; the IDs callback in onCreate calls
		// this only after one is stored.
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String deviceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");

		Map<String, String> postParameters = new HashMap<>();
		postParameters.put("appid", "YOUR_APP_ID");
		postParameters.put("deviceid", deviceId);
		postParameters.put("devicetoken", deviceToken);
		postParameters.put("playerid", playerId);

		Response.Listener<JSONObject> httpSuccessResponseListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject wsResponseJson)
			{
				// Volley delivers both listeners on the main thread, and this reply is only
				// logged.
				Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + wsResponseJson.toString() + "]");
			}
		};

		Response.ErrorListener httpErrorResponseListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
			}
		};

		String wsURL = "https://www.backend.example/ws/mobile/savedevicetokenplayerid.php";
		// new JSONObject(Map) turns each entry into a string field of the request body.
		JSONObject postJson = new JSONObject(postParameters);

		// With a non-null body and no method argument, JsonObjectRequest sends a POST and expects
		// a JSON object back; a reply that is not JSON goes to the error listener.
		JsonObjectRequest httpJsonObjectRequest = new JsonObjectRequest(wsURL, postJson, httpSuccessResponseListener, httpErrorResponseListener);
		// Caching is off, so each call reaches the server instead of being answered from Volley's
		// stored responses.
		httpJsonObjectRequest.setShouldCache(false);

		// Uses this instance's queue directly, so this must not run before onCreate has built it.
		httpRequestQueue.add(httpJsonObjectRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + wsURL + "], Post Parameters [" + postParameters.toString() + "]");
	}

	// void return type, create Stripe customer ID
	public void createStripeCustomerId()
	{
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
		String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
		Log.i("INFO", "Create Stripe Customer ID... Email [" + emailAddress + "], Location ID [" + locationId + "]");

		// Without a location or an email, no request is made and the created flag stays as it was.
		if (locationId.isEmpty() || emailAddress.isEmpty())
		{
			return;
		}

		// create post parameter objects
		Map<String, String> postParameters = new HashMap<>();
		postParameters.put("appid", "YOUR_APP_ID");
		postParameters.put("locationid", locationId);
		postParameters.put("email", emailAddress);

		Response.Listener<JSONObject> httpSuccessResponseListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject wsResponseJson)
			{
				Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + wsResponseJson.toString() + "]");

				try
				{
					// ensure that there was no error in the web service response
					if (wsResponseJson.getBoolean("error") == false)
					{
						// Only an explicit "error": false sets the flag. A value of true changes
						// nothing, and a missing or non-boolean "error" throws JSONException,
						// which is caught below.
						SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putBoolean("com.albetec.SuperWash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
						editor.commit();
					}
				}
				catch (JSONException e)
				{
					Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + e.getMessage() + "]");
				}
			}
		};

		Response.ErrorListener httpErrorResponseListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
			}
		};

		String wsURL = "https://www.backend.example/ws/mobile/stripecreatecustomerid.php";
		JSONObject postJson = new JSONObject(postParameters);

		JsonObjectRequest httpJsonObjectRequest = new JsonObjectRequest(wsURL, postJson, httpSuccessResponseListener, httpErrorResponseListener);
		httpJsonObjectRequest.setShouldCache(false);

		// getInstance() returns this same object once onCreate has run.
		AppManager.getInstance().httpRequestQueue.add(httpJsonObjectRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + wsURL + "], Post Parameters [" + postParameters.toString() + "]");
	}

	// return type String, get the Stripe publishable API key
	public String getStripePublishableKey()
	{
		// Returns "" when content is not loaded, no location is stored or no location matches.
		String stripePublishableKey = "";

		// ensure that the app content object is available
		if (getInstance().appContent != null)
		{
			// get the selected location ID from the shared preferences
			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

			// get locations
			JSONArray locations = getInstance().appContent.optJSONArray("locations");

			// The loop does not stop at a match, so if two entries share the ID the later key
			// wins.
			for (int i = 0; i < locations.length(); ++i)
			{
				JSONObject location = locations.optJSONObject(i);
				String currentLocationId = location.optString("locationId");

				// found the matching location?
				if (currentLocationId.equals(locationId))
				{
					stripePublishableKey = location.optString("stripeApiPublishableKey");
				}
			}
		}

		Log.i("INFO", "Get Stripe Publishable API Key [" + stripePublishableKey + "]");
		return stripePublishableKey;
	}

	// void return type, process NFC tag
	public void processNfcTag(String nfcId)
	{
		Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcId + "]");

		// Missing device or location IDs are sent as empty strings, because unlike
		// createStripeCustomerId there is no early return.
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String deviceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");
		String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

		// create post parameter objects
		Map<String, String> postParameters = new HashMap<>();
		postParameters.put("appid", "YOUR_APP_ID");
		postParameters.put("deviceid", deviceId);
		postParameters.put("locationid", locationId);
		postParameters.put("nfcid", nfcId);

		Response.Listener<JSONObject> httpSuccessResponseListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject wsResponseJson)
			{
				// The reply is only logged, and nothing is stored.
				Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + wsResponseJson.toString() + "]");
			}
		};

		Response.ErrorListener httpErrorResponseListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
			}
		};

		String wsURL = "https://www.backend.example/ws/mobile/processnfctag.php";
		JSONObject postJson = new JSONObject(postParameters);

		JsonObjectRequest httpJsonObjectRequest = new JsonObjectRequest(wsURL, postJson, httpSuccessResponseListener, httpErrorResponseListener);
		httpJsonObjectRequest.setShouldCache(false);

		AppManager.getInstance().httpRequestQueue.add(httpJsonObjectRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + wsURL + "], Post Parameters [" + postParameters.toString() + "]");
	}

	// return type int, get pixel value from DP value
	public int getPixelValueFromDpValue(int dpValue)
	{
		// calculate pixels from density-independent pixel value
		Resources resources = getResources();
		// DENSITY_DEFAULT is the 160 dpi baseline, so the factor is densityDpi/160: 10 dp at 480
		// dpi gives 10 * 3.0 = 30 px, and 7 dp at 240 dpi gives 10.5, which the cast truncates to
		// 10.
		int pixelValue = (int)(dpValue * ((double)resources.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
		return pixelValue;
	}

	// return type Bitmap, blur image
	public Bitmap blurImage(Bitmap originalBitmap)
	{
		// A null input returns null without touching RenderScript.
		Bitmap blurredBitmap = null;

		if (originalBitmap != null)
		{
			blurredBitmap = Bitmap.createBitmap(originalBitmap);
			// A RenderScript context is created for each call and destroyed at the end, so each
			// blur pays the setup cost but keeps no native resources afterwards.
			RenderScript renderScript = RenderScript.create(this);

			Allocation blurInput = Allocation.createFromBitmap(renderScript, originalBitmap);
			Allocation blurOutput = Allocation.createFromBitmap(renderScript, blurredBitmap);

			// U8_4 means four 8-bit channels per pixel, which matches ARGB_8888 bitmaps.
			ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
			// 25 is the largest radius ScriptIntrinsicBlur accepts.
			blurScript.setRadius(25.0f);
			blurScript.setInput(blurInput);
			blurScript.forEach(blurOutput);

			// forEach writes only into the output allocation, and copyTo moves those pixels back
			// into the Java bitmap.
			blurOutput.copyTo(blurredBitmap);

			// The script and allocations are destroyed before the context that owns them.
			blurScript.destroy();
			blurInput.destroy();
			blurOutput.destroy();
			renderScript.destroy();
		}

		return blurredBitmap;
	}

	// return type String, get display date for Twitter
	public String getTwitterDisplayDate(String twitterTimestamp)
	{
		// If parsing fails, the input string is returned unchanged.
		String displayDate = twitterTimestamp;

		try
		{
			// Expects weekday, month, day, time, numeric zone offset and year; Locale.ENGLISH
			// keeps day and month names parsable on devices set to other languages.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
			Date date = sdf.parse(twitterTimestamp);

			// Whole seconds since the timestamp; a time in the future gives a negative value,
			// which falls into "just now".
			long secondsAgo = (new Date().getTime() - date.getTime()) / 1000;

			if (secondsAgo <= 1)
			{
				displayDate = "just now";
			}
			else if (secondsAgo < 20)
			{
				displayDate = secondsAgo + " seconds ago";
			}
			else if (secondsAgo < 40)
			{
				displayDate = "half a minute ago";
			}
			else if (secondsAgo < 60)
			{
				displayDate = "less than a minute ago";
			}
			else if (secondsAgo <= 90)
			{
				displayDate = "one minute ago";
			}
			else if (secondsAgo <= 3540)
			{
				// Covers 91 s up to 59 min: 150 s gives 150/60 = 2.5, truncated to "2 minutes
				// ago".
				int minutesAgo = (int)((double)secondsAgo / 60);
				displayDate = minutesAgo + " minutes ago";
			}
			else if (secondsAgo <= 5400)
			{
				// 5400 s is 90 minutes, so anything past 59 up to 90 minutes reads "1 hour ago".
				displayDate = "1 hour ago";
			}
			else if (secondsAgo <= 86400)
			{
				// Up to 24 hours: 7,200 s gives "2 hours ago" and 86,400 s gives "24 hours ago".
				int hoursAgo = (int)((double)secondsAgo / 3600);
				displayDate = hoursAgo + " hours ago";
			}
			else if (secondsAgo <= 129600)
			{
				// 129600 s is 36 hours.
				displayDate = "1 day ago";
			}
			else if (secondsAgo < 604800)
			{
				// Below 604800 s (7 days): 200,000 s / 86,400 = 2.31, shown as "2 days ago".
				int daysAgo = (int)((double)secondsAgo / 86400);
				displayDate = daysAgo + " days ago";
			}
			else if (secondsAgo <= 777600)
			{
				// 777600 s is 9 days.
				displayDate = "1 week ago";
			}
			else
			{
				// use the following format
				SimpleDateFormat sdfToUse = new SimpleDateFormat("MMMM d, yyyy");
				// Anything older than 9 days shows the full month name, day and year; this
				// formatter uses the device's default locale and time zone, unlike the parser
				// above.
				displayDate = sdfToUse.format(date);
			}
		}
		catch (ParseException pe)
		{
			Log.e("ERROR", "Exception [" + pe.getClass().getSimpleName() + "] Occurred... Message [" + pe.getMessage() + "]");
		}

		return displayDate;
	}

	// return type String, get display date for Instagram
	public String getInstagramDisplayDate(String unixTimestamp)
	{
		// Returns "" when the input is not a whole number, because the broad catch also covers
		// NumberFormatException.
		String displayDate = "";

		try
		{
			// The input is Unix time in seconds, scaled to milliseconds for Date.
			Date date = new Date(Long.valueOf(unixTimestamp) * 1000);

			long currentDeltaTime = (new Date().getTime() - date.getTime()) / 1000;

			if (currentDeltaTime < 60)
			{
				// display time in seconds
				displayDate = currentDeltaTime + "s";
			}
			else if (currentDeltaTime < 3600)
			{
				// display time in minutes
				int displayTimeValue = (int)((double)currentDeltaTime / 60);
				displayDate = displayTimeValue + "m";
			}
			else if (currentDeltaTime < 86400)
			{
				// display time in hours
				int displayTimeValue = (int)((double)currentDeltaTime / 3600);
				// For example, 7,200 s gives "2h".
				displayDate = displayTimeValue + "h";
			}
			else if (currentDeltaTime < 604800)
			{
				// display time in days
				int displayTimeValue = (int)((double)currentDeltaTime / 86400);
				displayDate = displayTimeValue + "d";
			}
			else
			{
				// Weeks are the largest unit: 1,300,000 s / 604,800 = 2.15, shown as "2w".
				int displayTimeValue = (int)((double)currentDeltaTime / 604800);
				displayDate = displayTimeValue + "w";
			}
		}
		catch (Exception pe)
		{
			Log.e("ERROR", "Exception [" + pe.getClass().getSimpleName() + "] Occurred... Message [" + pe.getMessage() + "]");
		}

		return displayDate;
	}

	// return type String, get font file name for the specified font family
	public String getFontFileName(String fontFamily)
	{
		// use a map data-type to store and retrieve font file name corresponding to desired font family
		HashMap<String, String> fontFileNames = new HashMap<>();
		// The map is rebuilt on every call.
		fontFileNames.put("OpenSansBold", "OpenSans-Bold.ttf");
		fontFileNames.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
		fontFileNames.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
		fontFileNames.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
		fontFileNames.put("OpenSansItalic", "OpenSans-Italic.ttf");
		fontFileNames.put("OpenSansLight", "OpenSans-Light.ttf");
		fontFileNames.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
		fontFileNames.put("OpenSansRegular", "OpenSans-Regular.ttf");
		fontFileNames.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
		fontFileNames.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");

		// An unknown family returns null, and that null is logged as well.
		String fontFileName = fontFileNames.get(fontFamily);
		Log.i("INFO", "Got Font File Name [" + fontFileName + "] for Font Family [" + fontFamily + "]");
		return fontFileName;
	}

	// return type int, get color from the specified RGB value
	public int getColorWithRGB(String rgbTriplet)
	{
		Log.i("INFO", "Get Color from RGB [" + rgbTriplet + "]");
		// Input must look like "rgb(R,G,B)" with plain integers, so "rgb(255,128,0)" yields 255,
		// 128 and 0. A space after a comma makes parseInt throw, and fewer than three parts throws
		// ArrayIndexOutOfBoundsException.
		String[] rgbValues = rgbTriplet.replace("rgb(", "").replace(")", "").split(",");
		// Color.rgb packs the three components, each 0–255, with full alpha into one ARGB int.
		return Color.rgb(Integer.parseInt(rgbValues[0]), Integer.parseInt(rgbValues[1]), Integer.parseInt(rgbValues[2]));
	}

	// void return type, print formatted JSON object
	public void printFormattedJsonObject(JSONObject formattedJSONObject)
	{
		String objectString = formattedJSONObject.toString();

		try
		{
			// Indents by 4 spaces; if that throws, the compact string built above is logged
			// instead.
			objectString = formattedJSONObject.toString(4);
		}
		catch (JSONException e)
		{
		}

		int objectLength = objectString.length();
		int startIndex = 0;

		// Logs in 4000-character pieces because logcat cuts off long entries, so 9,500 characters
		// log as 4000, 4000 and 1500. startIndex stays 0 because the logged piece is removed on
		// each pass.
		while (objectLength > 4000)
		{
			Log.i("INFO", objectString.substring(startIndex, startIndex + 4000));
			objectString = objectString.substring(4000);
			objectLength = objectString.length();
		}

		if (objectLength > 0)
		{
			Log.i("INFO", objectString);
		}
	}

	// void return type, print formatted JSON array
	public void printFormattedJsonArray(JSONArray formattedJSONArray)
	{
		String arrayString = formattedJSONArray.toString();

		try
		{
			// Same indentation fallback and 4000-character chunking as printFormattedJsonObject.
			arrayString = formattedJSONArray.toString(4);
		}
		catch (JSONException e)
		{
		}

		int objectLength = arrayString.length();
		int startIndex = 0;

		while (objectLength > 4000)
		{
			Log.i("INFO", arrayString.substring(startIndex, startIndex + 4000));
			arrayString = arrayString.substring(4000);
			objectLength = arrayString.length();
		}

		if (objectLength > 0)
		{
			Log.i("INFO", arrayString);
		}
	}

	// return type double, get the minimum charge amount
	public double getMinimumChargeAmount()
	{
		// Stays 0.0 for any processor not checked below; Stripe needs 0.5 and the other two need
		// 0.1.
		double minimumAmount = 0.0;

		if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)
		{
			minimumAmount = 0.5;
		}

		if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
		{
			minimumAmount = 0.1;
		}

		if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
		{
			minimumAmount = 0.1;
		}

		return minimumAmount;
	}

	// return type String, get favorite location name
	public String getFavoriteLocationName()
	{
		// Returns "" when content is missing or no location matches; unlike
		// getStripePublishableKey, the first match ends the loop.
		String favoriteLocationName = "";

		// ensure that the app content object is available
		if (getInstance().appContent != null)
		{
			// get the selected location ID from the shared preferences
			SharedPreferences sharedPreferences = getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

			// get locations
			JSONArray locations = getInstance().appContent.optJSONArray("locations");

			for (int i = 0; i < locations.length(); ++i)
			{
				JSONObject location = locations.optJSONObject(i);
				String currentLocationId = location.optString("locationId");

				// found the matching location?
				if (currentLocationId.equals(locationId))
				{
					favoriteLocationName = location.optString("locationName");
					break;
				}
			}
		}

		return favoriteLocationName;
	}

	// return type ArrayList<MenuItemOptionValue>, deserialize menu item option values
	public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String serializedValues)
	{
		// Expected format: records joined by "<VALUES>", each record's fields joined by
		// "<PARAMS>", each field written as "key:value", as produced by
		// serializeMenuItemOptionValues.
		ArrayList<MenuItemOptionValue> menuItemOptionValues = new ArrayList<>();
		String[] values = null;

		// Without the separator the whole string is one record, so an empty input gives one empty
		// record and therefore an empty list.
		if (serializedValues.contains("<VALUES>"))
		{
			values = serializedValues.split("<VALUES>");
		}
		else
		{
			values = new String[]{serializedValues};
		}

		for (String currentValue : values)
		{
			String categoryId = "";
			String itemId = "";
			String optionId = "";
			String valueId = "";
			String title = "";
			String price = "";

			String[] params = currentValue.split("<PARAMS>");

			for (String param : params)
			{
				// The isEmpty checks keep the first non-empty occurrence of each key, and a field
				// with an empty value counts as missing.
				if (param.startsWith("categoryId:") && categoryId.isEmpty())
				{
					categoryId = param.replace("categoryId:", "");
				}

				if (param.startsWith("itemId:") && itemId.isEmpty())
				{
					itemId = param.replace("itemId:", "");
				}

				if (param.startsWith("optionId:") && optionId.isEmpty())
				{
					optionId = param.replace("optionId:", "");
				}

				if (param.startsWith("valueId:") && valueId.isEmpty())
				{
					valueId = param.replace("valueId:", "");
				}

				if (param.startsWith("title:") && title.isEmpty())
				{
					title = param.replace("title:", "");
				}

				if (param.startsWith("price:") && price.isEmpty())
				{
					price = param.replace("price:", "");
				}
			}

			// add to the menu item option values array
			if (!categoryId.isEmpty() && !itemId.isEmpty() && !optionId.isEmpty() && !valueId.isEmpty() && !title.isEmpty() && !price.isEmpty())
			{
				// A record missing any of the six fields, for example one with no price, is
				// dropped without notice.
				menuItemOptionValues.add(new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price));
			}
		}

		return menuItemOptionValues;
	}

	// return type String, serialize list of menu item option values
	public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> menuItemOptionValues)
	{
		// Fields must not contain "<PARAMS>" or "<VALUES>", or deserializing splits them wrongly;
		// field order does not matter to the parser, which finds keys by prefix.
		ArrayList<String> serializedValues = new ArrayList<>();

		for (MenuItemOptionValue optionValue : menuItemOptionValues)
		{
			// add serialized value string to array
			String currentSerializedValue = "categoryId:" + optionValue.getCategoryId() +
					"<PARAMS>itemId:" + optionValue.getItemId() +
					"<PARAMS>optionId:" + optionValue.getOptionId() +
					"<PARAMS>valueId:" + optionValue.getValueId() +
					"<PARAMS>title:" + optionValue.getTitle() +
					"<PARAMS>price:" + optionValue.getPrice();

			serializedValues.add(currentSerializedValue);
		}

		// An empty list gives "", which deserializes back to an empty list.
		return TextUtils.join("<VALUES>", serializedValues);
	}

	// return type boolean, check whether bitmap cache contains image for the specified URL
	public boolean bitmapCacheContainsImage(String imageUrl)
	{
		boolean bitmapCacheContainsImage = false;

		// True only for a non-empty URL containing "http" anywhere whose bitmap is already cached;
		// the checks short-circuit from left to right.
		if (!imageUrl.isEmpty() && imageUrl.indexOf("http") >= 0 && getInstance().bitmapCache.get(imageUrl) != null)
		{
			bitmapCacheContainsImage = true;
		}

		return bitmapCacheContainsImage;
	}

	// void return type, preload game-related images
	public void preloadImages()
	{
		Log.i("INFO", "Preload Images...");

		// Needs appContent loaded with a "styles" object; missing keys give "" and are skipped
		// below.
		String puzzleGameBackgroundImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
		String puzzleGameTitleImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
		// The puzzle pieces are read from the Retina URL keys.
		String puzzleGamePiece1ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
		String puzzleGamePiece2ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
		String puzzleGamePiece3ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
		String puzzleGamePiece4ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
		String puzzleGamePiece5ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
		String puzzleGamePiece6ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

		// download the required images that are not cached yet
		if (!puzzleGameBackgroundImageUrl.isEmpty() && puzzleGameBackgroundImageUrl.indexOf("http") >= 0 && getInstance().bitmapCache.get(puzzleGameBackgroundImageUrl) == null)
		{
			// The cache is checked here, not when a download ends, so calling this again before
			// downloads finish starts the same downloads again; the later result just replaces the
			// cache entry.
			new DownloadBitmapTask().execute(puzzleGameBackgroundImageUrl);
		}

		if (!puzzleGameTitleImageUrl.isEmpty() && puzzleGameTitleImageUrl.indexOf("http") >= 0 && getInstance().bitmapCache.get(puzzleGameTitleImageUrl) == null)
		{
			new DownloadBitmapTask().execute(puzzleGameTitleImageUrl);
		}

		if (!puzzleGamePiece1ImageUrl.isEmpty() && puzzleGamePiece1ImageUrl.indexOf("http") >= 0 && getInstance().bitmapCache.get(puzzleGamePiece1ImageUrl) == null)
		{
			new DownloadBitmapTask().execute(puzzleGamePiece1ImageUrl);
		}

		if (!puzzleGamePiece2ImageUrl.isEmpty() && puzzleGamePiece2ImageUrl.indexOf("http") >= 0 && getInstance().bitmapCache.get(puzzleGamePiece2ImageUrl) == null)
		{
			new DownloadBitmapTask().execute(puzzleGamePiece2ImageUrl);
		}

		if (!puzzleGamePiece3ImageUrl.isEmpty() && puzzleGamePiece3ImageUrl.indexOf("http") >= 0 && getInstance().bitmapCache.get(puzzleGamePiece3ImageUrl) == null)
		{
			new DownloadBitmapTask().execute(puzzleGamePiece3ImageUrl);
		}

		if (!puzzleGamePiece4ImageUrl.isEmpty() && puzzleGamePiece4ImageUrl.indexOf("http") >= 0 && getInstance().bitmapCache.get(puzzleGamePiece4ImageUrl) == null)
		{
			new DownloadBitmapTask().execute(puzzleGamePiece4ImageUrl);
		}

		if (!puzzleGamePiece5ImageUrl.isEmpty() && puzzleGamePiece5ImageUrl.indexOf("http") >= 0 && getInstance().bitmapCache.get(puzzleGamePiece5ImageUrl) == null)
		{
			new DownloadBitmapTask().execute(puzzleGamePiece5ImageUrl);
		}

		if (!puzzleGamePiece6ImageUrl.isEmpty() && puzzleGamePiece6ImageUrl.indexOf("http") >= 0 && getInstance().bitmapCache.get(puzzleGamePiece6ImageUrl) == null)
		{
			new DownloadBitmapTask().execute(puzzleGamePiece6ImageUrl);
		}
	}

	// custom class to handle the remote notifications received from OneSignal
	class PushNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler
	{
		// void return type, handle the notification received handler
		@Override
		public void notificationReceived(OSNotification notification)
		{
			// The payload is only logged here.
			Log.i("INFO", "Received OneSignal Push Notification... App in Focus [" + notification.isAppInFocus + "], Payload [" + notification.payload.rawPayload + "]");

			// broadcast an intent to be received by all activities upon receiving a valid remote notification
			Intent intent = new Intent();
			// The intent carries no extras, so receivers learn only that a notification arrived.
			intent.setAction("com.albetec.SuperWash.PUSH_NOTIFICATION_RECEIVED");
			// sendBroadcast belongs to the enclosing AppManager, which is why this handler has to
			// be an inner, non-static class.
			sendBroadcast(intent);
		}
	}

	// class to handle the activity lifecycle callbacks
	private static final class AppManagerActivityLifecycleCallbacks implements ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
			// Each callback only logs the activity's class name relative to the package.
			Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
			Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
			Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
			Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
			Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
		}
	}

	/**
	 * Downloads one URL per task on a background thread and caches the result in onPostExecute on
	 * the main thread.
	 */
	private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap>
	{
		/**
		 * Set in doInBackground and read in onPostExecute, so each task instance handles exactly
		 * one URL.
		 */
		private String imageUrl;

		protected Bitmap doInBackground(String... urls)
		{
			// Only the first argument is used, and any further URLs are ignored.
			this.imageUrl = urls[0];
			Bitmap downloadedImage = null;

			try
			{
				InputStream inputStream = new URL(this.imageUrl).openStream();
				try
				{
					// decodeStream returns null when the data is not an image it can decode.
					downloadedImage = BitmapFactory.decodeStream(inputStream);
				}
				finally
				{
					// Closed in finally, so the stream is released even when decoding throws.
					inputStream.close();
				}
			}
			catch (Exception e)
			{
				// Network or URL errors leave the result null.
				Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
			}

			return downloadedImage;
		}

		protected void onPostExecute(Bitmap result)
		{
			Log.i("INFO", "Saving Bitmap to Cache from URL [" + this.imageUrl + "]");

			// Failed downloads are not cached, so a later preloadImages call tries them again.
			if (result != null)
			{
				// save the image into the bitmap cache
				getInstance().bitmapCache.put(imageUrl, result);
			}
		}
	}
}
