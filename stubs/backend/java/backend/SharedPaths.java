package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The backend's paths that several areas of the app call: coupon and referral codes, card charges and
 * subscriptions (billing: declined unless test code set paid), orders, and the wash machines'
 * transactions, which step to complete over the app's polls.
 */
class SharedPaths
{
	private static final String[] NAYAX_STEPS = { "NOTIFY_SENT", "AUTHORIZATION_RECEIVED", "SALE_RECEIVED" };

	private final Backend backend;
	/** Transactions by id: their details, and how often their status was asked. */
	private final Map<String, JSONObject> transactions = new HashMap<>();

	SharedPaths(Backend backend)
	{
		this.backend = backend;
		backend.on("/ws/mobile/validatecouponcode.php", this::validateCouponCode);
		backend.on("/ws/mobile/processcouponcode.php", this::processCouponCode);
		backend.on("/ws/mobile/validatereferralcode.php", this::validateReferralCode);
		backend.on("/ws/mobile/processreferralcode.php", this::processReferralCode);
		backend.on("/ws/mobile/processreferralcodepurchase.php", this::processReferralCode);
		backend.on("/ws/mobile/stripechargecustomer.php", this::stripeChargeCustomer);
		backend.on("/ws/mobile/saveorderdetails.php", this::saveOrderDetails);
		backend.on("/ws/mobile/stripesubscribecustomer.php", this::stripeSubscribeCustomer);
		backend.on("/ws/mobile/savesubscriptiondetails.php", this::saveSubscriptionDetails);
		backend.on("/ws/nayax/gettransactionstatus.php", this::nayaxTransactionStatus);
		backend.on("/ws/exacta/gettransactionstatus.php", this::exactaTransactionStatus);
	}

	static JSONObject declined() throws Exception
	{
		return Backend.fail("Your card was declined.");
	}

	/** A coupon of the data file that this user has not used yet. */
	private Object validateCouponCode(JSONObject params) throws Exception
	{
		String code = params.optString("couponcode").trim().toUpperCase();
		JSONObject coupon = backend.data.getJSONObject("couponCodes").optJSONObject(code);
		if (coupon == null)
		{
			return Backend.fail("The coupon code " + code + " is not valid.");
		}
		if (backend.user(params.optString("email")).optJSONObject("usedCouponCodes") != null
				&& backend.user(params.optString("email")).getJSONObject("usedCouponCodes").has(code))
		{
			return Backend.fail("The coupon code " + code + " has already been used.");
		}
		return new JSONObject().put("error", false).put("amountOff", coupon.getString("amountOff"));
	}

	/** Marks a coupon used by the user (processed "Y" or "N", as the app sends it). */
	private Object processCouponCode(JSONObject params) throws Exception
	{
		JSONObject answer = (JSONObject) validateCouponCode(params);
		if (!answer.getBoolean("error"))
		{
			JSONObject user = backend.user(params.optString("email"));
			if (!user.has("usedCouponCodes"))
			{
				user.put("usedCouponCodes", new JSONObject());
			}
			user.getJSONObject("usedCouponCodes").put(params.optString("couponcode").trim().toUpperCase(), params.optString("processed"));
		}
		return answer;
	}

	/** Another user's referral code, for a user who was not referred yet. */
	private Object validateReferralCode(JSONObject params) throws Exception
	{
		String code = params.optString("referralcode").trim().toUpperCase();
		String email = params.optString("email");
		JSONObject referrer = referrer(code);
		if (referrer == null || referrer.getString("email").equals(email))
		{
			return Backend.fail("The referral code " + code + " is not valid.");
		}
		if (backend.user(email).has("referredBy"))
		{
			return Backend.fail("You have already used a referral code.");
		}
		return new JSONObject().put("error", false).put("errorMessage", "");
	}

	/** Records the referral with the user who owns the code, for the referral history. */
	private Object processReferralCode(JSONObject params) throws Exception
	{
		JSONObject answer = (JSONObject) validateReferralCode(params);
		if (!answer.getBoolean("error"))
		{
			JSONObject user = backend.user(params.optString("email"));
			JSONObject referrer = referrer(params.optString("referralcode").trim().toUpperCase());
			user.put("referredBy", referrer.getString("email"));
			referrer.append("referrals", new JSONObject().put("email", user.getString("email"))
					.put("firstName", user.optString("firstName")).put("lastName", user.optString("lastName"))
					.put("locationId", params.optString("locationid")).put("createDateTimeUTC", String.valueOf(System.currentTimeMillis())));
		}
		return answer;
	}

	private JSONObject referrer(String code)
	{
		for (JSONObject user : backend.users.values())
		{
			if (user.optString("referralCode").equalsIgnoreCase(code) && !code.isEmpty())
			{
				return user;
			}
		}
		return null;
	}

	private Object stripeChargeCustomer(JSONObject params) throws Exception
	{
		if (!backend.isPaid())
		{
			return declined();
		}
		backend.user(params.optString("email")).append("charges", new JSONObject().put("id", backend.newId("ch_"))
				.put("source", params.optString("source")).put("amount", params.optString("amount"))
				.put("currencyCode", params.optString("currencycode")).put("locationId", params.optString("locationid")));
		return new JSONObject().put("error", false);
	}

	private Object saveOrderDetails(JSONObject params) throws Exception
	{
		backend.user(params.optString("email")).append("orders", Backend.copy(params));
		return new JSONObject().put("error", false).put("errorMessage", "");
	}

	private Object stripeSubscribeCustomer(JSONObject params) throws Exception
	{
		if (!backend.isPaid())
		{
			return declined();
		}
		String subscriptionId = backend.newId("sub_");
		backend.user(params.optString("email")).append("stripeSubscriptions", new JSONObject().put("id", subscriptionId)
				.put("planId", params.optString("planid")).put("locationId", params.optString("locationid")).put("source", params.optString("source")));
		return new JSONObject().put("error", false).put("stripeSubscriptionId", subscriptionId);
	}

	/** The user's newest paid Stripe subscription of that plan and id (null: any), or null. */
	static JSONObject subscription(JSONObject user, String planId, String id) throws Exception
	{
		JSONArray subscriptions = user.optJSONArray("stripeSubscriptions");
		for (int i = subscriptions == null ? -1 : subscriptions.length() - 1; i >= 0; i--)
		{
			JSONObject subscription = subscriptions.getJSONObject(i);
			if ((planId == null || subscription.getString("planId").equals(planId)) && (id == null || subscription.getString("id").equals(id)))
			{
				return subscription;
			}
		}
		return null;
	}

	/** Keeps the details of a paid subscription; the user then has an active subscription. */
	static JSONObject keepSubscription(JSONObject user, JSONObject details) throws Exception
	{
		user.append("subscriptions", details);
		user.put("activeSubscription", "Y");
		return new JSONObject().put("error", false).put("errorMessage", "");
	}

	private Object saveSubscriptionDetails(JSONObject params) throws Exception
	{
		JSONObject user = backend.user(params.optString("email"));
		if (subscription(user, null, params.optString("stripesubscriptionid")) == null)
		{
			return Backend.fail("Unknown subscription");
		}
		return keepSubscription(user, Backend.copy(params));
	}

	/** Starts a wash machine transaction with the amounts its final status reports; gives its id. */
	String startTransaction(JSONObject details) throws Exception
	{
		String id = backend.newId("T");
		transactions.put(id, details.put("polls", 0));
		return id;
	}

	private JSONObject poll(JSONObject params) throws Exception
	{
		JSONObject transaction = transactions.get(params.optString("id"));
		if (transaction != null)
		{
			transaction.put("polls", transaction.getInt("polls") + 1);
		}
		return transaction;
	}

	/** Nayax: one step further at each poll, up to the sale. */
	private Object nayaxTransactionStatus(JSONObject params) throws Exception
	{
		JSONObject transaction = poll(params);
		if (transaction == null)
		{
			return new JSONObject().put("currentStep", "CANCEL_RECEIVED");
		}
		JSONObject status = Backend.copy(transaction).put("currentStep", NAYAX_STEPS[Math.min(transaction.getInt("polls"), NAYAX_STEPS.length) - 1]);
		status.remove("polls");
		return status;
	}

	/** Exacta: pending at the first poll, complete from the second. */
	private Object exactaTransactionStatus(JSONObject params) throws Exception
	{
		JSONObject transaction = poll(params);
		if (transaction == null)
		{
			return new JSONObject().put("transactionComplete", "N");
		}
		JSONObject status = Backend.copy(transaction).put("transactionComplete", transaction.getInt("polls") > 1 ? "Y" : "N");
		status.remove("polls");
		return status;
	}
}
