/*
 * Robolectric tests that drive the car wash member club screens inside TabsActivity and check both
 * what the screens show and what lands in the `backend` object the tests control. Each test either
 * opens the club tab through `openClub` or calls `displayFragment` directly with the parameter map
 * an earlier screen would have built. Navigation between screens is checked through the
 * `BUNDLE_PARAMETERS_MAP` that the current fragment receives. The helpers chain: `checkIn` starts
 * from the member's summary and returns the services list, and `openBay` and `openTimedBay` build
 * on it. Paid flows run twice, first with the backend declining and then after
 * `backend.setPaid(true)`, which stays set for the rest of that test.
 */
package com.albetec.SuperWash;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.fragments.AccountOverviewFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubAddBillingStripeFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubCheckInFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubNayaxFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubQrCodeAutomaticFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubQrCodeAutomaticScanFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubSelectPlanFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubSelectProgramFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubSelectServiceFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubSummaryFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubUpdatePlanFragment;
import com.albetec.SuperWash.fragments.CarWashMemberClubWashCodeFragment;
import com.albetec.SuperWash.utilities.AppManager;
import com.google.android.gms.vision.CameraSource;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gets `startApp`, `waitFor`, `screen`, `backend`, `logged`, `preferences` and
 * `failStatusPollsForFiveMinutes` from AppTest.
 */
public class MemberClubTest extends AppTest
{
	/**
	 * Prefix of the parameter keys, so KEY + "SELECTED_PLAN_ID" gives
	 * "com.albetec.SuperWash.KEY_SELECTED_PLAN_ID", the same full key that MembershipTest builds
	 * from its own prefix.
	 */
	private static final String KEY = "com.albetec.SuperWash.KEY_";
	/**
	 * The seeded account that the assertions below expect: first name Jamie and two vehicle plans,
	 * an active Honda Civic and a cancelled Ford F-150.
	 */
	private static final String MEMBER = "member@mail.example";

	@Test
	public void loggedOutUserIsSentToAccountOverview() throws Exception
	{
		// A null email starts the app with no user logged in, so the club tab has to redirect.
		TabsActivity tabs = openClub(null);

		waitFor(() -> screen(tabs) instanceof AccountOverviewFragment);
	}

	@Test
	public void userWithoutPlanPicksAPlan() throws Exception
	{
		TabsActivity tabs = openClub("newcomer@mail.example");
		// The continue button is only clicked once it has become enabled, so the click does not
		// race the screen's loading.
		waitFor(() -> tabs.findViewById(R.id.button_car_wash_member_club_continue).isEnabled());
		tabs.findViewById(R.id.button_car_wash_member_club_continue).performClick();

		// The plan list must settle at exactly two rows before any row is looked up.
		ListView plans = list(tabs, CarWashMemberClubSelectPlanFragment.class, R.id.listview_membership_plans, R.id.text_car_wash_program_name, 2);
		// The row shows the price rounded as "$29", while the parameters below carry "29.00".
		assertEquals("$29", text(row(plans, R.id.text_car_wash_program_name, "Ultimate Club"), R.id.text_car_wash_member_price));
		// Continue stays disabled until a plan row has been clicked.
		assertFalse(tabs.findViewById(R.id.button_select_plan_continue).isEnabled());
		row(plans, R.id.text_car_wash_program_name, "Ultimate Club").performClick();
		tabs.findViewById(R.id.button_select_plan_continue).performClick();

		// The chosen plan travels to the next screen in its parameter map, read here from the
		// fragment now on screen.
		assertEquals("club-ultimate", parameters(tabs).get(KEY + "SELECTED_PLAN_ID"));
		assertEquals("29.00", parameters(tabs).get(KEY + "SELECTED_PLAN_MONTHLY_PRICE"));
		// The next step is confirmed through the log line that names the add-vehicle fragment
		// class the activity tried to open.
		assertTrue(logged("Missing Fragment Class [com.albetec.SuperWash.fragments.CarWashMemberClubAddVehicleFragment]"));
	}

	@Test
	public void addBillingSubscribesWithACardWhenPaidAndShowsTheDeclineWhenNot() throws Exception
	{
		String email = "subscriber@mail.example";
		// Starts the app without opening the club tab, then jumps straight to billing with the
		// vehicle and plan that the earlier steps would have collected.
		TabsActivity tabs = startApp(email);
		HashMap<String, String> vehicleAndPlan = new HashMap<>();
		vehicleAndPlan.put(KEY + "DISCOUNTED_PLANS", "N");
		vehicleAndPlan.put(KEY + "SELECTED_PLAN_ID", "club-basic");
		vehicleAndPlan.put(KEY + "SELECTED_PLAN_NAME", "Basic Club");
		vehicleAndPlan.put(KEY + "SELECTED_PLAN_MONTHLY_PRICE", "19.00");
		vehicleAndPlan.put(KEY + "VEHICLE_MAKE", "Toyota");
		vehicleAndPlan.put(KEY + "VEHICLE_MODEL", "Corolla");
		vehicleAndPlan.put(KEY + "VEHICLE_COLOR", "Red");
		vehicleAndPlan.put(KEY + "LICENSE_PLATE_NUMBER", "XYZ789");
		tabs.displayFragment("CarWashMemberClubAddBillingStripe", "", true, vehicleAndPlan);
		// Waits for the screen and also for at least one Stripe customer lookup on the backend, so
		// the card and register clicks below run after that lookup has been made.
		waitFor(() -> screen(tabs) instanceof CarWashMemberClubAddBillingStripeFragment && backend.requests("/ws/mobile/stripegetcustomer.php").size() > 0);
		// The "19.00" monthly price is shown as "$19 Per Month".
		assertEquals("$19 Per Month", text(tabs, R.id.text_car_wash_membership_plan_amount));

		tabs.findViewById(R.id.text_car_wash_membership_payment_method).performClick();
		// The card widget's children are used in the order number, expiry, CVC.
		ViewGroup card = (ViewGroup) tabs.findViewById(R.id.card_input_widget);
		((EditText) card.getChildAt(0)).setText("4242424242424242");
		((EditText) card.getChildAt(1)).setText("12/30");
		((EditText) card.getChildAt(2)).setText("123");
		tabs.findViewById(R.id.text_stripe_card_widget_done).performClick();
		// Once the card is done, the payment method shows the brand and the last four digits of
		// "4242424242424242".
		assertEquals("Visa (**** 4242)", text(tabs, R.id.text_car_wash_membership_payment_method));

		// The backend is not yet set to paid, so registering must end in the decline dialog.
		tabs.findViewById(R.id.button_car_wash_member_club_register).performClick();
		AlertDialog declined = dialog("Error");
		assertEquals("Your card was declined.", shadowOf(declined).getMessage().toString());
		declined.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// After a decline the register button is enabled again and no vehicle plan has been
		// stored, so the same button can be retried.
		assertTrue(tabs.findViewById(R.id.button_car_wash_member_club_register).isEnabled());
		assertFalse(backend.user(email).has("vehiclePlans"));

		// From here on the backend accepts payment for the rest of this test.
		backend.setPaid(true);
		tabs.findViewById(R.id.button_car_wash_member_club_register).performClick();
		AlertDialog complete = dialog("Registration Complete!");
		// Waits both for the backend to hold the vehicle plan and for the app's own membership
		// content to report "Y" as purchased.
		waitFor(() -> backend.users.get(email).has("vehiclePlans") && purchased().equals("Y"));
		JSONObject vehiclePlan = backend.user(email).getJSONArray("vehiclePlans").getJSONObject(0);
		assertEquals("XYZ789", vehiclePlan.getString("licensePlateNumber"));
		assertEquals("club-basic", backend.user(email).getJSONArray("subscriptions").getJSONObject(0).getString("planid"));
		// The vehicle plan and the subscription record carry the same Stripe subscription id.
		assertEquals(vehiclePlan.getString("stripeSubscriptionId"), backend.user(email).getJSONArray("subscriptions").getJSONObject(0).getString("stripesubscriptionid"));

		complete.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Closing the completion dialog leads to the summary, which must now list the single new
		// vehicle.
		list(tabs, CarWashMemberClubSummaryFragment.class, R.id.listview_vehicles_plans, R.id.text_vehicle_description, 1);
		assertEquals("Toyota Corolla Red", text(tabs, R.id.text_vehicle_description));
	}

	@Test
	public void summaryListsTheBackendsVehiclePlans() throws Exception
	{
		TabsActivity tabs = openClub(MEMBER);

		ListView plans = list(tabs, CarWashMemberClubSummaryFragment.class, R.id.listview_vehicles_plans, R.id.text_vehicle_description, 2);
		assertEquals("Welcome, Jamie!", text(tabs, R.id.text_car_wash_member_club_summary_welcome));
		View civic = row(plans, R.id.text_vehicle_description, "Honda Civic Blue");
		assertEquals("Plate # ABC123", text(civic, R.id.text_license_plate_number));
		assertEquals("Ultimate Club", text(civic, R.id.text_membership_plan));
		// Billing dates are shown in day, full month name and year order.
		assertEquals("Next Billing Date - 15 January 2027", text(civic, R.id.text_member_plan_next_billing_date));
		View truck = row(plans, R.id.text_vehicle_description, "Ford F-150 Black");
		// A cancelled plan shows its cancellation date and the cancelled X, and hides its
		// change-plan link.
		assertEquals("Cancellation Date - 8 December 2026", text(truck, R.id.text_member_plan_cancellation_date));
		assertEquals(View.VISIBLE, truck.findViewById(R.id.image_cancelled_x).getVisibility());
		assertEquals(View.GONE, truck.findViewById(R.id.text_membership_change_plan).getVisibility());
	}

	@Test
	public void updatePlanPicksAnotherPlan() throws Exception
	{
		TabsActivity tabs = openClub(MEMBER);
		ListView vehicles = list(tabs, CarWashMemberClubSummaryFragment.class, R.id.listview_vehicles_plans, R.id.text_vehicle_description, 2);
		// The change-plan link inside the Civic's row opens the update screen for that vehicle.
		row(vehicles, R.id.text_vehicle_description, "Honda Civic Blue").findViewById(R.id.text_membership_change_plan).performClick();

		ListView plans = list(tabs, CarWashMemberClubUpdatePlanFragment.class, R.id.listview_membership_plans, R.id.text_car_wash_program_name, 2);
		assertEquals("Honda Civic Blue (ABC123)", text(tabs, R.id.text_car_wash_member_club_vehicle_description));
		row(plans, R.id.text_car_wash_program_name, "Ultimate Club").performClick();
		// The Civic already has Ultimate Club, so picking it again leaves continue disabled;
		// picking Basic Club enables it.
		assertFalse(tabs.findViewById(R.id.button_update_plan_continue).isEnabled());
		row(plans, R.id.text_car_wash_program_name, "Basic Club").performClick();
		tabs.findViewById(R.id.button_update_plan_continue).performClick();

		// The update flow passes the new plan under UPDATED_PLAN_ID, not SELECTED_PLAN_ID.
		assertEquals("club-basic", parameters(tabs).get(KEY + "UPDATED_PLAN_ID"));
		assertTrue(logged("Missing Fragment Class [com.albetec.SuperWash.fragments.CarWashMemberClubUpdateBillingStripeFragment]"));
	}

	@Test
	public void checkInAtALocationWithinReachOpensSelectService() throws Exception
	{
		TabsActivity tabs = openClub(MEMBER);

		ListView services = checkIn(tabs);

		assertEquals("SuperWash Main Street", text(tabs, R.id.text_car_wash_member_club_location_name));
		assertEquals("Express Exterior", text(services.getChildAt(0), R.id.text_car_wash_membership_item_name));
		// The vehicle chosen in the summary reaches the services screen as VEHICLE_ID "V-CIVIC".
		assertEquals("V-CIVIC", parameters(tabs).get(KEY + "VEHICLE_ID"));
	}

	@Test
	public void serviceWithSeveralProgramsOpensSelectProgram() throws Exception
	{
		TabsActivity tabs = openClub(MEMBER);
		// Self Serve Bays has two programs, so it opens the program list instead of going straight
		// to a bay.
		row(checkIn(tabs), R.id.text_car_wash_membership_item_name, "Self Serve Bays").performClick();

		ListView programs = list(tabs, CarWashMemberClubSelectProgramFragment.class, R.id.listview_car_wash_member_club_programs, R.id.text_car_wash_membership_item_name, 2);
		assertEquals("Bay 2 Timed", text(programs.getChildAt(1), R.id.text_car_wash_membership_item_name));
	}

	@Test
	public void washCodeShowsTheMembersCodeAndPollsItsTransactionToComplete() throws Exception
	{
		TabsActivity tabs = openClub(MEMBER);
		// The first run happens while unpaid, so the timed bay's pre-authorization is declined
		// with an "Oops!" dialog.
		openTimedBay(tabs);
		AlertDialog declined = dialog("Oops!");
		assertEquals("Your card was declined.", shadowOf(declined).getMessage().toString());
		// The negative button has to lead back to the member's summary, because the second
		// `openTimedBay` starts by waiting for that summary.
		declined.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		backend.setPaid(true);
		openTimedBay(tabs);
		// "....." is the placeholder shown until the wash code arrives from the backend.
		waitFor(() -> screen(tabs).getView() != null && !text(tabs, R.id.text_car_wash_member_club_wash_code).equals("....."));
		assertEquals(backend.user(MEMBER).getJSONArray("washCodes").getJSONObject(0).getString("washCode"), text(tabs, R.id.text_car_wash_member_club_wash_code));
		assertEquals("Show Phone to Cashier", text(tabs, R.id.button_car_wash_member_club_finished));
		// The finished button stays disabled while the transaction is still open.
		assertFalse(tabs.findViewById(R.id.button_car_wash_member_club_finished).isEnabled());

		// The completion dialog appears without any further clicks, once the polled transaction
		// completes.
		AlertDialog complete = dialog("Transaction Complete!");
		complete.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		list(tabs, CarWashMemberClubSummaryFragment.class, R.id.listview_vehicles_plans, R.id.text_vehicle_description, 2);
		// A default of null still returns "", which shows the stored wash code was overwritten
		// with an empty string rather than removed.
		assertEquals("", preferences().getString(KEY + "WASH_CODE", null));
	}

	@Test
	public void scannedQrCodeActivatesTheAutomaticWash() throws Exception
	{
		TabsActivity tabs = openClub(MEMBER);
		row(checkIn(tabs), R.id.text_car_wash_membership_item_name, "Tunnel Wash").performClick();
		waitFor(() -> screen(tabs) instanceof CarWashMemberClubQrCodeAutomaticFragment);
		// The camera permission is granted before the scan button is clicked, so the scan screen
		// can open.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		tabs.findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
		waitFor(() -> screen(tabs) instanceof CarWashMemberClubQrCodeAutomaticScanFragment && screen(tabs).getView() != null);
		SurfaceView camera = (SurfaceView) tabs.findViewById(R.id.live_camera_view);
		// Robolectric creates no real surface, so each callback registered on the fake holder is
		// told by hand that the surface exists, which lets the camera start.
		for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(camera.getHolder());
		}

		// Passes the QR code text to `CameraSource.scan` and expects 1 back; the activation is
		// then checked on the backend below.
		assertEquals(1, CameraSource.scan("QR-TUNNEL-1"));
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		// The status dialog shows its close button once activation has finished.
		waitFor(() -> status.findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE);
		assertEquals("Your Tunnel Wash is starting. Please pull forward.", ((TextView) status.findViewById(R.id.qr_code_status_description)).getText().toString());
		// The backend records the activation under the member together with the scanned QR code
		// id.
		assertEquals("QR-TUNNEL-1", backend.user(MEMBER).getJSONArray("activations").getJSONObject(0).getString("qrCodeId"));
		status.findViewById(R.id.button_qr_code_status_close).performClick();
		list(tabs, CarWashMemberClubSummaryFragment.class, R.id.listview_vehicles_plans, R.id.text_vehicle_description, 2);
	}

	@Test
	public void nayaxStepsItsDialogToTheFinalStep() throws Exception
	{
		TabsActivity tabs = openClub(MEMBER);
		openBay(tabs);

		tabs.findViewById(R.id.button_activate_nayax_machine).performClick();
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		TextView step = (TextView) status.findViewById(R.id.nayax_transaction_status_description);
		// The dialog first has to show the intermediate step, and only later the close button with
		// the closing message.
		waitFor(() -> step.getText().toString().equals("Please refer to the machine and select your item(s)..."));
		waitFor(() -> status.findViewById(R.id.button_nayax_transaction_status_close).getVisibility() == View.VISIBLE);
		assertEquals("Thank you for stopping by today. We look forward to seeing you soon!", step.getText().toString());
		// Bay 1's machine id is the one sent to the backend in the member notification.
		assertEquals("NAYAX-0101", backend.requests("/ws/nayax/notifymember.php").get(0).getString("nayaxid"));

		status.findViewById(R.id.button_nayax_transaction_status_close).performClick();
		list(tabs, CarWashMemberClubSummaryFragment.class, R.id.listview_vehicles_plans, R.id.text_vehicle_description, 2);

		openBay(tabs);
		tabs.findViewById(R.id.button_activate_nayax_machine).performClick();
		// A second activation, this time with every status poll failing, handled by the shared
		// AppTest helper.
		failStatusPollsForFiveMinutes(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** From the member's summary: a check in, Self Serve Bays and Bay 1; waits for its Nayax screen. */
	private static void openBay(TabsActivity tabs)
	{
		row(checkIn(tabs), R.id.text_car_wash_membership_item_name, "Self Serve Bays").performClick();
		ListView programs = list(tabs, CarWashMemberClubSelectProgramFragment.class, R.id.listview_car_wash_member_club_programs, R.id.text_car_wash_membership_item_name, 2);
		row(programs, R.id.text_car_wash_membership_item_name, "Bay 1").performClick();
		// Waits for the fragment's view as well as its class, because the activate button is
		// looked up right after.
		waitFor(() -> screen(tabs) instanceof CarWashMemberClubNayaxFragment && screen(tabs).getView() != null);
	}

	/** From the member's summary: the Civic, Start Washing, a check in at Main Street; gives the services list. */
	private static ListView checkIn(TabsActivity tabs)
	{
		ListView vehicles = list(tabs, CarWashMemberClubSummaryFragment.class, R.id.listview_vehicles_plans, R.id.text_vehicle_description, 2);
		row(vehicles, R.id.text_vehicle_description, "Honda Civic Blue").performClick();
		tabs.findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
		waitFor(() -> screen(tabs) instanceof CarWashMemberClubCheckInFragment && screen(tabs).getView() != null);

		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// Location is enabled and fine location granted before the check-in click; the position
		// itself is delivered after the click.
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		tabs.findViewById(R.id.button_car_wash_member_club_check_in).performClick();
		Location atMainStreet = new Location(LocationManager.GPS_PROVIDER);
		atMainStreet.setLatitude(40.7129);
		atMainStreet.setLongitude(-74.0061);
		shadowOf(locationManager).simulateLocation(atMainStreet);
		// The yes button becomes visible once the simulated position has been matched to a
		// location.
		waitFor(() -> tabs.findViewById(R.id.button_car_wash_member_club_check_in_yes).getVisibility() == View.VISIBLE);
		tabs.findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();

		// Main Street offers four services.
		return list(tabs, CarWashMemberClubSelectServiceFragment.class, R.id.listview_car_wash_member_club_services, R.id.text_car_wash_membership_item_name, 4);
	}

	/** From the member's summary to the wash code of the timed bay, which pre-authorizes an amount. */
	private static void openTimedBay(TabsActivity tabs)
	{
		row(checkIn(tabs), R.id.text_car_wash_membership_item_name, "Self Serve Bays").performClick();
		ListView programs = list(tabs, CarWashMemberClubSelectProgramFragment.class, R.id.listview_car_wash_member_club_programs, R.id.text_car_wash_membership_item_name, 2);
		row(programs, R.id.text_car_wash_membership_item_name, "Bay 2 Timed").performClick();
		// Only the fragment class is awaited here; callers wait on the view themselves.
		waitFor(() -> screen(tabs) instanceof CarWashMemberClubWashCodeFragment);
	}

	private static TabsActivity openClub(String email) throws Exception
	{
		TabsActivity tabs = startApp(email);
		// Child 2 of the bottom button bar is the club tab.
		tabs.getBottomButtonBar().getChildAt(2).performClick();
		// Waits for any screen with a view, so the same helper also works for the logged-out
		// redirect.
		waitFor(() -> screen(tabs) != null && screen(tabs).getView() != null);
		return tabs;
	}

	/** Waits for that screen's list to hold the rows and show them (by the text of their given view), and gives the list. */
	private static ListView list(TabsActivity tabs, Class<?> screen, int listId, int textId, int rows)
	{
		// Waits until the screen class matches, the adapter holds exactly `rows` items and the
		// first rendered row has non-empty text, so lookups do not run on unbound rows; with rows
		// 2 and an adapter count of 1 it keeps waiting.
		waitFor(() -> screen.isInstance(screen(tabs)) && screen(tabs).getView() != null
				&& ((ListView) tabs.findViewById(listId)).getAdapter() != null && ((ListView) tabs.findViewById(listId)).getAdapter().getCount() == rows
				&& ((ListView) tabs.findViewById(listId)).getChildCount() > 0 && !text(((ListView) tabs.findViewById(listId)).getChildAt(0), textId).isEmpty());
		return (ListView) tabs.findViewById(listId);
	}

	private static View row(ListView list, int textId, String text)
	{
		// Only rows that have been rendered as children are searched; adapter items that were
		// never laid out cannot be found.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			if (text(list.getChildAt(i), textId).equals(text))
			{
				return list.getChildAt(i);
			}
		}
		// Fails the test and names the text that no row showed.
		throw new AssertionError("no row " + text);
	}

	private static String text(Object parent, int id)
	{
		// Accepts either the activity or a view as the parent of the lookup; any other type fails
		// the cast.
		View view = parent instanceof TabsActivity ? ((TabsActivity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static AlertDialog dialog(String title)
	{
		// The latest dialog must be showing and carry this title, so an older or different dialog
		// does not satisfy the wait; a null title compares as "null".
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Serializable> parameters(TabsActivity tabs)
	{
		// Reads the parameter map from the arguments of whichever fragment is on screen now.
		return (Map<String, Serializable>) screen(tabs).getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
	}

	private static String purchased()
	{
		// Reads the purchased flag of the app's car wash membership content, which becomes "Y"
		// after a successful registration.
		return AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
	}

}
