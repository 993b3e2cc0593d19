/*
 * Exercises app start-up under Robolectric: launching LoadingActivity and following the activities
 * it starts, onboarding through Welcome, favorite location and location request, and side work
 * such as device registration, content loading, NFC tags, push notifications and fragment display.
 * nextScreen and open take the next started activity from the application's queue and build it, so
 * each test consumes activity starts in the order the app makes them. Results are read from
 * preferences, the backend object's devices and request log, the shadow log and the shadows of
 * system services.
 */
package com.albetec.SuperWash;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.albetec.SuperWash.activities.FavoriteLocationActivity;
import com.albetec.SuperWash.activities.LoadingActivity;
import com.albetec.SuperWash.activities.LocationRequestActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.activities.WelcomeActivity;
import com.albetec.SuperWash.fragments.AboutFragment;
import com.albetec.SuperWash.utilities.AppManager;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest
{
	private static Intent nextScreen()
	{
		// Waits for a queued start, then takes it; getNextStartedActivity removes it, so the next
		// call sees the start after it.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static <T extends android.app.Activity> T open(Class<T> activityClass)
	{
		Intent next = nextScreen();
		// Fails unless the queued start is for the expected activity, then builds that activity
		// from the queued intent and runs setup.
		assertEquals(activityClass.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, next).setup().get();
	}

	/** A first start up to the Welcome screen, which covers the loading screen. */
	private static WelcomeActivity welcome()
	{
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
		WelcomeActivity welcome = open(WelcomeActivity.class);
		// The loading screen is paused and stopped once Welcome covers it.
		loading.pause().stop();
		return welcome;
	}

	private static boolean onboarded()
	{
		return preferences().getBoolean("com.albetec.SuperWash.KEY_USER_COMPLETED_ONBOARDING", false);
	}

	@Test
	public void firstStartRegistersTheDeviceLoadsContentAndWelcomes()
	{
		welcome();

		// Registration is asynchronous, so the device id is awaited before the backend's device
		// record is looked up under it.
		waitFor(() -> preferences().contains("com.albetec.SuperWash.KEY_DEVICE_ID"));
		String deviceId = preferences().getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");
		assertNotNull(backend.devices.get(deviceId));
		assertEquals("SuperWash", AppManager.getInstance().appContent.optJSONObject("app").optString("appName"));
	}

	@Test
	public void returningUserStartsInTheTabsOfTheBackendsMenu() throws Exception
	{
		TabsActivity tabs = startApp("jamie@mail.example");

		LinearLayout bar = tabs.getBottomButtonBar();
		// The bar holds the backend menu's four items: index 1 opens CarWashServices and index 3
		// is the more item.
		assertEquals(4, bar.getChildCount());
		assertEquals("CarWashServices", ((TabsActivity.MenuItem) bar.getChildAt(1).getTag()).getFragmentId());
		assertEquals("more", ((TabsActivity.MenuItem) bar.getChildAt(3).getTag()).getMenuItemId());
	}

	@Test
	public void withSeveralLocationsTheUserPicksAFavoriteThatIsStoredAndSaved()
	{
		welcome().getStartedButtonPressed(new View(RuntimeEnvironment.getApplication()));
		FavoriteLocationActivity favorite = open(FavoriteLocationActivity.class);

		ListView locations = favorite.findViewById(R.id.listview_favorite_locations);
		// Choosing row 1 stores location id 2.
		shadowOf(locations).performItemClick(1);

		assertEquals("2", preferences().getString("com.albetec.SuperWash.KEY_LOCATION_ID", ""));
		open(LocationRequestActivity.class);
		String deviceId = preferences().getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");
		// The choice reaches the backend's device record later, so it is awaited.
		waitFor(() -> "2".equals(backend.devices.get(deviceId).optString("locationId")));
	}

	@Test
	public void withOneLocationItIsChosenAndTheContentMaySkipTheLocationRequest() throws Exception
	{
		// With one location left and skipLocationPermissionView set to Y, Get Started picks
		// location 1 itself and goes straight to the tabs.
		JSONArray locations = backend.data.getJSONArray("locations");
		JSONObject secondLocation = (JSONObject) locations.remove(1);
		JSONObject styles = backend.data.getJSONObject("content").getJSONObject("styles");
		styles.put("skipLocationPermissionView", "Y");
		try
		{
			welcome().getStartedButtonPressed(new View(RuntimeEnvironment.getApplication()));

			assertEquals("1", preferences().getString("com.albetec.SuperWash.KEY_LOCATION_ID", ""));
			open(TabsActivity.class);
			assertTrue(onboarded());
		}
		finally
		{
			// The finally block undoes both edits even if an assertion fails: the removed location
			// is appended back and the flag is set to N.
			locations.put(secondLocation);
			styles.put("skipLocationPermissionView", "N");
		}
	}

	@Test
	public void grantingTheLocationRequestSetsGeofencesAndEndsOnboardingInTheTabs()
	{
		welcome();
		LocationRequestActivity locationRequest = Robolectric.buildActivity(LocationRequestActivity.class).setup().get();
		// High-accuracy location mode and Bluetooth are switched on before Yes is pressed.
		Settings.Secure.putInt(locationRequest.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		locationRequest.yesButtonPressed(new View(locationRequest));
		// The permission is granted in the shadow before the result callback, so any later
		// permission check sees it granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locationRequest.onRequestPermissionsResult(10000, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });

		open(TabsActivity.class);
		assertTrue(onboarded());
		// Geofence setup is only observed through its log line for the Riverside location.
		waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Geofence Configured... Location [SuperWash Riverside]")));
	}

	@Test
	public void denyingTheLocationRequestStillEndsOnboardingInTheTabs()
	{
		welcome();
		LocationRequestActivity locationRequest = Robolectric.buildActivity(LocationRequestActivity.class).setup().get();

		locationRequest.yesButtonPressed(new View(locationRequest));
		// A denial still marks onboarding done and opens the tabs.
		locationRequest.onRequestPermissionsResult(10000, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });

		open(TabsActivity.class);
		assertTrue(onboarded());
	}

	@Test
	public void anNfcTagThatLaunchesTheAppIsProcessedByTheBackendOncePerTap() throws Exception
	{
		startApp(null);
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, tagIntent("tag-main-bay-1")).setup();

		JSONObject device = backend.devices.get(preferences().getString("com.albetec.SuperWash.KEY_DEVICE_ID", ""));
		waitFor(() -> device.has("nfcTags"));
		// The first launch by tag adds one entry holding the tag's text as its nfcId.
		assertEquals("tag-main-bay-1", device.getJSONArray("nfcTags").getJSONObject(0).getString("nfcId"));

		// Back from the tabs to the loading screen, then a second tap on the tag
		loading.pause().stop().restart().resume();
		loading.newIntent(tagIntent("tag-main-bay-1"));
		// A blank tag's empty record is passed over
		loading.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] { new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)) }));
		waitFor(() -> device.optJSONArray("nfcTags").length() >= 2);
		// The short sleep after the count reaches two gives any late extra record time to appear
		// before the exact check: two taps, and the blank tag adds none.
		Thread.sleep(300);
		assertEquals(2, device.getJSONArray("nfcTags").length());
	}

	private static Intent tagIntent(String text)
	{
		// Wraps the text in a single NDEF text record with language en.
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
	}

	@Test
	public void aRelaunchStartsTheTabsOnceWhenThisLoadsContentAndMenuHaveCome() throws Exception
	{
		startApp(null);
		ActivityController<LoadingActivity> relaunch = Robolectric.buildActivity(LoadingActivity.class).setup();
		DonutProgress progress = relaunch.get().findViewById(R.id.donut_progress_loading);
		// Full progress marks loading as done; exactly one TabsActivity start must follow, with
		// nothing queued after it.
		waitFor(() -> progress.getProgress() == 100);

		assertEquals(TabsActivity.class.getName(), nextScreen().getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aRestartRefreshesTheContentAndOfflineShowsTheNoInternetAlert()
	{
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
		nextScreen();
		// Counted after the first start, so the wait below sees the request that the restart
		// makes.
		int contentRequests = backend.requests("/ws/mobile/getappcontent.php").size();

		loading.pause().stop().restart();
		waitFor(() -> backend.requests("/ws/mobile/getappcontent.php").size() > contentRequests);

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next restart shows the No Internet Connection alert.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		loading.pause().stop().restart();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("No Internet Connection", shadowOf(alert).getTitle());
	}

	@Test
	public void thePlayerIdIsSavedAndAPushedNotificationIsBroadcast()
	{
		welcome();
		waitFor(() -> preferences().contains("com.albetec.SuperWash.KEY_DEVICE_ID"));
		// The OneSignal player id kept in preferences must reach the device record.
		String playerId = preferences().getString("com.albetec.SuperWash.KEY_ONESIGNAL_PLAYER_ID", "");
		JSONObject device = backend.devices.get(preferences().getString("com.albetec.SuperWash.KEY_DEVICE_ID", ""));
		waitFor(() -> device.has("playerId"));
		assertEquals(playerId, device.optString("playerId"));

		OneSignal.deliverNotification("{\"alert\":\"Weekend special\"}", true);
		// Takes the last broadcast sent, which must be the push-received action.
		Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals("com.albetec.SuperWash.PUSH_NOTIFICATION_RECEIVED", broadcast.getAction());
	}

	@Test
	public void displayFragmentShowsAScreenByIdWithItsArgumentsAndStaysForAnAbsentOne() throws Exception
	{
		TabsActivity tabs = startApp(null);
		HashMap<String, String> parameters = new HashMap<>();
		// Parameters pass through unchanged: the fragment's arguments must hold this very map.
		parameters.put("com.albetec.SuperWash.KEY_PREVIOUS_FRAGMENT_ID", "More");

		tabs.displayFragment("About", "About Us", true, parameters);
		waitFor(() -> true);
		Fragment about = screen(tabs);
		assertTrue(about instanceof AboutFragment);
		assertEquals("About Us", about.getArguments().getString("MENU_ITEM_TITLE"));
		assertTrue(about.getArguments().getBoolean("INCLUDE_BACK_BUTTON"));
		assertSame(parameters, about.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));

		// ChangePassword, given with null parameters, is not shown; About stays on screen.
		tabs.displayFragment("ChangePassword", "Change Password", true, null);
		waitFor(() -> true);
		assertSame(about, screen(tabs));
	}
}
