/*
 * Lets a user pick or enter a payment card and move an existing pet wash membership onto the plan
 * chosen on the previous screen. onViewCreated reads the plan id, name and price from the argument
 * map and wires up the card widget and buttons. refreshView picks the card label and whether
 * Register is enabled, checking in turn the widget's card, the card cached in AppManager, then the
 * saved sources of the Stripe customer. Register turns a card into a Stripe token, or uses a saved
 * source id, and posts it to the subscribe web service; success runs processSuccessfulPayment.
 * onStart asks the activity for the Stripe customer, and the receiver refreshes the view when it
 * arrives.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetWashMemberClubUpdateBillingStripeFragment extends Fragment {
	/**
	 * Set on attach and cleared in onDetach. The keyboard manager, Stripe client and dialogs are
	 * built from it, so they need the fragment to still be attached.
	 */
	Context context;
	FrameLayout frameLayout;
	/**
	 * A new receiver is made in each onStart and unregistered in onStop. The pairing matters
	 * because unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	BroadcastReceiver broadcastReceiver;
	TextView cardName;
	ImageView selectPaymentMethodButton;
	Button registerButton;
	RelativeLayout stripeCardInputWidgetContainer;
	CardInputWidget stripeCardInputWidget;
	TextView stripeCardInputCompleteButton;
	
	/**
	 * The platform may call either onAttach overload, or both, depending on API level. Each one
	 * only stores the context, so running both leaves the same value.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onAttach(Context)...");
		this.onAttachToContext(context);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onAttach(Activity)...");
		this.onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
		Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onCreateView...");
		return layoutInflater.inflate(R.layout.fragment_pet_wash_member_club_update_billing_stripe, parent, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onViewCreated...");
		
		// getArguments must be non-null and must hold this map. It is final so the Back listener
		// can capture it and hand the whole map back to the plan screen, which keeps the user's
		// selections.
		final HashMap<String,String> parametersMap = ((HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));
		String planName = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_NAME");
		String planMonthlyPriceAsString = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
		final String planId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");
		
		ImageView backButton = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_update_billing_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed BACK");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity)getActivity()).displayFragment("PetWashMemberClubUpdatePlan", "", false, parametersMap);
			}
		});
		
		TextView planNameTextView = (TextView)view.findViewById(R.id.text_pet_wash_membership_plan_name);
		planNameTextView.setText(planName);
		
		// The app content JSON must contain an "app" object. If it doesn't, optJSONObject returns
		// null and the chained optString call throws.
		String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
		TextView planCostTextView = (TextView)view.findViewById(R.id.text_pet_wash_membership_plan_amount);
		// replace strips every ".00". For example, symbol "$" and price "19.00" give "$19 Per
		// Month", while "19.50" stays "$19.50 Per Month".
		planCostTextView.setText(currencySymbol+planMonthlyPriceAsString.replace(".00", "")+" Per Month");
		
		// The card label and the arrow image below both toggle the card entry panel.
		this.cardName = (TextView)view.findViewById(R.id.text_pet_wash_membership_payment_method);
		this.cardName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				toggleStripeCardInputContainer();
			}
		});
		
		this.selectPaymentMethodButton = (ImageView)view.findViewById(R.id.img_select_payment_method);
		this.selectPaymentMethodButton.setColorFilter(Color.rgb(255,255,255));
		this.selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				toggleStripeCardInputContainer();
			}
		});
		
		this.stripeCardInputWidgetContainer = (RelativeLayout)view.findViewById(R.id.stripe_card_input_widget_container);
		// The panel starts hidden and only appears through toggleStripeCardInputContainer.
		this.stripeCardInputWidgetContainer.setVisibility(View.GONE);
		
		this.stripeCardInputWidget = (CardInputWidget)view.findViewById(R.id.card_input_widget);
		// Every widget event relabels the Done button. getCard returns null until the widget holds
		// a valid card, so the label switches to "Save Card" only once all fields are complete.
		this.stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
			@Override
			public void onFocusChange(String focusField) {
				Log.i("INFO", "Stripe Focus Change on Field ["+focusField+"]");
				updateStripeCardInputCompleteButton();
			}
			
			@Override
			public void onCardComplete() {
				Log.i("INFO", "Stripe Card Number Complete");
				updateStripeCardInputCompleteButton();
			}
			
			@Override
			public void onExpirationComplete() {
				Log.i("INFO", "Stripe Expiration Date Complete");
				updateStripeCardInputCompleteButton();
			}
			
			@Override
			public void onCvcComplete() {
				Log.i("INFO", "Stripe CVC Complete");
				updateStripeCardInputCompleteButton();
			}
			
		});
		
		this.stripeCardInputCompleteButton = (TextView)view.findViewById(R.id.text_stripe_card_widget_done);
		this.stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed DONE for Payment Method");
				InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// The window token comes from the focused view, so the keyboard is hidden only
				// when the activity exists and something has focus.
				if ((getActivity() != null) && (getActivity().getCurrentFocus() != null)) {
					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				}
				stripeCardInputWidgetContainer.setVisibility(View.GONE);
				
				// The widget's card is copied into AppManager only when nothing is cached yet, so
				// an earlier cached card is not replaced. refreshView and Register still prefer
				// the widget's card, because they check it first.
				if ((stripeCardInputWidget.getCard() != null) && (AppManager.getInstance().creditDebitCard == null)) {
					AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
				}
				refreshView();
			}
		});
		// Sets the starting "Cancel" label in grey before any widget event fires.
		this.updateStripeCardInputCompleteButton();
		
		this.registerButton = (Button)view.findViewById(R.id.button_pet_wash_member_club_register);
		this.registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed REGISTER");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				// The button is disabled while the request runs. Each error path below calls
				// refreshView, which restores "Register" and re-enables it if a card is present.
				// On success it stays disabled.
				registerButton.setText("Processing...");
				registerButton.setEnabled(false);
				
				// A card in the widget wins over the cached card. A saved customer source is used
				// only when neither card exists.
				if ((stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null)) {
					try {
						// A Stripe client is built on each tap with the publishable key from
						// AppManager. createToken reports back through the callback, and only the
						// token id, never the card details, is sent on to subscribeCustomerUpdate.
						Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
						Card card = ((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard);
						stripe.createToken(card,
								new TokenCallback() {
									@Override
									public void onSuccess(Token token) {
										String tokenId = token.getId();
										Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID ["+tokenId+"]");
										// Submit the Subscription...
										subscribeCustomerUpdate(tokenId, planId);
									}
									@Override
									public void onError(Exception error) {
										displayChargeProcessingError("The following error occurred when processing your payment: "+error.getLocalizedMessage()+". Please try again or contact support if the error continues.");
										refreshView();
									}
								});
					}
					catch (Exception error) {
						displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
						refreshView();
					}
				}
				else if (AppManager.getInstance().stripeCustomer != null) {
					// optString gives "" when default_source is missing. In that case the loop
					// assigns each source id in turn, so the last one is used. For example,
					// sources [a, b] send "b". An empty data array leaves "" to be sent.
					String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
					if (stripeDefaultSource.isEmpty() && (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)) {
						JSONArray sourceArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
						for (int i = 0; i < sourceArray.length(); i++) {
							stripeDefaultSource = sourceArray.optJSONObject(i).optString("id");
						}
					}
					subscribeCustomerUpdate(stripeDefaultSource, planId);
				}
			}
		});
		
		// Update the view...
		this.refreshView();
	}
	
	@Override
	public void onStart() {
		Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onStart...");
		super.onStart();
		// Setup the Broadcast Receiver to Receive Updates from the Web Service Requests...
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
		this.broadcastReceiver = new PetWashMemberClubUpdateBillingStripeFragmentReceiver(this);
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
		((BaseActivity)getActivity()).stripeGetCustomer();
	}
	
	@Override
	public void onStop() {
		Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onStop...");
		super.onStop();
		// Matches the registration in onStart, so the receiver is live only while the fragment is
		// started.
		getActivity().unregisterReceiver(this.broadcastReceiver);
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onDetach...");
		super.onDetach();
		context = null;
	}
	
	/**
	 * Starts from the "nothing selected" state: a yellow "Please select a card", a disabled
	 * Register button and the disabled drawable. Each branch that finds a usable card or source
	 * then overwrites all three.
	 */
	private void refreshView() {
		Log.i("", "Refresh View...");
		boolean allInputIsComplete = false;
		String cardNameText = "Please select a card";
		int cardNameTextColor = Color.rgb(255, 255, 0);
		
		// The "styles" object must exist, or the chained optString throws. An empty result keeps
		// the bundled drawables.
		String carWashMembershipActionButtonColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
		// The one-argument getDrawable is used below Lollipop because the overload that takes a
		// theme only exists from API 21.
		Drawable actionButtonDrawable = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));
		
		if ((this.stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null)) {
			// Builds a label such as "Visa (**** 4242)" from the brand and last four digits,
			// taking them from the widget's card when there is one.
			cardNameText = ((this.stripeCardInputWidget.getCard() != null) ? (this.stripeCardInputWidget.getCard().getBrand()+" (**** "+this.stripeCardInputWidget.getCard().getLast4()+")") : (AppManager.getInstance().creditDebitCard.getBrand()+" (**** "+AppManager.getInstance().creditDebitCard.getLast4()+")"));
			allInputIsComplete = true;
			cardNameTextColor = Color.rgb(255, 255, 255);
			
			actionButtonDrawable = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));
			// The colour override applies only when the style string contains "rgb". It replaces
			// the bundled enabled drawable with a rectangle in that colour with 8dp rounded
			// corners, sized through AppManager's dp-to-pixel helper.
			if (!carWashMembershipActionButtonColorString.isEmpty() && (carWashMembershipActionButtonColorString.indexOf("rgb") >= 0)) {
				int actionButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColorString);
				GradientDrawable gradientDrawable = new GradientDrawable();
				actionButtonDrawable = gradientDrawable;
				gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				gradientDrawable.setColor(actionButtonColor);
			}
		}
		else if (AppManager.getInstance().stripeCustomer != null) {
			String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
			String stripeCardBrand = null;
			String stripeCardLastFourDigits = null;
			// The loop copies brand and last4 from each source until it reaches the one whose id
			// equals default_source. If none match, the last source's values remain. Because
			// optString yields "" and never null, any non-empty data array makes both values
			// non-null, so the branch below is taken. An empty array leaves them null and Register
			// disabled.
			if ((AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)) {
				JSONArray sourceArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
				for (int i = 0; i < sourceArray.length(); i++) {
					JSONObject source = sourceArray.optJSONObject(i);
					stripeCardBrand = source.optString("brand");
					stripeCardLastFourDigits = source.optString("last4");
					if ((source.optString("id") != null) && source.optString("id").equals(stripeDefaultSource)) {
						break;
					}
				}
				if ((stripeCardBrand != null) && (stripeCardLastFourDigits != null)) {
					cardNameText = stripeCardBrand+" (**** "+stripeCardLastFourDigits+")";
					allInputIsComplete = true;
					cardNameTextColor = Color.rgb(255, 255, 255);
					
					actionButtonDrawable = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));
					if (!carWashMembershipActionButtonColorString.isEmpty() && (carWashMembershipActionButtonColorString.indexOf("rgb") >= 0)) {
						int actionButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColorString);
						GradientDrawable gradientDrawable = new GradientDrawable();
						actionButtonDrawable = gradientDrawable;
						gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
						gradientDrawable.setShape(GradientDrawable.RECTANGLE);
						gradientDrawable.setColor(actionButtonColor);
					}
				}
			}
		}
		
		// Update the Card Name TextView...
		this.cardName.setText(cardNameText);
		this.cardName.setTextColor(cardNameTextColor);
		// Enable/Disable the Register Button based on whether all input is entered...
		String registerButtonText = "Register";
		// Register is enabled exactly when a widget card, a cached card or a usable saved source
		// was found.
		boolean registerButtonEnabled = allInputIsComplete;
		this.registerButton.setText(registerButtonText);
		this.registerButton.setEnabled(registerButtonEnabled);
		this.registerButton.setBackground(actionButtonDrawable);
	}
	
	private void toggleStripeCardInputContainer() {
		// Any visibility other than GONE, including INVISIBLE, is treated as shown and flips to
		// GONE. The refresh afterwards keeps the label and button in step.
		int targetVisibility = ((this.stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
		this.stripeCardInputWidgetContainer.setVisibility(targetVisibility);
		this.refreshView();
	}
	
	private void updateStripeCardInputCompleteButton() {
		// Red "Save Card" when the widget holds a valid card, otherwise grey "Cancel". Both labels
		// lead to the same Done handler, which hides the panel.
		String completeButtonText = ((stripeCardInputWidget.getCard() != null) ? "Save Card" : "Cancel");
		int completeButtonTextColor = ((stripeCardInputWidget.getCard() != null) ? Color.rgb(170,0,0) : Color.rgb(150,150,150));
		this.stripeCardInputCompleteButton.setText(completeButtonText);
		this.stripeCardInputCompleteButton.setTextColor(completeButtonTextColor);
	}
	
	private void displayChargeProcessingError(String errorMessage) {
		Log.i("INFO", "Display Charge Processing Error... Message ["+errorMessage+"]");
		// Built from the stored context, so it needs the fragment to still be attached when a late
		// network or Stripe callback arrives.
		AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(errorMessage);
		alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}
	
	private void processSuccessfulPayment() {
		Log.i("INFO", "Process Successful Payment...");
		// The button was disabled on the Register tap and is not re-enabled here, so the plan
		// cannot be submitted again from this screen.
		this.registerButton.setText("Payment Successful");
		// Only the first hyphen is removed. The first ten characters are the eight hex digits of
		// the first group plus two of the second, so the id is always ten upper-case hex
		// characters. For example, "1b4e28ba-2fa1-…" gives "1B4E28BA2F".
		String uuid = UUID.randomUUID().toString().replaceFirst("-","").substring(0, 10).toUpperCase();
		final HashMap<String,String> parametersMap = ((HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));
		String planId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");
		String planName = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_NAME");
		// Both save requests are only queued. Their results are just logged, so the success dialog
		// appears whatever they return.
		this.saveSubscriptionOrderDetailsUpdate(uuid, planId);
		this.savePetPlan();
		try {
			JSONObject oneSignalTags = new JSONObject();
			// The OneSignal tag and the SharedPreferences flag stored below both record "Y" for an
			// active subscription.
			oneSignalTags.put("activeSubscription", "Y");
			OneSignal.sendTags(oneSignalTags);
		}
		catch (JSONException e) {
			Log.e("ERROR", "Exception ["+e.getClass().getSimpleName()+"] Occurred... Message ["+e.getMessage()+"]");
		}
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putString("com.albetec.SuperWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
		// commit writes synchronously on this thread, unlike apply.
		sharedPreferencesEditor.commit();
		AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setTitle("Update Complete!");
		alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to "+planName+". Your order ID is "+uuid+".");
		alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Moving on to the summary waits for the user to close the dialog.
						displayNextView();
					}
				});
		alertDialog.show();
	}
	
	/**
	 * Passes a null parameter map, so the summary screen gets none of this screen's plan
	 * selections.
	 */
	public void displayNextView() {
		Log.i("INFO", "Display Next View...");
		((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
	}
	
	/**
	 * stripeSourceToken is either a fresh token id or a saved source id. Email and location come
	 * from SharedPreferences and default to "" when absent. The reply must carry a boolean
	 * "error"; without it getBoolean throws and the generic message is shown.
	 */
	private void subscribeCustomerUpdate(String stripeSourceToken, String subscriptionPlanId) {
		Log.i("INFO", "Subscribe Customer Update... Token ID ["+stripeSourceToken+"], Subscription Plan ID ["+subscriptionPlanId+"]");
		String applicationId = "YOUR_APP_ID";
		String webServiceUrl = "https://www.appservices.example/ws/mobile/stripesubscribecustomerupdate.php";
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
		final Map<String,String> postParameters = new HashMap<String,String>();
		postParameters.put("appid", applicationId);
		postParameters.put("email", emailAddress);
		postParameters.put("source", stripeSourceToken);
		postParameters.put("planid", subscriptionPlanId);
		postParameters.put("locationid", locationId);
		Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Subscribe Customer) = ["+response.toString()+"]");
				try {
					// When "error" is true, "errorMessage" is shown as is. If that key is missing,
					// getString throws into the catch below.
					if (response.getBoolean("error")) {
						String errorMessage = response.getString("errorMessage");
						displayChargeProcessingError(errorMessage);
						refreshView();
					}
					else {
						processSuccessfulPayment();
					}
				}
				catch (JSONException e) {
					Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message ["+e.getMessage()+"]");
					displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
					refreshView();
				}
			}
		};
		Response.ErrorListener webServiceResponseErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// networkResponse is null when no response was received (e.g. no connection or timeout)
				String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
				// Decodes the error body with the platform default charset.
				String rawData = ((error.networkResponse != null) && (error.networkResponse.data != null)) ? new String(error.networkResponse.data) : "";
				Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message ["+error.getMessage()+"], Network Response Status Code ["+statusCode+"], Raw Data ["+rawData+"]");
				displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
				refreshView();
			}
		};
		// Because a JSON body is passed, this JsonObjectRequest constructor sends a POST.
		JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceUrl,
				new JSONObject(postParameters),
				webServiceResponseListener,
				webServiceResponseErrorListener);
		// Prevent Caching...
		webServiceRequest.setShouldCache(false);
		// Prevent Timeout...
		int socketTimeout = 0;
		// DefaultRetryPolicy keeps retrying while its retry count is at most the maximum. With -1,
		// even the first retry check fails, so the subscribe request is sent once and any failure
		// goes straight to the error listener.
		int maximumNumberOfRemainingRetries = -1;
		float retryBackOffMultiplier = 1f;
		RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, maximumNumberOfRemainingRetries, retryBackOffMultiplier);
		webServiceRequest.setRetryPolicy(retryPolicy);
		// Add Request to Request Queue...
		AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
		Log.i("INFO", "Invoked Web Service at URL ["+webServiceUrl+"], Post Parameters ["+postParameters.toString()+"]");
}
	
	/**
	 * Records the generated order id against the plan and location with discount "N". It is called
	 * only after a successful subscribe, and its outcome never reaches the user.
	 */
	private void saveSubscriptionOrderDetailsUpdate(String orderReferenceId, String subscriptionPlanId) {
		Log.i("INFO", "Save Subscription Order Details Update... Order Reference ID ["+orderReferenceId+"], Subscription Plan ID ["+subscriptionPlanId+"]");
		String applicationId = "YOUR_APP_ID";
		String webServiceUrl = "https://www.appservices.example/ws/mobile/savesubscriptiondetailsupdate.php";
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
		final Map<String,String> postParameters = new HashMap<String,String>();
		postParameters.put("appid", applicationId);
		postParameters.put("email", emailAddress);
		postParameters.put("orderid", orderReferenceId);
		postParameters.put("planid", subscriptionPlanId);
		postParameters.put("locationid", locationId);
		postParameters.put("discount", "N");
		Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Save Subscription Order Details) = ["+response.toString()+"]");
			}
		};
		Response.ErrorListener webServiceResponseErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message ["+error.getMessage()+"]");
			}
		};
		JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceUrl,
				new JSONObject(postParameters),
				webServiceResponseListener,
				webServiceResponseErrorListener);
		// Prevent Caching...
		webServiceRequest.setShouldCache(false);
		// Prevent Timeout...
		int socketTimeout = 0;
		// The same retry settings as the subscribe request: a single attempt, with failures only
		// logged.
		int maximumNumberOfRemainingRetries = -1;
		float retryBackOffMultiplier = 1f;
		RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, maximumNumberOfRemainingRetries, retryBackOffMultiplier);
		webServiceRequest.setRetryPolicy(retryPolicy);
		// Add Request to Request Queue...
		AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
		Log.i("INFO", "Invoked Web Service at URL ["+webServiceUrl+"], Post Parameters ["+postParameters.toString()+"]");
	}
	
	/**
	 * Reads the plan and pet id from the same argument map as onViewCreated, so that map must
	 * still be in the arguments. The result is only logged.
	 */
	private void savePetPlan() {
		Log.i("INFO", "Save Vehicle Plan");
		String applicationId = "YOUR_APP_ID";
		String webServiceUrl = "https://www.appservices.example/ws/mobile/savepetplan.php";
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
		final Map<String,String> postParameters = new HashMap<String,String>();
		final HashMap<String,String> parametersMap = ((HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));
		String planId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");
		String planName = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_NAME");
		// The pet id is sent exactly as the previous screen put it in the map.
		String petId = parametersMap.get("com.albetec.SuperWash.KEY_PET_ID");
		postParameters.put("appid", applicationId);
		postParameters.put("email", emailAddress);
		postParameters.put("planid", planId);
		postParameters.put("planname", planName);
		postParameters.put("petid", petId);
		postParameters.put("discount", "N");
		Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Save Pet Plan) = ["+response.toString()+"]");
			}
		};
		Response.ErrorListener webServiceResponseErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Save Pet Plan)... Error Message ["+error.getMessage()+"]");
			}
		};
		JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceUrl,
				new JSONObject(postParameters),
				webServiceResponseListener,
				webServiceResponseErrorListener);
		// Prevent Caching...
		webServiceRequest.setShouldCache(false);
		// Prevent Timeout...
		int socketTimeout = 0;
		// The same single-attempt retry settings as the other two requests.
		int maximumNumberOfRemainingRetries = -1;
		float retryBackOffMultiplier = 1f;
		RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, maximumNumberOfRemainingRetries, retryBackOffMultiplier);
		webServiceRequest.setRetryPolicy(retryPolicy);
		// Add Request to Request Queue...
		AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
		Log.i("INFO", "Invoked Web Service at URL ["+webServiceUrl+"], Post Parameters ["+postParameters.toString()+"]");
	}
	
	/**
	 * Refreshes the owning fragment when the Stripe customer broadcast arrives. That broadcast
	 * typically means AppManager now holds the customer whose saved sources refreshView reads.
	 */
	public class PetWashMemberClubUpdateBillingStripeFragmentReceiver extends BroadcastReceiver {
		private PetWashMemberClubUpdateBillingStripeFragment fragment = null;
		
		public PetWashMemberClubUpdateBillingStripeFragmentReceiver(PetWashMemberClubUpdateBillingStripeFragment fragment) {
			super();
			this.fragment = fragment;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "PetWashMemberClubUpdateBillingStripeFragmentReceiver Got Intent Action ["+intent.getAction()+"]");
			// The intent filter registered in onStart already limits delivery to this action; the
			// check keeps any other action from refreshing the view.
			if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
				fragment.refreshView();
			}
		}
	}

}
