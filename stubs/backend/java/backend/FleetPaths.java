package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend's paths for fleet washes: the fleet services of a location, and wash codes and Nayax
 * machine sales charged to the fleet account of the data file, for the users that account lists.
 */
class FleetPaths
{
	private final Backend backend;

	FleetPaths(Backend backend)
	{
		this.backend = backend;
		backend.on("/ws/mobile/getcarwashservicesfleet.php", this::getCarWashServicesFleet);
		backend.on("/ws/mobile/getcarwashcodefleet.php", this::getCarWashCodeFleet);
		backend.on("/ws/nayax/notifyfleet.php", this::notifyFleet);
		backend.contentParts.add((content, params) -> content.getJSONObject("carwashfleet")
				.put("activeMember", isMember(params.optString("email")) ? "Y" : "N"));
	}

	private boolean isMember(String email) throws Exception
	{
		JSONArray members = backend.data.getJSONObject("fleetAccount").getJSONArray("members");
		for (int i = 0; i < members.length(); i++)
		{
			if (members.getString(i).equalsIgnoreCase(email))
			{
				return true;
			}
		}
		return false;
	}

	/** The fleet services of the asked location. */
	private Object getCarWashServicesFleet(JSONObject params) throws Exception
	{
		JSONArray services = new JSONArray();
		JSONArray all = backend.data.getJSONArray("fleetServices");
		for (int i = 0; i < all.length(); i++)
		{
			if (all.getJSONObject(i).getString("locationId").equals(params.optString("locationid")))
			{
				JSONObject service = Backend.copy(all.getJSONObject(i));
				service.remove("locationId");
				services.put(service);
			}
		}
		return services;
	}

	/** The fleet service of the location that has this field's value, or null. */
	private JSONObject service(JSONObject params, String field, String value) throws Exception
	{
		JSONArray services = (JSONArray) getCarWashServicesFleet(params);
		for (int i = 0; i < services.length(); i++)
		{
			JSONObject service = services.getJSONObject(i);
			if (service.getString(field).equals(value) && service.getString("programId").equals(params.optString("programid")))
			{
				return service;
			}
		}
		return null;
	}

	/** Why the user can't charge that service to the fleet account, or null when they can. */
	private JSONObject refusal(JSONObject params, JSONObject service) throws Exception
	{
		if (!isMember(params.optString("email")))
		{
			return Backend.fail("Your account is not part of a fleet account.");
		}
		if (service == null)
		{
			return Backend.fail("This service is not available to your fleet at this location.");
		}
		return null;
	}

	/** Keeps the service's price as a charge to the fleet account. */
	private void charge(JSONObject params, JSONObject service, String reference) throws Exception
	{
		backend.data.getJSONObject("fleetAccount").append("charges", new JSONObject().put("reference", reference)
				.put("email", params.optString("email")).put("locationId", params.optString("locationid"))
				.put("programId", service.getString("programId")).put("amount", service.getString("price"))
				.put("localTime", params.optString("localtime")));
	}

	/** A wash code of the backend's making; with a pre-authorized amount, also the transaction that completes it. */
	private Object getCarWashCodeFleet(JSONObject params) throws Exception
	{
		JSONObject service = service(params, "serviceId", params.optString("serviceid"));
		JSONObject refused = refusal(params, service);
		if (refused != null)
		{
			return refused;
		}
		String washCode = backend.newId("");
		String transactionId = params.optDouble("preauthamount", 0) > 0
				? backend.sharedPaths.startTransaction(new JSONObject().put("totalAmount", service.getString("price"))) : "";
		charge(params, service, washCode);
		return new JSONObject().put("error", false).put("errorMessage", "").put("washCode", washCode)
				.put("barcodeValue", washCode).put("transactionId", transactionId);
	}

	/** Starts a sale of the program at the fleet's Nayax machine. */
	private Object notifyFleet(JSONObject params) throws Exception
	{
		JSONObject service = service(params, "nayaxMachineId", params.optString("nayaxid"));
		JSONObject refused = refusal(params, service);
		if (refused != null)
		{
			return refused;
		}
		String transactionId = backend.sharedPaths.startTransaction(new JSONObject().put("chargeAmount", service.getString("price")));
		charge(params, service, transactionId);
		return new JSONObject().put("error", false).put("transactionId", transactionId);
	}
}
