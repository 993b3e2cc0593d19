package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend's paths for the member club (plans, subscriptions, vehicle plans, member codes, activation).
 * Plans, services with their programs, and the automatic washes' QR codes are the data file's "memberPlans",
 * "memberServices" and "memberQrCodes". A user's vehicle plans are kept on the user as "vehiclePlans"; a
 * member may wash only with a vehicle plan of theirs that is not cancelled, at a service the plan covers.
 */
class MemberClubPaths
{
	private static final String[] VEHICLE_PLAN_FIELDS = { "vehicleId", "make", "model", "color", "licensePlateNumber", "planId",
			"planName", "discountPlan", "cancelled", "cancelledDateTimeUTC", "nextBillingDateTimeUTC" };
	private static final String[] SERVICE_FIELDS = { "serviceId", "serviceName", "checkRestrictions", "comingSoon" };
	private static final String[] SINGLE_PROGRAM_FIELDS = { "programId", "programName", "activationMethod", "nayaxMachineId",
			"preAuthorizationAmount", "timeCharge" };
	private static final long BILLING_PERIOD_MILLIS = 30L * 24 * 60 * 60 * 1000;

	private final Backend backend;

	MemberClubPaths(Backend backend)
	{
		this.backend = backend;
		backend.on("/ws/mobile/getcarwashmemberplans.php", this::getMemberPlans);
		backend.on("/ws/mobile/savevehicleplan.php", this::saveVehiclePlan);
		backend.on("/ws/mobile/getvehiclesplans.php", this::getVehiclesPlans);
		backend.on("/ws/mobile/getcarwashservicesmember.php", this::getServices);
		backend.on("/ws/mobile/getcarwashprogramsmember.php", this::getPrograms);
		backend.on("/ws/mobile/getcarwashcodemember.php", this::getWashCode);
		backend.on("/ws/iotdevice/automaticwashactivation/processrequestmember.php", this::processRequest);
		backend.on("/ws/nayax/notifymember.php", this::notifyNayax);
		backend.contentParts.add(this::addMembership);
	}

	/** The club's plans, at the discounted monthly price when asked for discount "Y". */
	private Object getMemberPlans(JSONObject params) throws Exception
	{
		JSONArray plans = new JSONArray();
		JSONArray memberPlans = backend.data.getJSONArray("memberPlans");
		for (int i = 0; i < memberPlans.length(); i++)
		{
			JSONObject plan = Backend.copy(memberPlans.getJSONObject(i));
			Object price = plan.remove("discountMonthlyPrice");
			if ("Y".equals(params.optString("discount")))
			{
				plan.put("planMonthlyPrice", price);
			}
			plan.remove("serviceIds");
			plans.put(plan);
		}
		return plans;
	}

	/** A vehicle on the plan of a subscription the user paid for; billed again a month on. */
	private Object saveVehiclePlan(JSONObject params) throws Exception
	{
		JSONObject user = backend.user(params.optString("email"));
		JSONObject subscription = SharedPaths.subscription(user, params.optString("planid"), params.optString("stripesubscriptionid"));
		if (subscription == null)
		{
			return Backend.fail("Unknown subscription");
		}
		String vehicleId = backend.newId("V");
		user.append("vehiclePlans", new JSONObject().put("vehicleId", vehicleId).put("make", params.optString("make"))
				.put("model", params.optString("model")).put("color", params.optString("color"))
				.put("licensePlateNumber", params.optString("plate")).put("planId", params.optString("planid"))
				.put("planName", params.optString("planname")).put("discountPlan", params.optString("discount"))
				.put("cancelled", "N").put("cancelledDateTimeUTC", JSONObject.NULL)
				.put("nextBillingDateTimeUTC", String.valueOf(System.currentTimeMillis() + BILLING_PERIOD_MILLIS))
				.put("locationId", params.optString("locationid")).put("stripeSubscriptionId", subscription.getString("id")));
		return new JSONObject().put("error", false).put("errorMessage", "").put("vehicleId", vehicleId);
	}

	private Object getVehiclesPlans(JSONObject params) throws Exception
	{
		JSONArray answer = new JSONArray();
		JSONArray vehiclePlans = backend.user(params.optString("email")).optJSONArray("vehiclePlans");
		for (int i = 0; vehiclePlans != null && i < vehiclePlans.length(); i++)
		{
			answer.put(fields(vehiclePlans.getJSONObject(i), VEHICLE_PLAN_FIELDS));
		}
		return answer;
	}

	/** The services at the location that the user's plan covers; a single program's fields come with its service. */
	private Object getServices(JSONObject params) throws Exception
	{
		JSONArray answer = new JSONArray();
		JSONArray services = services(params);
		for (int i = 0; i < services.length(); i++)
		{
			JSONObject service = services.getJSONObject(i);
			JSONArray programs = service.getJSONArray("programs");
			JSONObject item = fields(service, SERVICE_FIELDS).put("programCount", String.valueOf(programs.length()));
			if (programs.length() == 1)
			{
				JSONObject program = programs.getJSONObject(0);
				for (String field : SINGLE_PROGRAM_FIELDS)
				{
					item.put(field, program.optString(field));
				}
			}
			answer.put(item);
		}
		return answer;
	}

	private Object getPrograms(JSONObject params) throws Exception
	{
		JSONObject service = service(params);
		return service == null ? new JSONArray() : Backend.copy(service.getJSONArray("programs"));
	}

	/**
	 * A wash code for a program the member's vehicle plan covers. A program with a pre-authorization holds that
	 * amount on the member's card (billing) and starts a machine transaction that completes over the polls.
	 */
	private Object getWashCode(JSONObject params) throws Exception
	{
		JSONObject program = program(params);
		if (program == null)
		{
			return Backend.fail("This wash is not part of your vehicle's plan at this location.");
		}
		String amount = params.optString("preauthamount");
		boolean preAuthorize = amount.matches("\\d+(\\.\\d+)?") && Double.parseDouble(amount) > 0;
		if (preAuthorize && !backend.isPaid())
		{
			return SharedPaths.declined();
		}
		String washCode = backend.newId("");
		String transactionId = preAuthorize ? backend.sharedPaths.startTransaction(new JSONObject()
				.put("programId", program.getString("programId")).put("amount", amount)) : "";
		backend.user(params.optString("email")).append("washCodes", new JSONObject().put("washCode", washCode)
				.put("programId", program.getString("programId")).put("vehicleId", params.optString("vehicleid"))
				.put("locationId", params.optString("locationid")).put("transactionId", transactionId));
		return new JSONObject().put("error", false).put("errorMessage", "").put("washCode", washCode)
				.put("barcodeValue", washCode).put("transactionId", transactionId);
	}

	/** Starts the automatic wash whose QR code was scanned, when it runs the member's program at that location. */
	private Object processRequest(JSONObject params) throws Exception
	{
		JSONObject program = program(params);
		JSONObject machine = backend.data.getJSONObject("memberQrCodes").optJSONObject(params.optString("qrcodeid"));
		if (program == null || machine == null || !machine.getString("locationId").equals(params.optString("locationid"))
				|| !machine.getString("programId").equals(program.getString("programId")))
		{
			return new JSONObject().put("error", true).put("responseMessage", "This QR code is not on a machine of your selected wash.");
		}
		backend.user(params.optString("email")).append("activations", new JSONObject().put("qrCodeId", params.optString("qrcodeid"))
				.put("programId", program.getString("programId")).put("vehicleId", params.optString("vehicleid")));
		return new JSONObject().put("error", false).put("responseMessage", "Your " + program.getString("programName") + " is starting. Please pull forward.");
	}

	/** Tells the member's Nayax machine to start; its transaction steps to the sale over the polls. */
	private Object notifyNayax(JSONObject params) throws Exception
	{
		JSONObject program = program(params);
		if (program == null || !program.getString("nayaxMachineId").equals(params.optString("nayaxid")))
		{
			return Backend.fail("This machine is not part of your vehicle's plan at this location.");
		}
		String transactionId = backend.sharedPaths.startTransaction(new JSONObject().put("nayaxMachineId", params.optString("nayaxid"))
				.put("programId", program.getString("programId")).put("email", params.optString("email")));
		return new JSONObject().put("error", false).put("errorMessage", "").put("transactionId", transactionId);
	}

	/** The club counts as purchased for a user who saved a subscription to one of its plans. */
	private void addMembership(JSONObject content, JSONObject params) throws Exception
	{
		JSONArray subscriptions = params.optString("email").isEmpty() ? null : backend.user(params.optString("email")).optJSONArray("subscriptions");
		for (int i = 0; subscriptions != null && i < subscriptions.length(); i++)
		{
			if (plan(subscriptions.getJSONObject(i).optString("planid")) != null)
			{
				content.getJSONObject("carwashmembership").put("purchased", "Y");
			}
		}
	}

	/** The services at the asked location covered by the plan, when the user holds that plan for a vehicle. */
	private JSONArray services(JSONObject params) throws Exception
	{
		JSONArray services = new JSONArray();
		JSONObject plan = plan(params.optString("planid"));
		if (plan == null || !holdsPlan(params))
		{
			return services;
		}
		JSONArray memberServices = backend.data.getJSONArray("memberServices");
		for (int i = 0; i < memberServices.length(); i++)
		{
			JSONObject service = memberServices.getJSONObject(i);
			if (service.getString("locationId").equals(params.optString("locationid"))
					&& covers(plan, service.getString("serviceId")))
			{
				services.put(service);
			}
		}
		return services;
	}

	private static boolean covers(JSONObject plan, String serviceId) throws Exception
	{
		JSONArray serviceIds = plan.getJSONArray("serviceIds");
		for (int i = 0; i < serviceIds.length(); i++)
		{
			if (serviceIds.getString(i).equals(serviceId))
			{
				return true;
			}
		}
		return false;
	}

	private JSONObject service(JSONObject params) throws Exception
	{
		JSONArray services = services(params);
		for (int i = 0; i < services.length(); i++)
		{
			if (services.getJSONObject(i).getString("serviceId").equals(params.optString("serviceid")))
			{
				return services.getJSONObject(i);
			}
		}
		return null;
	}

	/** The asked program of a covered service (any covered service when none is named). */
	private JSONObject program(JSONObject params) throws Exception
	{
		JSONArray services = services(params);
		for (int i = 0; i < services.length(); i++)
		{
			JSONArray programs = services.getJSONObject(i).getJSONArray("programs");
			for (int j = 0; j < programs.length(); j++)
			{
				if (programs.getJSONObject(j).getString("programId").equals(params.optString("programid"))
						&& (params.optString("serviceid").isEmpty() || services.getJSONObject(i).getString("serviceId").equals(params.optString("serviceid"))))
				{
					return programs.getJSONObject(j);
				}
			}
		}
		return null;
	}

	/** Whether the user has a vehicle plan, not cancelled, of the asked plan (and the asked vehicle, when named). */
	private boolean holdsPlan(JSONObject params) throws Exception
	{
		JSONArray vehiclePlans = backend.user(params.optString("email")).optJSONArray("vehiclePlans");
		for (int i = 0; vehiclePlans != null && i < vehiclePlans.length(); i++)
		{
			JSONObject vehiclePlan = vehiclePlans.getJSONObject(i);
			if (vehiclePlan.getString("planId").equals(params.optString("planid")) && "N".equals(vehiclePlan.optString("cancelled"))
					&& (!params.has("vehicleid") || vehiclePlan.getString("vehicleId").equals(params.optString("vehicleid"))))
			{
				return true;
			}
		}
		return false;
	}

	private JSONObject plan(String planId) throws Exception
	{
		JSONArray memberPlans = backend.data.getJSONArray("memberPlans");
		for (int i = 0; i < memberPlans.length(); i++)
		{
			if (memberPlans.getJSONObject(i).getString("planId").equals(planId))
			{
				return memberPlans.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject fields(JSONObject from, String[] names) throws Exception
	{
		JSONObject answer = new JSONObject();
		for (String name : names)
		{
			answer.put(name, from.opt(name));
		}
		return answer;
	}

}
