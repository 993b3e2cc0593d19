/*
 * Drives the balance, basket, checkout and gift card screens against the test backend, which is
 * shared by every test in the class and keeps users, balances, orders and charges as JSON. Each
 * test signs a user in with a chosen balance through start, opens one screen with open, and drives
 * it with click, enterCard and enterReferralCode. The tests then check the screen's text, its
 * dialogs and the backend records. Billing is unpaid unless a test calls backend.setPaid(true), so
 * card payments are declined by default. Each test uses its own email, so records from one test
 * cannot change another's result.
 */
package com.albetec.SuperWash;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.fragments.CheckoutStripeFragment;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.ShoppingCartItem;
import com.albetec.SuperWash.utilities.ShoppingCartItemOptionValue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BalanceTest extends AppTest
{
	/**
	 * The tabs screen of the current test, set by start; open and payFromTheBalance read it.
	 */
	private HandOffTabsActivity tabs;

	/** The tabs screen, keeping the parameters that each screen id was last handed. */
	public static class HandOffTabsActivity extends TabsActivity
	{
		/**
		 * Keyed by screen id, so a second display of the same id replaces the parameters recorded
		 * earlier; the raw Map matches the signature of displayFragment.
		 */
		final Map<String, Map> handedOn = new HashMap<>();

		@Override
		public void displayFragment(String fragmentId, String menuItemTitle, boolean includeBackButton, Map parameters)
		{
			// The parameters are recorded before the real display runs, so they are kept even when
			// the app cannot load that screen.
			handedOn.put(fragmentId, parameters);
			super.displayFragment(fragmentId, menuItemTitle, includeBackButton, parameters);
		}
	}

	/** A returning user whose phone already holds its device id, with that balance, on the tabs screen. */
	private void start(String email, double balance) throws Exception
	{
		// backend.user returns the user's live record, so putting the balance here changes what
		// the app will load.
		backend.user(email).put("balance", balance);
		// The device record links the device id to the email before the app starts, so the app
		// finds the device as already registered to this user.
		backend.devices.put("D-" + email, new JSONObject().put("deviceId", "D-" + email).put("email", email));
		// The same id is stored on the phone, which lets startApp's wait for a device id succeed
		// without a new one being created.
		preferences().edit().putString("com.albetec.SuperWash.KEY_DEVICE_ID", "D-" + email).commit();
		tabs = startApp(email, HandOffTabsActivity.class);
	}

	/**
	 * A null parameter map is passed on unchanged; the screens that read parameters are given an
	 * empty HashMap instead.
	 */
	private View open(String fragmentId, String title, HashMap<String, String> parameters)
	{
		tabs.displayFragment(fragmentId, title, true, parameters);
		// Runs the queued main-looper work so that screen(tabs) is the screen just requested and
		// its view exists.
		shadowOf(Looper.getMainLooper()).idle();
		return screen(tabs).getView();
	}

	private static String text(View root, int id)
	{
		// Throws ClassCastException if the id names a view that is not a TextView, and
		// NullPointerException if the id is not under root.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void click(View view)
	{
		view.performClick();
		// Idling after the click runs any work the click posted, so the asserts that follow see
		// the updated screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog()
	{
		// The most recently created dialog, which may already be dismissed, or null before any has
		// been shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void waitForDialog(String title)
	{
		// The latest dialog may still be an older one, so the wait also matches on the title;
		// String.valueOf turns a null title into "null", which matches no real title.
		waitFor(() -> dialog() != null && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
	}

	private static String message()
	{
		// Reads the message of whichever dialog was created last.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	private static void enterCard(View root)
	{
		// The payment-method image opens the card input widget; its fields are filled by their
		// position among the widget's children.
		click(root.findViewById(R.id.img_select_payment_method));
		ViewGroup widget = root.findViewById(R.id.card_input_widget);
		((EditText) widget.getChildAt(0)).setText("4242424242424242");
		((EditText) widget.getChildAt(1)).setText("12/30");
		((EditText) widget.getChildAt(2)).setText("123");
		// Tapping done takes the entered card; the pay button then names the card brand and last
		// four digits.
		click(root.findViewById(R.id.text_stripe_card_widget_done));
	}

	private static void enterReferralCode(View root, String code)
	{
		// Tapping the code's text opens the entry dialog, so dialog() in the next two lines is
		// that entry dialog.
		click(root.findViewById(R.id.text_referral_code_value));
		((EditText) dialog().findViewById(R.id.input_referral_code)).setText(code);
		click(dialog().findViewById(R.id.button_referral_code_done));
	}

	private static void fillCart()
	{
		// The image is served by the backend on its loopback port.
		String image = backend.url() + "/images/wash.png";
		// The first item costs 12.00 plus a 3.00 Wax option, which makes 15.00 per unit.
		AppManager.getInstance().shoppingCartItems.add(new ShoppingCartItem(image, "Deluxe Wash", "", "12.00", "",
				new ArrayList<>(Arrays.asList(new ShoppingCartItemOptionValue("Wax", "3.00")))));
		// The second item costs 2.50, has no options and carries a note, so the basket totals
		// 15.00 + 2.50 = 17.50.
		AppManager.getInstance().shoppingCartItems.add(new ShoppingCartItem(image, "Air Freshener", "", "2.50", "No pine", new ArrayList<>()));
	}

	@Test
	public void balanceStripeRefusesAReloadWithoutAmountAndShowsTheDecline() throws Exception
	{
		start("decline@mail.example", 12.5);
		// A null parameter map is passed; the balance screen reads no parameters here.
		View root = open("Balance", "Balance", null);
		assertEquals("$12.50", text(root, R.id.text_virtual_card_balance));

		enterCard(root);
		// With no reload amount chosen, the pay button stays disabled even though a card has been
		// entered.
		assertEquals("Select reload amount above", text(root, R.id.text_balance_stripe_payment_amount));
		assertEquals("Pay with Visa (**** 4242)", text(root, R.id.button_balance_stripe_pay));
		assertFalse(root.findViewById(R.id.button_balance_stripe_pay).isEnabled());

		// The first reload button picks an amount; with billing unpaid, the backend refuses the
		// charge.
		click(((ViewGroup) root.findViewById(R.id.reload_buttons_container)).getChildAt(0));
		click(root.findViewById(R.id.button_balance_stripe_pay));
		waitForDialog("Error");
		assertEquals("Your card was declined.", message());
		// After a decline the pay button is enabled again, and the balance on the backend is still
		// 12.5.
		assertTrue(root.findViewById(R.id.button_balance_stripe_pay).isEnabled());
		assertEquals(12.5, backend.user("decline@mail.example").getDouble("balance"), 0.001);
	}

	@Test
	public void balanceStripePaidReloadRaisesTheBalanceAndKeepsTheOrder() throws Exception
	{
		start("reload@mail.example", 12.5);
		View root = open("Balance", "Balance", null);
		enterCard(root);
		click(((ViewGroup) root.findViewById(R.id.reload_buttons_container)).getChildAt(1));
		// The second button is $25 with a $5 bonus, so 12.50 + 25 + 5 = 42.50 is the expected new
		// balance.
		assertEquals("$25 (+ $5 BONUS)", text(root, R.id.text_balance_stripe_payment_amount));

		backend.setPaid(true);
		click(root.findViewById(R.id.button_balance_stripe_pay));
		// The order dialog can appear before the balance refreshes, so the balance has its own
		// wait.
		waitForDialog("Order Complete!");
		waitFor(() -> "$42.50".equals(text(root, R.id.text_virtual_card_balance)));
		JSONObject order = backend.user("reload@mail.example").getJSONArray("orders").getJSONObject(0);
		assertEquals("25.00", order.getString("orderamount"));
		// The bonus is stored on the order separately from the 25.00 amount paid.
		assertEquals("5", order.getString("bonus"));
		assertTrue(message().endsWith("reference ID is " + order.getString("orderid") + "."));
	}

	@Test
	public void balanceRealexShowsTheBalanceAndAChosenAmountWithItsBonus() throws Exception
	{
		start("realex@mail.example", 7);
		View root = open("BalanceRealex", "Balance", null);
		assertEquals("$7.00", text(root, R.id.text_virtual_card_balance));
		// The third button is $50 with a $10 bonus; the same bonus is worded "BONUS" here and
		// "FREE" on the Moneris screen.
		click(((ViewGroup) root.findViewById(R.id.reload_buttons_container)).getChildAt(2));
		assertEquals("$50 (+ $10 BONUS)", text(root, R.id.text_balance_realex_payment_amount));
		click(root.findViewById(R.id.button_balance_realex_pay));
		// The log line shows that pay went on to open the hosted payment page, a screen this build
		// cannot load.
		assertTrue(logged("Missing Fragment Class [com.albetec.SuperWash.fragments.BalanceRealexHostedPaymentPageFragment]"));
	}

	@Test
	public void balanceMonerisShowsTheBalanceAndAChosenAmountWithItsBonus() throws Exception
	{
		start("moneris@mail.example", 3);
		View root = open("BalanceMoneris", "Balance", null);
		assertEquals("$3.00", text(root, R.id.text_virtual_card_balance));
		click(((ViewGroup) root.findViewById(R.id.reload_buttons_container)).getChildAt(1));
		assertEquals("$25 (+ $5 FREE)", text(root, R.id.text_balance_moneris_payment_amount));
		click(root.findViewById(R.id.button_balance_moneris_select_payment_method));
		// The same log check shows that the Moneris payment screen was asked for.
		assertTrue(logged("Missing Fragment Class [com.albetec.SuperWash.fragments.BalanceMonerisPaymentFragment]"));
	}

	@Test
	public void shoppingCartListsItemsWithOptionsAndChangesQuantitiesAndTotals() throws Exception
	{
		start("cart@mail.example", 5);
		fillCart();
		// The count in the title sums the quantities. The total is 17.50, and the 5.00 balance is
		// offered against it.
		View root = open("ShoppingCart", "My Basket", new HashMap<>());
		assertEquals("My Basket (2)", text(root, R.id.top_toolbar_shopping_cart_title));
		assertEquals("$17.50 (Use $5.00 Balance)", text(root, R.id.text_shopping_cart_total_amount));
		ListView list = root.findViewById(R.id.listview_shopping_cart_items);
		// Builds the row view straight from the adapter, so this test does not depend on list
		// layout.
		View wash = list.getAdapter().getView(0, null, list);
		assertEquals("Deluxe Wash", text(wash, R.id.text_shopping_cart_item_title));
		assertEquals("$12.00", text(wash, R.id.text_shopping_cart_item_price));
		assertEquals("\u2022 Wax - $3.00", text(wash, R.id.text_shopping_cart_item_options));

		// One more Deluxe Wash: 2 × 15.00 + 2.50 = 32.50, and three items.
		click(wash.findViewById(R.id.button_increment_quantity));
		assertEquals("My Basket (3)", text(root, R.id.top_toolbar_shopping_cart_title));
		assertEquals("$32.50 (Use $5.00 Balance)", text(root, R.id.text_shopping_cart_total_amount));
		// The Air Freshener's quantity drops from 1 to 0, which removes it: 32.50 - 2.50 = 30.00,
		// and two items.
		click(list.getAdapter().getView(1, null, list).findViewById(R.id.button_decrement_quantity));
		assertEquals("My Basket (2)", text(root, R.id.top_toolbar_shopping_cart_title));
		assertEquals("$30.00 (Use $5.00 Balance)", text(root, R.id.text_shopping_cart_total_amount));

		click(root.findViewById(R.id.button_continue));
		assertTrue(screen(tabs) instanceof CheckoutStripeFragment);
	}

	@Test
	public void removingAnItemWithoutOptionsLeavesItsLookAlikeWithOptions() throws Exception
	{
		start("lookalike@mail.example", 0);
		fillCart();
		ShoppingCartItem waxed = AppManager.getInstance().shoppingCartItems.get(0);
		// Replaces the Air Freshener with a second Deluxe Wash that has the same title and price
		// but no options.
		AppManager.getInstance().shoppingCartItems.set(1, new ShoppingCartItem(waxed.getImageUrl(), "Deluxe Wash", "", "12.00", "", new ArrayList<>()));
		View root = open("ShoppingCart", "My Basket", new HashMap<>());

		ListView list = root.findViewById(R.id.listview_shopping_cart_items);
		// Row 1 is the copy without options; removing it must not also remove the waxed item that
		// looks like it.
		click(list.getAdapter().getView(1, null, list).findViewById(R.id.button_decrement_quantity));
		assertEquals(Arrays.asList(waxed), AppManager.getInstance().shoppingCartItems);
	}

	@Test
	public void checkoutStripeWithEnoughBalanceSavesTheOrderAndLowersTheBalance() throws Exception
	{
		start("covered@mail.example", 20);
		fillCart();
		View root = open("CheckoutStripe", "Confirm Order", new HashMap<>());
		// The 20.00 balance covers the whole 17.50, so the button offers to buy with the balance
		// alone.
		assertEquals("$17.50 (Use $17.50 Balance)", text(root, R.id.text_checkout_total_amount));
		assertEquals("Buy Using Balance", text(root, R.id.button_pay));

		click(root.findViewById(R.id.button_pay));
		assertTrue(message().startsWith("Your account balance of $20.00 was enough"));
		// The neutral button accepts the balance notice, and only then is the order placed.
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		assertEquals("Order Complete!", String.valueOf(shadowOf(dialog()).getTitle()));
		JSONObject user = backend.user("covered@mail.example");
		// 20.00 - 17.50 leaves 2.5. Both the balance and the order are written asynchronously, so
		// the wait checks both.
		waitFor(() -> user.optDouble("balance") == 2.5 && user.has("orders"));
		JSONObject order = user.getJSONArray("orders").getJSONObject(0);
		assertEquals("17.50", order.getString("orderamount"));
		assertEquals("0.00", order.getString("chargeamount"));
		// Each line of the description is quantity, title and any options in parentheses, joined
		// by commas.
		assertEquals("1 x Deluxe Wash (Wax), 1 x Air Freshener", order.getString("description"));
		// No card charge is recorded when the balance covers the order.
		assertFalse(user.has("charges"));
	}

	@Test
	public void checkoutStripeWithACardChargesTheRestWhenPaid() throws Exception
	{
		start("card@mail.example", 5);
		fillCart();
		View root = open("CheckoutStripe", "Confirm Order", new HashMap<>());
		enterCard(root);
		assertEquals("Pay with Visa (**** 4242)", text(root, R.id.button_pay));

		click(root.findViewById(R.id.button_pay));
		// The 5.00 balance is applied first, leaving 17.50 - 5.00 = 12.50 to charge to the card.
		assertTrue(message().startsWith("We were able to apply $5.00 from your account balance to this order. The remaining payment amount is $12.50"));
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		waitForDialog("Error");
		assertEquals("Your card was declined.", message());
		JSONObject user = backend.user("card@mail.example");
		// The declined first attempt records no order, so the balance is left as it was.
		assertFalse(user.has("orders"));

		backend.setPaid(true);
		click(root.findViewById(R.id.button_pay));
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		waitForDialog("Order Complete!");
		waitFor(() -> user.optDouble("balance") == 0 && user.has("orders"));
		// The card charge is 1250, the 12.50 remainder in hundredths, while the order stores it in
		// decimal form; the 5.00 balance is used up to 0.
		assertEquals("1250", user.getJSONArray("charges").getJSONObject(0).getString("amount"));
		assertEquals("12.50", user.getJSONArray("orders").getJSONObject(0).getString("chargeamount"));
	}

	@Test
	public void checkoutStripeRejectsABadReferralCodeAndKeepsAValidOneForThePurchase() throws Exception
	{
		start("referred@mail.example", 20);
		fillCart();
		View root = open("CheckoutStripe", "Confirm Order", new HashMap<>());
		// The placeholder text shows while no referral code has been saved.
		assertEquals("Enter to save", text(root, R.id.text_referral_code_value));

		enterReferralCode(root, "NOPE99");
		waitForDialog("Error");
		assertEquals("The referral code NOPE99 is not valid.", message());
		// RILEY10 is a code the backend accepts; once saved, the code replaces the placeholder.
		enterReferralCode(root, "RILEY10");
		waitFor(() -> "RILEY10".equals(text(root, R.id.text_referral_code_value)));

		click(root.findViewById(R.id.button_pay));
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		JSONObject user = backend.user("referred@mail.example");
		// The referral is saved with the purchase, so the test waits for the order and not for the
		// code entry.
		waitFor(() -> user.has("referredBy"));
		JSONArray referrals = backend.user("referrer@mail.example").getJSONArray("referrals");
		// The referrer's record is shared with other tests, so the test reads its last referral
		// and not its first.
		assertEquals("referred@mail.example", referrals.getJSONObject(referrals.length() - 1).getString("email"));
	}

	/**
	 * Shared by the Realex and Moneris checkouts, which use the same view ids.
	 */
	private void payFromTheBalance(String fragmentId, String email) throws Exception
	{
		start(email, 20);
		fillCart();
		View root = open(fragmentId, "Confirm Order", new HashMap<>());
		assertEquals("$17.50 (Use $17.50 Balance)", text(root, R.id.text_checkout_total_amount));
		click(root.findViewById(R.id.button_pickup_location));
		// The pickup location button asks for ConfirmLocation, which this build cannot load. The
		// recorded parameters show that the button still passed the current screen id, so that
		// screen can return to this checkout.
		assertTrue(missing("ConfirmLocation"));
		assertEquals(fragmentId, tabs.handedOn.get("ConfirmLocation").get("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID"));
		click(root.findViewById(R.id.button_pay));
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		waitForDialog("Order Complete!");
		JSONObject user = backend.user(email);
		// The balance drops from 20 to 2.5.
		waitFor(() -> user.optDouble("balance") == 2.5);
		assertEquals("17.50", user.getJSONArray("orders").getJSONObject(0).getString("orderamount"));
		// A completed order empties the shared basket, so no items carry over into the next
		// screen.
		assertTrue(AppManager.getInstance().shoppingCartItems.isEmpty());
	}

	@Test
	public void checkoutRealexPaysFromTheBalance() throws Exception
	{
		payFromTheBalance("CheckoutRealex", "realexorder@mail.example");
	}

	@Test
	public void checkoutMonerisPaysFromTheBalance() throws Exception
	{
		payFromTheBalance("CheckoutMoneris", "monerisorder@mail.example");
	}

	@Test
	public void giftCardRealexRefusesAMalformedEmailAndConfirmsAGoodOneWithTheAmount() throws Exception
	{
		start("giver@mail.example", 0);
		View root = open("GiftCardRealex", "eGift Card", null);
		click(((ViewGroup) root.findViewById(R.id.gift_amount_buttons_container)).getChildAt(0));
		// The first gift amount is $25 with $5 for the giver, but choosing it alone does not
		// enable payment.
		assertEquals("$25 (+ $5 FREE for You!)", text(root, R.id.text_gift_card_realex_payment_amount));
		assertFalse(root.findViewById(R.id.button_gift_card_realex_select_payment_method).isEnabled());

		click(root.findViewById(R.id.text_gift_card_recipient));
		// A reference to the entry dialog is kept, because the "Oops!" dialog becomes the latest
		// dialog and dialog() would then return that instead.
		AlertDialog entry = dialog();
		EditText email = entry.findViewById(R.id.input_gift_card_recipient_email);
		// An address without an at sign is refused with the "Oops!" dialog.
		email.setText("friend.mail.example");
		click(entry.findViewById(R.id.button_gift_card_recipient_done));
		assertEquals("Oops!", String.valueOf(shadowOf(dialog()).getTitle()));

		email.setText("friend@mail.example");
		click(entry.findViewById(R.id.button_gift_card_recipient_done));
		// A well-formed address is only taken after the user confirms it, with the positive
		// button.
		assertEquals("Is This Email Correct?", String.valueOf(shadowOf(dialog()).getTitle()));
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("friend@mail.example", text(root, R.id.text_gift_card_recipient));
		// Both an amount and a confirmed recipient are now set, so payment is enabled.
		assertTrue(root.findViewById(R.id.button_gift_card_realex_select_payment_method).isEnabled());
		click(root.findViewById(R.id.button_gift_card_realex_select_payment_method));
		assertTrue(logged("Missing Fragment Class [com.albetec.SuperWash.fragments.GiftCardRealexHostedPaymentPageFragment]"));
	}
}
