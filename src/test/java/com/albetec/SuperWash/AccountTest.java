/*
 * Drives the app through TabsActivity. Each test starts it with startApp, passing a user email or
 * null for a logged-out user. It then taps views, waits with waitFor, and checks screen text,
 * shared preferences under the app's key prefix, and the users, devices and requests held by
 * backend. The helpers wrap recurring steps: openFromMore reaches a More row, press taps a button
 * of the latest dialog, and chosen unwraps a chooser intent. startApp, screen, waitFor,
 * preferences, backend and missing are inherited from AppTest.
 */
package com.albetec.SuperWash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.fragments.AboutFragment;
import com.albetec.SuperWash.fragments.AccountOverviewFragment;
import com.albetec.SuperWash.fragments.AccountSignUpFragment;
import com.albetec.SuperWash.fragments.CarWashServicesFragment;
import com.albetec.SuperWash.fragments.ContactFragment;
import com.albetec.SuperWash.fragments.LocationsMapFragment;
import com.albetec.SuperWash.fragments.MoreFragment;
import com.albetec.SuperWash.fragments.ReferralCodeFragment;
import com.albetec.SuperWash.fragments.ReferralHistoryFragment;
import com.albetec.SuperWash.utilities.AppManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest
{
	/**
	 * The app's preference key prefix, so KEY + "KEY_LOCATION_ID" names the same entry
	 * FavoriteLocationActivity writes.
	 */
	private static final String KEY = "com.albetec.SuperWash.";

	/**
	 * Works for any TextView subclass, and the fragment's view must already exist.
	 */
	private static String text(Fragment fragment, int id)
	{
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	private static void click(Fragment fragment, int id)
	{
		fragment.getView().findViewById(id).performClick();
		// Every tapping helper follows the tap with waitFor on an always-true condition before the
		// caller reads the screen.
		waitFor(() -> true);
	}

	/** Taps the More tab, then the More row of that title, and gives the screen it opens. */
	private static Fragment openFromMore(TabsActivity tabs, String title)
	{
		// Drains the queue of started intents, since the loop condition itself pops one. Later
		// getNextStartedActivity calls then see only intents started after this point.
		while (shadowOf(tabs).getNextStartedActivity() != null)
		{
		}
		// Index 3 is the More tab only when three menu tabs precede it, so the content must hold
		// at least three menu items.
		tabs.getBottomButtonBar().getChildAt(3).performClick();
		waitFor(() -> screen(tabs) instanceof MoreFragment);
		ListView list = screen(tabs).getView().findViewById(R.id.listview_more);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Rows are matched by exact title and the first match is tapped. If none matches, an
			// AssertionError names the title.
			if (((MoreFragment.MenuItem) list.getAdapter().getItem(i)).getMenuItemName().equals(title))
			{
				// Passes a row view built by the adapter, with position and id both i, so the
				// list's item click listener runs as it would for a tap.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				waitFor(() -> true);
				// Returns whatever screen the row opened, which can be an account screen instead
				// of the named one, as the Referrals test shows.
				return screen(tabs);
			}
		}
		throw new AssertionError("no More row " + title);
	}

	private static AlertDialog dialog()
	{
		// Only the most recent dialog is seen; the result is null when none has been shown, which
		// the sign-up test waits on.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button)
	{
		dialog().getButton(button).performClick();
		waitFor(() -> true);
	}

	private static Intent chosen(TabsActivity tabs)
	{
		// Pops the next started intent, which the invite buttons wrap in a chooser, and returns
		// the wrapped intent from EXTRA_INTENT.
		return shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void homeShowsWalletAndLoyaltyAndQuickLinksOpenTheirScreensAndTabs() throws Exception
	{
		// The user record is seeded before start, so home reads these values: balance 12.5 is
		// shown as "$12.50".
		backend.user("home@mail.example").put("balance", 12.5).put("loyaltyPoints", 40);
		TabsActivity tabs = startApp("home@mail.example");

		Fragment home = screen(tabs);
		assertEquals("Welcome, Jamie!", text(home, R.id.text_home_welcome));
		assertEquals("$12.50", text(home, R.id.text_wallet_balance));
		assertEquals("40", text(home, R.id.text_summary_right_total));
		assertEquals("Reward Points", text(home, R.id.text_summary_right_description));

		ViewGroup quickLinks = home.getView().findViewById(R.id.container_quick_links);
		((ViewGroup) quickLinks.getChildAt(0)).getChildAt(0).performClick();
		waitFor(() -> true);
		assertTrue(tabs.getBottomButtonBar().getChildAt(1).isSelected());
		assertTrue(screen(tabs) instanceof CarWashServicesFragment);

		tabs.getBottomButtonBar().getChildAt(0).performClick();
		waitFor(() -> true);
		// Returning to the home tab creates a new fragment, so the quick links are looked up again
		// on the current screen.
		quickLinks = screen(tabs).getView().findViewById(R.id.container_quick_links);
		((ViewGroup) quickLinks.getChildAt(1)).getChildAt(2).performClick();
		// This link opens Referrals, whose screen appears after a wait rather than at once.
		waitFor(() -> screen(tabs) instanceof ReferralCodeFragment);
		assertEquals("Referrals", text(screen(tabs), R.id.top_toolbar_referral_code_title));
	}

	@Test
	public void moreListsTheRowsWhoseScreensExistAndOpensAbout() throws Exception
	{
		TabsActivity tabs = startApp("more@mail.example");

		Fragment about = openFromMore(tabs, "About Us");
		assertTrue(about instanceof AboutFragment);
		assertEquals("About Us", text(about, R.id.top_toolbar_about_title));
		assertEquals("About SuperWash", text(about, R.id.text_about_title));
		// The body must equal the backend's content text exactly.
		assertEquals(backend.data.getJSONObject("content").getJSONObject("about").getString("body"), text(about, R.id.text_about_body));

		// Back returns to More, and its list is read from the current screen.
		click(about, R.id.img_about_back_button);
		ListView list = screen(tabs).getView().findViewById(R.id.listview_more);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			rows.add(((MoreFragment.MenuItem) list.getAdapter().getItem(i)).getMenuItemName());
		}
		// containsAll ignores order and extra rows, and rows.toString shows the actual rows if the
		// check fails.
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("About Us", "Our Website", "Review Us", "Referrals",
				"Messages", "Rate This App", "Tell a Friend", "Settings")));
		// These two titles must not appear among the More rows.
		assertFalse(rows.contains("Contact Us"));
		assertFalse(rows.contains("Gift Cards"));
	}

	@Test
	public void rateThisAppOpensTheStorePrompt() throws Exception
	{
		TabsActivity tabs = startApp("rate@mail.example");

		openFromMore(tabs, "Rate This App");
		assertEquals("Enjoying SuperWash?", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		// The fragment's startActivity is recorded on the hosting TabsActivity, so the store
		// intent is read from tabs.
		Intent store = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(AppManager.getInstance().appContent.getJSONObject("app").getString("googlePlayStoreUrl"), store.getDataString());
	}

	@Test
	public void settingsTurnsPushNotificationsOffAndTheBackendHoldsIt() throws Exception
	{
		TabsActivity tabs = startApp("push@mail.example");
		// The device object is fetched before the toggle and read after it, so the check relies on
		// backend updating that same object.
		JSONObject device = backend.devices.get(preferences().getString(KEY + "KEY_DEVICE_ID", ""));

		Fragment settings = openFromMore(tabs, "Settings");
		Switch push = settings.getView().findViewById(R.id.switch_settings_row_push_notifications);
		assertTrue(push.isChecked());
		push.performClick();
		// Waits for the app's own settings copy to show "N" before checking the backend record.
		waitFor(() -> "N".equals(AppManager.getInstance().appContent.optJSONObject("settings").optString("enablePushNotifications")));
		assertEquals("N", device.getString("enablePushNotifications"));
	}

	@Test
	public void signingOutClearsTheUser() throws Exception
	{
		TabsActivity tabs = startApp("out@mail.example");

		Fragment settings = openFromMore(tabs, "Settings");
		assertEquals("out@mail.example", text(settings, R.id.text_settings_account_header_email));
		click(settings, R.id.button_settings_sign_out);
		// The sign-out confirmation needs the positive button before preferences change.
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(preferences().getBoolean(KEY + "KEY_USER_LOGGED_IN", true));
		// The email is expected to be cleared to "". If the key were removed, the null default
		// would fail this check.
		assertEquals("", preferences().getString(KEY + "KEY_USER_EMAIL_ADDRESS", null));
		// The settings screen updates in place: the sign-up row appears and sign-out is hidden.
		assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.settings_row_account_sign_up_sign_in).getVisibility());
		assertEquals(View.GONE, settings.getView().findViewById(R.id.button_settings_sign_out).getVisibility());
	}

	/** Fills the sign-up form the logged-out user reached from the screen that asked, and taps Sign Up. */
	private static Fragment signUp(TabsActivity tabs, String email)
	{
		// Uses whatever screen is current and does not wait for the request, so each caller waits
		// for its own result.
		Fragment signUp = screen(tabs);
		((EditText) signUp.getView().findViewById(R.id.account_sign_up_input_first_name)).setText("Sam");
		((EditText) signUp.getView().findViewById(R.id.account_sign_up_input_last_name)).setText("Signup");
		((EditText) signUp.getView().findViewById(R.id.account_sign_up_input_email_address)).setText(email);
		((EditText) signUp.getView().findViewById(R.id.account_sign_up_input_password)).setText("secret");
		signUp.getView().findViewById(R.id.button_account_sign_up).performClick();
		// The form is returned so callers can inspect its validation state.
		return signUp;
	}

	@Test
	public void loggedOutUserSignsUpAndReturnsToTheScreenThatAsked() throws Exception
	{
		TabsActivity tabs = startApp(null);

		openFromMore(tabs, "Referrals");
		// For a logged-out user the Referrals row leads to an account overview first.
		waitFor(() -> screen(tabs) instanceof AccountOverviewFragment);
		assertEquals("Your Bonus Awaits", text(screen(tabs), R.id.text_account_overview_title));
		click(screen(tabs), R.id.button_account_overview_join_now);
		assertTrue(screen(tabs) instanceof AccountSignUpFragment);
		signUp(tabs, "sam@mail.example");

		// "....." is shown until the code loads, so the wait lasts until a real code replaces it.
		waitFor(() -> screen(tabs) instanceof ReferralCodeFragment && !text(screen(tabs), R.id.text_referral_code).equals("....."));
		JSONObject user = backend.users.get("sam@mail.example");
		assertEquals("Sam", user.getString("firstName"));
		assertEquals(user.getString("referralCode"), text(screen(tabs), R.id.text_referral_code));
		// The device record must now carry the new account's email.
		assertEquals("sam@mail.example", backend.devices.get(preferences().getString(KEY + "KEY_DEVICE_ID", "")).getString("email"));
		assertTrue(preferences().getBoolean(KEY + "KEY_USER_LOGGED_IN", false));
	}

	@Test
	public void signUpRefusesAMalformedEmailAndAnExistingAccount() throws Exception
	{
		TabsActivity tabs = startApp(null);
		// The request count is taken beforehand, so the malformed address can be shown to send no
		// sign-up request.
		int signUps = backend.requests("/ws/mobile/accountsignup.php").size();

		click(openFromMore(tabs, "Settings"), R.id.settings_row_account_sign_up_sign_in);
		click(screen(tabs), R.id.button_account_overview_join_now);
		Fragment signUp = signUp(tabs, "sam@mail");
		// "sam@mail" is refused without a request: the email icon gets an animation and the count
		// stays the same.
		assertNotNull(signUp.getView().findViewById(R.id.img_sign_up_email).getAnimation());
		assertEquals(signUps, backend.requests("/ws/mobile/accountsignup.php").size());

		// An address the backend already holds gets an "Oops!" dialog saying it already exists,
		// and the user stays logged out.
		signUp(tabs, "referrer@mail.example");
		waitFor(() -> dialog() != null && "Oops!".equals(shadowOf(dialog()).getTitle().toString()));
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("already exists"));
		assertFalse(preferences().getBoolean(KEY + "KEY_USER_LOGGED_IN", false));
	}

	@Test
	public void referralCodeShowsTheCodeAndTheInvitesAndHistoryListsTheReferrals() throws Exception
	{
		backend.user("ref@mail.example").append("referrals", new JSONObject().put("email", "friend@mail.example").put("firstName", "Frankie")
				.put("createDateTimeUTC", "1767261600000"));
		TabsActivity tabs = startApp("ref@mail.example");

		Fragment referral = openFromMore(tabs, "Referrals");
		String code = backend.users.get("ref@mail.example").getString("referralCode");
		assertEquals(code, text(referral, R.id.text_referral_code));
		click(referral, R.id.button_referral_email_invite);
		// The email invite goes through a chooser, and its body quotes the code in single quotes.
		assertTrue(chosen(tabs).getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("'" + code + "'"));
		// Registers a placeholder activity matching ACTION_SENDTO with the smsto scheme, so the
		// package manager has an app for the text invite.
		ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Compose");
		IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
		smsto.addCategory(Intent.CATEGORY_DEFAULT);
		smsto.addDataScheme("smsto");
		shadowOf(tabs.getPackageManager()).addActivityIfNotPresent(messages);
		shadowOf(tabs.getPackageManager()).addIntentFilterForActivity(messages, smsto);
		click(referral, R.id.button_referral_text_invite);
		Intent sms = shadowOf(tabs).getNextStartedActivity();
		// The text invite is started directly, not through a chooser, with no number after
		// "smsto:" and the message in "sms_body".
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("'" + code + "'"));

		click(referral, R.id.text_referral_history);
		assertTrue(screen(tabs) instanceof ReferralHistoryFragment);
		ListView list = screen(tabs).getView().findViewById(R.id.listview_referral_history);
		// The history adapter is set only after the referrals load, hence the wait.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Frankie", ((TextView) row.findViewById(R.id.text_referral_history_first_name)).getText().toString());
		assertEquals("friend@mail.example", ((TextView) row.findViewById(R.id.text_referral_history_email_address)).getText().toString());
	}

	@Test
	public void webLinkOpensTheAddressOfTheContent() throws Exception
	{
		TabsActivity tabs = startApp("web@mail.example");

		click(openFromMore(tabs, "Our Website"), R.id.text_weblink_continue_message);
		Intent browser = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The address must come from the content.
		assertEquals("https://www.superwash.example", browser.getDataString());
	}

	@Test
	public void yelpPromptLeadsToFeedbackMailOrTheReviewPage() throws Exception
	{
		TabsActivity tabs = startApp("yelp@mail.example");

		Fragment yelp = openFromMore(tabs, "Review Us");
		click(yelp, R.id.text_yelp_continue_message);
		assertEquals("How has your experience been so far, Jamie?", shadowOf(dialog()).getTitle().toString());
		// The negative answer leads to a feedback dialog, whose positive button opens a mail
		// chooser to the feedback address.
		press(AlertDialog.BUTTON_NEGATIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("feedback@mail.example", chosen(tabs).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		click(yelp, R.id.text_yelp_continue_message);
		// The positive answer gives "Excellent!", and confirming that opens the review page with
		// ACTION_VIEW data.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Excellent!", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://www.yelp.example/biz/superwash", shadowOf(tabs).getNextStartedActivity().getDataString());
	}

	@Test
	public void contactShowsALocationAndMakesItPreferred() throws Exception
	{
		TabsActivity tabs = startApp("contact@mail.example");

		// the locations list, which this build has not, opens Contact with the location it lists
		HashMap<String, Object> parameters = new HashMap<>();
		// Location "2" is chosen through the parameter key that the Contact screen reads.
		parameters.put(KEY + "KEY_SELECTED_LOCATION_ID", "2");
		// Non-null parameters keep "Contact" from being mapped to Locations.
		tabs.displayFragment("Contact", "Contact Us", true, parameters);
		waitFor(() -> screen(tabs) instanceof ContactFragment && screen(tabs).getView() != null);
		Fragment contact = screen(tabs);

		assertEquals("5 River Road, New York, NY", text(contact, R.id.text_address_body));
		assertEquals("Make This Preferred Location", text(contact, R.id.button_make_preferred_location));
		click(contact, R.id.button_make_preferred_location);
		// The preference changes at once, while the backend device update is waited for below.
		assertEquals("2", preferences().getString(KEY + "KEY_LOCATION_ID", ""));
		assertEquals("This Is Your Preferred Location", text(contact, R.id.button_make_preferred_location));
		JSONObject device = backend.devices.get(preferences().getString(KEY + "KEY_DEVICE_ID", ""));
		waitFor(() -> "2".equals(device.optString("locationId")));
	}

	@Test
	public void locationsMapPutsOneMarkerPerLocationAndGoesBackToTheList() throws Exception
	{
		TabsActivity tabs = startApp("map@mail.example");

		// the locations list, which this build has not, opens the map with its own title and back button
		HashMap<String, Object> parameters = new HashMap<>();
		// The previous title and back-button flag travel in the parameters, so the map's back
		// button can reopen that screen.
		parameters.put(KEY + "KEY_PREVIOUS_MENU_ITEM_TITLE", "Locations");
		parameters.put(KEY + "KEY_PREVIOUS_INCLUDE_BACK_BUTTON", "Y");
		tabs.displayFragment("LocationsMap", "Locations Map", true, parameters);
		waitFor(() -> screen(tabs) instanceof LocationsMapFragment && screen(tabs).getView() != null);
		Fragment map = screen(tabs);
		GoogleMap[] googleMap = new GoogleMap[1];
		((MapFragment) map.getChildFragmentManager().findFragmentById(R.id.google_map_container)).getMapAsync(m -> googleMap[0] = m);
		waitFor(() -> googleMap[0] != null);
		// One marker per content location, in the content's order.
		assertEquals(2, googleMap[0].getMarkers().size());
		assertEquals("SuperWash Main Street", googleMap[0].getMarkers().get(0).getTitle());
		assertEquals("SuperWash Riverside", googleMap[0].getMarkers().get(1).getTitle());
		click(map, R.id.img_locations_map_back_button);
		// Back requests the previous screen from the parameters, "Locations", and the check uses
		// AppTest's missing helper with that name.
		assertTrue(missing("Locations"));
	}
}
