/*
 * Registers handlers for the app's start-up paths on the Backend, plus one content part that adds
 * the asking user's settings and balance to each app-content answer. Each handler answers from the
 * Backend's in-memory devices, users and seeded data. Paths that name a device answer an error
 * unless that device id was first issued by createAppUserDevice. A user record is made on first
 * use through backend.user, and Stripe customers are kept on it per location id.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The backend's paths for the app's start: devices, app content, menu, messages, locations, NFC tags,
 * payment customers and the account balance.
 */
class AppPaths
{
	private final Backend backend;

	AppPaths(Backend backend)
	{
		this.backend = backend;
		backend.on("/ws/mobile/createappuserdevice.php", this::createAppUserDevice);
		backend.on("/ws/mobile/getappcontent.php", this::getAppContent);
		backend.on("/ws/mobile/getmenuitems.php", params -> Backend.copy(backend.data.getJSONArray("menuItems")));
		backend.on("/ws/mobile/getpushnotificationhistory.php", this::getPushNotificationHistory);
		backend.on("/ws/mobile/logaccess.php", params -> deviceAnswer(params, "lastAccessAppVersion", params.optString("appversion")));
		backend.on("/ws/mobile/savelocationid.php", params -> deviceAnswer(params, "locationId", params.optString("locationid")));
		backend.on("/ws/mobile/savedevicetokenplayerid.php", this::saveDeviceTokenPlayerId);
		backend.on("/ws/mobile/processnfctag.php", this::processNfcTag);
		backend.on("/ws/mobile/stripecreatecustomerid.php", this::stripeCreateCustomerId);
		backend.on("/ws/mobile/stripegetcustomer.php", params -> customer(params, "stripeCustomers"));
		backend.on("/ws/mobile/monerisgetcustomer.php", params -> customer(params, "monerisCustomer"));
		backend.on("/ws/mobile/updatebalance.php", this::updateBalance);
		backend.contentParts.add(this::addUserContent);
	}

	private Object createAppUserDevice(JSONObject params) throws Exception
	{
		String deviceId = backend.newId("D");
		backend.devices.put(deviceId, new JSONObject().put("deviceId", deviceId).put("osType", params.optString("ostype"))
				.put("osVersion", params.optString("osversion")).put("deviceModel", params.optString("devicemodel")).put("email", ""));
		return new JSONObject().put("error", false).put("deviceId", deviceId);
	}

	private Object getAppContent(JSONObject params) throws Exception
	{
		JSONObject content = Backend.copy(backend.data.getJSONObject("content"));
		content.put("locations", Backend.copy(backend.data.getJSONArray("locations")));
		for (Backend.ContentPart part : backend.contentParts)
		{
			part.addTo(content, params);
		}
		return content;
	}

	/** The settings and balance of the asking user. */
	private void addUserContent(JSONObject content, JSONObject params) throws Exception
	{
		String email = params.optString("email");
		JSONObject user = email.isEmpty() ? new JSONObject() : backend.user(email);
		content.put("settings", new JSONObject()
				.put("activeSubscription", user.optString("activeSubscription", "N"))
				.put("enablePushNotifications", user.optString("enablePushNotifications", "Y"))
				.put("phoneNumber", user.optString("phoneNumber")));
		content.getJSONObject("balance").put("balanceAmount", String.format("%.2f", user.optDouble("balance", 0.0)));
	}

	/** The messages of the asking device's location. */
	private Object getPushNotificationHistory(JSONObject params) throws Exception
	{
		JSONArray history = new JSONArray();
		JSONArray messages = backend.data.getJSONArray("pushNotifications");
		for (int i = 0; i < messages.length(); i++)
		{
			JSONObject message = messages.getJSONObject(i);
			if (message.optString("locationId").equals(params.optString("locationid")))
			{
				history.put(message);
			}
		}
		return history;
	}

	private JSONObject deviceAnswer(JSONObject params, String field, String value) throws Exception
	{
		JSONObject device = backend.devices.get(params.optString("deviceid"));
		if (device == null)
		{
			return Backend.answer(true, "Unknown device");
		}
		device.put(field, value);
		return Backend.answer(false, "Saved");
	}

	private Object saveDeviceTokenPlayerId(JSONObject params) throws Exception
	{
		JSONObject answer = deviceAnswer(params, "deviceToken", params.optString("devicetoken"));
		return answer.getBoolean("error") ? answer : deviceAnswer(params, "playerId", params.optString("playerid"));
	}

	/** A tag scanned at a location: known tags are kept on the device with the location. */
	private Object processNfcTag(JSONObject params) throws Exception
	{
		JSONObject device = backend.devices.get(params.optString("deviceid"));
		JSONObject tag = backend.data.getJSONObject("nfcTags").optJSONObject(params.optString("nfcid"));
		if (device == null || tag == null)
		{
			return Backend.answer(true, "Unknown device or tag");
		}
		device.append("nfcTags", new JSONObject().put("nfcId", params.optString("nfcid")).put("locationId", tag.optString("locationId")));
		return Backend.answer(false, tag.optString("message"));
	}

	private Object stripeCreateCustomerId(JSONObject params) throws Exception
	{
		String email = params.optString("email");
		if (email.isEmpty())
		{
			return Backend.answer(true, "Missing email");
		}
		JSONObject customers = backend.user(email).optJSONObject("stripeCustomers");
		if (customers == null)
		{
			customers = new JSONObject();
			backend.user(email).put("stripeCustomers", customers);
		}
		String locationId = params.optString("locationid");
		if (!customers.has(locationId))
		{
			customers.put(locationId, new JSONObject().put("id", backend.newId("cus_")).put("email", email)
					.put("default_source", JSONObject.NULL).put("sources", new JSONObject().put("data", new JSONArray())));
		}
		return new JSONObject().put("error", false).put("customerId", customers.getJSONObject(locationId).getString("id"));
	}

	/** The user's payment customer: Stripe's per location, Moneris's one. */
	private Object customer(JSONObject params, String field) throws Exception
	{
		String email = params.optString("email");
		Object customer = email.isEmpty() ? null : backend.user(email).opt(field);
		if (customer instanceof JSONObject && "stripeCustomers".equals(field))
		{
			customer = ((JSONObject) customer).opt(params.optString("locationid"));
		}
		return customer == null ? new JSONObject() : customer;
	}

	/** Sets the device's user's balance to the amount sent (the app sends the new balance), when the request's HMAC is the one the app makes with the app id. */
	private Object updateBalance(JSONObject params) throws Exception
	{
		JSONObject device = backend.devices.get(params.optString("deviceid"));
		if (device == null || device.optString("email").isEmpty())
		{
			return Backend.answer(true, "Unknown device or user");
		}
		String appId = backend.data.getString("appId");
		String signedText = device.getString("deviceId") + "." + appId + "." + device.getString("email") + "." + "1.0" + "." + params.optString("amount");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(appId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String hash = Base64.getEncoder().encodeToString(mac.doFinal(signedText.getBytes(StandardCharsets.UTF_8)));
		if (!hash.equals(params.optString("hash")))
		{
			return Backend.answer(true, "Invalid hash");
		}
		JSONObject user = backend.user(device.getString("email"));
		user.put("balance", Double.parseDouble(params.optString("amount")));
		return Backend.answer(false, "Balance updated");
	}
}
