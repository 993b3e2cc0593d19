package backend;

import org.json.JSONObject;

/**
 * The backend's paths for balance, shopping cart, checkout and gift cards.
 */
class BalancePaths
{
	private final Backend backend;

	BalancePaths(Backend backend)
	{
		this.backend = backend;
		backend.on("/ws/mobile/stripechargecustomerbalance.php", this::stripeChargeCustomerBalance);
	}

	/** A balance reload: charges the card (declined unless test code set paid) and credits the amount, sent in cents, and its bonus. */
	private Object stripeChargeCustomerBalance(JSONObject params) throws Exception
	{
		if (!backend.isPaid())
		{
			return SharedPaths.declined();
		}
		JSONObject user = backend.user(params.optString("email"));
		user.append("charges", new JSONObject().put("id", backend.newId("ch_"))
				.put("source", params.optString("source")).put("amount", params.optString("amount"))
				.put("currencyCode", params.optString("currencycode")).put("locationId", params.optString("locationid")));
		double credit = Integer.parseInt(params.optString("amount")) / 100.0 + Double.parseDouble(params.optString("bonus", "0"));
		user.put("balance", user.optDouble("balance", 0.0) + credit);
		return new JSONObject().put("error", false);
	}
}
