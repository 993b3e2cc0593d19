package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The backend's paths for buying a wash (services, programs, coupons, referral codes, charges, wash codes, QR activation, Nayax).
 * Services and programs come from the data file per location; a wash code is made for a kept order or a
 * pre-authorization, and a QR code activates a kept order at a known machine. Paths that take money
 * (pre-authorize, Nayax) answer declined unless test code set paid.
 */
class PurchasePaths
{
	private final Backend backend;
	private final Random random = new Random();
	/** Pre-authorizations by transaction id: whose, which program, and the wash code once made. */
	private final Map<String, JSONObject> preAuthorizations = new HashMap<>();

	PurchasePaths(Backend backend)
	{
		this.backend = backend;
		backend.on("/ws/mobile/getcarwashservicespurchase.php", this::getServices);
		backend.on("/ws/mobile/getcarwashprogramspurchase.php", this::getPrograms);
		backend.on("/ws/mobile/stripechargecustomerpreauthorize.php", this::preAuthorize);
		backend.on("/ws/mobile/getcarwashcodepurchase.php", this::getWashCode);
		backend.on("/ws/mobile/getcarwashcodepurchasepreauthorize.php", this::getWashCodePreAuthorized);
		backend.on("/ws/iotdevice/automaticwashactivation/processrequestpurchase.php", this::activateWash);
		backend.on("/ws/nayax/notifypurchase.php", this::notifyNayax);
		backend.contentParts.add(this::addNayaxMachines);
	}

	private static String money(double amount)
	{
		return String.format(Locale.US, "%.2f", amount);
	}

	/** The location's services; one with a single program carries that program's fields. */
	private Object getServices(JSONObject params) throws Exception
	{
		JSONArray services = new JSONArray();
		JSONArray catalogue = backend.data.getJSONArray("carWashServices");
		for (int i = 0; i < catalogue.length(); i++)
		{
			JSONObject service = catalogue.getJSONObject(i);
			if (service.getString("locationId").equals(params.optString("locationid")))
			{
				JSONArray programs = service.getJSONArray("programs");
				JSONObject answer = programs.length() == 1 ? Backend.copy(programs.getJSONObject(0)) : new JSONObject();
				answer.remove("programDescription");
				services.put(answer.put("serviceId", service.getString("serviceId")).put("serviceName", service.getString("serviceName"))
						.put("programCount", String.valueOf(programs.length())));
			}
		}
		return services;
	}

	private Object getPrograms(JSONObject params) throws Exception
	{
		JSONArray catalogue = backend.data.getJSONArray("carWashServices");
		for (int i = 0; i < catalogue.length(); i++)
		{
			JSONObject service = catalogue.getJSONObject(i);
			if (service.getString("locationId").equals(params.optString("locationid")) && service.getString("serviceId").equals(params.optString("serviceid")))
			{
				return Backend.copy(service.getJSONArray("programs"));
			}
		}
		return new JSONArray();
	}

	private JSONObject program(String locationId, String programId) throws Exception
	{
		JSONArray catalogue = backend.data.getJSONArray("carWashServices");
		for (int i = 0; i < catalogue.length(); i++)
		{
			JSONArray programs = catalogue.getJSONObject(i).getJSONArray("programs");
			if (!catalogue.getJSONObject(i).getString("locationId").equals(locationId))
			{
				continue;
			}
			for (int j = 0; j < programs.length(); j++)
			{
				if (programs.getJSONObject(j).getString("programId").equals(programId))
				{
					return programs.getJSONObject(j);
				}
			}
		}
		return null;
	}

	/** Takes the coupon, then the user's balance, off the total; the rest is charged. The user keeps the new balance. */
	private static JSONObject settle(JSONObject user, double total, double coupon) throws Exception
	{
		double balance = user.optDouble("balance", 0.0);
		double due = Math.max(0, total - coupon);
		double fromBalance = Math.min(balance, due);
		user.put("balance", balance - fromBalance);
		return new JSONObject().put("totalAmount", money(total)).put("chargeAmount", money(due - fromBalance))
				.put("accountBalance", money(balance)).put("accountBalanceUpdated", money(balance - fromBalance)).put("couponAmount", money(coupon));
	}

	/** Holds the card for a timed program and starts the machine's transaction, which completes over the polls. */
	private Object preAuthorize(JSONObject params) throws Exception
	{
		JSONObject program = program(params.optString("locationid"), params.optString("programid"));
		if (program == null)
		{
			return Backend.fail("This wash program is not offered at this location.");
		}
		if (!backend.isPaid())
		{
			return SharedPaths.declined();
		}
		JSONObject user = backend.user(params.optString("email"));
		String transactionId = backend.sharedPaths.startTransaction(settle(user, program.getDouble("price"), params.optDouble("couponamount", 0.0)));
		preAuthorizations.put(transactionId, new JSONObject().put("email", user.getString("email")).put("programId", program.getString("programId")));
		return new JSONObject().put("error", false).put("transactionId", transactionId);
	}

	private String newWashCode()
	{
		return String.format("%06d", random.nextInt(1000000));
	}

	/** The user's kept order of that id, program and location, or null. */
	private JSONObject order(JSONObject params) throws Exception
	{
		JSONArray orders = backend.user(params.optString("email")).optJSONArray("orders");
		for (int i = 0; orders != null && i < orders.length(); i++)
		{
			JSONObject order = orders.getJSONObject(i);
			if (order.optString("orderid").equals(params.optString("orderid")) && order.optString("programid").equals(params.optString("programid"))
					&& order.optString("locationid").equals(params.optString("locationid")))
			{
				return order;
			}
		}
		return null;
	}

	/** The wash code of a kept order, made on first asking. */
	private Object getWashCode(JSONObject params) throws Exception
	{
		JSONObject order = order(params);
		if (order == null)
		{
			return Backend.fail("We could not find a paid order " + params.optString("orderid") + " for this wash.");
		}
		if (!order.has("washCode"))
		{
			order.put("washCode", newWashCode());
		}
		return new JSONObject().put("error", false).put("washCode", order.getString("washCode")).put("freeVacuumCode", "")
				.put("barcodeValue", order.getString("washCode"));
	}

	private Object getWashCodePreAuthorized(JSONObject params) throws Exception
	{
		JSONObject preAuthorization = preAuthorizations.get(params.optString("transactionid"));
		if (preAuthorization == null || !preAuthorization.getString("email").equals(params.optString("email"))
				|| !preAuthorization.getString("programId").equals(params.optString("programid")))
		{
			return Backend.fail("We could not find a pre-authorization for this wash.");
		}
		if (!preAuthorization.has("washCode"))
		{
			preAuthorization.put("washCode", newWashCode());
		}
		return new JSONObject().put("error", false).put("washCode", preAuthorization.getString("washCode")).put("barcodeValue", preAuthorization.getString("washCode"));
	}

	/** Starts the wash at the machine whose QR code was scanned, once per kept order. */
	private Object activateWash(JSONObject params) throws Exception
	{
		JSONObject machine = backend.data.getJSONObject("qrCodeMachines").optJSONObject(params.optString("qrcodeid"));
		JSONObject order = order(params);
		String message;
		if (machine == null || !machine.getString("locationId").equals(params.optString("locationid")))
		{
			message = "This QR code is not a wash machine at this location. Please scan the code on the wash machine.";
		}
		else if (order == null || order.has("activatedMachine"))
		{
			message = "We could not find an unused order " + params.optString("orderid") + " for this wash.";
		}
		else
		{
			order.put("activatedMachine", params.optString("qrcodeid"));
			return new JSONObject().put("error", false).put("responseMessage", "Your " + order.optString("description") + " is starting at " + machine.getString("machineName") + ". Please drive forward.");
		}
		return new JSONObject().put("error", true).put("responseMessage", message);
	}

	private JSONObject nayaxMachine(String locationId, String nayaxMachineId) throws Exception
	{
		JSONArray machines = backend.data.getJSONArray("nayaxMachines");
		for (int i = 0; i < machines.length(); i++)
		{
			JSONObject machine = machines.getJSONObject(i);
			if (machine.getString("locationId").equals(locationId) && machine.getString("nayaxMachineId").equals(nayaxMachineId))
			{
				return machine;
			}
		}
		return null;
	}

	/** Pays a vend at a Nayax machine (balance first, then the card) and starts its transaction. */
	private Object notifyNayax(JSONObject params) throws Exception
	{
		JSONObject machine = nayaxMachine(params.optString("locationid"), params.optString("nayaxid"));
		if (machine == null)
		{
			return Backend.fail("This machine is not at this location.");
		}
		if (!backend.isPaid())
		{
			return SharedPaths.declined();
		}
		JSONObject details = settle(backend.user(params.optString("email")), machine.getDouble("price"), 0);
		details.remove("couponAmount");
		return new JSONObject().put("error", false).put("transactionId", backend.sharedPaths.startTransaction(details));
	}

	/** The Nayax machines of the asking location, as the app lists them. */
	private void addNayaxMachines(JSONObject content, JSONObject params) throws Exception
	{
		JSONArray machines = backend.data.getJSONArray("nayaxMachines");
		JSONArray listed = new JSONArray();
		for (int i = 0; i < machines.length(); i++)
		{
			JSONObject machine = machines.getJSONObject(i);
			if (machine.getString("locationId").equals(params.optString("locationid")))
			{
				listed.put(new JSONObject().put("nayaxMachineId", machine.getString("nayaxMachineId")).put("nayaxMachineName", machine.getString("nayaxMachineName")));
			}
		}
		content.put("nayaxmachines", listed);
	}
}
