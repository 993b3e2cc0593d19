package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend's paths for the membership and pet wash club: members' wash codes and Nayax machine
 * starts, plan changes (billing: declined unless test code set paid) and the pets' plans. The app
 * content tells the asking user whether they hold a membership (carwashmembership.purchased).
 */
class MembershipPaths
{
	private final Backend backend;

	MembershipPaths(Backend backend)
	{
		this.backend = backend;
		backend.on("/ws/mobile/getcarwashcode.php", this::getCarWashCode);
		backend.on("/ws/nayax/notify.php", this::notifyMember);
		backend.on("/ws/nayax/notifymemberpet.php", this::notifyMemberPet);
		backend.on("/ws/mobile/stripesubscribecustomerupdate.php", this::stripeSubscribeCustomerUpdate);
		backend.on("/ws/mobile/savesubscriptiondetailsupdate.php", this::saveSubscriptionDetailsUpdate);
		backend.on("/ws/mobile/savepetplan.php", this::savePetPlan);
		backend.contentParts.add(this::addPurchased);
	}

	private void addPurchased(JSONObject content, JSONObject params) throws Exception
	{
		content.getJSONObject("carwashmembership").put("purchased", member(params) ? "Y" : "N");
	}

	/** A user with a saved subscription. */
	private boolean member(JSONObject params) throws Exception
	{
		String email = params.optString("email");
		return !email.isEmpty() && "Y".equals(backend.user(email).optString("activeSubscription"));
	}

	/** The entry of a catalogue (or a user's list) whose field holds the value, or null. */
	private static JSONObject find(JSONArray list, String field, String value) throws Exception
	{
		for (int i = 0; list != null && i < list.length(); i++)
		{
			if (list.getJSONObject(i).optString(field).equals(value))
			{
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject program(JSONObject params) throws Exception
	{
		JSONObject program = find(backend.data.getJSONArray("membershipPrograms"), "programId", params.optString("programid"));
		return program != null && program.getString("serviceId").equals(params.optString("serviceid")) ? program : null;
	}

	/** A new wash code of the member's program, kept with the user. */
	private Object getCarWashCode(JSONObject params) throws Exception
	{
		if (!member(params))
		{
			return Backend.fail("A wash code needs an active membership.");
		}
		if (program(params) == null)
		{
			return Backend.fail("Please select a wash program.");
		}
		String washCode = backend.newId("");
		backend.user(params.getString("email")).append("washCodes", new JSONObject().put("washCode", washCode)
				.put("programId", params.optString("programid")).put("locationId", params.optString("locationid")).put("date", params.optString("localtime")));
		return new JSONObject().put("error", false).put("washCode", washCode).put("barcodeValue", washCode);
	}

	/** A member's wash program started on a Nayax machine. */
	private Object notifyMember(JSONObject params) throws Exception
	{
		if (!member(params))
		{
			return Backend.fail("This machine needs an active membership.");
		}
		JSONObject program = program(params);
		if (program == null || params.optString("nayaxid").isEmpty())
		{
			return Backend.fail("Unknown machine or program.");
		}
		return started(params, program.getString("programName"));
	}

	/** A pet's wash started on a Nayax machine, for a pet holding that plan. */
	private Object notifyMemberPet(JSONObject params) throws Exception
	{
		JSONObject pet = find(backend.user(params.optString("email")).optJSONArray("pets"), "petId", params.optString("petid"));
		if (pet == null || !pet.getString("planId").equals(params.optString("planid")) || params.optString("nayaxid").isEmpty())
		{
			return Backend.fail("This pet's plan does not cover this machine.");
		}
		return started(params, params.optString("programid"));
	}

	private JSONObject started(JSONObject params, String program) throws Exception
	{
		String id = backend.sharedPaths.startTransaction(new JSONObject().put("nayaxId", params.getString("nayaxid"))
				.put("email", params.optString("email")).put("program", program));
		return new JSONObject().put("error", false).put("transactionId", id);
	}

	/** Moves a subscriber to another pet plan: a new subscription of that plan. */
	private Object stripeSubscribeCustomerUpdate(JSONObject params) throws Exception
	{
		if (!backend.isPaid())
		{
			return SharedPaths.declined();
		}
		JSONObject user = backend.user(params.optString("email"));
		if (!user.has("stripeSubscriptions") || find(backend.data.getJSONArray("petWashPlans"), "planId", params.optString("planid")) == null)
		{
			return Backend.fail("There is no subscription to change to this plan.");
		}
		String subscriptionId = backend.newId("sub_");
		user.append("stripeSubscriptions", new JSONObject().put("id", subscriptionId).put("planId", params.optString("planid"))
				.put("locationId", params.optString("locationid")).put("source", params.optString("source")));
		return new JSONObject().put("error", false).put("stripeSubscriptionId", subscriptionId);
	}

	private Object saveSubscriptionDetailsUpdate(JSONObject params) throws Exception
	{
		JSONObject user = backend.user(params.optString("email"));
		JSONObject subscription = SharedPaths.subscription(user, params.optString("planid"), null);
		if (subscription == null)
		{
			return Backend.fail("Unknown subscription");
		}
		return SharedPaths.keepSubscription(user, Backend.copy(params).put("stripesubscriptionid", subscription.getString("id")));
	}

	/** A new pet (no pet id) or a pet's new plan, on a paid subscription of that plan. */
	private Object savePetPlan(JSONObject params) throws Exception
	{
		JSONObject user = backend.user(params.optString("email"));
		String subscriptionId = params.optString("stripesubscriptionid");
		JSONObject subscription = SharedPaths.subscription(user, params.optString("planid"), subscriptionId.isEmpty() ? null : subscriptionId);
		if (subscription == null || find(backend.data.getJSONArray("petWashPlans"), "planId", params.optString("planid")) == null)
		{
			return Backend.fail("Unknown subscription");
		}
		JSONObject pet = find(user.optJSONArray("pets"), "petId", params.optString("petid"));
		if (params.optString("petid").isEmpty())
		{
			pet = new JSONObject().put("petId", backend.newId("PET"));
			user.append("pets", pet);
		}
		else if (pet == null)
		{
			return Backend.fail("Unknown pet");
		}
		pet.put("planId", params.getString("planid")).put("planName", params.optString("planname"))
				.put("discount", params.opt("discount")).put("stripeSubscriptionId", subscription.getString("id"));
		return new JSONObject().put("error", false).put("petId", pet.getString("petId"));
	}
}
