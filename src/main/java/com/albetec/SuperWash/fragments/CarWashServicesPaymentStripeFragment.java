/*
 * Runs the payment step for a selected car-wash program. It reads the price, discount and
 * pre-authorization settings from the fragment's argument map, takes off the user's account
 * balance and any validated coupon to work out a card charge, and shows the result with a plain
 * pay button or a Google wallet button. refreshView is the one place that recomputes the amounts
 * and redraws the labels and buttons; setup, code and card changes, the customer broadcast and
 * every failed payment call it. A payment goes from the pay button through executePayment to a
 * Stripe token or a saved customer source, then to executeCharge or preAuthorizeCharge, and on
 * success to order saving, code processing and the next screen. One activation method is forwarded
 * to another screen at once, and for it the Google API client and broadcast receiver are never
 * created.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google API client callbacks implemented here only log connection changes. The client is
 * connected in onStart and disconnected in onStop, and wallet results come back through
 * onActivityResult, not through these callbacks.
 */
public class CarWashServicesPaymentStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


	ImageView selectPaymentMethodButton;
	ImageView enterReferralCodeButton;
	ImageView enterCouponCodeButton;
	TextView cardTitle;
	TextView stripeCardInputCompleteButton;
	TextView cardName;
	TextView paymentAmount;
    TextView referralCode;
	TextView couponCode;
	FrameLayout frameLayout;
	FrameLayout androidPayButtonContainer;
	RelativeLayout stripeCardInputWidgetContainer;
	CardInputWidget stripeCardInputWidget;
	/**
	 * Set only after the server accepts the code in validateReferralCode. Null means no code is
	 * saved: refreshView then shows a yellow prompt, and processSuccessfulPayment and
	 * processSuccessfulPreAuthorization skip referral processing.
	 */
	String referralCodeValue = null;
	/**
	 * Set only after the server accepts the code in validateCouponCode, and its dollar value is
	 * kept in couponCodeAmountOffDollars. Null means no coupon is saved, so
	 * processSuccessfulPayment does not report one.
	 */
	String couponCodeValue = null;
	Button payButton;
	/**
	 * Built in onViewCreated only when the activation method is not the forwarded one. onStart and
	 * onStop test the same value, so they never touch this field when it was not built.
	 */
	GoogleApiClient googleApiClient;
    /**
     * Price actually being bought: the discount price when the discount flag is Y, else the
     * program price. Every refreshView recomputes it, and the no-charge dialogs quote it.
     */
    double programPriceDollars;
	/**
	 * Amount to put on the card. refreshView keeps it either at 0 or at or above the app's minimum
	 * charge. The pay button, the wallet cart, executeCharge and saveOrderDetails all read it as
	 * it was left by the last refreshView.
	 */
	double creditCardChargeAmountDollars;
	/**
	 * Balance read from the balance section of the app content on each refreshView. An empty value
	 * counts as 0.
	 */
	double accountBalanceDollars = 0;
	/**
	 * Balance left after this order. It differs from accountBalanceDollars only when balance is
	 * used. That difference is what the dialogs, labels and processSuccessfulPayment treat as
	 * balance applied.
	 */
	double accountBalanceDollarsUpdated;
	/**
	 * Dollar value of the validated coupon, parsed from the server's amountOff field. A value of 0
	 * means no coupon. It stays until a later valid coupon replaces it, and refreshView subtracts
	 * it from the price on every call.
	 */
	double couponCodeAmountOffDollars = 0;
	/**
	 * Set only in the ready-to-pay callback. refreshView uses it to choose between showing the
	 * wallet button container and showing the plain pay button with its card rows.
	 */
	boolean androidPayEnabled;
	Context context;
	/**
	 * Registered in onStart and unregistered in onStop. Both steps are skipped for the forwarded
	 * activation method, so the pair always matches.
	 */
	BroadcastReceiver broadcastReceiver;
	static final String WALLET_FRAGMENT_TAG = "wallet_fragment";
	/**
	 * These request codes tie wallet results back to onActivityResult. The masked-wallet code is
	 * given to the wallet fragment in createAndroidPayButton, and the full-wallet code is given to
	 * loadFullWallet.
	 */
	private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
	private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Context)...");
		onAttachToContext(context);
	}


	/**
	 * Both attach overloads store the host so that context is set whichever one the platform
	 * calls. Older versions call only the Activity form; the Context form exists only on newer
	 * ones.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}


	/**
	 * context is used to build the dialogs, the Google API client, the Stripe client, the
	 * animations and the input method lookup. onDetach sets it back to null.
	 */
	private void onAttachToContext(Context context) {
		this.context = context;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreate...");
	}


	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreateView...");
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View view = layoutInflater.inflate(R.layout.fragment_car_wash_services_payment_stripe, container, false);
		return view;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onViewCreated...");

		// Only JSONException is caught. A missing styles background URL or logo URL throws from
		// getJSONObject or getString, which ends setup at that point and skips every view step
		// after it.
		try {

			// Retrieve parameters
			final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // The argument map must hold each of these keys as a String. Activation method, time
            // charge and hide price are compared with equals, so a missing one throws
            // NullPointerException.
            final String selectedProgramName = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");
            final String selectedProgramPrice = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE");
            String activationMethod = (String) parametersMap.get("com.albetec.SuperWash.KEY_ACTIVATION_METHOD");
            String timeCharge = (String) parametersMap.get("com.albetec.SuperWash.KEY_TIME_CHARGE");
            String hidePrice = (String) parametersMap.get("com.albetec.SuperWash.KEY_HIDE_PRICE");
            Log.i("INFO", "Retrieved Payment Parameters for Program [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Activation Method [" + activationMethod + "]");

            // Handle payment processing differently depending on activation method... simply forward onto the next view if the payment is processed by Nayax machine
            if (activationMethod.equals("nayax")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesNayaxStripe", "", false, parametersMap);
                // Returning here skips building the Google API client and every view. onStart and
                // onStop check the same activation method, so they do not use the client that was
                // never built.
                return;
            }

            // Instantiate Google API client
            googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Wallet.API, new Wallet.WalletOptions.Builder().setEnvironment(1).setTheme(1).build()).build();

            // Setup Is Ready To Pay Request
            IsReadyToPayRequest isReadyToPayRequest = IsReadyToPayRequest.newBuilder().addAllowedCardNetwork(4).addAllowedCardNetwork(5).addAllowedCardNetwork(1).addAllowedCardNetwork(2).addAllowedCardNetwork(3).addAllowedCardNetwork(6).build();

            // Check if Android Pay is available on the device
            Wallet.Payments.isReadyToPay(googleApiClient, isReadyToPayRequest).setResultCallback(new ResultCallback<BooleanResult>() {
				// Runs when the ready-to-pay check returns. androidPayEnabled is reset to false
				// first. It becomes true only when the status succeeds, the result value is true,
				// and the styles setting androidPayDisabled is not exactly Y. Only then is the
				// wallet button built and the view refreshed.
				@Override
				public void onResult(BooleanResult result) {
					Log.i("INFO", "Android Pay Check Complete...");
					androidPayEnabled = false;
					// If result is success, then Android Pay is ready to accept payments
					if (result.getStatus().isSuccess()) {
						// If result is true, then user wallets exist
						if (result.getValue()) {
							// optString returns an empty string for a missing key, so an absent
							// setting leaves the wallet enabled.
							String androidPayDisabledOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
							boolean androidPayDisabled = (androidPayDisabledOverride != null && "Y".equals(androidPayDisabledOverride));
							Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabled + "]");
							// Enable Android Pay unless it is disabled via an override
							if (!androidPayDisabled) {
								androidPayEnabled = true;
								// The wallet fragment is placed before refreshView runs.
								// refreshView then shows its container and hides the pay button
								// and card rows.
								createAndroidPayButton();
								refreshView();
							}
						// Android Pay is not available, fallback to traditional Stripe Card Input Widget
						} else {
							Log.i("INFO", "Android Pay is NOT Enabled!");
						}
					}
				}
			});

			// getJSONObject and getString throw when styles or the URL is missing. The
			// JSONException catch then ends setup here, before any listener below is attached.
			final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
			// This image view is never added to the layout. It only serves as Picasso's target, so
			// the loaded drawable can be copied onto the frame layout's background.
			final ImageView backgroundImage = new ImageView(view.getContext());

			// Instantiate frame layout to be used to set background image
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_payment_container);

			// Load background image
			Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
				@Override
				public void onSuccess() {
					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
					// Check if the view background image is to be blurred (optional)
					String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
					// This test is true only when the blur setting is non-empty and not Y, and
					// then the image is used unchanged. An empty setting or Y takes the blur
					// branch.
					if (!blurBackgroundImage.isEmpty() && (blurBackgroundImage.isEmpty() || !blurBackgroundImage.equals("Y"))) {
						// Set retrieved bitmap as background for view
						frameLayout.setBackground(backgroundImage.getDrawable());
					} else {
						// Catch out of memory errors
						try {
							// Blur background image
							Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
							// The blur runs on a quarter-size copy, and the result is scaled back
							// up by 4. For example, 1080 by 1920 goes to 270 by 480 and back to
							// 1080 by 1920. A width like 1081 truncates to 270 and returns as
							// 1080.
							int scaleWidth = (int) (bitmap.getWidth() * 0.25);
							int scaleHeight = (int) (bitmap.getHeight() * 0.25);
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);
							Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
							scaleWidth = (int) (blurredBitmap.getWidth() * 4.0);
							scaleHeight = (int) (blurredBitmap.getHeight() * 4.0);
							scaledBitmap = Bitmap.createScaledBitmap(blurredBitmap, scaleWidth, scaleHeight, false);
							// Set retrieved bitmap as background for view
							backgroundImage.setImageBitmap(scaledBitmap);
							frameLayout.setBackground(backgroundImage.getDrawable());
						} catch (OutOfMemoryError error) {
							// If the scaled copies do not fit in memory, the unblurred image
							// loaded by Picasso is used instead.
							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
					}
				}
				@Override
				public void onError() {
					// On failure the frame layout keeps the background the layout file gives it,
					// and setup goes on.
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}
			});

            // Load logo image
            String logoUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
            // The logo view is also the target of the slide-in animation at the end of setup.
            final ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
            Picasso.with(context).load(logoUrl).into(logoImage);

			TextView textView;

            // Change overview text if time charge is enabled
            if (timeCharge.equals("Y")) {
                // Only the value Y replaces the overview text. Any other value keeps the text from
                // the layout.
                textView = (TextView) view.findViewById(R.id.text_car_wash_services_payment_overview);
                textView.setText("Once you finish washing, show your paper ticket to the cashier and push the pay button below!");
            }

			// Display item description
			textView = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);
			// The program name comes straight from the argument map and may be null, which leaves
			// the description empty.
			textView.setText(selectedProgramName);

            // Get payment amount label
            paymentAmount = (TextView) view.findViewById(R.id.text_car_wash_services_payment_amount);

			// Check if pricing is to be displayed
			RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.car_wash_services_total_row);
			// With the price row gone, refreshView still writes the amount label; it is just not
			// visible.
			relativeLayout.setVisibility(hidePrice.equals("Y") ? View.GONE : View.VISIBLE);

			// Setup enter referral code link
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            // The code text and the arrow image both open the same referral dialog, so either can
            // be tapped.
            referralCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					view.playSoundEffect(SoundEffectConstants.CLICK);
					enterReferralCodeButtonPressed();
				}
			});
			enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
			// The white tint recolors the arrow icon at runtime. The code text next to it is drawn
			// white or yellow by refreshView.
			enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
			enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					view.playSoundEffect(SoundEffectConstants.CLICK);
					enterReferralCodeButtonPressed();
				}
			});

            // Setup enter coupon code link
            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            // As with the referral row, the coupon text and its arrow open the same dialog.
            couponCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					view.playSoundEffect(SoundEffectConstants.CLICK);
					enterCouponCodeButtonPressed();
				}
			});
			enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
			enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
			enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					view.playSoundEffect(SoundEffectConstants.CLICK);
					enterCouponCodeButtonPressed();
				}
			});

			// Get reference to fields to be used to display payment (Stripe) method details
			cardTitle = (TextView) view.findViewById(R.id.text_car_wash_services_card_title);
			// Shown only when a card is needed. refreshView writes either a prompt or the chosen
			// card's brand and last four digits here.
			cardName = (TextView) view.findViewById(R.id.text_car_wash_services_payment_method);

			// Set card name link press handler
			cardName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
					view.playSoundEffect(SoundEffectConstants.CLICK);
					toggleStripeCardInputContainer();
				}
			});

			// Setup image button to click to display Stripe card input form
			selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            // The card name and the arrow both toggle the card form, and refreshView runs after
            // each toggle.
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
					view.playSoundEffect(SoundEffectConstants.CLICK);
					toggleStripeCardInputContainer();
				}
			});

			// Hide Stripe card input container by default
			stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
			// The form starts hidden. toggleStripeCardInputContainer opens it, and the Done button
			// closes it.
			stripeCardInputWidgetContainer.setVisibility(View.GONE);

			// Display the Stripe card input form here
			stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
			// Each field event re-labels the Done button, so it switches between Cancel and Save
			// Card as the entry becomes usable or stops being so.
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

			// Get reference to the complete button to be pressed when payment method selection is complete
			stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);

			// Setup complete button to handle click events
			stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Log.i("INFO", "Pressed DONE for Payment Method");

					// Hide soft keyboard when user presses Done button to finish payment method entry
					InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
					// getActivity and its focused view can both be null, for example when nothing
					// has focus. Both are checked before the keyboard is hidden.
					if (CarWashServicesPaymentStripeFragment.this.getActivity() != null && CarWashServicesPaymentStripeFragment.this.getActivity().getCurrentFocus() != null) {
						inputMethodManager.hideSoftInputFromWindow(CarWashServicesPaymentStripeFragment.this.getActivity().getCurrentFocus().getWindowToken(), 0);
					}

					// Close the input card widget container
					stripeCardInputWidgetContainer.setVisibility(View.GONE);

					// Store credit/debit card selection in user's app manager if a card was entered
					if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
						// A card is stored only if none is stored yet, so a later card does not
						// replace it in AppManager. refreshView and executePayment still read the
						// widget's card first, so while the widget holds a newer card, that card
						// is shown and charged.
						AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
					}

					// Shows the new card's brand and last four digits and enables the pay button
					// when a charge is needed.
					refreshView();

				}
			});

			// Update view
			updateStripeCardInputCompleteButton();

			// Get reference to frame layout to be used for Android Pay button container
			androidPayButtonContainer = (FrameLayout) view.findViewById(R.id.android_pay_button_container);

			// Setup pay button
			payButton = (Button) view.findViewById(R.id.button_car_wash_services_pay);
			// There are three paths. A positive pre-authorization amount always takes the
			// pre-authorization dialog. Otherwise, a positive card charge is made, with a balance
			// notice first when balance is used. Otherwise, the order completes with no charge.
			// The button is disabled first; failure paths call refreshView, which restores its
			// text and enabled state.
			payButton.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed Pay");
					view.playSoundEffect(SoundEffectConstants.CLICK);
					// Disable pay button while performing processing so user cannot retry the process before it is complete
					payButton.setText("Processing...");
					payButton.setEnabled(false);
                    // Check if a pre-authorization is required prior to proceeding
					final String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
					// The pre-authorization amount must be a numeric string; Double.valueOf throws
					// on a missing or malformed value.
					final String preAuthorizeAmountValue = (String) parametersMap.get("com.albetec.SuperWash.KEY_PRE_AUTHORIZATION_AMOUNT");
					if (Double.valueOf(preAuthorizeAmountValue) > 0) {
						final String selectedProgramPrice = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE");
                        boolean isAmountApplyToPreAuthorizeAmount = Double.valueOf(preAuthorizeAmountValue) > accountBalanceDollars ? true : false;
                        // The dialog quotes the pre-authorization amount when it exceeds the
                        // balance, otherwise the balance. With 20.00 and a balance of 5, it quotes
                        // 20.00. With a balance of 25, it quotes 25.00.
                        final String amountApplyToPreAuthorizeAmount = isAmountApplyToPreAuthorizeAmount ? preAuthorizeAmountValue : String.format(Locale.US, "%.2f", accountBalanceDollars);
                        // Nothing is sent until the user presses OK; executePayment(true) then
                        // takes the pre-authorization route.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle("Pre-Authorization Notice");
						alertDialog.setMessage("You will be pre-authorized up to " + currencySymbol + amountApplyToPreAuthorizeAmount + " to use this service. Your total amount due will be based on the amount of time you used.");
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								dialogInterface.dismiss();
								// Execute pre-authorization
								executePayment(true);
							}
						});
						alertDialog.show();
					} else if (creditCardChargeAmountDollars > 0) {
						// A changed balance means part of the price comes from balance, so the
						// user sees the split before the charge. For example, a price of 10, a
						// balance of 9.70 and a minimum of 0.50 credit 9.50, charge 0.50 and leave
						// a balance of 0.20.
						if (accountBalanceDollars != accountBalanceDollarsUpdated) {
							// Calculate amount credited for display in next alert dialog
							double amountCredited = (accountBalanceDollars - accountBalanceDollarsUpdated);
							// Display alert dialog to indicate to confirm amount to be charged
							AlertDialog alertDialog = new AlertDialog.Builder(context).create();
							alertDialog.setTitle("Congratulations!");
							alertDialog.setMessage("We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", amountCredited) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");
							alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();
									// Execute charge
									executePayment(false);
								}
							});
							alertDialog.show();
						} else {
							// Execute charge
							executePayment(false);
						}
					} else {
						// With no charge, the dialog text depends on what covered the price. If
						// neither balance nor coupon changed anything, as with a zero price,
						// alertMessage stays empty and the dialog shows only its title.
						boolean accountBalanceApplied = accountBalanceDollars != accountBalanceDollarsUpdated;
						boolean couponCodeApplied = couponCodeAmountOffDollars > 0;
                        String alertMessage = "";
						if (accountBalanceApplied && couponCodeApplied) {
                            // Balance used is the drop in balance. For example, a price of 10, a
                            // coupon of 4 and a balance of 8 leave 2 and credit 6.
                            double amountCredited = (accountBalanceDollars - accountBalanceDollarsUpdated);
                            alertMessage = "The cost of this " + currencySymbol + String.format(Locale.US, "%.2f", programPriceDollars) + " order is fully covered by your " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon and " + currencySymbol + String.format(Locale.US, "%.2f", amountCredited) + " from your wallet balance, so no additional payment is needed.";
						} else if (accountBalanceApplied) {
							alertMessage = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", programPriceDollars) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
						} else if (couponCodeApplied){
							alertMessage = "The cost of this " + currencySymbol + String.format(Locale.US, "%.2f", programPriceDollars) + " order is fully covered by your " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon, so no additional payment is needed.";
						}
						// Display alert dialog to indicate that no additional payment is needed
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle("Congratulations!");
						alertDialog.setMessage(alertMessage);
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								dialogInterface.dismiss();
								// Complete order without a charge
								processSuccessfulPayment();
							}
						});
						alertDialog.show();
					}
				}
			});

			// Runs once setup is done, so the amount label, code labels, card name and pay button
			// start in step with the current balance, coupon and stored card.
			refreshView();

			// Load slide animation effect on load
			Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
			Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
			Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

			// Animate the UI elements
			RelativeLayout bottomContainerLayout = (RelativeLayout) view.findViewById(R.id.car_wash_services_payment_bottom_container);
			TextView overviewTextView = (TextView) view.findViewById(R.id.text_car_wash_services_payment_overview);
			// Each animation is started on a different part of the screen: the logo, the overview
			// text and the bottom container.
			logoImage.startAnimation(slideInTopFadeInAnimation);
			overviewTextView.startAnimation(slideInLeftFadeInAnimation);
			bottomContainerLayout.startAnimation(slideInBottomFadeInAnimation);

		} catch (JSONException e) {
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
		}

	}


	@Override
	public void onStart() {

		Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStart...");
		super.onStart();

		// Retrieve parameters
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String) parametersMap.get("com.albetec.SuperWash.KEY_ACTIVATION_METHOD");

        // Skipped for the forwarded activation method, because onViewCreated returned before
        // building the Google API client in that case.
        if (!activationMethod.equals("nayax")) {

            // Connect to Google API client
            googleApiClient.connect();

            // Register for Stripe customer received events (implemented below)
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
            // A new receiver is made on every start. The receiver is registered before the
            // customer is requested, so a broadcast with that action sent afterwards reaches it.
            broadcastReceiver = new CarWashServicesPaymentStripeFragmentReceiver(this);
            // This must stay paired with the unregister in onStop, which uses the same stored
            // instance.
            getActivity().registerReceiver(broadcastReceiver, intentFilter);

            // Call web service to get Stripe customer
            ((BaseActivity) getActivity()).stripeGetCustomer();

        }

	}


	@Override
	public void onStop() {

		Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStop...");
		super.onStop();

        // Retrieve parameters
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String) parametersMap.get("com.albetec.SuperWash.KEY_ACTIVATION_METHOD");

        if (!activationMethod.equals("nayax")) {

            // Disconnect from Google API client
            googleApiClient.disconnect();

            // Unregister for Stripe customer received events (implemented below)
            getActivity().unregisterReceiver(broadcastReceiver);

        }

	}


	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onDetach...");
		super.onDetach();
		// Clear reference for context to prevent memory leak
		context = null;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

		final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String selectedProgramName = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");
		final String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // Locale.US keeps the decimal mark a dot whatever the device locale; for example, 5
        // becomes 5.00. The amount is the charge left by the last refreshView.
        final String chargeAmount = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);

		// This is a two-step wallet flow. The masked-wallet result leads to a full-wallet request,
		// whose result comes back here under the full-wallet code and carries the payment token.
		switch (requestCode) {

			case LOAD_MASKED_WALLET_REQUEST_CODE:
				switch (resultCode) {
					case Activity.RESULT_OK:
						MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
						Cart.Builder cartBuilder = Cart.newBuilder();
						// The cart has a single line item with quantity 1, whose unit and total
						// prices both equal the charge amount, matching the cart total.
						cartBuilder.addLineItem(LineItem.newBuilder().setCurrencyCode(currencyCode).setQuantity("1").setDescription(selectedProgramName).setTotalPrice(chargeAmount).setUnitPrice(chargeAmount).build());
						cartBuilder.setCurrencyCode(currencyCode);
						cartBuilder.setTotalPrice(chargeAmount);
						// The transaction id from the masked wallet links this full-wallet request
						// to the user's earlier wallet selection.
						FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder().setCart(cartBuilder.build()).setGoogleTransactionId(maskedWallet.getGoogleTransactionId()).build();
						Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");
						// The outcome arrives later in this method under
						// LOAD_FULL_WALLET_REQUEST_CODE.
						Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);
						break;
					case Activity.RESULT_CANCELED:
						Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
						break;
					// Wallet result error
					case 1:
						Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");
						Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
						break;
				}
				break;

			case LOAD_FULL_WALLET_REQUEST_CODE:
				// Any result other than OK, including cancel, ends here with no message and no
				// refresh.
				if (resultCode != Activity.RESULT_OK) { return; }
				FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
				String tokenJSON = fullWallet.getPaymentMethodToken().getToken();
				Log.i("INFO", "Full Wallet... Got Token JSON [" + tokenJSON + "]");
				try {
					// Parse the Stripe token from the payment method token JSON
					Token token = TokenParser.parseToken(tokenJSON);
					// Wallet payments always go to executeCharge, never to preAuthorizeCharge,
					// whatever the pre-authorization amount.
					String tokenID = token.getId();
					Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + tokenID + "]");
					// Execute Stripe charge
					executeCharge(tokenID);
				} catch (JSONException e) {
					Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
				}
				break;

			default:
				// Request codes other than the two wallet codes get the default handling.
				super.onActivityResult(requestCode, resultCode, data);
		}

	}


	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i("", "Google API Client On Connected...");
	}


	@Override
	public void onConnectionSuspended(int i) {
		Log.i("", "Google API Client On Connection Suspended...");
	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.i("", "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
	}


	/**
	 * Recomputes the money fields, then redraws the amount label, the code labels, the card name
	 * and the pay button. Many places call it, so each call rebuilds everything from the
	 * arguments, the app content, the coupon and code fields and the card sources, rather than
	 * adjusting earlier results.
	 */
	private void refreshView(){

		Log.i("INFO", "Refresh View...");

		// Retrieve parameters
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramPrice = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE");
        String discountPrice = (String) parametersMap.get("com.albetec.SuperWash.KEY_DISCOUNT_PRICE");
        String applyDiscount = (String) parametersMap.get("com.albetec.SuperWash.KEY_APPLY_DISCOUNT");
        String perMinute = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PER_MINUTE");
		String preAuthorizeAmount = (String) parametersMap.get("com.albetec.SuperWash.KEY_PRE_AUTHORIZATION_AMOUNT");

		// Get reference to currency symbol
		final String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

		// Get custom color for the enabled pay button
		String buttonPressedRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

		// Get account balance amount
		String accountBalanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
		// Read again on each call from the app content, so the balance used is whatever is stored
		// there at that moment.
		accountBalanceDollars = (accountBalanceAmount.isEmpty() ? 0 : Double.valueOf(accountBalanceAmount));

		// Retrieve purchase amount
		programPriceDollars = (selectedProgramPrice == null || selectedProgramPrice.isEmpty() ? 0 : Double.valueOf(selectedProgramPrice));

		// Determine if a discount must be applied to the program price
		programPriceDollars = (applyDiscount.equals("Y") ? Double.valueOf(discountPrice) : programPriceDollars);

		// Calculate charge amount after accounting for account balance and/or coupon code
		creditCardChargeAmountDollars = programPriceDollars - accountBalanceDollars - couponCodeAmountOffDollars;

		// Calculate charged amount and account balance
		double minimumCreditCardChargeAmountDollars = AppManager.getInstance().getMinimumChargeAmount();
		// There are three cases. At or above the minimum, the whole balance is used and the rest
		// is charged: a price of 10, a balance of 3, a coupon of 2 and a minimum of 0.50 charge 5
		// and leave 0. Between 0 and the minimum, the minimum is charged and only enough balance
		// to cover the rest is used. At or below 0, nothing is charged.
		if (creditCardChargeAmountDollars >= minimumCreditCardChargeAmountDollars) {
			creditCardChargeAmountDollars = programPriceDollars - accountBalanceDollars - couponCodeAmountOffDollars;
			accountBalanceDollarsUpdated = 0;
		} else if (creditCardChargeAmountDollars < minimumCreditCardChargeAmountDollars && creditCardChargeAmountDollars > 0) {
			// Example with a price of 10, a balance of 9.70, no coupon and a minimum of 0.50: the
			// charge of 0.30 is raised to 0.50, and the balance drops by 9.50 to 0.20. The floor
			// at 0 keeps a large coupon from pushing the balance negative.
			creditCardChargeAmountDollars = minimumCreditCardChargeAmountDollars;
			accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars - minimumCreditCardChargeAmountDollars - couponCodeAmountOffDollars);
			accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < 0 ? 0 : accountBalanceDollarsUpdated);
		} else {
			// Example with a price of 10, a balance of 12 and no coupon: the charge is 0 and the
			// balance becomes 2. If the coupon alone covers the price, the balance is left
			// unchanged, so no balance counts as applied.
			creditCardChargeAmountDollars = 0;
			if (programPriceDollars - couponCodeAmountOffDollars > 0) {
				accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars - couponCodeAmountOffDollars);
				accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < 0 ? 0 : accountBalanceDollarsUpdated);
			} else {
				accountBalanceDollarsUpdated = accountBalanceDollars;
			}
		}

		Log.i("INFO", "Account Balance [" + accountBalanceAmount + "], Account Balance Updated [" + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + "], Program Price [" + selectedProgramPrice + "], Credit Card Charge Amount [" + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + "], Coupon Amount Off [" + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + "]");

        // Set boolean to be used for later logic based on if balance has been change
		boolean accountBalanceChanged = accountBalanceDollars != accountBalanceDollarsUpdated;
		boolean couponCodeApplied = couponCodeAmountOffDollars > 0;

		// Update payment amount label text
        String paymentAmountValue;
		if (applyDiscount.equals("Y")) {
            // A trailing .00 is cut for display only: 10.00 shows as 10, while 10.50 stays. The
            // label uses the raw price string, not programPriceDollars.
            paymentAmountValue = discountPrice.replace(".00", "");
		} else {
            paymentAmountValue = selectedProgramPrice.replace(".00", "");
		}
        if (perMinute.equals("Y")) {
            paymentAmountValue += " per minute";
        }
		// With pre-authorization, the label shows the listed price and, when positive, the balance
		// plus coupon that will be applied. For example, a balance of 5 and no coupon show 20
		// (Apply 5.00), each amount after the currency symbol.
		if (Double.valueOf(preAuthorizeAmount) > 0) {
			// Pre-authorization is required... show available credit here if it is positive
			double availableCredit = accountBalanceDollars + couponCodeAmountOffDollars;
			String actualChargeAmountText = (availableCredit > 0 ? currencySymbol + paymentAmountValue + " (Apply " + currencySymbol + String.format(Locale.US, "%.2f", availableCredit) + ")" : currencySymbol + paymentAmountValue);
			paymentAmount.setText(actualChargeAmountText);
		}else if (accountBalanceChanged && couponCodeApplied) {
			// Balance and a coupon were applied... display original price and actual charge
			paymentAmount.setText(currencySymbol + paymentAmountValue + " (Actual Charge " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + ")");
		} else if (accountBalanceChanged) {
			// Balance was applied... display original price and amount applied from balance
			double amountCredited = (accountBalanceDollars - accountBalanceDollarsUpdated);
			paymentAmount.setText(currencySymbol + paymentAmountValue + " (Use " + currencySymbol + String.format(Locale.US, "%.2f", amountCredited) + " Balance)");
        } else if (couponCodeApplied){
            // A coupon was applied, so display original price and amount coupon will be applied
			paymentAmount.setText(currencySymbol + paymentAmountValue + " (Use " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " Coupon)");
        } else {
            // No balance or coupon was applied... display original price
			paymentAmount.setText(currencySymbol + paymentAmountValue);
        }

		// Set referral and coupon code text and colors based on whether a code was saved
		String enterReferralCodeText, enterCouponCodeText;
		int enterReferralCodeColor, enterCouponCodeColor;

		// An unsaved code shows a yellow prompt; a saved code shows its own text in white.
		enterReferralCodeText = (referralCodeValue == null ? "Enter to save" : referralCodeValue);
		enterReferralCodeColor = (referralCodeValue == null ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255));
        referralCode.setText(enterReferralCodeText);
        referralCode.setTextColor(enterReferralCodeColor);

		enterCouponCodeText = (couponCodeValue == null ? "Enter to save" : couponCodeValue);
		enterCouponCodeColor = (couponCodeValue == null ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255));
        couponCode.setText(enterCouponCodeText);
        couponCode.setTextColor(enterCouponCodeColor);

		String cardNameText = "Please select a card";
		int cardNameColor = Color.rgb(255, 255, 0);

		String payButtonText;
		boolean payButtonEnabled;

		// getDrawable with a theme argument exists only from Lollipop on, so older versions use
		// the one-argument form.
		Drawable drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));

		// The defaults are a disabled button and a card prompt. The branches below enable the
		// button only when a card, a stored card or a customer source is found, or when no charge
		// is needed.
		payButtonText = "Pay";
		// A card is needed when the pre-authorization amount exceeds balance plus coupon, such as
		// 20 against 5, or when a card charge remains. The same test sets the card rows'
		// visibility further down.
		payButtonEnabled = false;

		// If pre-authorize amount is set AND greater than user's account balance (plus coupon applied)... then charge will be processed
		// If a credit card charge amount exists (meaning that an amount greater than account balance exists to be charged)... then charge will be processed
		if (((Double.valueOf(preAuthorizeAmount) > 0) && (Double.valueOf(preAuthorizeAmount) > (accountBalanceDollars + couponCodeAmountOffDollars))) || (creditCardChargeAmountDollars > 0)) {

			// If Stripe credit/debit card exists
			if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {

				// Use updated Stripe card number (last 4 digits) if card reference is available OR use existing Stripe credit card if card reference is unavailable
				cardNameText = (stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")");

				// Display card name in white
				cardNameColor = Color.rgb(255, 255, 255);

				// Set enabled and text for pay button
				payButtonText = "Pay with " + cardNameText;
				// The widget's card wins over the stored one, the same order executePayment uses
				// to pick the card to tokenize.
				payButtonEnabled = true;
				drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));

				// Check if a new color code is to be used and set accordingly
                if (!buttonPressedRGB.isEmpty() && buttonPressedRGB.indexOf("rgb") >= 0) {
					// Get rgb text from string
					int rgbColor = AppManager.getInstance().getColorWithRGB(buttonPressedRGB);
					// Set background color for button using custom drawable
					GradientDrawable tempDrawable = new GradientDrawable();
					tempDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
					tempDrawable.setShape(GradientDrawable.RECTANGLE);
					tempDrawable.setColor(rgbColor);
					drawable = tempDrawable;
                }
			// Else if there is no Stripe credit/debit card, use the Stripe customer's cards
			} else if (AppManager.getInstance().stripeCustomer != null) {

                // Retrieve the default source (credit/debit card) as well as the list of credit/debit cards available for the customer
                String defaultSourceID = AppManager.getInstance().stripeCustomer.optString("default_source");
				// optString gives an empty string for a missing default_source, which then matches
				// no id in the loop.
				if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
					// Store the credit card brand and last 4 number
                    String cardBrand = null;
					String cardLast4 = null;
					JSONArray sourcesArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
					// The loop stops at the default source. If none matches, the last card's brand
					// and last four remain. An empty list leaves both null, so the button stays
					// disabled.
					for (int i = 0; i < sourcesArray.length(); i++) {
						JSONObject sourceObject = sourcesArray.optJSONObject(i);
                        cardBrand = sourceObject.optString("brand");
						cardLast4 = sourceObject.optString("last4");
						if (sourceObject.optString("id") != null && sourceObject.optString("id").equals(defaultSourceID)) {
							break;
						}
					}
					// Brand and last four stay null only when the sources list is empty. Otherwise
					// the customer's card is shown and the pay button enabled.
					if (cardBrand != null && cardLast4 != null) {
						// Based on customer's default credit card, display appropriate name
						cardNameColor = Color.rgb(255, 255, 255);

						cardNameText = cardBrand + " (**** " + cardLast4 + ")";

						// Set enabled and text for pay button
						payButtonText = "Pay with " + cardNameText;
						payButtonEnabled = true;
						drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));

						// Check if a new color code is to be used and set accordingly
                        if (!buttonPressedRGB.isEmpty() && buttonPressedRGB.indexOf("rgb") >= 0) {
							// Get rgb text from string
							int rgbColor = AppManager.getInstance().getColorWithRGB(buttonPressedRGB);
							// Set background color for button using custom drawable
							GradientDrawable tempDrawable = new GradientDrawable();
							tempDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
							tempDrawable.setShape(GradientDrawable.RECTANGLE);
							tempDrawable.setColor(rgbColor);
							drawable = tempDrawable;
                        }
					}
				}

			}

		// Else no additional payment is needed, so the order can be completed using balance and/or coupon
		} else {

			// When no card is needed, the label names what covers the order. If neither balance
			// nor coupon changed anything, as with a zero price, it stays Pay. The button is
			// enabled in every case here.
			if (accountBalanceChanged && couponCodeApplied) {
				payButtonText = "Use Coupon & Balance";
			} else if (accountBalanceChanged) {
				payButtonText = "Buy Using Balance";
			} else if (couponCodeApplied) {
				payButtonText = "Buy Using Coupon";
			}
			drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));

			// Check if a new color code is to be used and set accordingly
			if (!buttonPressedRGB.isEmpty() && buttonPressedRGB.indexOf("rgb") >= 0) {
				// Get rgb text from string
				int rgbColor = AppManager.getInstance().getColorWithRGB(buttonPressedRGB);
				// Set background color for button using custom drawable
				GradientDrawable tempDrawable = new GradientDrawable();
				// The drawable is assigned before it is configured. The calls after it change the
				// same object, so the result matches the other branches.
				drawable = tempDrawable;
				tempDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				tempDrawable.setShape(GradientDrawable.RECTANGLE);
				tempDrawable.setColor(rgbColor);
			}
			payButtonEnabled = true;

		}

		// Setup link text that will be displayed above the card number dynamically
        cardName.setText(cardNameText);
        cardName.setTextColor(cardNameColor);

		// Check if Android Pay is enabled or not
		if (androidPayEnabled) {

			// Display Android Pay button container
			androidPayButtonContainer.setVisibility(View.VISIBLE);

			// Hide pay button if Android Pay is enabled
			payButton.setVisibility(View.GONE);

			// Hide payment method and change link if Android Pay is enabled
			cardTitle.setVisibility(View.GONE);
			cardName.setVisibility(View.GONE);
			selectPaymentMethodButton.setVisibility(View.GONE);

		// Else if Android Pay is disabled
		} else {

			// Setup pay button
			androidPayButtonContainer.setVisibility(View.GONE);
			// The wallet container is hidden and the plain pay button shown whenever the wallet
			// check has not enabled the wallet.
			payButton.setVisibility(View.VISIBLE);

			// Only display payment method details if a card payment is needed
			int stripeVisibility = (((Double.valueOf(preAuthorizeAmount) > 0) && (Double.valueOf(preAuthorizeAmount) > (accountBalanceDollars + couponCodeAmountOffDollars))) || creditCardChargeAmountDollars > 0 ? View.VISIBLE : View.GONE);

			// Set visibility of payment method details
			cardTitle.setVisibility(stripeVisibility);
			// The card rows are hidden when the order needs no card, using the same test as the
			// button branch above.
			cardName.setVisibility(stripeVisibility);
			selectPaymentMethodButton.setVisibility(stripeVisibility);

			// Set pay button text, enabled state, and background
			payButton.setText(payButtonText);
			// Error paths call refreshView, and restoring the text and enabled state here is what
			// makes the pay button usable again after a failed payment.
			payButton.setEnabled(payButtonEnabled);
			payButton.setBackground(drawable);

		}

	}


	/**
	 * Picks the payment source in the order refreshView uses to name it. The widget's card comes
	 * first, then the stored card; either is turned into a one-time Stripe token. Otherwise the
	 * saved customer's source id is sent as is. With none of these, it returns without sending any
	 * request.
	 */
	private void executePayment(final boolean preAuthorizeEnabled) {

		Log.i("INFO", "Execute Payment... Pre-Authorize [" + preAuthorizeEnabled + "]");

		// Proceed if Stripe credit/debit card exists
		if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {

			// Create Stripe token for the card
			try {
				// The Stripe client is made with the publishable key from AppManager. Any
				// exception while creating it or starting the token request goes to the catch
				// below.
				Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
				stripe.createToken(stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard, new TokenCallback() {
					// The token callback chooses between pre-authorization and charge from the
					// flag captured when executePayment was called.
					public void onSuccess(Token token) {
						String tokenID = token.getId();
						Log.i("INFO", "Got Stripe Token (Pay Button)... Token ID [" + tokenID + "]");
						// Execute Stripe charge
						if (preAuthorizeEnabled) {
							preAuthorizeCharge(tokenID);
						} else {
							executeCharge(tokenID);
						}
					}
					// Shows the library's message, then calls refreshView so the pay button can be
					// pressed again.
					public void onError(Exception error) {
						displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
						refreshView();
					}
				});
			} catch (Exception e) {
				displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
				refreshView();
			}

		} else if (AppManager.getInstance().stripeCustomer != null) {

			// Retrieve the default source (credit/debit card) as well as the list of credit/debit cards available for the customer
			String defaultSourceID = AppManager.getInstance().stripeCustomer.optString("default_source");
			// Only when no default source is set is the last listed source id used: with sources A
			// then B, B is sent. If there is no sources list either, the empty default id is sent.
			if (defaultSourceID.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
				// Use the last available card ID when no default source is set
				String cardID = defaultSourceID;
				JSONArray sourcesArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
				for (int i = 0; i < sourcesArray.length(); i++) {
					JSONObject sourceObject = sourcesArray.optJSONObject(i);
					cardID = sourceObject.optString("id");
				}
				defaultSourceID = cardID;
			}

			// Proceed with preauthorization or charge using Stripe customer's default source ID
			if (preAuthorizeEnabled) {
				// The chosen source id goes through the same request methods as a fresh token, in
				// the same source parameter.
				preAuthorizeCharge(defaultSourceID);
			} else {
				executeCharge(defaultSourceID);
			}

		}

	}


	/**
	 * Any visibility other than GONE, including INVISIBLE, counts as open and becomes GONE.
	 */
	private void toggleStripeCardInputContainer() {
		int visibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		stripeCardInputWidgetContainer.setVisibility(visibility);
		refreshView();
	}


	private void updateStripeCardInputCompleteButton() {
		// getCard yields null while the widget holds no usable card. The button then reads Cancel
		// in grey, and Save Card in red once a card is usable.
		String doneText = (stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel");
		int doneColor = (stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150));
		stripeCardInputCompleteButton.setText(doneText);
		stripeCardInputCompleteButton.setTextColor(doneColor);
	}


	private void enterReferralCodeButtonPressed() {

		Log.i("INFO", "Enter Referral Code Pressed");

		getView().playSoundEffect(SoundEffectConstants.CLICK);

		// The dialog uses a custom layout, and its own buttons dismiss it. It is built on context,
		// so it needs the fragment to be attached.
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
		alertDialog.setView(dialogView);

		Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed Cancel");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				alertDialog.dismiss();
			}
		});

		Button doneButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				EditText inputEditText = (EditText) dialogView.findViewById(R.id.input_referral_code);
				// The entry is trimmed, so a blank or spaces-only code shows the missing-code
				// alert instead of calling the server.
				String referralCode = inputEditText.getText().toString().trim();

				Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");

				view.playSoundEffect(SoundEffectConstants.CLICK);
				// The dialog closes before validation, so a rejected code has to be entered again
				// through a new dialog.
				alertDialog.dismiss();

				// Display missing referral alert
 				if (referralCode.isEmpty()) {
					displayMissingReferralCodeAlert();
					// Otherwise validate referral code
				} else {
					validateReferralCode(referralCode);
				}

			}

		});

		alertDialog.show();

	}


	private void displayMissingReferralCodeAlert() {

		Log.i("INFO", "Display Missing Referral Code Alert");

		// Only an OK button that dismisses the alert; nothing is saved and the view is not
		// refreshed.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Oops!");
		alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
		alertDialog.show();

	}


	private void displayReferralCodeErrorAlert(String errorMessage) {

		Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

		// Shows the server's message or a fixed text. A previously saved referral code is left in
		// place.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(errorMessage);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
		alertDialog.show();

	}


	private void enterCouponCodeButtonPressed() {

		Log.i("INFO", "Enter Coupon Code Pressed");

		getView().playSoundEffect(SoundEffectConstants.CLICK);

		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		// The coupon dialog mirrors the referral one, with its own layout and view ids.
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
		alertDialog.setView(dialogView);

		Button cancelButton = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed Cancel");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				alertDialog.dismiss();
			}
		});

		Button doneButton = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				EditText inputEditText = (EditText) dialogView.findViewById(R.id.input_coupon_code);
				// The code is trimmed, so an entry of only spaces counts as empty.
				String couponCode = inputEditText.getText().toString().trim();

				Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");

				view.playSoundEffect(SoundEffectConstants.CLICK);
				// The dialog closes first; a rejected coupon leaves couponCodeAmountOffDollars as
				// it was.
				alertDialog.dismiss();

				// Display missing coupon code alert
 				if (couponCode.isEmpty()) {
					displayMissingCouponCodeAlert();
					// Otherwise validate coupon code
				} else {
					validateCouponCode(couponCode);
				}

			}

		});

		alertDialog.show();

	}


	private void displayMissingCouponCodeAlert() {

		Log.i("INFO", "Display Missing Coupon Code Alert");

		// Only informs the user. The previous coupon, if any, stays applied.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Oops!");
		alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
		alertDialog.show();

	}


	private void displayCouponCodeErrorAlert(String errorMessage) {

		Log.i("INFO", "Display Coupon Code Error Alert [" + errorMessage + "]");

		// Shows the server's message or a fixed text. The coupon fields are not touched.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(errorMessage);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
		alertDialog.show();

	}


	/**
	 * Builds a wallet button fragment set up for Stripe tokenization with the app's publishable
	 * key. It places the fragment in the wallet container under WALLET_FRAGMENT_TAG, and replace
	 * swaps out any wallet fragment already there.
	 */
	private void createAndroidPayButton() {

		Log.i("", "Create Android Pay Button...");

		WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle().setBuyButtonText(5).setBuyButtonAppearance(5).setBuyButtonWidth(-1);

		WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder().setEnvironment(1).setFragmentStyle(walletFragmentStyle).setTheme(1).setMode(1).build();

		WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);
		// Setup the masked wallet request
		String estimatedTotalPrice = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);
		String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
		// These tokenization parameters make the full wallet carry a Stripe token, which
		// onActivityResult parses with TokenParser.
		MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder().setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder().setPaymentMethodTokenizationType(1).addParameter("gateway", "stripe").addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey()).addParameter("stripe:version", "4.1.4").build()).setMerchantName("Example Merchant").setShippingAddressRequired(false).setPhoneNumberRequired(false).setEstimatedTotalPrice(estimatedTotalPrice).setCurrencyCode(currencyCode).build();
		// Initialize the wallet fragment
		WalletFragmentInitParams.Builder walletFragmentInitParamsBuilder = WalletFragmentInitParams.newBuilder().setMaskedWalletRequest(maskedWalletRequest).setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE).setAccountName("Example Merchant");
		walletFragment.initialize(walletFragmentInitParamsBuilder.build());
		// Replace the dynamic wallet fragment
		FragmentManager fragmentManager = getFragmentManager();
		android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction().replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG);
		// commit schedules the transaction on the main thread; the fragment is not in place during
		// this call.
		fragmentTransaction.commit();

	}


	/**
	 * Runs after a completed charge or when no charge is needed. It first asks the activity to
	 * store the new balance if any was used, then saves the order. Referral and coupon processing
	 * requests are queued after it, and their replies are only logged. The coupon call passes Y as
	 * the processed flag.
	 */
	private void processSuccessfulPayment() {

		Log.i("INFO", "Process Successful Payment...");

		// Update account balance amount based on remaining balance
		if (accountBalanceDollars != accountBalanceDollarsUpdated) {
			((BaseActivity) getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
		}

		// Update button text
		payButton.setText("Payment Successful");

		// Randomly generate order reference ID for order
		String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

		// Store order details (use 1 is initial item count)
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramName = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");
        // The item count is 1 for a single program purchase. The next screen opens only after the
        // server accepts this save.
        saveOrderDetails(orderReferenceId,1, selectedProgramName);

		// Check if a referral was processed
		if (referralCodeValue != null) {
			processReferralCode(referralCodeValue);
		}

		// Check if a coupon code was processed
		if (couponCodeValue != null) {
			processCouponCode(couponCodeValue, "Y");
		}

	}


	/**
	 * Unlike processSuccessfulPayment, no order is saved, no balance update is sent and the coupon
	 * is not processed. Only the referral is processed, and the transaction id goes straight to
	 * the next screen.
	 */
	private void processSuccessfulPreAuthorization(String transactionId) {

		Log.i("INFO", "Process Successful Pre Authorization... Transaction ID [" + transactionId + "]");

		// Update button text
		payButton.setText("Pre-Authorization Successful");

        // Check if a referral was processed
        if (referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }

        // Display next view for pre-authorization
        displayNextViewPreAuthorization(transactionId);

	}


	/**
	 * The order id is shown in the dialog and passed to displayNextView only when the user presses
	 * OK.
	 */
	private void displayOrderCompleteAlert(final String orderReferenceId) {

		Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

		// Default alert message
        String alertMessage = "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".";

        // Display order complete message based on activation method
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String) parametersMap.get("com.albetec.SuperWash.KEY_ACTIVATION_METHOD");
        if (activationMethod.equals("attendant")) {
            alertMessage = "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ". The attendant will scan your phone to verify your purchase.";
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Order Complete!");
		alertDialog.setMessage(alertMessage);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
				displayNextView(orderReferenceId);
			}
		});
		alertDialog.show();

	}


	private void displayNextView(String orderReferenceId) {

		Log.i("INFO", "Display Next View...");

		final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// The order id is added to the argument map so the next fragment receives it. The
		// attendant path passes null instead of the map.
		parametersMap.put("com.albetec.SuperWash.KEY_ORDER_REFERENCE_ID", orderReferenceId);

		// Attendant and qrcodeautomatic each open their own screen; every other value falls
		// through to the wash code screen.
		String activationMethod = (String) parametersMap.get("com.albetec.SuperWash.KEY_ACTIVATION_METHOD");

		// Display appropriate view after order completes successfully
		if (activationMethod.equals("attendant")) {
			((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
		} else if (activationMethod.equals("qrcodeautomatic")) {
			((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
		} else {
			((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, parametersMap);
		}

	}


    /**
     * Adds the pre-authorization transaction id to the argument map and always opens the wash code
     * screen, whatever the activation method.
     */
    private void displayNextViewPreAuthorization(String transactionId) {

        Log.i("INFO", "Display Next View Pre Authorization...");

        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.albetec.SuperWash.KEY_TRANSACTION_ID", transactionId);

        ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, parametersMap);

    }

	/**
	 * Only shows the message. Callers that need the pay button back call refreshView themselves.
	 */
	private void displayChargeProcessingError(String alertMessage) {

		Log.i("INFO", "Display Charge Processing Error... Message [" + alertMessage + "]");

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(alertMessage);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
		alertDialog.show();

	}


	/**
	 * Posts the charge to the web service and finishes the order on success. A true error flag in
	 * the JSON shows the server's message; a malformed reply or a network failure shows a fixed
	 * one. Each failure path calls refreshView so the pay button returns.
	 */
	private void executeCharge(final String tokenID) {

		Log.i("INFO", "Execute Charge... Token ID [" + tokenID + "]");

		// Retrieve shared preferences
		SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String userEmailAddress = prefs.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
		String locationID = prefs.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

		// Get reference to currency code to be used for transactions
		String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

		// Web service URL
		String url = "https://api.service.example/ws/mobile/stripechargecustomer.php";

		// Set post parameters (charge amount in cents)
		int chargeAmountInteger = (int) Math.round(creditCardChargeAmountDollars * 100);
		// Rounding instead of casting absorbs floating error: 0.29 times 100 is
		// 28.999999999999996, which a cast turns into 28 cents but Math.round turns into 29. 5.00
		// gives 500.
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", "YOUR_APP_ID");
		params.put("email", userEmailAddress);
        // source carries either a one-time token id or a saved customer source id; the server
        // receives both the same way.
        params.put("source", tokenID);
		params.put("amount", String.valueOf(chargeAmountInteger));
		params.put("currencycode", currencyCode);
        params.put("locationid", locationID);

		// Construct the listener methods to handle response
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				Log.i("INFO", "Web Service Response (Execute Charge) = [" + response.toString() + "]");

				// getBoolean and getString throw when error or errorMessage is missing or of the
				// wrong type, which lands in the fixed-message catch.
				try {
					// Check for success
					if (response.getBoolean("error")) {
						String errorMessage = response.getString("errorMessage");
						displayChargeProcessingError(errorMessage);
						refreshView();
                    } else {
						// Process a successful payment
                        processSuccessfulPayment();
                    }
				} catch (JSONException e) {
					Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + e.getMessage() + "]");
					displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
					refreshView();
				}

			}
		};

		// Construct the error listener to handle background thread exception
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");
				displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
				refreshView();
			}
		};

		// Run on background thread using web service
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener);

		// Disable caching and retries
		jsonObjectRequest.setShouldCache(false);
		// With a body, JsonObjectRequest sends a POST. A retry count of -1 means it is sent once
		// with no retries, so a timed-out charge is not posted twice. Caching is off, so every
		// call reaches the server.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Add the request to the RequestQueue
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

	}


	/**
	 * Posts a pre-authorization with the raw pre-authorization string plus the current balance and
	 * coupon, and passes the server's transactionId on when it succeeds. Failures are handled as
	 * in executeCharge, each ending in refreshView.
	 */
	private void preAuthorizeCharge(final String tokenID) {

		Log.i("INFO", "Pre Authorize Charge... Token ID [" + tokenID + "]");

		// Retrieve shared preferences
		SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String userEmailAddress = prefs.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
		String locationID = prefs.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

		// Get reference to currency code to be used for transactions
		String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

		// Web service URL
		String url = "https://api.service.example/ws/mobile/stripechargecustomerpreauthorize.php";

        // Get reference to program id, and pre-authorize amount value
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programID = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");
        // Sent as the exact string from the argument map, not reformatted, unlike the two-decimal
        // charge amount.
        final String preauthAmountValue = (String) parametersMap.get("com.albetec.SuperWash.KEY_PRE_AUTHORIZATION_AMOUNT");

		// Set post parameters
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", "YOUR_APP_ID");
        params.put("locationid", locationID);
        params.put("email", userEmailAddress);
		params.put("source", tokenID);
		params.put("preauthamount", preauthAmountValue);
		// Balance and coupon go as Java double strings: 5 becomes 5.0 and 0 becomes 0.0, not the
		// two-decimal form used for charges.
		params.put("balance", String.valueOf(accountBalanceDollars));
		params.put("couponamount", String.valueOf(couponCodeAmountOffDollars));
		params.put("currencycode", currencyCode);
		params.put("programid", programID);

		// Construct the listener methods to handle response
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			// A success reply must include transactionId. Without it, getString throws and the
			// fixed error is shown even though error was false.
			@Override
			public void onResponse(JSONObject response) {

				Log.i("INFO", "Web Service Response (Pre Authorize Charge) = [" + response.toString() + "]");

				try {
					// Check for success
					if (response.getBoolean("error")) {
						String errorMessage = response.getString("errorMessage");
						displayChargeProcessingError(errorMessage);
						refreshView();
                    } else {
						// Retrieve the transaction Id for pre-authorization
                        String transactionId = response.getString("transactionId");
						// Process a successful pre-authorization
                        processSuccessfulPreAuthorization(transactionId);
                    }
				} catch (JSONException e) {
					Log.i("INFO", "Error Parsing JSON (Pre Authorize Charge)... Message [" + e.getMessage() + "]");
					displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
					refreshView();
				}

			}
		};

		// Construct the error listener to handle background thread exception
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Pre Authorize Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");
				displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
				refreshView();
			}
		};

		// Run on background thread using web service
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener);

		// Disable caching and retries
		jsonObjectRequest.setShouldCache(false);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Add the request to the RequestQueue
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

	}


	/**
	 * Records the order on the server after a successful charge or a no-charge order, and shows
	 * the completion dialog only when the server accepts it. Failures here come after the payment
	 * has gone through, so these messages include the order reference and do not call refreshView.
	 */
	private void saveOrderDetails(final String orderReferenceId, final int itemCount, String orderDescription) {

		Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

		// Retrieve shared preferences
		SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String userEmailAddress = prefs.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
		String locationID = prefs.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        // Get reference to program ID and order amount from key value map
		final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String selectedProgramPrice = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_PRICE");
        String selectedProgramId = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");
		String discountPrice = (String) parametersMap.get("com.albetec.SuperWash.KEY_DISCOUNT_PRICE");
		String applyDiscount = (String) parametersMap.get("com.albetec.SuperWash.KEY_APPLY_DISCOUNT");
		// orderamount is the list or discount price string as given, while chargeamount is what
		// went on the card. For example, they are 10.00 and 5.00 when balance and coupon covered
		// 5.
		String orderAmount = (applyDiscount.equals("Y") ? discountPrice : selectedProgramPrice);

		// Web service URL
		String url = "https://api.service.example/ws/mobile/saveorderdetails.php";

		// Set post parameters
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", "YOUR_APP_ID");
		params.put("email", userEmailAddress);
		params.put("orderid", orderReferenceId);
		params.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        params.put("orderamount", orderAmount);
		params.put("itemcount", String.valueOf(itemCount));
		params.put("description", orderDescription);
		params.put("locationid", locationID);
		params.put("programid", selectedProgramId);

		JSONArray itemsArray = new JSONArray();
		Map<String, String> orderItem = new HashMap<String, String>();
		orderItem.put("itemquantity", String.valueOf(itemCount));
		orderItem.put("itemtitle", orderDescription);
		itemsArray.put(new JSONObject(orderItem));
		// The items array is sent as a JSON string inside a string-valued field, such as
		// [{"itemquantity":"1","itemtitle":"program name"}], not as a nested array.
		params.put("orderitems", itemsArray.toString());

		// Construct the listener methods to handle response
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");

				try {
					// Check for success
					if (response.getBoolean("error")) {
						String errorMessage = response.getString("errorMessage");
						displayChargeProcessingError(errorMessage);
					} else {
						// Display order complete alert
						displayOrderCompleteAlert(orderReferenceId);
					}
				} catch (JSONException e) {
					Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");
					displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@service.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
				}

			}
		};

		// Construct the error listener to handle background thread exception
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
				displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@service.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
			}
		};

		// Run on background thread using web service
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener);

		// Disable caching and retries
		jsonObjectRequest.setShouldCache(false);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Add the request to the RequestQueue
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

	}


	/**
	 * Sends a GET, since JsonObjectRequest uses GET when the body is null, with the email and code
	 * in the query. On acceptance the code is kept and shown. On rejection or any failure an error
	 * dialog appears, and any previously saved code stays.
	 */
	private void validateReferralCode(final String referralCode) {

		Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

		// Retrieve shared preferences
		SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String userEmailAddress = prefs.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

		// Build request URL
		final String url = "https://api.service.example/ws/mobile/validatereferralcode.php?appid=YOUR_APP_ID&email=" + encodeQueryValue(userEmailAddress) + "&referralcode=" + encodeQueryValue(referralCode);

		// Construct the listener methods to handle response
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

				try {
					// Check for success
					if (response.getBoolean("error")) {
						String errorMessage = response.getString("errorMessage");
						displayReferralCodeErrorAlert(errorMessage);
						// Update referral code value to determine if it was set
					} else {
						// Storing the code before refreshView makes the label show it in white and
						// marks it for processing after payment.
						referralCodeValue = referralCode;
						refreshView();
					}
				} catch (JSONException e) {
					Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
					displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
				}

			}

		};

		// Construct the error listener to handle background thread exception
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
				displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
			}
		};

		// Run on background thread using web service
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);

		// Disable caching and retries
		jsonObjectRequest.setShouldCache(false);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Add the request to the RequestQueue
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

	}


	/**
	 * Tells the server a purchase used the saved referral code. The reply is only logged, so a
	 * failure here changes neither the order nor the screen.
	 */
	private void processReferralCode(final String referralCode) {

		Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        // Retrieve shared preferences
		SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationID = prefs.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String userEmailAddress = prefs.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

		// Build request URL
		final String url = "https://api.service.example/ws/mobile/processreferralcodepurchase.php?appid=YOUR_APP_ID&locationid=" + encodeQueryValue(locationID) + "&email=" + encodeQueryValue(userEmailAddress) + "&referralcode=" + encodeQueryValue(referralCode);

		// Construct the listener methods to handle response
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
			}
		};

		// Construct the error listener to handle background thread exception
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
			}
		};

		// Run on background thread using web service
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);

		// Disable caching and retries
		jsonObjectRequest.setShouldCache(false);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Add the request to the RequestQueue
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

	}


	/**
	 * On acceptance, the code and its amountOff value replace any previous coupon, and refreshView
	 * subtracts the amount from the charge.
	 */
	private void validateCouponCode(final String couponCode) {

		Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

		// Retrieve shared preferences
		SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String userEmailAddress = prefs.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

		// Build request URL
		final String url = "https://api.service.example/ws/mobile/validatecouponcode.php?appid=YOUR_APP_ID&email=" + encodeQueryValue(userEmailAddress) + "&couponcode=" + encodeQueryValue(couponCode);

		// Construct the listener methods to handle response
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

				try {
					// Check for success
					if (response.getBoolean("error")) {
						String errorMessage = response.getString("errorMessage");
						displayCouponCodeErrorAlert(errorMessage);
						// Update coupon code value to determine if it was set
					} else {
						couponCodeValue = couponCode;
						String amountOffValueString = response.getString("amountOff");
						// amountOff must be a numeric string; for example, 2.50 becomes 2.5.
						couponCodeAmountOffDollars = Double.valueOf(amountOffValueString);
						refreshView();
					}
				} catch (JSONException e) {
					Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
					displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
				}

			}

		};

		// Construct the error listener to handle background thread exception
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
				displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
			}
		};

		// Run on background thread using web service
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);

		// Disable caching and retries
		jsonObjectRequest.setShouldCache(false);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Add the request to the RequestQueue
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

	}


	/**
	 * Reports use of the coupon along with the processed flag; only processSuccessfulPayment calls
	 * it, with Y. The flag goes into the URL as given, and the reply is only logged.
	 */
	private void processCouponCode(final String couponCode, String processed) {

		Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + processed + "]");

		// Retrieve shared preferences
		SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String locationID = prefs.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
		String userEmailAddress = prefs.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

		// Build request URL
		final String url = "https://api.service.example/ws/mobile/processcouponcode.php?appid=YOUR_APP_ID&locationid=" + encodeQueryValue(locationID) + "&email=" + encodeQueryValue(userEmailAddress) + "&couponcode=" + encodeQueryValue(couponCode) + "&processed=" + processed;

		// Construct the listener methods to handle response
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
			}
		};

		// Construct the error listener to handle background thread exception
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
			}
		};

		// Run on background thread using web service
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);

		// Disable caching and retries
		jsonObjectRequest.setShouldCache(false);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Add the request to the RequestQueue
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

	}


	// URL-encode a query parameter value
	private String encodeQueryValue(String value) {
		// Encodes for a query string with UTF-8: a b&c becomes a+b%26c. A null input is returned
		// as null.
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}


	// Receiver to refresh the view when the Stripe customer is received
	public class CarWashServicesPaymentStripeFragmentReceiver extends BroadcastReceiver {
		/**
		 * Keeps the fragment passed in from onStart; onReceive refreshes that fragment.
		 */
		private CarWashServicesPaymentStripeFragment fragment = null;
		public CarWashServicesPaymentStripeFragmentReceiver(CarWashServicesPaymentStripeFragment fragment) {
			super();
			this.fragment = fragment;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "CarWashServicesPaymentStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			// Only the customer-received action triggers a refresh. refreshView then reads
			// AppManager's stripeCustomer to name a default card when no card has been entered.
			if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
				fragment.refreshView();
			}
		}
	}


}
