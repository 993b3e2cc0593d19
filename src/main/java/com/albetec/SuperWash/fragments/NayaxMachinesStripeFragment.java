/*
 * Shows a list of payment machines read from the shared app content and lets a signed-in user pick
 * one machine and a card. It then asks a web service to start a purchase on that machine and
 * reports the outcome in a modal dialog. onViewCreated wires the views once, and onStart registers
 * a broadcast receiver and requests the Stripe customer, whose arrival triggers refreshView.
 * refreshView rebuilds the machine list and the card label from the card widget, the card stored
 * on AppManager or the customer's default source, and from those enables the activate button.
 * Pressing it runs notifyNayax, which opens the status dialog, posts the purchase and, given a
 * transaction id, starts a Timer whose polls feed processTransactionStatusUpdate until a final
 * step arrives or the deadline passes.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.view.CardInputWidget;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists Nayax machines from app content and lets the user choose one and a card. It activates the
 * machine through a web service, then polls the transaction status until a final step arrives or
 * five minutes have passed.
 */
public class NayaxMachinesStripeFragment extends Fragment {
	/**
	 * Created anew in each onStart and unregistered in onStop, so registrations stay paired across
	 * stop and start cycles.
	 */
	BroadcastReceiver broadcastReceiver = null;
	/**
	 * Set on attach and cleared in onDetach; the keyboard hiding in the card Done handler, the
	 * dialog builder and the list adapter read it.
	 */
	Context context;
	/**
	 * Cleared and refilled by each refreshView; every adapter built there wraps this same list
	 * object.
	 */
	ArrayList<NayaxMachine> nayaxMachines = new ArrayList<NayaxMachine>();
	FrameLayout frameLayout;
	ListView listView;
	Button activateMachineButton;
	Button closeDialogButton;
	ImageView selectPaymentMethodButton;
	TextView cardName;
	TextView transactionStatus;
	ProgressBar progressBar;
	CardInputWidget stripeCardInputWidget;
	RelativeLayout stripeCardInputWidgetContainer;
	TextView stripeCardInputCompleteButton;
	/**
	 * An empty string means no machine is chosen, and refreshView keeps the activate button
	 * disabled while it is empty. A row click sets it, and it is sent as nayaxid in the purchase
	 * request.
	 */
	String selectedNayaxMachineId = "";
	/**
	 * Filled from the purchase response and sent as the id parameter by every status poll.
	 */
	String nayaxTransactionId = "";
	/**
	 * Non-null only while polling is active. The UI-thread callbacks check it so that status
	 * answers or deadline work arriving after polling stopped change nothing.
	 */
	Timer timer;
	/**
	 * Measured on SystemClock.elapsedRealtime, so changes to the wall clock do not move it;
	 * setupStatusCheckTimer sets it 300000 ms (five minutes) ahead.
	 */
	long statusCheckDeadline;

	/**
	 * Both attach overloads feed onAttachToContext, so the context field is set whichever one the
	 * platform calls.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Log.i("INFO", "Inside NayaxMachinesStripeFragment onAttach(Context)...");
		
		onAttachToContext(context);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.i("INFO", "Inside NayaxMachinesStripeFragment onAttach(Activity)...");
		
		onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("INFO", "Inside NayaxMachinesStripeFragment onCreate...");
	}

    /**
     * Inflates without attaching to the container, as the framework adds the returned view itself;
     * the views inside are looked up in onViewCreated.
     */
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.i("INFO", "Inside NayaxMachinesStripeFragment onCreateView...");
		
        return inflater.inflate(R.layout.fragment_nayax_machines_stripe, container, false);
    }

	/**
	 * Runs once per view creation. For signed-out users it hands off to the account screen and
	 * returns before any view field is looked up; onStart checks the same preference before
	 * calling refreshView, which uses those fields.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside NayaxMachinesStripeFragment onViewCreated...");

		try {
			final ImageView backgroundImage;
			final AppManager appManager = AppManager.getInstance();
			SharedPreferences preferences = appManager.getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			final boolean userLoggedIn = preferences.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);
			
			// Show account overview if user is not logged in
			final String fragmentId = getArguments().getString("FRAGMENT_ID");
			// The arguments that opened this fragment are read first so they can be handed on to
			// the account screen when the user is signed out.
			final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
			// The map holds only strings, so the back-button flag is stored as "Y" or "N"; the
			// other entries are the texts the account overview and sign-up screens display.
			if (userLoggedIn == false) {
				Map<String,String> customKeyValues = new HashMap<String,String>();
	        	customKeyValues.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
	        	customKeyValues.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
	        	customKeyValues.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == true ? "Y" : "N"));
				customKeyValues.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "In-App Payments");
				customKeyValues.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
				customKeyValues.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
				customKeyValues.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so\nyour account can be secured.");
				customKeyValues.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
				((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, customKeyValues);
				return;
			}			
			
			// Setup Background Image
			final String backgroundImageUrl = appManager.appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
			// Picasso loads asynchronously into this off-screen ImageView; only its drawable is
			// used, copied onto the container's background in onSuccess.
			backgroundImage = new ImageView(view.getContext());
			frameLayout = (FrameLayout)view.findViewById(R.id.fragment_nayax_machines_stripe_container);
			Picasso.with(view.getContext())
				.load(backgroundImageUrl)
				.into(backgroundImage, new Callback() {
					@Override
					public void onSuccess() {
						Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

						// Determine whether to use standard or blurred image as background
						String viewBackgroundImageBlur = appManager.appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
						// The blurred background is used when the setting is absent or empty or is
						// "Y"; any other value shows the image unchanged.
						if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
							try {
								Bitmap bitmap;
								int newWidth;
								int newHeight;
								
								// Shrinks to a quarter before blurring and scales back up by four.
								// A 1080x1920 image becomes 270x480 (one sixteenth of the pixels),
								// then 1080x1920 again; the int casts truncate, so 1081 wide gives
								// 270 and returns as 1080.
								bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
								newWidth = (int)(bitmap.getWidth() * 0.25);
								newHeight = (int)(bitmap.getHeight() * 0.25);
								bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);	
								Bitmap blurredBitmap = appManager.blurImage(bitmap);
								
								newWidth = (int)(blurredBitmap.getWidth() * 4.0);
								newHeight = (int)(blurredBitmap.getHeight() * 4.0);
								blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, newWidth, newHeight, false);
								backgroundImage.setImageBitmap(blurredBitmap);
							}
							catch (OutOfMemoryError e) {
								// setImageBitmap is the last step of the try, so here the
								// ImageView still holds the unblurred image, and that is what
								// becomes the background.
								Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
								frameLayout.setBackground(backgroundImage.getDrawable());
								return;
							}
							
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
						else {
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
					}
					
					@Override
					public void onError() {
						// The container keeps whatever background its layout gives it.
						Log.i("INFO", "Failed to Load Background Image with Picasso...");
					}
				});
			
			// Setup Back Button
			ImageView backButton = (ImageView)view.findViewById(R.id.img_nayax_machines_back_button);
			// Always returns to the More screen without a back button, however this fragment was
			// opened.
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed BACK");
					
					view.playSoundEffect(SoundEffectConstants.CLICK);
					
					((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
				}
			});
			// Reads the same INCLUDE_BACK_BUTTON argument as above.
			if (getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true) {
				backButton.setVisibility(View.VISIBLE);
			}
			else {
				backButton.setVisibility(View.GONE);
			}
			
			// Setup Select Payment Method
			cardName = (TextView)view.findViewById(R.id.text_nayax_machines_stripe_payment_method);
			// The card label and the icon beside it both toggle the card entry panel.
			cardName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
					
					view.playSoundEffect(SoundEffectConstants.CLICK);
					
					toggleStripeCardInputContainer();
				}
			});
			selectPaymentMethodButton = (ImageView)view.findViewById(R.id.img_select_payment_method);
			// Tints the icon white to match the card label's white text once a card is known.
			selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
			selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
					
					view.playSoundEffect(SoundEffectConstants.CLICK);
					
					toggleStripeCardInputContainer();
				}
			});
			
			// Setup Stripe Card Input Container/Widget
			stripeCardInputWidgetContainer = (RelativeLayout)view.findViewById(R.id.stripe_card_input_widget_container);
			// Hidden until one of the payment method controls toggles it.
			stripeCardInputWidgetContainer.setVisibility(View.GONE);
			stripeCardInputWidget = (CardInputWidget)view.findViewById(R.id.card_input_widget);
			// Each field event relabels the Done button, so it reads Save Card only once getCard()
			// returns a complete card.
			stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
				@Override
				public void onFocusChange(String focusField) {
					Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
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
			stripeCardInputCompleteButton = (TextView)view.findViewById(R.id.text_stripe_card_widget_done);
			stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed DONE for Payment Method");
					
					// Hide Keyboard
					InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The window token comes from the focused view, so the keyboard is hidden only
					// when the activity is present and something has focus.
					if (getActivity() != null && getActivity().getCurrentFocus() != null) {
						inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					}

					stripeCardInputWidgetContainer.setVisibility(View.GONE);
					
					// The widget card is stored on AppManager only if none is stored yet, so a
					// card already held there is kept. refreshView still shows the widget's card
					// first whenever getCard() returns one.
					if (stripeCardInputWidget.getCard() != null && appManager.creditDebitCard == null) {
						appManager.creditDebitCard = stripeCardInputWidget.getCard();
					}

					refreshView();
				}
			});
			// Sets the initial Cancel label before any card field has been touched.
			updateStripeCardInputCompleteButton();
			
			// Setup Activate Machine Button
			activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);
			// Disabling at once blocks a second tap while the purchase request is in flight;
			// refreshView later restores the enabled state and the Activate Machine text.
			activateMachineButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed PAY");
					
					view.playSoundEffect(SoundEffectConstants.CLICK);
					
					activateMachineButton.setText("Processing...");
					activateMachineButton.setEnabled(false);
					
					notifyNayax();
				}
			});

			// Setup Nayax Machine ListView
			listView = (ListView)view.findViewById(R.id.listview_nayax_machines);
		}
		catch (JSONException e) {
			// Reached when the styles object or its viewBackgroundImageUrl key is missing. Every
			// step after that lookup is skipped, so the back button, card controls, activate
			// button and list view stay unset.
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
		}
	}
			
	/**
	 * The customer request answers through the WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED broadcast, so
	 * the receiver is registered before stripeGetCustomer is called. refreshView also runs at once
	 * with whatever customer AppManager already holds.
	 */
	@Override
	public void onStart() {
		Log.i("INFO", "Inside NayaxMachinesStripeFragment onStart...");
		
		super.onStart();
		
    	// Register broadcast intent listener(s)
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        
        broadcastReceiver = new NayaxMachinesStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
        
        AppManager appManager = AppManager.getInstance();
		SharedPreferences preferences = appManager.getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		boolean userLoggedIn = preferences.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);
		// Signed-out users get neither the customer request nor refreshView, matching the early
		// return in onViewCreated that leaves the view fields unset.
		if (userLoggedIn == true) {
			((BaseActivity)getActivity()).stripeGetCustomer();
		}
		
		if (userLoggedIn == true) {
			refreshView();
		}
	}

    /**
     * Only the receiver is released here; polling keeps running until a final step, the deadline
     * or onDetach stops it.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onStop...");
        
    	super.onStop();
    	
    	// Unregister broadcast intent listener
    	getActivity().unregisterReceiver(broadcastReceiver);
    }
    
    /**
     * Stops the status polling so no further requests are issued for a fragment that is no longer
     * attached.
     */
    @Override
    public void onDetach() {
    	Log.i("INFO", "Inside NayaxMachinesStripeFragment onDetach...");
    	
    	super.onDetach();
    	
        context = null;
        
    	stopStatusCheckTimer();
    }

    /**
     * refreshView follows so the card label and the activate button reflect any card entered while
     * the panel was open.
     */
    private void toggleStripeCardInputContainer() {
		if (stripeCardInputWidgetContainer.getVisibility() == View.GONE) stripeCardInputWidgetContainer.setVisibility(View.VISIBLE);
		else stripeCardInputWidgetContainer.setVisibility(View.GONE);
		
		refreshView();
    }
	
	/**
	 * Cancel in grey while the widget has no complete card, Save Card in red once getCard()
	 * returns one. The Done handler behaves the same either way: it hides the panel and stores a
	 * card only if one exists.
	 */
	private void updateStripeCardInputCompleteButton() {
		String buttonText = "Cancel";
		int color = Color.rgb(150, 150, 150);
		if (stripeCardInputWidget.getCard() != null) {
			buttonText = "Save Card";
			color = Color.rgb(170, 0, 0);
		}
		stripeCardInputCompleteButton.setText(buttonText);
		stripeCardInputCompleteButton.setTextColor(color);
	}
	
	/**
	 * Assigns transactionStatus, progressBar and closeDialogButton, which the purchase and polling
	 * callbacks write to, so it must run before any of those requests are sent. The dialog cannot
	 * be cancelled by back or an outside tap; only the close button dismisses it, and that stays
	 * hidden until an outcome is shown.
	 */
	private void displayTransactionStatusDialog() {
		Log.i("INFO", "Display Transaction Status Dialog");
		
		getView().playSoundEffect(SoundEffectConstants.CLICK);
		
		final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(dialogView);
        
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        // Setup transaction status
        transactionStatus = (TextView)dialogView.findViewById(R.id.nayax_transaction_status_description);
        // The spinner shows while the outcome is pending; each final outcome hides it and reveals
        // the close button.
        progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        
        // Setup close dialog button
        closeDialogButton = (Button)dialogView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed CLOSE");

				view.playSoundEffect(SoundEffectConstants.CLICK);

				transactionStatusDialog.dismiss();
			}
		});
        
        transactionStatusDialog.show();
	}
	
	/**
	 * Rebuilds everything from current state on each call: the machine rows, with a checkmark on
	 * selectedNayaxMachineId, the card label and the activate button. Card sources are tried in
	 * order: widget card, card stored on AppManager, then the Stripe customer's default source; if
	 * none gives a card, a yellow "Please select a card" prompt is shown.
	 */
	private void refreshView() {
		Log.i("INFO", "Refresh View...");
		
		nayaxMachines.clear();

		// optJSONArray returns null when the nayaxmachines key is absent.
		JSONArray nayaxMachinesJsonArray = AppManager.getInstance().appContent.optJSONArray("nayaxmachines");
		String nayaxMachineId;
		String nayaxMachineName;
		JSONObject nayaxMachineJsonObject;
		for (int i = 0;  i < nayaxMachinesJsonArray.length();  i++) {
			nayaxMachineJsonObject = nayaxMachinesJsonArray.optJSONObject(i);
			nayaxMachineId = nayaxMachineJsonObject.optString("nayaxMachineId");
			nayaxMachineName = nayaxMachineJsonObject.optString("nayaxMachineName");
			nayaxMachines.add(new NayaxMachine(nayaxMachineId, nayaxMachineName));
		}
		
		// A fresh adapter is set on every refresh, so row views are rebuilt and their checkmarks
		// follow the current selection.
		NayaxMachineArrayAdapter nayaxMachineArrayAdapter = new NayaxMachineArrayAdapter(context, R.layout.list_row_nayax_machine, nayaxMachines);
		listView.setAdapter(nayaxMachineArrayAdapter);
		nayaxMachineArrayAdapter.notifyDataSetChanged();
		
		String cardNameText = "";
		int textColor = Color.rgb(255, 255, 0);
		boolean validPaymentMethodSelected = false;
		// The widget card wins over the stored one; only when neither exists is the customer
		// record consulted.
		if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
			if (stripeCardInputWidget.getCard() != null) cardNameText = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
			else cardNameText = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
			textColor = Color.rgb(255, 255, 255);
			validPaymentMethodSelected = true;
		}
		else {
			// A customer card found here counts as a valid payment method just like an entered
			// card.
			if (AppManager.getInstance().stripeCustomer != null) {
				// Extract Card Information for Default Source
				JSONArray stripeCardsJsonArray;
				JSONObject sourcesJsonObject;
				JSONObject stripeCardJsonObject;
				String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
				String brand = null;
				String last4 = null;
				sourcesJsonObject = AppManager.getInstance().stripeCustomer.optJSONObject("sources");
				if (sourcesJsonObject != null) {
					if (sourcesJsonObject.optJSONArray("data") != null) {
						stripeCardsJsonArray = sourcesJsonObject.optJSONArray("data");
						// Each entry overwrites brand and last4, and the loop stops at the entry
						// whose id equals default_source. With data [A, B] and default B it shows
						// B; with default C, no entry matches and B, the last one, is shown. An
						// empty array leaves both null, which falls through to the prompt.
						for (int i = 0;  i < stripeCardsJsonArray.length();  i++) {
							stripeCardJsonObject = stripeCardsJsonArray.optJSONObject(i);
							
							brand = stripeCardJsonObject.optString("brand");
							last4 = stripeCardJsonObject.optString("last4");
							
							if (stripeCardJsonObject.optString("id") != null && stripeCardJsonObject.optString("id").equals(defaultSourceId) == true) break;
						}
						if (brand != null && last4 != null) {
							cardNameText = brand + " (**** " + last4 + ")";
							textColor = Color.rgb(255, 255, 255);
							validPaymentMethodSelected = true;
						}
						else cardNameText = "Please select a card";
					}
					else cardNameText = "Please select a card";
				}
				else cardNameText = "Please select a card";
			}
			else cardNameText = "Please select a card";
		}
		cardName.setText(cardNameText);
		cardName.setTextColor(textColor);
		
		// Enable Activate Machine Button if Conditions are Met
		Drawable buttonBackground = null;
		// The two-argument getDrawable with a theme exists from Lollipop on; older versions use
		// the one-argument form. The disabled look is the starting value.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
		else buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		boolean enabled = false;
		// The button turns on only with both a valid payment method and a chosen machine; a card
		// with no machine, or the reverse, leaves it disabled.
		if (validPaymentMethodSelected == true && !selectedNayaxMachineId.equals("")) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
			else buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
			enabled = true;
		}
		activateMachineButton.setEnabled(enabled);
		activateMachineButton.setBackground(buttonBackground);
		
		// Restores the label changed to "Processing..." when the button was pressed.
		activateMachineButton.setText("Activate Machine");
	}
	
	/**
	 * The null check makes a repeated call a no-op while polling runs, so only one poller and one
	 * deadline exist per purchase.
	 */
	private void setupStatusCheckTimer() {
		Log.i("INFO", "Setup Status Check Timer");
		
		if (timer == null) {
			timer = new Timer();
			statusCheckDeadline = SystemClock.elapsedRealtime() + 300000;

			// The task runs on the Timer's own thread, first after 1500 ms and then every 1500 ms,
			// whether or not the previous poll has answered. Responses can therefore overlap and
			// arrive out of order. With no final step within five minutes (the status service
			// failing, or the machine never finishing), polling ends and the close button shows.
			TimerTask statusCheckTask = new TimerTask() {
				// Until the deadline each tick only issues a request; the UI work happens in
				// processTransactionStatusUpdate or in the timeout runnable below.
				@Override
				public void run() {
					Activity activity = getActivity();
					if (SystemClock.elapsedRealtime() < statusCheckDeadline) getTransactionStatus();
					else if (activity != null) activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If a final step stopped polling before this runnable ran, the
							// timeout message must not overwrite that outcome.
							if (timer == null) return;

							transactionStatus.setText("The status of your transaction could not be confirmed. Please refer to the machine or contact support if the error continues.");

							progressBar.setVisibility(View.GONE);
							closeDialogButton.setVisibility(View.VISIBLE);

							stopStatusCheckTimer();

							refreshView();
						}
					});
				}
			};

			// First run after 1500 ms, then every 1500 ms, so about 200 polls fit in the five
			// minutes.
			timer.schedule(statusCheckTask, 1500, 1500);
		}
	}
	
	/**
	 * Timer.cancel stops future runs but does not interrupt a run in progress, and a poll already
	 * sent can still answer. Nulling the field is what makes the UI-thread checks drop those late
	 * answers and lets setupStatusCheckTimer start afresh.
	 */
	private void stopStatusCheckTimer() {
		Log.i("INFO", "Stop Status Check Timer");
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Volley delivers responses on the main thread, so runOnUiThread runs the body at once there.
	 * The getActivity check drops answers once the fragment has no activity, since the body casts
	 * it to TabsActivity.
	 */
	private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
		Log.i("INFO", "Process Transaction Status Update");
		
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("INFO", "UI Thread Run Method");

					// A response that arrives after polling has stopped is stale and is ignored.
					if (timer == null) return;

					String currentStep = jsonResponse.optString("currentStep");

					// NOTIFY_SENT and AUTHORIZATION_RECEIVED only update the text, and polling
					// continues. Each of the four other named steps ends polling, shows the close
					// button and calls refreshView. A missing or unknown step yields no change and
					// the next tick polls again.
					if (currentStep.equals("NOTIFY_SENT")) {
						transactionStatus.setText("Contacting Machine...");
					}
					else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {
						transactionStatus.setText("Please refer to the machine and select your item(s)...");
					}
					else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
						// Settlement and sale both report the amounts and ask TabsActivity to
						// reload app content with the balance-refresh source so the account
						// balance shown elsewhere is current.
						String totalAmount = jsonResponse.optString("totalAmount");
						String chargeAmount = jsonResponse.optString("chargeAmount");
						String accountBalance = jsonResponse.optString("accountBalance");
						String accountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
						String purchaseDescription = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated);
						transactionStatus.setText(purchaseDescription);
						
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);

						((TabsActivity)getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

						stopStatusCheckTimer();
						
						refreshView();
					}
					else if (currentStep.equals("CANCEL_RECEIVED")) {
						transactionStatus.setText("Transaction cancelled...");

						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);

						stopStatusCheckTimer();
						
						refreshView();
					}
					else if (currentStep.equals("REFUND_RECEIVED")) {
						transactionStatus.setText("Transaction refunded...");

						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);

						stopStatusCheckTimer();
						
						refreshView();
					}
					else if (currentStep.equals("SALE_RECEIVED")) {
						String totalAmount = jsonResponse.optString("totalAmount");
						String chargeAmount = jsonResponse.optString("chargeAmount");
						String accountBalance = jsonResponse.optString("accountBalance");
						String accountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
						String purchaseDescription = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated);
						transactionStatus.setText(purchaseDescription);
						
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);

						((TabsActivity)getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

						stopStatusCheckTimer();
						
						refreshView();
					}
					else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
						transactionStatus.setText("Thank you for your purchase!");

						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);

						stopStatusCheckTimer();
						
						refreshView();
					}
				}
			});
		}
	}

	/**
	 * Picks one of three messages from the amounts, all formatted with Locale.US to two decimals
	 * so the decimal point is a dot on any device locale. For example, charge 3.50 with balance
	 * 5.00 and updated balance 0.00 reports 5.00 applied and 3.50 remaining. Charge 4 with equal
	 * balances reports a plain 4.00 charge. Charge 0 with balance 10, total 6 and updated balance
	 * 4 reports the order as fully covered.
	 */
	private String getPurchaseDescription(String totalAmount, String chargeAmount, String accountBalance, String accountBalanceUpdated) {
		Log.i("INFO", "Get Purchase Description... Total [" + totalAmount + "], Charge [" + chargeAmount + "], Balance [" + accountBalance + "], Balance Updated [" + accountBalanceUpdated + "]");
		
		String description = "";
		
		// The symbol is placed before each amount unchanged; an empty value gives bare numbers.
		String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
		
		// Any positive charge means the card paid at least part of the order; zero or below means
		// the balance covered it all.
		if (Double.valueOf(chargeAmount) > 0) {
			if (Double.valueOf(accountBalance).doubleValue() != Double.valueOf(accountBalanceUpdated).doubleValue()) {
				// The balance applied is the drop in balance, old minus updated, for example 5.00
				// - 0.00 = 5.00.
				double balanceApplied = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
				description = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", balanceApplied) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
			}
			else {
				description = "Thank you for your purchase! Total amount charged is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
			}
		}
		else {
			description = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
		}
		
		return description;
	}
	
	/**
	 * Opens the status dialog first so the fields its callbacks write already exist. A response
	 * without an error flag stores the transaction id and starts polling. An error flag, an
	 * unparseable response or a network error shows a message with the close button and calls
	 * refreshView, which re-enables the activate button.
	 */
	private void notifyNayax() {
		Log.i("INFO", "Notify Nayax");
		
		displayTransactionStatusDialog();
		
		AppManager appManager = AppManager.getInstance();
		SharedPreferences preferences = appManager.getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// Location and email fall back to empty strings when not stored.
		String locationId = preferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
		String emailAddress = preferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", "YOUR_APP_ID");
		params.put("locationid", locationId);
		params.put("email", emailAddress);
		params.put("nayaxid", selectedNayaxMachineId);
		
        Response.Listener listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonResponse) {
				Log.i("INFO", "Web Service Response (Notify Nayax) = [" + jsonResponse.toString() + "]");
				
				try {
					// getBoolean throws when the error key is absent, which routes the response to
					// the generic message in the catch block.
					if (jsonResponse.getBoolean("error") == true) {
						String errorMessage = jsonResponse.getString("errorMessage");
						
						transactionStatus.setText(errorMessage);

						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);
						
						refreshView();
					}
					else {
						String transactionId = jsonResponse.getString("transactionId");
						
						nayaxTransactionId = transactionId;
						
						// Polling starts only while the fragment still has an activity; otherwise
						// the id is stored and nothing further happens.
						if (getActivity() != null) setupStatusCheckTimer();
					}
				} 
				catch (JSONException e) {
					Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + e.getMessage() + "]");

					transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

					progressBar.setVisibility(View.GONE);
					closeDialogButton.setVisibility(View.VISIBLE);
					
					refreshView();
				}
			}
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");
				
				transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

				progressBar.setVisibility(View.GONE);
				closeDialogButton.setVisibility(View.VISIBLE);
				
				refreshView();
			}
		};

        // With a non-null JSON body this Volley constructor sends a POST whose body is the params
        // map as a JSON object.
        JsonObjectRequest postRequest = new JsonObjectRequest("https://ws.carwash-services.example/ws/nayax/notifypurchase.php", new JSONObject(params), listener, errorListener);
        postRequest.setShouldCache(false);
        // Zero initial timeout with a negative retry count, so Volley sends the purchase notice
        // once and does not retry it.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
        	0,
        	-1,
        	DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
        postRequest.setRetryPolicy(policy);
        appManager.httpRequestQueue.add(postRequest);
        
        Log.i("INFO", "Invoked Web Service at URL [https://ws.carwash-services.example/ws/nayax/notifypurchase.php], Post Parameters [" + params.toString() + "]");
	}
	
	/**
	 * Called from the Timer's own thread on each tick, with the stored transaction id as its only
	 * parameter; answers go to processTransactionStatusUpdate.
	 */
	private void getTransactionStatus() {
		Log.i("INFO", "Get Transaction Status");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", nayaxTransactionId);

        Response.Listener listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonResponse) {
				Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
				
				processTransactionStatusUpdate(jsonResponse);
			}
        };
        
        // Poll failures are only logged; the timer keeps polling until its five minutes are up.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");
			}
		};

        // Same POST and no-retry settings as the purchase notice; a lost poll is covered by the
        // next tick rather than a retry.
        JsonObjectRequest postRequest = new JsonObjectRequest("https://ws.carwash-services.example/ws/nayax/gettransactionstatus.php", new JSONObject(params), listener, errorListener);
        postRequest.setShouldCache(false);
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
        	0,
        	-1, 
        	DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
        postRequest.setRetryPolicy(policy);
        AppManager.getInstance().httpRequestQueue.add(postRequest);
        
        Log.i("INFO", "Invoked Web Service at URL [https://ws.carwash-services.example/ws/nayax/gettransactionstatus.php], Post Parameters [" + params.toString() + "]");
	}
	
    /***
     * Broadcast Intent Listener
     */
    public class NayaxMachinesStripeFragmentReceiver extends BroadcastReceiver {
    	/**
    	 * Holds the fragment it was created for and only reacts to the customer-received action,
    	 * redrawing the card label from the newly fetched customer.
    	 */
    	private NayaxMachinesStripeFragment fragment = null;
    	
    	public NayaxMachinesStripeFragmentReceiver(NayaxMachinesStripeFragment fragment) {
    		this.fragment = fragment;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "NayaxMachinesStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			
			// Other actions are ignored, though only this one is registered in onStart.
			if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
				fragment.refreshView();
			}
		}
    }
    
    /**
     * An id and display name pair taken from one entry of the nayaxmachines array; optString gives
     * empty strings for missing keys.
     */
    public class NayaxMachine {
    	private String nayaxMachineId;
    	private String nayaxMachineName;
    	
    	public NayaxMachine(String nayaxMachineId, String nayaxMachineName) {
    		this.nayaxMachineId = nayaxMachineId;
    		this.nayaxMachineName = nayaxMachineName;
    	}
    	
    	public String getNayaxMachineId() {
    		return nayaxMachineId;
    	}
    	
    	public String getNayaxMachineName() {
    		return nayaxMachineName;
    	}
    }
    
    /**
     * Adapts the shared nayaxMachines list to rows showing name, id and a checkmark for the
     * selected machine.
     */
    public class NayaxMachineArrayAdapter extends ArrayAdapter<NayaxMachine> {
        private final Context context;
        private final int resourceId;
        private final List<NayaxMachine> values;
        
        public NayaxMachineArrayAdapter(Context context, int resourceId, List<NayaxMachine> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }
        
        @Override
    	public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater comes from AppManager's system service rather than the context field,
            // so it does not depend on the fragment being attached.
            LayoutInflater inflater = (LayoutInflater)AppManager.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);
            
            NayaxMachine nayaxMachine = values.get(position);
            final String sNayaxMachineId = nayaxMachine.getNayaxMachineId();
            String nayaxMachineName = nayaxMachine.getNayaxMachineName();

            TextView textView;
            
            // Nayax Machine Name
            textView = (TextView)rowView.findViewById(R.id.text_nayax_machine_name);
            textView.setText(nayaxMachineName);
            
            // Nayax Machine ID
            textView = (TextView)rowView.findViewById(R.id.text_nayax_machine_id);
            textView.setText("Nayax Machine ID - " + sNayaxMachineId);

            // Selected Checkmark
        	ImageView selectedCheckmark = (ImageView)rowView.findViewById(R.id.image_nayax_machine_selected_checkmark);
            int checkmarkVisibility = View.GONE;
            // The checkmark compares the row id with the fragment's current selection at the time
            // the row is built.
            if (sNayaxMachineId.equals(selectedNayaxMachineId)) checkmarkVisibility = View.VISIBLE;
        	selectedCheckmark.setVisibility(checkmarkVisibility);
            
            rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Selected Nayax Machine ID [" + sNayaxMachineId + "]");
					
					// Selecting a row stores its id and rebuilds the list, so the checkmark moves
					// and the activate button is re-evaluated.
					selectedNayaxMachineId = sNayaxMachineId;
					refreshView();
				}
			});

            return rowView;
    	}
    }
}
