/*
 * Drives the purchase screens of TabsActivity end to end under Robolectric: a signed-in user
 * checks in by GPS, picks a service and program, then pays by card, coupon or account balance. The
 * tests read the resulting views, dialogs and stored preferences, and the records the backend
 * object keeps. The helpers build on each other: checkIn starts the app and confirms the location,
 * openPayment adds the service and program choice, and enterCard fills the card widget. Each test
 * calls backend.setPaid to switch between declined and accepted payments. The tabs field is shared
 * by all view lookups, and dialogs are always found as ShadowAlertDialog's newest alert.
 */
package com.albetec.SuperWash;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.fragments.AccountOverviewFragment;
import com.albetec.SuperWash.utilities.AppManager;
import com.google.android.gms.vision.CameraSource;
import com.stripe.android.view.CardInputWidget;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTest
{
	/**
	 * Prefix joined to the short key names when the tests read the app's preferences, e.g. KEY +
	 * "KEY_WASH_CODE_PURCHASE".
	 */
	private static final String KEY = "com.albetec.SuperWash.";

	/**
	 * Activity under test, set by checkIn or a direct startApp call; view and text only work after
	 * one of these has run.
	 */
	private TabsActivity tabs;

	/**
	 * findViewById gives null when no view in the activity has the id, which is why the waits
	 * below test for null before reading.
	 */
	private <T extends View> T view(int id)
	{
		return tabs.findViewById(id);
	}

	private String text(int id)
	{
		// The view must be present and be a TextView or a subclass such as a Button, or this
		// throws.
		return ((TextView) view(id)).getText().toString();
	}

	private static void click(View view)
	{
		view.performClick();
		waitFor(() -> true);
	}

	/** The showing alert of that title, once it is shown. */
	private static AlertDialog awaitDialog(String title)
	{
		// Polls until the newest alert is showing with exactly this title; getTitle is a
		// CharSequence, so String.valueOf makes it comparable and turns a missing title into
		// "null".
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog)
	{
		// A dialog without a message gives the string "null" rather than throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void press(AlertDialog dialog, int button)
	{
		// button is one of AlertDialog's BUTTON_ constants; the tests use NEUTRAL to dismiss
		// notices and POSITIVE to confirm.
		click(dialog.getButton(button));
	}

	/** Taps the row of a screen's list, as the user does. */
	private View row(int listId, int position)
	{
		// Waits until the list exists, has its adapter and holds more than position rows; position
		// 2 needs at least three rows.
		waitFor(() -> view(listId) != null && ((ListView) view(listId)).getAdapter() != null && ((ListView) view(listId)).getAdapter().getCount() > position);
		ListView list = view(listId);
		// The adapter builds a new row with nothing to reuse, so a click on it reaches the row's
		// own click handling, not the list's item-click listener.
		return list.getAdapter().getView(position, null, list);
	}

	/** A signed-in user opens Buy a Wash, checks in by GPS at Main Street and confirms it. */
	private void checkIn(String email) throws Exception
	{
		tabs = startApp(email);
		// Index 1 of the bottom bar is the tab whose fragment id StartTest checks as
		// CarWashServices.
		click(tabs.getBottomButtonBar().getChildAt(1));
		// Permission and an enabled location service are set before Check In is pressed, so the
		// screen's first response is the location request message asserted next.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLocationEnabled(true);
		click(view(R.id.button_car_wash_services_check_in));
		assertEquals("Requesting Location...", text(R.id.text_car_wash_services_check_in_info_message));

		// The Yes confirmation the test waits for only appears after this fix at 40.7130, -74.0062
		// is delivered.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.7130);
		here.setLongitude(-74.0062);
		shadowOf(locationManager).simulateLocation(here);
		waitFor(() -> view(R.id.button_car_wash_services_check_in_yes).getVisibility() == View.VISIBLE);
		click(view(R.id.button_car_wash_services_check_in_yes));
	}

	/** Checks in, picks the service (and the program when it has several) and gives the payment screen. */
	private void openPayment(String email, int service, int program) throws Exception
	{
		checkIn(email);
		click(row(R.id.listview_car_wash_services, service));
		// A negative program skips the program list, for a service with no choice of program, as
		// with service 1 in the pre-authorization test.
		if (program >= 0)
		{
			click(row(R.id.listview_car_wash_services_programs, program));
		}
		// The payment screen is taken as ready once the Pay button exists.
		waitFor(() -> view(R.id.button_car_wash_services_pay) != null);
	}

	private void enterCard(String number)
	{
		click(view(R.id.img_select_payment_method));
		// Fills the widget's first three children in order: number, expiry 12/30, then CVC 123.
		// The test depends on that child order.
		CardInputWidget card = view(R.id.card_input_widget);
		((EditText) card.getChildAt(0)).setText(number);
		((EditText) card.getChildAt(1)).setText("12/30");
		((EditText) card.getChildAt(2)).setText("123");
		// Done hands the card to the screen; a number that is too short is refused there, as
		// anIncompleteCardIsRefused checks.
		click(view(R.id.text_stripe_card_widget_done));
	}

	private JSONObject firstOrder(String email) throws Exception
	{
		// getJSONArray throws when the user has no orders yet, so call this only after a purchase
		// has completed.
		return backend.user(email).getJSONArray("orders").getJSONObject(0);
	}

	@Test
	public void paidCardPurchaseGivesTheBackendsWashCodeKeptUntilFinished() throws Exception
	{
		String email = "buyer+wash@mail.example";
		checkIn(email);
		// Service 0 has several programs; service 1 is priced per minute.
		assertEquals("Multiple options", ((TextView) row(R.id.listview_car_wash_services, 0).findViewById(R.id.text_car_wash_item_price)).getText().toString());
		assertEquals("$2 per minute", ((TextView) row(R.id.listview_car_wash_services, 1).findViewById(R.id.text_car_wash_item_price)).getText().toString());
		click(row(R.id.listview_car_wash_services, 0));
		// Program 1 shows its discount: $16 against a regular $20.
		assertEquals("Discount Price $16 (Regular Price $20)",
				((TextView) row(R.id.listview_car_wash_services_programs, 1).findViewById(R.id.text_car_wash_discount_description)).getText().toString());
		click(row(R.id.listview_car_wash_services_programs, 0));
		assertEquals("Basic Wash", text(R.id.text_car_wash_services_item_description));
		assertEquals("$10", text(R.id.text_car_wash_services_payment_amount));

		enterCard("4242424242424242");
		assertEquals("Pay with Visa (**** 4242)", text(R.id.button_car_wash_services_pay));
		// The backend is unpaid at this point, so this first attempt is declined and must leave no
		// order and no stored wash code.
		click(view(R.id.button_car_wash_services_pay));
		assertEquals("Your card was declined.", message(awaitDialog("Error")));
		assertFalse(backend.user(email).has("orders"));
		assertEquals("", preferences().getString(KEY + "KEY_WASH_CODE_PURCHASE", ""));
		// NEUTRAL dismisses the error so that Pay can be pressed again.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);

		backend.setPaid(true);
		click(view(R.id.button_car_wash_services_pay));
		press(awaitDialog("Order Complete!"), AlertDialog.BUTTON_NEUTRAL);
		// The code view shows "....." until the code arrives, so the wait needs both the view and
		// a real code.
		waitFor(() -> view(R.id.text_car_wash_services_wash_code) != null && !".....".equals(text(R.id.text_car_wash_services_wash_code)));
		String washCode = firstOrder(email).getString("washCode");
		assertEquals(washCode, text(R.id.text_car_wash_services_wash_code));
		// The $10 Basic Wash appears in the backend's first charge as the amount 1000.
		assertEquals("1000", backend.user(email).getJSONArray("charges").getJSONObject(0).getString("amount"));

		// Reopening the tab must show the same code and program that were kept after the purchase.
		click(tabs.getBottomButtonBar().getChildAt(1));
		assertEquals(washCode, text(R.id.text_car_wash_services_wash_code));
		assertEquals("Basic Wash", text(R.id.text_car_wash_services_program_name));

		click(view(R.id.button_car_wash_services_finished));
		press(awaitDialog("Finished Your Wash?"), AlertDialog.BUTTON_POSITIVE);
		// The default is null here, unlike above, so the key must exist and hold an empty string,
		// not merely be absent.
		assertEquals("", preferences().getString(KEY + "KEY_WASH_CODE_PURCHASE", null));
		assertEquals("Check In", text(R.id.button_car_wash_services_check_in));
	}

	@Test
	public void anIncompleteCardIsRefused() throws Exception
	{
		openPayment("nocard@mail.example", 0, 0);
		enterCard("4242424242");
		// A 10-digit number is incomplete, so no card is kept, the payment method prompt stays and
		// Pay remains disabled.
		assertNull(AppManager.getInstance().creditDebitCard);
		assertEquals("Please select a card", text(R.id.text_car_wash_services_payment_method));
		assertEquals("Pay", text(R.id.button_car_wash_services_pay));
		assertFalse(view(R.id.button_car_wash_services_pay).isEnabled());
	}

	@Test
	public void aValidCouponLowersTheChargeAndAnUnknownOneIsRejected() throws Exception
	{
		String email = "coupon@mail.example";
		backend.setPaid(true);
		openPayment(email, 0, 0);
		// The unknown code is tried first and must raise an error; wash5 is then entered on the
		// same screen.
		for (String code : new String[] { "NOPE", "wash5" })
		{
			click(view(R.id.text_coupon_code_value));
			// Right after its field is clicked, the coupon entry is the newest dialog.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.input_coupon_code)).setText(code);
			click(dialog.findViewById(R.id.button_coupon_code_done));
			if (code.equals("NOPE"))
			{
				assertEquals("The coupon code NOPE is not valid.", message(awaitDialog("Error")));
			}
		}
		// The field shows the code once it has been accepted.
		waitFor(() -> text(R.id.text_coupon_code_value).equals("wash5"));
		assertEquals("$10 (Use $5.00 Coupon)", text(R.id.text_car_wash_services_payment_amount));

		enterCard("4242424242424242");
		click(view(R.id.button_car_wash_services_pay));
		awaitDialog("Order Complete!");
		// $10 less the $5.00 coupon leaves $5, recorded as the amount 500.
		assertEquals("500", backend.user(email).getJSONArray("charges").getJSONObject(0).getString("amount"));
		waitFor(() -> backend.users.get(email).has("usedCouponCodes"));
		// Used codes are recorded in upper case, WASH5 here, each marked Y.
		assertEquals("Y", backend.user(email).getJSONObject("usedCouponCodes").getString("WASH5"));
	}

	@Test
	public void aBalanceThatCoversTheOrderNeedsNoCard() throws Exception
	{
		String email = "balance@mail.example";
		// A $30 balance covers program 1's $16 and leaves 30 - 16 = $14, as the dialog text below
		// states.
		backend.user(email).put("balance", 30.0);
		openPayment(email, 0, 1);
		assertEquals("$16 (Use $16.00 Balance)", text(R.id.text_car_wash_services_payment_amount));
		// With the order covered, the card section is hidden and Pay reads Buy Using Balance.
		assertEquals(View.GONE, view(R.id.text_car_wash_services_card_title).getVisibility());
		assertEquals("Buy Using Balance", text(R.id.button_car_wash_services_pay));

		click(view(R.id.button_car_wash_services_pay));
		assertEquals("Your account balance of $30.00 was enough to fully cover this $16.00 order, so no additional payment is needed. Your new account balance is $14.00.",
				message(awaitDialog("Congratulations!")));
		// Two dialogs come in turn: first the balance notice, then Order Complete.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		press(awaitDialog("Order Complete!"), AlertDialog.BUTTON_NEUTRAL);
		// The new balance and the wash code reach the backend asynchronously, so both are awaited.
		// Paying by balance creates no charges array.
		waitFor(() -> backend.users.get(email).optDouble("balance") == 14.0 && backend.users.get(email).optJSONArray("orders").optJSONObject(0).has("washCode"));
		assertFalse(backend.user(email).has("charges"));
	}

	@Test
	public void aPreAuthorizedProgramPollsItsTransactionToComplete() throws Exception
	{
		String email = "bay@mail.example";
		// Service 1 shows no program list, hence program -1.
		openPayment(email, 1, -1);
		assertEquals("Self-Serve Bay Time", text(R.id.text_car_wash_services_item_description));
		enterCard("5555555555554444");
		click(view(R.id.button_car_wash_services_pay));
		// Even while the backend is unpaid, the pre-authorization notice up to $15.00 comes first;
		// the decline only shows after it is dismissed.
		assertTrue(message(awaitDialog("Pre-Authorization Notice")).startsWith("You will be pre-authorized up to $15.00"));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Your card was declined.", message(awaitDialog("Error")));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);

		backend.setPaid(true);
		click(view(R.id.button_car_wash_services_pay));
		press(awaitDialog("Pre-Authorization Notice"), AlertDialog.BUTTON_NEUTRAL);
		// Once paid, the button reads Start Cleaning and stays disabled until the transaction
		// completes.
		waitFor(() -> view(R.id.button_car_wash_services_finished) != null && !".....".equals(text(R.id.text_car_wash_services_wash_code)));
		assertEquals("Start Cleaning", text(R.id.button_car_wash_services_finished));
		assertFalse(view(R.id.button_car_wash_services_finished).isEnabled());

		// Completion charges $2.00 against the $15.00 pre-authorization, and Finished becomes
		// enabled.
		assertEquals("Thank you for your purchase! Total amount charged is $2.00.", message(awaitDialog("Transaction Complete!")));
		assertEquals("Finished", text(R.id.button_car_wash_services_finished));
		assertTrue(view(R.id.button_car_wash_services_finished).isEnabled());
		// Exactly two transaction status requests reach the backend.
		assertEquals(2, backend.requests("/ws/exacta/gettransactionstatus.php").size());
	}

	/**
	 * Starts the scanner's camera (Robolectric never creates the surface) and shows it a QR code for two
	 * frames, on the detector's own thread as a camera does.
	 */
	private AlertDialog scan(String qrText) throws InterruptedException
	{
		// The surface callbacks are run by hand so that the scanner's camera starts.
		click(view(R.id.button_car_wash_services_scan_qr_code));
		SurfaceView surface = view(R.id.live_camera_view);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(surface.getHolder());
		}
		AtomicInteger framesSeen = new AtomicInteger();
		// The same code is scanned twice, and the two results must add up to 2.
		Thread detector = new Thread(() -> framesSeen.addAndGet(CameraSource.scan(qrText) + CameraSource.scan(qrText)));
		detector.start();
		// join makes the detector thread finish before the main looper is idled.
		detector.join();
		assertEquals(2, framesSeen.get());
		// Runs whatever the detector posted to the main looper before the status dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog captured above is the one polled, until its Close button becomes visible.
		waitFor(() -> dialog.findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE);
		return dialog;
	}

	@Test
	public void aQrProgramScansTheMachineCodeToActivateTheWash() throws Exception
	{
		String email = "express@mail.example";
		backend.setPaid(true);
		// Camera permission is granted before the scanner is ever opened.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		openPayment(email, 0, 2);
		enterCard("4242424242424242");
		click(view(R.id.button_car_wash_services_pay));
		press(awaitDialog("Order Complete!"), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Express Drive-Through", text(R.id.text_car_wash_services_program_name));
		// The paid order's id is kept in preferences until a machine is activated for it.
		String orderId = firstOrder(email).getString("orderid");
		assertEquals(orderId, preferences().getString(KEY + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));

		// A code that is not a machine at this location is refused, and the program stays on
		// screen.
		AlertDialog failed = scan("SOME-OTHER-CODE");
		assertEquals("This QR code is not a wash machine at this location. Please scan the code on the wash machine.",
				((TextView) failed.findViewById(R.id.qr_code_status_description)).getText().toString());
		click(failed.findViewById(R.id.button_qr_code_status_close));
		assertEquals("Express Drive-Through", text(R.id.text_car_wash_services_program_name));

		// The location's machine code starts the wash, is stored on the order and clears the kept
		// order id, and the app returns to tab 0.
		AlertDialog activated = scan("SUPERWASH-1-EXPRESS-BAY");
		assertEquals("Your Express Drive-Through is starting at Express Bay. Please drive forward.",
				((TextView) activated.findViewById(R.id.qr_code_status_description)).getText().toString());
		click(activated.findViewById(R.id.button_qr_code_status_close));
		assertEquals("SUPERWASH-1-EXPRESS-BAY", firstOrder(email).getString("activatedMachine"));
		// Two activation requests reach the backend across the two scans.
		assertEquals(2, backend.requests("/ws/iotdevice/automaticwashactivation/processrequestpurchase.php").size());
		assertEquals("", preferences().getString(KEY + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", null));
		assertTrue(tabs.getBottomButtonBar().getChildAt(0).isSelected());
	}

	@Test
	public void aLoggedOutUserIsSentToAccountOverview() throws Exception
	{
		// With no user signed in, the purchase tab leads to the account overview.
		tabs = startApp(null);
		click(tabs.getBottomButtonBar().getChildAt(1));
		assertTrue(screen(tabs) instanceof AccountOverviewFragment);
	}

	@Test
	public void nayaxMachinesListsTheMachinesAndStepsThePaidTransaction() throws Exception
	{
		tabs = startApp("vend@mail.example");
		// Opens the in-app payments screen directly by fragment id, with an empty parameter map.
		tabs.displayFragment("NayaxMachines", "In-App Payments", true, new HashMap<String, String>());
		View machine = row(R.id.listview_nayax_machines, 0);
		assertEquals("Nayax Machine ID - NX-1001", ((TextView) machine.findViewById(R.id.text_nayax_machine_id)).getText().toString());
		assertEquals("Vending Machine", ((TextView) row(R.id.listview_nayax_machines, 1).findViewById(R.id.text_nayax_machine_name)).getText().toString());
		click(machine);
		enterCard("4242424242424242");

		// The same machine and card are used twice: declined first, then paid.
		for (boolean paid : new boolean[] { false, true })
		{
			backend.setPaid(paid);
			click(view(R.id.button_activate_nayax_machine));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			TextView status = dialog.findViewById(R.id.nayax_transaction_status_description);
			String[] steps = paid ? new String[] { "Contacting Machine...", "Please refer to the machine and select your item(s)...",
					"Thank you for your purchase! Total amount charged is $3.00." } : new String[] { "Your card was declined." };
			for (String step : steps)
			{
				// Waits for each status text in turn: three steps on the paid run, one on the
				// declined run.
				waitFor(() -> step.equals(status.getText().toString()));
			}
			// Close becomes visible when the transaction ends, whichever way it ends.
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_nayax_transaction_status_close).getVisibility());
			click(dialog.findViewById(R.id.button_nayax_transaction_status_close));
		}

		// This third activation runs with the backend still set to paid from the last loop pass.
		click(view(R.id.button_activate_nayax_machine));
		failStatusPollsForFiveMinutes(ShadowAlertDialog.getLatestAlertDialog());
	}
}
