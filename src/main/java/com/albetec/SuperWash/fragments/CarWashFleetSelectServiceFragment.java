/*
 * Shows the fleet car wash services offered at one location and sends the user on to the next step
 * once a service is picked. onViewCreated loads a background image (blurred unless turned off) and
 * a logo with Picasso, shows the location name from the argument map, and starts a Volley GET for
 * the service list. The response listener stores the array in jsonCarWashServices, and
 * refreshCarWashServices turns it into CarWashFleetServiceItem objects and binds them through
 * CarWashFleetServiceItemArrayAdapter. A row click, or the automatic pick when only one service is
 * returned, writes the chosen values into the HashMap read from the arguments under
 * BUNDLE_PARAMETERS_MAP. That map is then passed to TabsActivity.displayFragment.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetSelectServiceFragment extends Fragment
{
	/**
	 * Backing list for the adapter. refreshCarWashServices clears and refills it from
	 * jsonCarWashServices, so it always mirrors the latest response.
	 */
	ArrayList<CarWashFleetServiceItem> services = new ArrayList<CarWashFleetServiceItem>();

	/**
	 * Set on attach and set back to null in onDetach. The Volley response listener checks it for
	 * null, so a response that arrives after detach is ignored.
	 */
	Context context;

	TextView infoMessage;
	ListView listView;
	FrameLayout frameLayout;

	/**
	 * Holds the last service array received. It stays null until the response listener assigns it,
	 * which always happens just before refreshCarWashServices reads it.
	 */
	JSONArray jsonCarWashServices;

	public CarWashFleetSelectServiceFragment()
	{
		// Required empty public constructor
	}
	
	/**
	 * Both attach overloads call onAttachToContext, so context is set whichever overload the
	 * platform calls.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context)
	{
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onCreateView...");
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_car_wash_fleet_select_service, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onViewCreated...");
		// A JSONException from any strict lookup (styles.viewBackgroundImageUrl or
		// carwashfleet.carWashLogoImageUrl) jumps to the catch. Everything after that point is
		// skipped, including the service request.
		try
		{
			final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
			// This ImageView is never added to the layout. It serves only as a Picasso target, so
			// that its decoded drawable can later become the frame's background.
			final ImageView imageView = new ImageView(view.getContext());
			frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_fleet_select_service_container);

			Callback callback = new Callback()
			{
				@Override
				public void onSuccess()
				{
					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
					String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
					// Blurring applies when the flag is missing or empty, or when it equals "Y".
					// Any other value uses the image as loaded.
					if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y")))
					{
						try
						{
							// Blur a quarter-size copy, then scale it back up
							Bitmap origBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
							// The bitmap is shrunk to a quarter, blurred, then scaled by 4. For
							// example, 1080x1920 becomes 270x480 and then 1080x1920 again. Because
							// the int casts truncate, a width of 1081 gives 270 and then 1080, so
							// the result can be up to 3 pixels smaller.
							int reducedWidth = (int)(origBitmap.getWidth()*0.25);
							int reducedHeight = (int)(origBitmap.getHeight()*0.25);
							Bitmap reducedBitmap = Bitmap.createScaledBitmap(origBitmap, reducedWidth, reducedHeight, false);
							Bitmap blurredBitmap = AppManager.getInstance().blurImage(reducedBitmap);
							int blurredWidth = (int)(blurredBitmap.getWidth()*4.0);
							int blurredHeight = (int)(blurredBitmap.getHeight()*4.0);
							Bitmap finalBitmap = Bitmap.createScaledBitmap(blurredBitmap, blurredWidth, blurredHeight, false);
							imageView.setImageBitmap(finalBitmap);
							frameLayout.setBackground(imageView.getDrawable());
						}
						catch (OutOfMemoryError e)
						{
							// On OutOfMemoryError the frame falls back to whatever drawable the
							// ImageView holds, which is the unblurred Picasso image unless
							// setImageBitmap had already run.
							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
							frameLayout.setBackground(imageView.getDrawable());
						}
					}
					else
						frameLayout.setBackground(imageView.getDrawable());
				}

				@Override
				public void onError()
				{
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}
			};
			// Picasso loads asynchronously, so the callback runs after the rest of onViewCreated
			// has finished.
			Picasso.with(view.getContext()).load(backgroundImageUrl).into(imageView, callback);

			String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
			ImageView logoImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
			Picasso.with(context).load(carWashLogoImageUrl).into(logoImageView);

			@SuppressWarnings("unchecked")
			HashMap<String,String> parameterHashMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
			String locationName = parameterHashMap.get("com.albetec.SuperWash.KEY_LOCATION_NAME");
			TextView locationNameTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_location_name);
			locationNameTextView.setText(locationName);

			infoMessage = (TextView)view.findViewById(R.id.text_car_wash_fleet_select_service_info_message);
			listView = (ListView)view.findViewById(R.id.listview_car_wash_fleet_services);
			// infoMessage and listView must be assigned before this call, because
			// getCarWashServicesFleet changes their visibility straight away.
			getCarWashServicesFleet();

			TextView textQuestion = (TextView)view.findViewById(R.id.text_car_wash_fleet_service_question);
			String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
			// The custom color is used only when the style value contains "rgb".
			// AppManager.getColorWithRGB turns it into an int color for both text views.
			if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0)
			{
				int membershipTextColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
				textQuestion.setTextColor(membershipTextColor);
				locationNameTextView.setTextColor(membershipTextColor);
			}

			// Create Animations
			Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
			// The left-slide animation is started on two views, so a single Animation instance
			// drives both of them.
			Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
			Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

			// Find Views
			ListView listView = (ListView)view.findViewById(R.id.listview_car_wash_fleet_services);

			// Start Animations
			logoImageView.startAnimation(slideInTopFadeInAnimation);
			locationNameTextView.startAnimation(slideInLeftFadeInAnimation);
			textQuestion.startAnimation(slideInLeftFadeInAnimation);
			listView.startAnimation(slideInBottomFadeInAnimation);
		}
		catch (JSONException e)
		{
			Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
		}
	}

	@Override
	public void onStart()
	{
		Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onStart...");
		super.onStart();
	}

	@Override
	public void onStop()
	{
		Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onStop...");
		super.onStop();
	}

	@Override
	public void onDetach()
	{
		Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onDetach...");
		super.onDetach();
		// Clearing context marks the fragment as detached for the pending Volley response
		// listener.
		context = null;
	}

	/**
	 * Rebuilds services from jsonCarWashServices, may navigate away when only one usable service
	 * exists, and then binds the list or shows an empty or error message. optString returns "" for
	 * absent keys, so every item field is non-null.
	 */
	private void refreshCarWashServices()
	{
		Log.i("INFO", "Refresh Car Wash Services...");
		try
		{
			services.clear();
			for (int i = 0; i < jsonCarWashServices.length(); i++)
			{
				// getJSONObject throws when an element is not an object. The catch then hides the
				// list and shows an error. Items parsed before that element stay in services, but
				// no adapter is set.
				JSONObject jsonObject = jsonCarWashServices.getJSONObject(i);
				String serviceId = jsonObject.optString("serviceId");
				String serviceName = jsonObject.optString("serviceName");
				String checkRestrictions = jsonObject.optString("checkRestrictions");
				String comingSoon = jsonObject.optString("comingSoon");
				String programId = jsonObject.optString("programId");
				String programName = jsonObject.optString("programName");
				String programCount = jsonObject.optString("programCount");
				String price = jsonObject.optString("price");
				String perMinute = jsonObject.optString("perMinute");
				String preAuthorizationAmount = jsonObject.optString("preAuthorizationAmount");
				String activationMethod = jsonObject.optString("activationMethod");
				String nayaxMachineId = jsonObject.optString("nayaxMachineId");
				String timeCharge = jsonObject.optString("timeCharge");
				CarWashFleetServiceItem serviceItem = new CarWashFleetServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount, price, perMinute, preAuthorizationAmount, activationMethod, nayaxMachineId, timeCharge);
				services.add(serviceItem);
			}

			// A single service is selected automatically, unless it is coming soon
			if (services.size() == 1 && !services.get(0).getComingSoon().equals("Y"))
			{
				CarWashFleetServiceItem serviceItem = services.get(0);
				String sServiceId = serviceItem.getServiceId();
				String sCheckRestrictions = serviceItem.getCheckRestrictions();
				String sProgramId = serviceItem.getProgramId();
				String sProgramName = serviceItem.getProgramName();
				String sProgramCount = serviceItem.getProgramCount();
				String sProgramPrice = serviceItem.getPrice();
				String sPerMinute = serviceItem.getPerMinute();
				String sPreAuthorizationAmount = serviceItem.getPreAuthorizationAmount();
				String sActivationMethod = serviceItem.getActivationMethod();
				String sNayaxMachineId = serviceItem.getNayaxMachineId();
				String sTimeCharge = serviceItem.getTimeCharge();

				@SuppressWarnings("unchecked")
				HashMap<String,String> parameterHashMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
				// The service id is stored before the routing branches, so every path below
				// receives it.
				parameterHashMap.put("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", sServiceId);

				// Routing order matches the row click: restrictions first, then program selection
				// when programCount exceeds 1, else the single program is passed straight on.
				// A coming-soon service stays in the list, whose row click shows the coming-soon dialog.
				// programCount must be a decimal integer string, since Integer.valueOf rejects an
				// empty value.
				if (sCheckRestrictions.equals("Y"))
					((TabsActivity)getActivity()).displayFragment("CarWashFleetRestrictions", "", false, parameterHashMap);
				else if (Integer.valueOf(sProgramCount).intValue() > 1)
					((TabsActivity)getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parameterHashMap);
				else
				{
					// Only the single-program path carries the program details and activation data
					// forward. The restrictions and program-selection fragments receive just the
					// service id.
					parameterHashMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", sProgramId);
					parameterHashMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", sProgramName);
					parameterHashMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE", sProgramPrice);
					parameterHashMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PER_MINUTE", sPerMinute);
					parameterHashMap.put("com.albetec.SuperWash.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);
					parameterHashMap.put("com.albetec.SuperWash.KEY_ACTIVATION_METHOD", sActivationMethod);
					parameterHashMap.put("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
					parameterHashMap.put("com.albetec.SuperWash.KEY_TIME_CHARGE", sTimeCharge);

					// The activation method must equal "nayax" exactly to reach the Nayax
					// fragment. Any other value, including "", goes to the wash code fragment.
					if (sActivationMethod.equals("nayax"))
						((TabsActivity)getActivity()).displayFragment("CarWashFleetNayax", "", false, parameterHashMap);
					else
						((TabsActivity)getActivity()).displayFragment("CarWashFleetWashCode", "", false, parameterHashMap);
				}
			}

			// A new adapter over the same services list is built on each refresh. It runs even
			// after an automatic navigation above.
			CarWashFleetServiceItemArrayAdapter carWashFleetServiceItemArrayAdapter = new CarWashFleetServiceItemArrayAdapter(context, R.layout.list_row_car_wash_fleet_service_item, services);
			listView.setAdapter(carWashFleetServiceItemArrayAdapter);
			carWashFleetServiceItemArrayAdapter.notifyDataSetChanged();

			// When the response array is empty, the list is hidden and the empty message replaces
			// it.
			if (services.isEmpty())
			{
				listView.setVisibility(View.GONE);
				infoMessage.setVisibility(View.VISIBLE);
				infoMessage.setText("No Services Available");
			}
		}
		catch(JSONException e)
		{
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
			// listView was made visible by the response listener before this method ran, so the
			// list must be hidden again here.
			listView.setVisibility(View.GONE);
			infoMessage.setVisibility(View.VISIBLE);
			infoMessage.setText("Error Retrieving Services");
		}
	}

	/**
	 * Shows "Loading..." with the list hidden, then queues a GET for the services at the saved
	 * location for the saved user email. The listener and error listener switch the view out of
	 * the loading state.
	 */
	private void getCarWashServicesFleet()
	{
		Log.i("INFO", "Get Car Wash Services...");
		listView.setVisibility(View.GONE);
		infoMessage.setVisibility(View.VISIBLE);
		infoMessage.setText("Loading...");

		// The location id and email come from shared preferences, and each defaults to "" when it
		// has not been saved.
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		// Uri.encode percent-escapes both values, so characters such as "@" or spaces in the email
		// keep the query string intact.
		String url = "https://www.washservices.example/ws/mobile/getcarwashservicesfleet.php?appid=YOUR_APP_ID&locationid=" + Uri.encode(sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "")) + "&email=" + Uri.encode(sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", ""));

		Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>()
			{
				@Override
				public void onResponse(JSONArray response)
				{
					Log.i("INFO", "Web Service Response (Get Car Wash Services Fleet) = [" + response.toString() + "]");
					// A response that arrives after onDetach is dropped before any view is
					// touched.
					if (context == null)
						return;
					jsonCarWashServices = response;
					listView.setVisibility(View.VISIBLE);
					infoMessage.setVisibility(View.GONE);
					refreshCarWashServices();
				}
			};

		Response.ErrorListener errorListener = new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					Log.i("INFO", "Error in Web Service Response (Get Car Wash Services Fleet)... Error Message [" + error.getMessage() + "]");
					// The list stays hidden, as set at the start of getCarWashServicesFleet. Only
					// the loading text is replaced.
					infoMessage.setText("Error Retrieving\nCar Wash Services");
				}
			};

		JsonArrayRequest jsonArrayRequest =	new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener);
		// Caching is turned off, so each visit fetches the current service list.
		jsonArrayRequest.setShouldCache(false);
		// No timeout and no retries
		jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The request goes onto the app-wide Volley queue, and its listeners run on the main
		// thread.
		AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}

	/**
	 * Binds CarWashFleetServiceItem rows. Each row's look depends on its coming-soon flag, and its
	 * click handler holds all of its routing logic. values is the fragment's services list.
	 */
	public class CarWashFleetServiceItemArrayAdapter extends ArrayAdapter<CarWashFleetServiceItem>
	{
		private final Context context;
		private final int resourceId;
		private final List<CarWashFleetServiceItem> values;

		public CarWashFleetServiceItemArrayAdapter(Context context, int resource, List<CarWashFleetServiceItem> values)
		{
			super(context, resource, values);
			this.context = context;
			this.resourceId = resource;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call, and convertView is not reused.
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(resourceId, parent, false);
			CarWashFleetServiceItem serviceItem = values.get(position);

			// These locals are final so that the click listener below can capture each row's
			// values.
			final String sServiceId = serviceItem.getServiceId();
			final String sServiceName = serviceItem.getServiceName();
			final String sCheckRestrictions = serviceItem.getCheckRestrictions();
			final String sComingSoon = serviceItem.getComingSoon();
			final String sProgramId = serviceItem.getProgramId();
			final String sProgramName = serviceItem.getProgramName();
			final String sProgramCount = serviceItem.getProgramCount();
			final String sProgramPrice = serviceItem.getPrice();
			final String sPerMinute = serviceItem.getPerMinute();
			final String sPreAuthorizationAmount = serviceItem.getPreAuthorizationAmount();
			final String sActivationMethod = serviceItem.getActivationMethod();
			final String sNayaxMachineId = serviceItem.getNayaxMachineId();
			final String sTimeCharge = serviceItem.getTimeCharge();

			Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + sServiceName + "], Check Restrictions [" + sCheckRestrictions + "], Coming Soon [" + sComingSoon + "], Program ID [" + sProgramId + "], Program Count [" + sProgramCount + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

			TextView textServiceName = (TextView)rowView.findViewById(R.id.text_car_wash_fleet_item_name);
			textServiceName.setText(sServiceName);

			ImageView chevronImageView = (ImageView)rowView.findViewById(R.id.image_car_wash_fleet_row_chevron);
			chevronImageView.setColorFilter(Color.rgb(255, 255, 255));

			// Coming-soon rows get the disabled drawable. Other rows get a rounded rectangle in
			// the styled button color when that color contains "rgb", and the default item
			// drawable otherwise.
			Drawable rowBackground = null;
			String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
			if (sComingSoon.equals("Y"))
				rowBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item_disabled);
			else
			{
				if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0)
				{
					int carWashMembershipButtonIntColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

					GradientDrawable backgroundDrawable = new GradientDrawable();
					// AppManager.getPixelValueFromDpValue turns 8dp into pixels for the current
					// screen density.
					backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); // 8dp
					backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
					backgroundDrawable.setColor(carWashMembershipButtonIntColor);
					rowBackground = backgroundDrawable;
				}
				else
					rowBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
			}

			rowView.setBackground(rowBackground);

			rowView.setOnClickListener(new View.OnClickListener()
			{
		    		@Override
		    		public void onClick(View v)
		    		{
					Log.i("INFO", "Selected Service... ID [" + sServiceId + "]");
					v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

					@SuppressWarnings("unchecked")
					HashMap<String,String> parameterHashMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
					// The service id is stored even for a coming-soon row, before the dialog is
					// shown.
					parameterHashMap.put("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", sServiceId);

					if (sComingSoon.equals("Y"))
					{
						// The dialog is built with the adapter's context, which is the fragment's
						// context at the time refreshCarWashServices created the adapter.
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle("Coming Soon!");
						alertDialog.setMessage("The \"" + sServiceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
					else if (sCheckRestrictions.equals("Y"))
						((TabsActivity)getActivity()).displayFragment("CarWashFleetRestrictions", "", false, parameterHashMap);
					else if (Integer.valueOf(sProgramCount).intValue() > 1)
						((TabsActivity)getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parameterHashMap);
					else
					{
						// These keys match the ones written by the automatic single-service path
						// in refreshCarWashServices, so later fragments receive the same data
						// either way.
						parameterHashMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", sProgramId);
						parameterHashMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", sProgramName);
						parameterHashMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE", sProgramPrice);
						parameterHashMap.put("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PER_MINUTE", sPerMinute);
						parameterHashMap.put("com.albetec.SuperWash.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);
						parameterHashMap.put("com.albetec.SuperWash.KEY_ACTIVATION_METHOD", sActivationMethod);
						parameterHashMap.put("com.albetec.SuperWash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
						parameterHashMap.put("com.albetec.SuperWash.KEY_TIME_CHARGE", sTimeCharge);

						if (sActivationMethod.equals("nayax"))
							((TabsActivity)getActivity()).displayFragment("CarWashFleetNayax", "", false, parameterHashMap);
						else
							((TabsActivity)getActivity()).displayFragment("CarWashFleetWashCode", "", false, parameterHashMap);
					}
		    		}
			});

			return rowView;
		}
	}

	/**
	 * Holds one service entry exactly as read from the JSON, with every field kept as a string.
	 * The "Y" flags and programCount are interpreted only where they are read.
	 */
	public class CarWashFleetServiceItem
	{
		private String serviceId;
		private String serviceName;
		private String checkRestrictions;
		private String comingSoon;
		private String programId;
		private String programName;
		private String programCount;
		private String price;
		private String perMinute;
		private String preAuthorizationAmount;
		private String activationMethod;
		private String nayaxMachineId;
		private String timeCharge;

		public CarWashFleetServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon, String programId, String programName, String programCount, String price, String perMinute, String preAuthorizationAmount, String activationMethod, String nayaxMachineId, String timeCharge)
		{
			this.serviceId = serviceId;
			this.serviceName = serviceName;
			this.checkRestrictions = checkRestrictions;
			this.comingSoon = comingSoon;
			this.programId = programId;
			this.programName = programName;
			this.programCount = programCount;
			this.price = price;
			this.perMinute = perMinute;
			this.preAuthorizationAmount = preAuthorizationAmount;
			this.activationMethod = activationMethod;
			this.nayaxMachineId = nayaxMachineId;
			this.timeCharge = timeCharge;
		}

		public String getServiceId() { return this.serviceId; }

		public String getServiceName() { return this.serviceName; }

		public String getCheckRestrictions() { return this.checkRestrictions; }

		public String getComingSoon() { return this.comingSoon; }

		public String getProgramId() { return this.programId; }

		public String getProgramName() { return this.programName; }

		public String getProgramCount() { return this.programCount; }

		public String getPrice() { return this.price; }

		public String getPerMinute() { return this.perMinute; }

		public String getPreAuthorizationAmount() { return this.preAuthorizationAmount; }

		public String getActivationMethod() { return this.activationMethod; }

		public String getNayaxMachineId() { return this.nayaxMachineId; }

		public String getTimeCharge() { return this.timeCharge; }
	}
}
