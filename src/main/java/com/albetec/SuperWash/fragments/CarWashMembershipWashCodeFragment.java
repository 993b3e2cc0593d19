/*
 * Shows a car wash membership's wash code, the program name and an optional barcode. Styling comes
 * from AppManager's appContent JSON, and the program and service selection comes from the fragment
 * arguments. If a wash code is already stored in shared preferences, the screen restores it and
 * its selection; otherwise it requests a new code from a web service. The response writes the
 * code, barcode and selection back to preferences so that reopening the screen reuses them, and
 * resetStoredParameters clears them once the user finishes. refreshView copies the string fields
 * into the views, onStart and onStop raise and restore window brightness around barcode display,
 * and failures offer a return to check-in or a support call.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives in the framework Fragment of the TabsActivity host and navigates through its
 * displayFragment method.
 */
public class CarWashMembershipWashCodeFragment extends Fragment
{
	/*
	Member Variables:
	*/

	Context
		context;

	/**
	 * Root container whose background receives the loaded, and usually blurred, background image.
	 */
	FrameLayout
		frameLayout;

	TextView
		programName,
		washCodeValue;

	ImageView
		barcodeImageView;

	Button
		finishedButton;

	/**
	 * sWashCode holds a placeholder until a code is restored or received; an empty sBarcodeValue
	 * means no barcode image is requested.
	 */
	String
		sWashCode,
		sBarcodeValue,
		sCarWashProgramId,
		sCarWashProgramName,
		sCarWashServiceId;
	/**
	 * Captured in onStart before any brightness change so that onStop can put the window back
	 * exactly as it was.
	 */
	float currentScreenBrightness;

	/*
	Member Methods:
	*/

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Log.i("INFO","Inside CarWashMembershipWashCodeFragment onAttach(Context)...");

		// Both overloads feed the same helper; the framework may call both on one attach, and each
		// stores the same host object.
		onAttachToContext(context);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.i("INFO","Inside CarWashMembershipWashCodeFragment onAttach(Activity)...");

		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context)
	{
		// Used for Picasso, dialogs and animations, and cleared in onDetach so that late network
		// responses can tell whether the fragment is still attached.
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i("INFO","Inside CarWashMembershipWashCodeFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO","Inside CarWashMembershipWashCodeFragment onCreateView...");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_car_wash_membership_wash_code,container,false);
	}

	@Override
	public void onViewCreated(final View view,Bundle savedInstanceState)
	{
		Log.i("INFO","Inside CarWashMembershipWashCodeFragment onViewCreated...");
		TextView instructionsText;
		String textColorValue,buttonColorValue,carWashLogoImageUrl,viewBackgroundImageUrl;
		ImageView carWashLogoImageView;
		SharedPreferences sharedPreferences;

		try
		{
			// getString throws JSONException when the key is missing, which skips every remaining
			// setup step, including the button wiring and the code request, and jumps to the catch
			// at the end.
			viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
			// This ImageView is never added to the layout; it only serves as a Picasso target so
			// that onSuccess can read the decoded bitmap from its drawable.
			final ImageView backgroundImageView = new ImageView(view.getContext());
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_wash_code_container);

			Picasso.with(view.getContext())
					.load(viewBackgroundImageUrl)
					.into(backgroundImageView, new Callback()
					{
						@Override
						public void onSuccess()
						{
							Bitmap scaledDownBitmap,blurredBitmap,scaledUpBitmap;
							String blurImageSetting;

							Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

							/*
							Set the Background Image, Blurred Unless Disabled:
							*/

							try
							{
								// optString returns an empty string when the key is absent, so
								// blurring is on by default.
								blurImageSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

								// Blur runs when the setting is empty or exactly "Y"; any other
								// value uses the image as loaded.
								if (blurImageSetting.isEmpty() || (!blurImageSetting.isEmpty() && blurImageSetting.equals("Y")))
								{
									/*
									Scale the Background Image Bitmap Down to Reduce Memory Allocation Size:
									*/

									Bitmap backgroundImageBitmap = ((BitmapDrawable)backgroundImageView.getDrawable()).getBitmap();
									// Blurs at a quarter size to cut memory and work; for example,
									// 1200x800 becomes 300x200 (one sixteenth of the pixels), then
									// scales back up by 4 to 1200x800. Odd sizes lose up to three
									// pixels, since 1201 truncates to 300 and returns as 1200.
									scaledDownBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap,(int)((double)backgroundImageBitmap.getWidth() * 0.25),(int)((double)backgroundImageBitmap.getHeight() * 0.25),false);

									/*
									Perform Blur Operation:
									*/
									blurredBitmap = AppManager.getInstance().blurImage(scaledDownBitmap);

									/*
									Scale Up the Bitmap Image:
									*/

									scaledUpBitmap = Bitmap.createScaledBitmap(blurredBitmap,(int)((double)blurredBitmap.getWidth() * 4),(int)((double)blurredBitmap.getHeight() * 4),false);

									/*
									Set the Bitmap of the ImageView:
									*/

									backgroundImageView.setImageBitmap(scaledUpBitmap);
									// Reads the drawable after setImageBitmap so the container
									// gets the scaled-up blurred bitmap rather than the original.
									frameLayout.setBackground(backgroundImageView.getDrawable());

								}

								else
								{
									/*
									Do Not Use the Blur Image and Instead Just Set the Bitmap of the Image View:
									*/

									frameLayout.setBackground(backgroundImageView.getDrawable());
								}
							}

							catch (OutOfMemoryError oe)
							{
								// OutOfMemoryError is an Error, not an Exception, so it needs its
								// own catch. If scaling or blurring failed, setImageBitmap has not
								// run yet and the view still holds the unblurred image.
								Log.e("ERROR","OutOfMemoryError Occurred... Message [" + oe.getMessage() + "]");

								/*
								Use the Non Blurred Image:
								*/

								frameLayout.setBackground(backgroundImageView.getDrawable());
							}
						}

						@Override
						public void onError()
						{
							// The background then stays whatever the layout defines.
							Log.i("INFO","Failed to Load Background Image with Picasso...");
						}
					});

			/*
			Set Car Wash Logo Image:
			*/

			carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
			carWashLogoImageView = view.findViewById(R.id.img_car_wash_membership_app_logo);

			Picasso.with(context)
					.load(carWashLogoImageUrl)
					.into(carWashLogoImageView);

			/*
			Initialize View Variables:
			*/

			programName = view.findViewById(R.id.text_car_wash_membership_program_name);

			/*
			Set Initial Wash Code and Barcode Values:
			*/

			sWashCode = ".....";
			// The first refreshView shows these unless stored values replace them; the empty
			// barcode keeps the barcode image from loading.
			sBarcodeValue = "";

            /*
            Initialize Arguments:
            */

			HashMap<String,String> bundleParameters = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

			if (bundleParameters != null)
			{
				sCarWashServiceId = bundleParameters.get("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID");
				sCarWashProgramId = bundleParameters.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");
				sCarWashProgramName = bundleParameters.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");
			}

			/*
			Get Reference to the Shared Preferences:
			*/

			sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);

			/*
			Determine if a Wash Code is Already Stored. If So, Display it.
			*/

			String washCode = sharedPreferences.getString("com.albetec.SuperWash.KEY_WASH_CODE","");
			String washBarcode = sharedPreferences.getString("com.albetec.SuperWash.KEY_WASH_BARCODE","");
			String selectedServiceId = sharedPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID","");
			String selectedProgramId = sharedPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID","");
			String selectedProgramName = sharedPreferences.getString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME","");

			// A stored code takes priority, so the screen shows the earlier code and selection
			// even when the arguments name a different program.
			if (!washCode.isEmpty())
			{
				Log.i("INFO","Restoring Wash Code View... Wash Code [" + washCode + "], Program ID [" + selectedProgramId + "], Program Name [" + selectedProgramName + "]");

				sWashCode = washCode;
				sBarcodeValue = washBarcode;
				sCarWashServiceId = selectedServiceId;
				sCarWashProgramId = selectedProgramId;
				sCarWashProgramName = selectedProgramName;
			}

			/*
			Initialize View Variables:
			 */

			washCodeValue = view.findViewById(R.id.text_car_wash_membership_wash_code);
			barcodeImageView = view.findViewById(R.id.img_car_wash_membership_barcode);
			finishedButton = view.findViewById(R.id.button_car_wash_membership_finished);

			/*
			Configure the Finish Button with an onClickListener:
			 */

			finishedButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i("INFO","Pressed FINISHED...");
					v.playSoundEffect(SoundEffectConstants.CLICK);

					// Vacuum skips the confirmation and clears state immediately; every other
					// program asks first.
					if (sCarWashProgramId.equals("vacuum"))
					{
						resetStoredParameters();
						((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn","",false,null);
					}

					/*
					Notify the User with an Alert Dialog:
					 */

					else
					{
						AlertDialog confirmationAlert;
						AlertDialog.Builder confirmationAlertBuilder;

						confirmationAlertBuilder = new AlertDialog.Builder(context);
						confirmationAlert = confirmationAlertBuilder.create();
						confirmationAlert.setTitle("Finished Your Wash?");
						// The dialog is created before the buttons are attached; "No" only
						// dismisses, keeping the code on screen and in preferences.
						confirmationAlert.setMessage("Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.");

						/*
						Attach a Handler for the Negative Button:
						*/

						confirmationAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int which)
							{
								dialog.dismiss();
							}
						});

						/*
						Attach a Handler for the Positive Button:
						 */

						confirmationAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int which)
							{
								dialog.dismiss();

								/*
								Return to the Check-In Page:
								 */

								resetStoredParameters();
								((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn","",false,null);

							}
						});

						confirmationAlert.show();
					}
				}
			});

			/*
			Refresh the View:
			 */

			refreshView();

			/*
			Only Lookup the Wash Code When We Cannot Get it from Shared Preferences.
			 */

			if (washCode.isEmpty())
			{
				// Asynchronous: the method only queues the request, and the results arrive later
				// in the Volley listeners.
				getCarWashCode(sCarWashProgramId, sCarWashServiceId);
			}

			/*
			Get the Text Views:
			 */

			TextView thankYouText = view.findViewById(R.id.text_car_wash_membership_thank_you);
			instructionsText = view.findViewById(R.id.text_car_wash_membership_instructions);

			/*
			Set Text Color if Specified:
			 */

			textColorValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
			buttonColorValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

			// Colors apply only when the value contains "rgb"; AppManager.getColorWithRGB turns
			// that string into a color int. Otherwise the layout's colors stay.
			if ((!textColorValue.isEmpty()) && (textColorValue.indexOf("rgb") >= 0))
			{
				int textColor;

				textColor = AppManager.getInstance().getColorWithRGB(textColorValue);
				thankYouText.setTextColor(textColor);
				programName.setTextColor(textColor);
				instructionsText.setTextColor(textColor);
				washCodeValue.setTextColor(textColor);
			}

			if ((!buttonColorValue.isEmpty()) && (buttonColorValue.indexOf("rgb") >= 0))
			{
				int buttonColor;
				GradientDrawable drawable;

				drawable = new GradientDrawable();
				// The 8dp radius is converted to pixels so the corners look the same on screens of
				// any density.
				drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				drawable.setShape(GradientDrawable.RECTANGLE);

				buttonColor = AppManager.getInstance().getColorWithRGB(buttonColorValue);
				drawable.setColor(buttonColor);
				finishedButton.setBackground(drawable);
			}

			/*
			Configure the Slide In Animations:
			 */

			Animation slideInFromTopAnimation = AnimationUtils.loadAnimation(context,R.anim.slide_in_top_fade_in);
			Animation slideInFromLeftAnimation = AnimationUtils.loadAnimation(context,R.anim.slide_in_left_fade_in);
			Animation slideInFromBottomAnimation = AnimationUtils.loadAnimation(context,R.anim.slide_in_bottom_fade_in);

			carWashLogoImageView.startAnimation(slideInFromTopAnimation);
			thankYouText.startAnimation(slideInFromLeftAnimation);
			programName.startAnimation(slideInFromLeftAnimation);
			instructionsText.startAnimation(slideInFromLeftAnimation);
			finishedButton.startAnimation(slideInFromBottomAnimation);
		}

		/*
		Log Events:
		 */

		catch (JSONException jsonException)
		{
			// Reached from any failing getString or getJSONObject above; only the steps before the
			// failure have taken effect.
			Log.e("ERROR","Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
		}
	}


	@Override
	public void onStart()
	{
		Log.i("INFO","Inside CarWashMembershipWashCodeFragment onStart...");
		String displayBarcode;

		super.onStart();

		/*
		Adjust the Screen Brightness to Maximum if Displaying the Barcode:
		 */

		WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
		// Read before the override; a negative value here means no override, and writing it back
		// restores system control.
		currentScreenBrightness = attributes.screenBrightness;

		displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

		if ((!displayBarcode.isEmpty()) && (displayBarcode.equals("Y")))
		{
			// 1.0F is full brightness, set only when barcode display is enabled.
			attributes.screenBrightness = 1.0F;
			getActivity().getWindow().setAttributes(attributes);
		}
	}

	@Override
	public void onStop()
	{
		Log.i("INFO","Inside CarWashMembershipWashCodeFragment onStop...");
		super.onStop();

		/*
		Reset the Screen Brightness to the Default:
		 */

		WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
		// Written back even when onStart changed nothing, in which case the value is unchanged.
		attributes.screenBrightness = currentScreenBrightness;
		getActivity().getWindow().setAttributes(attributes);
	}

	@Override
	public void onDetach()
	{
		Log.i("INFO","Inside CarWashMembershipWashCodeFragment onDetach...");
		super.onDetach();

		/*
		Remove Reference to Context:
		 */

		context = null;
	}

	private void refreshView()
	{
		String displayBarcode;
		Log.i("INFO","Refresh View...");

		/*
		Set the Text Values on the TextViews:
		*/

		programName.setText(sCarWashProgramName);
		washCodeValue.setText(sWashCode);

		/*
		Set the Barcode Image if Enabled:
		 */

		displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

		// The barcode image loads only when display is enabled and a barcode value exists;
		// otherwise barcodeImageView keeps whatever it had.
		if ((!displayBarcode.isEmpty()) && (displayBarcode.equals("Y")) && (!sBarcodeValue.isEmpty()))
		{
			String barcodeImageUrl;

			// Builds a Code 39 barcode image request with fixed size and horizontal orientation,
			// passing the barcode value as the text parameter.
			barcodeImageUrl = "https://www.mobile-services.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";

			Picasso.with(context)
					.load(barcodeImageUrl)
					.into(barcodeImageView);
		}

		Log.i("INFO","Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");
	}

	private void resetStoredParameters()
	{
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;

		Log.i("INFO","Reset Stored Parameters");

		/*
		Initialize the Shared Preferences Variables:
		 */

		sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		// Keys are overwritten with empty strings rather than removed; readers get the same ""
		// either way because their default is "".
		editor.putString("com.albetec.SuperWash.KEY_WASH_CODE","");
		editor.putString("com.albetec.SuperWash.KEY_WASH_BARCODE","");
		editor.putString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID","");
		editor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID","");
		editor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME","");

		// commit writes synchronously, so the cleared values are in place before the next fragment
		// reads preferences.
		editor.commit();
	}

	private void displayWashCodeErrorAlert(String message)
	{
		AlertDialog alert;
		AlertDialog.Builder alertBuilder;
		Context currentContext;

		// The context is chosen in order: the attached context, else the activity. With neither,
		// no alert is shown.
		Log.i("INFO","Display Wash Code Error Alert [" + message + "]");

		/*
		Determine the Current Context:
		 */

		if (context != null)
		{
			currentContext = context;
		}

		else
		{
			// Falls back to the activity when the context field is cleared; with neither
			// available, the error is only logged.
			if (getActivity() == null)
			{
				return;
			}

			else
			{
				currentContext = getActivity();
			}
		}

		/*
		Alert the User about the Error and Provide a Prompt Option to Call Support:
		 */

		alertBuilder = new AlertDialog.Builder(currentContext);
		alert = alertBuilder.create();
		alert.setTitle("Oops!");
		alert.setMessage(message);

		/*
		Attach a Handler for the Negative Button:
		 */

		alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
				dialog.dismiss();
				((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
			}
		});

		/*
		Attach a Handler for the Positive Button:
		 */

		alert.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
				dialog.dismiss();
				callSupport();
			}
		});

		alert.show();
	}

	private void callSupport()
	{
		Log.i("INFO","Call Support...");

		/*
		Initiate the Support Phone Call:
		 */

		Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + "555-010-0100"));
		startActivity(phoneCallIntent);
	}

	private void getCarWashCode(String programId, String serviceId)
	{
		/*
		Local Variables:
		 */

		String requestUrl;
		JsonObjectRequest getCarWashCodeRequest;
		Response.Listener responseListener;
		Response.ErrorListener responseErrorListener;
		String userEmail;
		SharedPreferences sharedPreferences;

		Log.i("INFO","Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

		/*
		Get Reference to the Shared Preferences:
		 */

		sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		/*
		Obtain the User Email Address from the Shared Preferences:
		 */

		userEmail = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS","");

        /*
        Build the Request URL:
         */

        requestUrl = "https://www.mobile-services.example/ws/mobile/getcarwashcode.php?" +
                "appid=" + "YOUR_APP_ID" +
                "&locationid=" + sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID","") +
				"&email=" + Uri.encode(userEmail) +
                "&programid=" + programId +
                "&serviceid=" + serviceId +
                "&localtime=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        /*
        Define the Response Listener:
         */

        responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject webServiceResponse)
            {
                Log.i("INFO","Web Service Response (Get Car Wash Code) = [" + webServiceResponse.toString() + "]");

                try
                {
                    String errorMessage,washCode,barcodeValue;
                    SharedPreferences sharedPreferences;
                    SharedPreferences.Editor editor;

                    /*
                    Check for an Error in the Response:
                     */

                    if (webServiceResponse.getBoolean("error"))
                    {
                        errorMessage = webServiceResponse.getString("errorMessage");
                        // A server-side error leaves preferences untouched, so reopening the
                        // screen retries the request.
                        displayWashCodeErrorAlert(errorMessage);
                    }

					/*
					Process the Response:
					 */

					else
					{
						/*
						Get the Wash Code and Barcode Value:
						 */

						washCode = webServiceResponse.getString("washCode");
						// Both keys are required; if either is missing, nothing is shown or
						// stored.
						barcodeValue = webServiceResponse.getString("barcodeValue");

						/*
						Update the View with the Wash Code and Barcode Value:
						 */

						if (getActivity() != null)
						{
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
									sWashCode = washCode;
									sBarcodeValue = barcodeValue;
									refreshView();
								}
							});
						}

						else
						{
							Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
							sWashCode = washCode;
							sBarcodeValue = barcodeValue;
							if (context != null)
							{
								refreshView();
							}
						}

						/*
						Store the Values in the Shared Preferences:
						 */

						sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						editor = sharedPreferences.edit();
						editor.putString("com.albetec.SuperWash.KEY_WASH_CODE", washCode);
						editor.putString("com.albetec.SuperWash.KEY_WASH_BARCODE", barcodeValue);
						// Saves the selection as it stands in the fields, which may have come from
						// the arguments or from earlier preferences.
						editor.putString("com.albetec.SuperWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
						editor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
						editor.putString("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);

						/*
						Increment the Yelp Review Prompt Interaction Count, Except for Vacuum:
						 */

						if (!sCarWashProgramId.equals("vacuum"))
						{
							int interactionCount;

							interactionCount = sharedPreferences.getInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT",0);
							interactionCount++;
							editor.putInt("com.albetec.SuperWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT",interactionCount);
						}

						// Commits the code, selection and counter together in a single write.
						editor.commit();
					}
                }

                catch (JSONException je)
                {
                    Log.e("ERROR","Exception Occurred... Message [" + je.getMessage() + "]");
                }
            }
        };

        /*
        Define the Response Error Listener:
         */

        responseErrorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
				Log.i("INFO","Error in Web Service Response (Get Car Wash Code)... Error Message [" + volleyError.getMessage() + "]");
				// A transport failure, such as no connection or a bad HTTP status, gets this fixed
				// message and changes no stored values.
				displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        getCarWashCodeRequest = new JsonObjectRequest(requestUrl, null, responseListener, responseErrorListener);
        // Caching is off so that each request reaches the server and returns a newly issued code.
        getCarWashCodeRequest.setShouldCache(false);
        getCarWashCodeRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide request queue; this method returns before any response arrives.
        AppManager.getInstance().httpRequestQueue.add(getCarWashCodeRequest);

        Log.i("INFO","Invoked Web Service at URL [" + requestUrl + "]");
	}
}
