/*
 * Robolectric tests for the car wash membership screens and the pet wash member club screens, run
 * against the `backend` object the tests control. Screens are opened either as the More list would
 * open a backend menu entry, or through `displayFragment` with a parameter map, and `shown` then
 * checks the FRAGMENT_ID argument. The register flows click once while the backend declines and
 * again after `backend.setPaid(true)`, which stays in force for the rest of the test. Assertions
 * cover the text inside the current fragment, the dialogs, saved preferences and the user records
 * on the backend.
 */
package com.albetec.SuperWash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.fragments.AccountOverviewFragment;
import com.albetec.SuperWash.fragments.CarWashMembershipFragment;
import com.albetec.SuperWash.fragments.PetWashMemberClubFragment;
import com.albetec.SuperWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MembershipTest extends AppTest
{
	/** The seeded member: a saved subscription and pet PET1 on a pet plan. */
	private static final String MEMBER = "member@mail.example";
	/**
	 * Prefix to which each key adds "KEY_...", so KEY + "KEY_PET_ID" gives
	 * "com.albetec.SuperWash.KEY_PET_ID".
	 */
	private static final String KEY = "com.albetec.SuperWash.";

	private static View view(TabsActivity tabs, int id)
	{
		// Searches only the current fragment's view, so that fragment must already have one.
		return screen(tabs).getView().findViewById(id);
	}

	private static String text(TabsActivity tabs, int id)
	{
		return ((TextView) view(tabs, id)).getText().toString();
	}

	/** Opens the backend's menu entry of that screen as the More list does. */
	private static void openMenuEntry(TabsActivity tabs, String fragmentId)
	{
		// Walks the menu items held in AppManager and displays every entry whose fragmentId
		// matches, using its featureName; if none matches, nothing new is displayed.
		JSONArray items = AppManager.getInstance().menuItems;
		for (int i = 0; i < items.length(); i++)
		{
			if (items.optJSONObject(i).optString("fragmentId").equals(fragmentId))
			{
				tabs.displayFragment(fragmentId, items.optJSONObject(i).optString("featureName"), true, null);
			}
		}
		// Only waits for some screen with a view, because a menu entry may redirect to a different
		// screen.
		waitFor(() -> screen(tabs) != null && screen(tabs).getView() != null);
	}

	private static boolean shown(TabsActivity tabs, String fragmentId)
	{
		// Identifies the screen by its FRAGMENT_ID argument rather than its class, so a redirect
		// to another id does not count.
		return screen(tabs) != null && screen(tabs).getView() != null && fragmentId.equals(screen(tabs).getArguments().getString("FRAGMENT_ID"));
	}

	private static void open(TabsActivity tabs, String fragmentId, HashMap<String, ?> parameters)
	{
		// Unlike `openMenuEntry`, this passes false as the third argument and an empty feature
		// name.
		tabs.displayFragment(fragmentId, "", false, parameters);
		waitFor(() -> shown(tabs, fragmentId));
	}

	private static AlertDialog dialog()
	{
		// The latest dialog may already have been dismissed.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String dialogTitle()
	{
		// Gives "" before any dialog has been shown, so the title waits simply keep waiting.
		return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getTitle());
	}

	private static HashMap<String, String> plan(String planId, String petId) throws Exception
	{
		JSONArray plans = backend.data.getJSONArray("petWashPlans");
		HashMap<String, String> parameters = new HashMap<>();
		// Copies the name and monthly price of the matching seeded plan; if the id is unknown, the
		// map holds no plan keys at all.
		for (int i = 0; i < plans.length(); i++)
		{
			if (plans.getJSONObject(i).getString("planId").equals(planId))
			{
				parameters.put(KEY + "KEY_SELECTED_PLAN_ID", planId);
				parameters.put(KEY + "KEY_SELECTED_PLAN_NAME", plans.getJSONObject(i).getString("planName"));
				parameters.put(KEY + "KEY_SELECTED_PLAN_MONTHLY_PRICE", plans.getJSONObject(i).getString("monthlyPrice"));
			}
		}
		// A null pet id leaves the map without a pet, as for a new subscription.
		if (petId != null)
		{
			parameters.put(KEY + "KEY_PET_ID", petId);
		}
		return parameters;
	}

	private static void enterCard(TabsActivity tabs)
	{
		view(tabs, R.id.text_pet_wash_membership_payment_method).performClick();
		// The card widget's children are used in the order number, expiry, CVC.
		LinearLayout widget = (LinearLayout) view(tabs, R.id.card_input_widget);
		((EditText) widget.getChildAt(0)).setText("4242424242424242");
		((EditText) widget.getChildAt(1)).setText("12/30");
		((EditText) widget.getChildAt(2)).setText("123");
		view(tabs, R.id.text_stripe_card_widget_done).performClick();
		assertEquals("Visa (**** 4242)", text(tabs, R.id.text_pet_wash_membership_payment_method));
	}

	/** Register unpaid shows the backend's decline; paid, it shows the dialog of that title. */
	private static void registerUnpaidThenPaid(TabsActivity tabs, String title)
	{
		Button register = (Button) view(tabs, R.id.button_pet_wash_member_club_register);
		register.performClick();
		waitFor(() -> "Error".equals(dialogTitle()));
		assertEquals("Your card was declined.", shadowOf(dialog()).getMessage().toString());
		// After the decline the register button is enabled again, so the same button can be
		// clicked once payment is allowed.
		assertTrue(register.isEnabled());
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		// From this point the backend accepts payment for the rest of the calling test.
		backend.setPaid(true);
		register.performClick();
		waitFor(() -> title.equals(dialogTitle()));
	}

	/** Activates the machine and waits for the status dialog's final step, then closes it. */
	private static void activateToFinalStep(TabsActivity tabs)
	{
		view(tabs, R.id.button_activate_nayax_machine).performClick();
		AlertDialog status = dialog();
		waitFor(() -> status.findViewById(R.id.button_nayax_transaction_status_close).getVisibility() == View.VISIBLE);
		assertEquals("Thank you for stopping by today. We look forward to seeing you soon!",
				((TextView) status.findViewById(R.id.nayax_transaction_status_description)).getText().toString());
		status.findViewById(R.id.button_nayax_transaction_status_close).performClick();
	}

	@Test
	public void membershipEntrySendsALoggedOutUserToAccountOverview() throws Exception
	{
		TabsActivity tabs = startApp(null);
		openMenuEntry(tabs, "CarWashMembership");

		// Runs the main looper's pending tasks so the redirect has taken place before the
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(tabs) instanceof AccountOverviewFragment);
	}

	@Test
	public void membershipEntryShowsItsOnboardingPageToAUserWithoutMembership() throws Exception
	{
		TabsActivity tabs = startApp("casey@mail.example");
		openMenuEntry(tabs, "CarWashMembership");

		assertTrue(screen(tabs) instanceof CarWashMembershipFragment);
		assertEquals("Wash as often as you like with a SuperWash membership.", text(tabs, R.id.text_car_wash_membership_welcome_1));
		assertEquals("Just $25 Per Month", text(tabs, R.id.text_car_wash_membership_pricing));
		waitFor(() -> view(tabs, R.id.button_car_wash_membership_continue).isEnabled());
		view(tabs, R.id.button_car_wash_membership_continue).performClick();
		// Continuing asks for the second onboarding screen by that fragment id.
		assertTrue(missing("CarWashMembershipOnboarding2"));
	}

	@Test
	public void membershipWashCodeShowsTheBackendsCodeTheEntryReturnsToItAndFinishedClearsIt() throws Exception
	{
		TabsActivity tabs = startApp(MEMBER);
		HashMap<String, String> program = new HashMap<>();
		program.put(KEY + "KEY_SELECTED_SERVICE_ID", "membership");
		program.put(KEY + "KEY_SELECTED_PROGRAM_ID", "ultimate");
		program.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Ultimate Wash");
		open(tabs, "CarWashMembershipWashCode", program);

		// "....." is the placeholder until the backend's code arrives.
		waitFor(() -> !".....".equals(text(tabs, R.id.text_car_wash_membership_wash_code)));
		JSONArray codes = backend.user(MEMBER).getJSONArray("washCodes");
		// The newest code is the last element of the member's washCodes.
		String code = codes.getJSONObject(codes.length() - 1).getString("washCode");
		assertEquals(code, text(tabs, R.id.text_car_wash_membership_wash_code));
		// The code is also saved to preferences, which lets the menu entry below find it again.
		assertEquals(code, preferences().getString(KEY + "KEY_WASH_CODE", ""));

		// With a wash code saved, the membership menu entry reopens the wash code screen instead
		// of the onboarding page.
		openMenuEntry(tabs, "CarWashMembership");
		waitFor(() -> shown(tabs, "CarWashMembershipWashCode"));
		assertEquals(code, text(tabs, R.id.text_car_wash_membership_wash_code));
		assertEquals("Ultimate Wash", text(tabs, R.id.text_car_wash_membership_program_name));

		view(tabs, R.id.button_car_wash_membership_finished).performClick();
		assertEquals("Finished Your Wash?", dialogTitle());
		// Confirming the finished dialog heads to check-in and empties the saved code; the default
		// "x" tells an empty value apart from an absent one.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(missing("CarWashMembershipCheckIn"));
		assertEquals("", preferences().getString(KEY + "KEY_WASH_CODE", "x"));
	}

	@Test
	public void membershipNayaxStepsItsDialogToTheFinalStep() throws Exception
	{
		TabsActivity tabs = startApp(MEMBER);
		HashMap<String, String> program = new HashMap<>();
		program.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Ultimate Wash");
		program.put(KEY + "KEY_SELECTED_PROGRAM_PRICE", "0.00");
		program.put(KEY + "KEY_NAYAX_MACHINE_ID", "nayax-7");
		program.put(KEY + "KEY_SELECTED_SERVICE_ID", "membership");
		program.put(KEY + "KEY_SELECTED_PROGRAM_ID", "ultimate");
		// Opens the Nayax screen with program name, zero price, machine id, service and program,
		// the values the previous screens would have passed.
		open(tabs, "CarWashMembershipNayax", program);

		activateToFinalStep(tabs);
		assertTrue(missing("CarWashMembershipCheckIn"));

		// A second activation on a fresh screen, this time with every status poll failing.
		open(tabs, "CarWashMembershipNayax", program);
		view(tabs, R.id.button_activate_nayax_machine).performClick();
		failStatusPollsForFiveMinutes(dialog());
	}

	@Test
	public void petClubEntrySendsAMemberToTheSummary() throws Exception
	{
		TabsActivity tabs = startApp(MEMBER);
		openMenuEntry(tabs, "PetWashMemberClub");

		assertTrue(missing("PetWashMemberClubSummary"));
	}

	@Test
	public void petClubEntryInvitesOthersToSelectAPlan() throws Exception
	{
		TabsActivity tabs = startApp("robin@mail.example");
		openMenuEntry(tabs, "PetWashMemberClub");

		assertTrue(screen(tabs) instanceof PetWashMemberClubFragment);
		assertEquals("Join the Pet Wash Member Club for a clean, happy pet at every visit.", text(tabs, R.id.text_pet_wash_member_club_overview));
		waitFor(() -> view(tabs, R.id.button_pet_wash_member_club_continue).isEnabled());
		view(tabs, R.id.button_pet_wash_member_club_continue).performClick();
		assertTrue(missing("PetWashMemberClubSelectPlan"));
		// A non-member is not sent to the pet club summary.
		assertFalse(missing("PetWashMemberClubSummary"));
	}

	@Test
	public void petAddBillingSubscribesWithTheCodesAndTheBackendHoldsThePetPlan() throws Exception
	{
		String email = "pat@mail.example";
		TabsActivity tabs = startApp(email);
		HashMap<String, String> plan = plan("pet-deluxe", null);
		// DISCOUNTED_PLANS "Y" shows up later as discount "Y" on the stored subscription.
		plan.put(KEY + "KEY_DISCOUNTED_PLANS", "Y");
		open(tabs, "PetWashMemberClubAddBillingStripe", plan);
		assertEquals("$29 Per Month", text(tabs, R.id.text_pet_wash_membership_plan_amount));

		view(tabs, R.id.img_enter_coupon_code).performClick();
		((EditText) dialog().findViewById(R.id.input_coupon_code)).setText("WASH5");
		dialog().findViewById(R.id.button_coupon_code_done).performClick();
		view(tabs, R.id.img_enter_referral_code).performClick();
		((EditText) dialog().findViewById(R.id.input_referral_code)).setText("RILEY10");
		dialog().findViewById(R.id.button_referral_code_done).performClick();
		// Both codes have to appear on the billing screen before the card is entered.
		waitFor(() -> "WASH5".equals(text(tabs, R.id.text_coupon_code_value)) && "RILEY10".equals(text(tabs, R.id.text_referral_code_value)));

		enterCard(tabs);
		registerUnpaidThenPaid(tabs, "Registration Complete!");
		waitFor(() -> "Y".equals(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased")));
		JSONObject user = backend.user(email);
		JSONObject pet = user.getJSONArray("pets").getJSONObject(0);
		assertEquals("pet-deluxe", pet.getString("planId"));
		assertEquals("Pet Deluxe", pet.getString("planName"));
		assertTrue(user.getJSONObject("usedCouponCodes").has("WASH5"));
		// The referral code resolves on the backend to the referring user's email.
		assertEquals("referrer@mail.example", user.getString("referredBy"));
		// The subscription record is awaited separately, as it can appear after the pet record.
		waitFor(() -> user.has("subscriptions"));
		assertEquals("Y", user.getJSONArray("subscriptions").getJSONObject(0).getString("discount"));

		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(missing("PetWashMemberClubSummary"));
	}

	@Test
	public void petNayaxStepsItsDialogToTheFinalStep() throws Exception
	{
		TabsActivity tabs = startApp(MEMBER);
		// Plan and pet ids come from the member's seeded pet, so the screen matches the backend
		// data.
		JSONObject pet = backend.user(MEMBER).getJSONArray("pets").getJSONObject(0);
		HashMap<String, Object> program = new HashMap<>();
		program.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Pet Wash");
		program.put(KEY + "KEY_SELECTED_PROGRAM_PRICE", "0.00");
		program.put(KEY + "KEY_NAYAX_MACHINE_ID", "nayax-pet-2");
		program.put(KEY + "KEY_SELECTED_PROGRAM_ID", "pet-wash");
		program.put(KEY + "KEY_SELECTED_PLAN_ID", pet.getString("planId"));
		program.put(KEY + "KEY_PET_ID", pet.getString("petId"));
		open(tabs, "PetWashMemberClubNayax", program);

		activateToFinalStep(tabs);
		assertTrue(missing("PetWashMemberClubSummary"));

		open(tabs, "PetWashMemberClubNayax", program);
		view(tabs, R.id.button_activate_nayax_machine).performClick();
		failStatusPollsForFiveMinutes(dialog());
	}

	@Test
	public void petUpdateBillingChangesThePlanAndTheBackendHoldsTheNewOne() throws Exception
	{
		TabsActivity tabs = startApp(MEMBER);
		// Passing pet id PET1 along with the plan makes this an update of that pet's plan.
		open(tabs, "PetWashMemberClubUpdateBillingStripe", plan("pet-deluxe", "PET1"));
		assertEquals("Pet Deluxe", text(tabs, R.id.text_pet_wash_membership_plan_name));

		enterCard(tabs);
		registerUnpaidThenPaid(tabs, "Update Complete!");
		JSONArray pets = backend.user(MEMBER).getJSONArray("pets");
		// The existing pet's plan changes in place: the member still has one pet, now on
		// pet-deluxe.
		waitFor(() -> "pet-deluxe".equals(pets.optJSONObject(0).optString("planId")));
		assertEquals(1, pets.length());

		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(missing("PetWashMemberClubSummary"));
	}
}
