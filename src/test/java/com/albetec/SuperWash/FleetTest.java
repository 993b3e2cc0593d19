/*
 * Exercises the car wash fleet feature against the test backend: the fleet entry sends the user to
 * sign-in, an invitation or check-in by account state, and services are run through a Nayax
 * machine or a wash code. The backend data holds the fleet account, its members, its charges and
 * its services, and is shared by every test in the class. A test that changes that data puts it
 * back before it ends. openFleetEntry opens the feature the way the menu does, chooseService opens
 * the service list the way check-in does, and fleetCharges reads what was billed to the account.
 */
package com.albetec.SuperWash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.fragments.CarWashFleetFragment;
import com.albetec.SuperWash.fragments.CarWashFleetNayaxFragment;
import com.albetec.SuperWash.fragments.CarWashFleetSelectServiceFragment;
import com.albetec.SuperWash.fragments.CarWashFleetWashCodeFragment;
import com.albetec.SuperWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FleetTest extends AppTest
{
	/**
	 * This email is one of the backend's fleet members, so signing in with it gives an active
	 * member.
	 */
	private static final String MEMBER = "driver@harbor.example";

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Opens the backend menu's fleet entry as the More list does. */
	private static void openFleetEntry(TabsActivity tabs) throws Exception
	{
		// The menu comes from the backend, so the fleet entry's title is read from it and not
		// hard-coded.
		JSONArray menuItems = AppManager.getInstance().menuItems;
		for (int i = 0; i < menuItems.length(); i++)
		{
			if (menuItems.getJSONObject(i).getString("fragmentId").equals("CarWashFleet"))
			{
				// Every menu item with this id is opened; if the menu has none, nothing opens and
				// screen(tabs) stays as it was.
				tabs.displayFragment("CarWashFleet", menuItems.getJSONObject(i).getString("featureName"), true, null);
			}
		}
		// The condition holds at once, so this only runs the main looper once to show the
		// requested screen.
		waitFor(() -> true);
	}

	/** Opens the fleet services as check-in would, and taps the row of that service. */
	private static void chooseService(TabsActivity tabs, String serviceName)
	{
		HashMap<String, String> checkIn = new HashMap<>();
		// Only the location name is passed, which is all the service screen reads from check-in
		// here.
		checkIn.put("com.albetec.SuperWash.KEY_LOCATION_NAME", "SuperWash Main Street");
		tabs.displayFragment("CarWashFleetSelectService", "", false, checkIn);
		// The services load from the backend asynchronously, so the wait checks the screen type,
		// its view and a non-empty list.
		waitFor(() -> screen(tabs) instanceof CarWashFleetSelectServiceFragment && screen(tabs).getView() != null
				&& ((ListView) screen(tabs).getView().findViewById(R.id.listview_car_wash_fleet_services)).getCount() > 0);
		ListView list = (ListView) screen(tabs).getView().findViewById(R.id.listview_car_wash_fleet_services);
		for (int i = 0; i < list.getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.text_car_wash_fleet_item_name).equals(serviceName))
			{
				// Rows are built from the adapter and clicked directly; a name that matches no row
				// leaves the list screen shown.
				row.performClick();
			}
		}
		waitFor(() -> true);
	}

	private static JSONArray fleetCharges()
	{
		JSONArray charges = backend.data.optJSONObject("fleetAccount").optJSONArray("charges");
		// The account has no charges array until the first charge, so an empty array stands in for
		// none yet.
		return charges == null ? new JSONArray() : charges;
	}

	@Test
	public void fleetEntrySendsALoggedOutUserToSignIn() throws Exception
	{
		TabsActivity tabs = startApp(null);
		openFleetEntry(tabs);

		// A signed-out user is sent to the sign-in screen.
		assertTrue(missing("AccountSignIn"));
	}

	@Test
	public void fleetEntryShowsAUserOutsideTheFleetItsInvitationAndContactButton() throws Exception
	{
		TabsActivity tabs = startApp("jamie@mail.example");
		// Kept so the test can tell when a content refresh has replaced it.
		JSONObject loadedContent = AppManager.getInstance().appContent;
		openFleetEntry(tabs);

		View view = screen(tabs).getView();
		assertEquals(backend.data.getJSONObject("content").getJSONObject("carwashfleet").getString("carWashFleetInvitationText"),
				text(view, R.id.text_car_wash_fleet_invitation));
		// The contact button opens the dialer with the fleet's phone number and does not place the
		// call.
		view.findViewById(R.id.button_car_wash_fleet_contact_us).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-555-0100", dial.getDataString());
		// Waits for the content refresh; because the user is still not a member, the refresh must
		// not open check-in.
		waitFor(() -> AppManager.getInstance().appContent != loadedContent);
		assertFalse(missing("CarWashFleetCheckIn"));
	}

	@Test
	public void userAddedToTheFleetIsSentOnToCheckInByTheInvitationsRefresh() throws Exception
	{
		TabsActivity tabs = startApp("new.driver@harbor.example");
		assertEquals("N", AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("activeMember"));
		// The email is added to the members on the backend after startup, so the app's loaded
		// content still marks the user inactive.
		backend.data.getJSONObject("fleetAccount").getJSONArray("members").put("new.driver@harbor.example");
		openFleetEntry(tabs);

		// The invitation screen shows first, until the refresh sends the user on.
		assertTrue(screen(tabs) instanceof CarWashFleetFragment);
		waitFor(() -> missing("CarWashFleetCheckIn"));
		assertEquals("Y", AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("activeMember"));
	}

	@Test
	public void selectServiceListsTheFleetServicesAndOpensNayaxOrWashCodeByActivation() throws Exception
	{
		TabsActivity tabs = startApp(MEMBER);

		// The vacuum station runs on a Nayax machine and is billed to the account at 4.50.
		chooseService(tabs, "Fleet Vacuum Station");
		assertTrue(screen(tabs) instanceof CarWashFleetNayaxFragment);
		assertEquals("$4.50 (Charged to Account)", text(screen(tabs).getView(), R.id.text_car_wash_fleet_payment_amount));

		chooseService(tabs, "Fleet Exterior Wash");
		// The exterior wash gives a wash code, and its program name has no "Fleet" prefix.
		assertTrue(screen(tabs) instanceof CarWashFleetWashCodeFragment);
		assertEquals("Exterior Wash", text(screen(tabs).getView(), R.id.text_car_wash_fleet_program_name));
	}

	@Test
	public void aSoleFleetServiceComingSoonStaysListedAndItsRowSaysSo() throws Exception
	{
		JSONArray services = backend.data.getJSONArray("fleetServices");
		// Removes the exterior wash so the vacuum station is the only service, then marks that
		// service as coming soon.
		JSONObject exterior = (JSONObject) services.remove(0);
		services.getJSONObject(0).put("comingSoon", "Y");
		try
		{
			TabsActivity tabs = startApp(MEMBER);
			chooseService(tabs, "Fleet Vacuum Station");

			// A sole coming-soon service is not opened; its row shows the "Coming Soon!" dialog,
			// and the list stays on screen.
			assertTrue(screen(tabs) instanceof CarWashFleetSelectServiceFragment);
			assertEquals("Coming Soon!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
		finally
		{
			// The backend data is shared across the class, so it is put back even when an assert
			// fails; the exterior wash now goes at the end of the list.
			services.getJSONObject(0).put("comingSoon", "N");
			services.put(exterior);
		}
	}

	private static TextView activateNayax(TabsActivity tabs)
	{
		chooseService(tabs, "Fleet Vacuum Station");
		screen(tabs).getView().findViewById(R.id.button_activate_nayax_machine).performClick();
		// The status text belongs to the dialog that the activate button opens.
		return (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.nayax_transaction_status_description);
	}

	@Test
	public void nayaxStepsItsDialogToTheSaleChargedToTheFleetAccount() throws Exception
	{
		TabsActivity tabs = startApp(MEMBER);
		TextView status = activateNayax(tabs);

		waitFor(() -> status.getText().toString().startsWith("Thank you"));
		// The sale is charged to the fleet account, and the last charge records the member and
		// 4.50.
		assertEquals("Thank you for your purchase! Total amount charged to your company's fleet account is $4.50.", status.getText().toString());
		JSONObject charge = fleetCharges().getJSONObject(fleetCharges().length() - 1);
		assertEquals(MEMBER, charge.getString("email"));
		assertEquals("4.50", charge.getString("amount"));
		status.getRootView().findViewById(R.id.button_nayax_transaction_status_close).performClick();
		// Closing after a sale returns the user to check-in.
		assertTrue(missing("CarWashFleetCheckIn"));

		activateNayax(tabs);
		// A second activation checks the path where status polls keep failing until they time out.
		failStatusPollsForFiveMinutes(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void washCodeShowsTheFleetCodeResumesFromTheEntryAndPollsToComplete() throws Exception
	{
		TabsActivity tabs = startApp(MEMBER);
		// The request count so far, so that the resume below can be shown to ask for no new code.
		int codeRequests = backend.requests("/ws/mobile/getcarwashcodefleet.php").size();
		chooseService(tabs, "Fleet Exterior Wash");

		// The app stores the pending code on the phone, and that code is the reference of the new
		// fleet charge.
		waitFor(() -> !preferences().getString("com.albetec.SuperWash.KEY_WASH_CODE_FLEET", "").isEmpty());
		JSONObject charge = fleetCharges().getJSONObject(fleetCharges().length() - 1);
		assertEquals("12.00", charge.getString("amount"));
		String washCode = charge.getString("reference");
		assertEquals(washCode, text(screen(tabs).getView(), R.id.text_car_wash_fleet_wash_code));

		// A pending code: the fleet entry resumes it without asking for another.
		openFleetEntry(tabs);
		// The stored code makes the fleet entry reopen the wash code screen directly.
		waitFor(() -> screen(tabs) instanceof CarWashFleetWashCodeFragment);
		Button finished = (Button) screen(tabs).getView().findViewById(R.id.button_car_wash_fleet_finished);
		assertEquals(washCode, text(screen(tabs).getView(), R.id.text_car_wash_fleet_wash_code));
		assertEquals("Start Cleaning", finished.getText().toString());
		assertFalse(finished.isEnabled());
		// Only the request made by chooseService was added, so resuming reused the stored code.
		assertEquals(codeRequests + 1, backend.requests("/ws/mobile/getcarwashcodefleet.php").size());

		// The app polls until the wash completes, then shows the completion dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your company's fleet account has been charged $12.00 for your total wash time. Thank you for your visit!",
				shadowOf(complete).getMessage().toString());
		complete.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> true);
		// The default "x" tells an absent key apart from an empty value: dismissing the dialog
		// leaves the stored code as an empty string.
		assertEquals("", preferences().getString("com.albetec.SuperWash.KEY_WASH_CODE_FLEET", "x"));
		assertTrue(missing("CarWashFleetCheckIn"));
	}
}
