package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend's paths for the account screens: sign-up, settings, referrals and locations.
 */
class AccountPaths
{
	private final Backend backend;

	AccountPaths(Backend backend)
	{
		this.backend = backend;
		backend.on("/ws/mobile/accountsignup.php", this::accountSignUp);
		backend.on("/ws/mobile/updatepushnotificationsetting.php", this::updatePushNotificationSetting);
		backend.on("/ws/mobile/getreferralhistory.php", this::getReferralHistory);
		backend.contentParts.add(this::addAccountContent);
	}

	/** Keeps a new user with a referral code of the backend's making, and links the asking device to that user. */
	private Object accountSignUp(JSONObject params) throws Exception
	{
		String email = params.optString("email").trim();
		if (backend.users.containsKey(email) && backend.users.get(email).has("firstName"))
		{
			return Backend.fail("An account for " + email + " already exists. Please sign in.");
		}
		JSONObject user = backend.user(email).put("firstName", params.optString("firstname")).put("lastName", params.optString("lastname"))
				.put("birthday", params.optString("birthday")).put("phoneNumber", params.optString("phone"))
				.put("password", params.optString("password")).put("locationId", params.optString("locationid"));
		referralCode(user);
		JSONObject device = backend.devices.get(params.optString("deviceid"));
		if (device != null)
		{
			device.put("email", email);
		}
		return new JSONObject().put("error", false).put("errorMessage", "");
	}

	/** Push notifications are set per device. */
	private Object updatePushNotificationSetting(JSONObject params) throws Exception
	{
		JSONObject device = backend.devices.get(params.optString("deviceid"));
		if (device == null)
		{
			return Backend.answer(true, "Unknown device");
		}
		device.put("enablePushNotifications", params.optString("enabled"));
		return Backend.answer(false, "Saved");
	}

	/** The referrals recorded for the user of that email. */
	private Object getReferralHistory(JSONObject params) throws Exception
	{
		JSONArray history = new JSONArray();
		JSONObject user = backend.users.get(params.optString("email"));
		JSONArray referrals = user == null ? null : user.optJSONArray("referrals");
		for (int i = 0; referrals != null && i < referrals.length(); i++)
		{
			JSONObject referral = referrals.getJSONObject(i);
			history.put(new JSONObject().put("firstName", referral.optString("firstName")).put("emailAddress", referral.optString("email"))
					.put("createDateTimeUTC", referral.optString("createDateTimeUTC")));
		}
		return history;
	}

	/** The asking user's referral code and count and loyalty points, and the device's push setting. */
	private void addAccountContent(JSONObject content, JSONObject params) throws Exception
	{
		String email = params.optString("email");
		JSONObject user = email.isEmpty() ? null : backend.user(email);
		JSONArray referrals = user == null ? null : user.optJSONArray("referrals");
		content.getJSONObject("referralcode").put("referralCode", user == null ? "....." : referralCode(user))
				.put("referralCount", String.valueOf(referrals == null ? 0 : referrals.length()));
		content.getJSONObject("loyaltypoints").put("balance", String.valueOf(user == null ? 0 : user.optInt("loyaltyPoints")));
		JSONObject device = backend.devices.get(params.optString("deviceid"));
		if (device != null && device.has("enablePushNotifications"))
		{
			content.getJSONObject("settings").put("enablePushNotifications", device.getString("enablePushNotifications"));
		}
	}

	/** The user's referral code, made from the first name and a number when the user has none. */
	private String referralCode(JSONObject user) throws Exception
	{
		if (!user.has("referralCode"))
		{
			String name = user.optString("firstName").replaceAll("[^A-Za-z]", "").toUpperCase();
			user.put("referralCode", backend.newId(name.isEmpty() ? "SW" : name.substring(0, Math.min(5, name.length()))));
		}
		return user.getString("referralCode");
	}
}
