/*
 * Drives the billing step of a car wash membership sign-up. It shows the chosen vehicle and plan,
 * lets the user enter a card in the Stripe card widget or reuse a saved one, accepts optional
 * referral and coupon codes that a web service must approve, and subscribes the customer when
 * Register is pressed. Card state is spread over the widget and AppManager's creditDebitCard and
 * stripeCustomer, and refreshView rebuilds every label and the Register button from that state
 * after each change. Payment runs as Stripe tokenization, then subscribeCustomer, then
 * processSuccessfulPayment, which queues the order, vehicle plan, coupon and referral requests on
 * the shared Volley queue.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform android.app.Fragment, so its lifecycle callbacks and getArguments come from
 * the framework fragment API rather than the support library.
 */
public class CarWashMemberClubAddBillingStripeFragment extends Fragment {
    /**
     * Set by both onAttach overloads and cleared in onDetach. The Stripe client, every AlertDialog
     * builder and the Done button's keyboard lookup take this context, so those paths run only
     * while the fragment is attached.
     */
    Context context = null;

    /**
     * A new receiver is created in each onStart and unregistered in onStop, so one is registered
     * only while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    RelativeLayout stripeCardInputWidgetContainer;
    /**
     * getCard() on this widget returns null until the number, expiry and CVC together form a valid
     * card, and the label, Done button and Register logic all branch on that null.
     */
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    TextView referralCode;
    ImageView enterReferralCodeButton;
    TextView couponCode;
    ImageView enterCouponCodeButton;
    FrameLayout frameLayout;
    Button registerButton;

    /**
     * Both code fields stay null until the web service approves a code. While null, refreshView
     * shows a yellow 'Enter to save' prompt, and processSuccessfulPayment submits only the codes
     * that are non-null.
     */
    String referralCodeValue = null;
    String couponCodeValue = null;


    /**
     * Keeps an explicit reference to its fragment and repaints it when customer details arrive.
     * Other actions are only logged.
     */
    public class CarWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {
        private CarWashMemberClubAddBillingStripeFragment fragment = null;

        public CarWashMemberClubAddBillingStripeFragmentReceiver(CarWashMemberClubAddBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only this action triggers a repaint. refreshView then reads AppManager's
            // stripeCustomer, which supplies the saved card in its third display case.
            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                // Stripe customer details have been received from web service
                fragment.refreshView();
            }
        }
    }


    /*
     * Callback method invoked when fragment is first attached to the parent context
     */
    @Override
    public void onAttach(Context context) {
        // Both overloads store the context. From API 23 the framework calls onAttach(Context),
        // which in turn calls the deprecated Activity overload, while older levels call only the
        // Activity one, so the field is set on every level.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /*
     * Callback method invoked when fragment is first attached to the parent activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /*
     * Sets the context to that of the parent activity during "onAttach" callback
     */
    private void onAttachToContext(Context c) {
        context = c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_stripe, container, false);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onViewCreated...");

        // get input parameters
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // getArguments must hold a HashMap under BUNDLE_PARAMETERS_MAP. The plate number and
        // monthly price are dereferenced below, so a missing entry for either throws a
        // NullPointerException.
        String vehicleMake =  parametersMap.get("com.albetec.SuperWash.KEY_VEHICLE_MAKE");
        String vehicleModel = parametersMap.get("com.albetec.SuperWash.KEY_VEHICLE_MODEL");
        String vehicleColor = parametersMap.get("com.albetec.SuperWash.KEY_VEHICLE_COLOR");
        String licensePlateNumber = parametersMap.get("com.albetec.SuperWash.KEY_LICENSE_PLATE_NUMBER");
        String selectedPlanName = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_NAME");
        String selectedPlanMonthlyPrice = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        // Declared final because the Register listener captures it and later passes it to
        // subscribeCustomer.
        final String selectedPlanId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");

        // listener called on pressing BACK button
        ImageView backButton = (ImageView)fragmentView.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);
        // Hands the same argument map back, so the vehicle screen receives the values it passed
        // forward. The cast requires the host activity to be a TabsActivity.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // redirect to Car Wash Member Club Add Vehicle view
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubAddVehicle", "", false, parametersMap);
            }
        });

        // display vehicle info
        TextView vehicleDescription = (TextView) fragmentView.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // An empty plate drops the bracketed part. For example, make 'Make', model 'Model', color
        // 'Blue' and plate 'ABC123' give 'Make Model Blue (ABC123)', and an empty plate gives
        // 'Make Model Blue'.
        if (licensePlateNumber.isEmpty()) {
            vehicleDescription.setText(vehicleMake + " " + vehicleModel + " " + vehicleColor);
        } else {
            vehicleDescription.setText(vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")");
        }

        // display plan info
        TextView planName = (TextView) fragmentView.findViewById(R.id.text_car_wash_membership_plan_name);
        planName.setText(selectedPlanName);

        // display plan amount
        JSONObject appContent = AppManager.getInstance().appContent;
        // optJSONObject returns null when 'app' is absent, so appContent must already contain an
        // 'app' object. optString yields an empty symbol when currencySymbol is missing.
        String currencySymbol = appContent.optJSONObject("app").optString("currencySymbol");
        TextView planAmount = (TextView) fragmentView.findViewById(R.id.text_car_wash_membership_plan_amount);
        // replace removes every '.00', so a price of '25.00' with symbol '$' shows '$25 Per
        // Month', while '25.50' keeps its cents and shows '$25.50 Per Month'.
        planAmount.setText(currencySymbol + selectedPlanMonthlyPrice.replace(".00", "") + " Per Month");

        // set referral code field
        referralCode = (TextView)fragmentView.findViewById(R.id.text_referral_code_value);
        // The value label and the icon next to it both open the same referral dialog, so either
        // tap starts the same flow.
        referralCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterReferralCodeButtonPressed();
            }
        });

        enterReferralCodeButton = (ImageView)fragmentView.findViewById(R.id.img_enter_referral_code);
        // The colour filter paints the icon solid white whatever colour its drawable has.
        enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterReferralCodeButtonPressed();
            }
        });

        // Same pairing for the coupon code: label and icon both open the coupon dialog.
        couponCode = (TextView)fragmentView.findViewById(R.id.text_coupon_code_value);
        couponCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterCouponCodeButtonPressed();
            }
        });

        enterCouponCodeButton = (ImageView)fragmentView.findViewById(R.id.img_enter_coupon_code);
        enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterCouponCodeButtonPressed();
            }
        });

        // set card name and click listener text to display Stripe card number web form
        cardName = (TextView)fragmentView.findViewById(R.id.text_car_wash_membership_payment_method);
        // The card label and the card icon both toggle the Stripe input panel, so either one can
        // open or close it.
        cardName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // display Stripe card number web forms
                toggleStripeCardInputContainer();
            }
        });

        // listener called on pressing the select payment method image button
        selectPaymentMethodButton = (ImageView)fragmentView.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // display Stripe card number web forms
                toggleStripeCardInputContainer();
            }
        });

        // setup Stripe credit card number web forms
        stripeCardInputWidgetContainer = (RelativeLayout)fragmentView.findViewById(R.id.stripe_card_input_widget_container);
        // Hidden at start. Only toggleStripeCardInputContainer shows it, and the Done button or a
        // second toggle hides it again.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        stripeCardInputWidget = (CardInputWidget) fragmentView.findViewById(R.id.card_input_widget);
        // Every widget event recomputes the Done button, so it flips between Cancel and Save Card
        // as soon as the entered card becomes valid or invalid.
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

        // One button acts as both Save and Cancel. Its text comes from
        // updateStripeCardInputCompleteButton and its action is the same in both cases.
        stripeCardInputCompleteButton = (TextView) fragmentView.findViewById(R.id.text_stripe_card_widget_done);
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed DONE for Payment Method");

                // hide on-screen keyboard for view
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus is null when no view holds focus, and the keyboard can only be
                // hidden through a focused view's window token.
                if ((getActivity() != null) && (getActivity().getCurrentFocus() != null)) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                // hide card input container
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // The widget's card is copied into AppManager only when none is stored yet, so the
                // first saved card stays there. A newer valid card still in the widget wins
                // anyway, because the label and Register both check the widget first.
                if ((stripeCardInputWidget.getCard() != null) && (AppManager.getInstance().creditDebitCard == null)){
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                // Repaints so the label shows the card brand and last four digits, and Register
                // becomes enabled when a card exists.
                refreshView();
            }
        });

        // Sets the initial Done label, which is Cancel while the fresh widget holds no valid card.
        updateStripeCardInputCompleteButton();


        // listener called on pressing the Register button
        registerButton = (Button) fragmentView.findViewById(R.id.button_car_wash_member_club_register);
        // Chooses the payment source in order: a valid card in the widget, then the card kept in
        // AppManager, then the saved Stripe customer's card. Every failure path ends in an error
        // dialog followed by refreshView, which puts the button back.
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed REGISTER");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The button is disabled before any asynchronous work, so a second tap cannot
                // start a second tokenization or subscription while the first is running.
                registerButton.setText("Processing...");
                registerButton.setEnabled(false);

                if ((stripeCardInputWidget.getCard()) != null || AppManager.getInstance().creditDebitCard != null) {
                    // request Stripe token for card information specified in the input fields
                    try {
                        // Card details go to Stripe with the publishable key and come back as a
                        // token. Only the token id, not the card data, is sent to the web service.
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        // Prefers the widget's card over the stored one, in the same order
                        // refreshView uses for the label, so the card shown is the card tokenized.
                        stripe.createToken(
                                ((stripeCardInputWidget.getCard()) != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                                new TokenCallback() {
                                    public void onSuccess(Token token) {
                                        // send authorized Token ID to server for processing
                                        String tokenId = token.getId();
                                        Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + tokenId + "]");

                                        subscribeCustomer(tokenId, selectedPlanId);
                                    }

                                    public void onError(Exception error) {
                                        // refreshView afterwards restores the 'Register' text and
                                        // re-enables the button, because a card is still present.
                                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");

                                        refreshView();
                                    }
                                });
                    } catch (Exception ex) {
                        // Catches exceptions thrown synchronously while building the client or
                        // starting tokenization. Failures during tokenization itself arrive
                        // through onError instead.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                        refreshView();
                    }
                } else if (AppManager.getInstance().stripeCustomer != null) {
                    // optString returns an empty string when default_source is missing, and that
                    // empty string triggers the fallback below.
                    String tokenId = AppManager.getInstance().stripeCustomer.optString("default_source");
                    if (tokenId.isEmpty()) {
                        if ((AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)) {
                            JSONArray customerCards = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                            // The loop has no break, so it ends with the id of the last card in
                            // sources.data. Cards with ids A then B leave tokenId as B. If the
                            // list is empty as well, tokenId stays empty and is still sent.
                            for (int i = 0; i < customerCards.length(); i++) {
                                tokenId = customerCards.optJSONObject(i).optString("id");
                            }
                        }
                    }

                    // Here the source is an existing card id on the customer rather than a fresh
                    // token, and it travels in the same 'source' field.
                    subscribeCustomer(tokenId, selectedPlanId);
                }

            }  // end of Register onClick method

        });

        // First paint, using whatever card state the widget or AppManager already holds.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStart...");

        super.onStart();

        // set up the broadcast receiver for receiving responses to web service requests
        IntentFilter broadcastIntentFilter = new IntentFilter();
        // Only the customer-details action is admitted, so the receiver's single check always sees
        // this action.
        broadcastIntentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        broadcastReceiver = new CarWashMemberClubAddBillingStripeFragmentReceiver(this);
        // The receiver is registered before stripeGetCustomer is called, so a customer broadcast
        // sent after that call reaches this fragment.
        getActivity().registerReceiver(broadcastReceiver, broadcastIntentFilter);

        ((BaseActivity) getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStop...");

        // Pairs with the registration in onStart. Because each start creates a new receiver,
        // unregistering here means no receiver is left registered once the fragment stops.
        super.onStop();

        // unregister broadcast receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /*
     * Callback method invoked when fragment is disassociated from parent context
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onDetach...");

        super.onDetach();

        // From here on, the dialog helpers and the Stripe client have no context to build with.
        context = null;
    }

    /**
     * Rebuilds the card label and its colour, both code labels, and the Register button's text,
     * enabled state and background. It starts from the disabled look and upgrades only when a card
     * is found, so any failed payment path can call it to undo 'Processing...'.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        String cardNameDisplayValue = "";
        int cardNameDisplayColor = Color.rgb(255, 255, 255);
        Drawable registerButtonBackgroundDrawable;
        boolean registerButtonEnabled = false;

        // An empty colour string or one without 'rgb' keeps the drawable resources below. Only an
        // 'rgb' value replaces the enabled drawable.
        String selectPaymentMethodButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // The theme-aware getDrawable overload exists only from API 21, so older devices use the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Case one is a local card from the widget or AppManager, shown as brand plus last four
        // digits, for example 'Brand (**** 4242)' for a card ending 4242.
        if ((stripeCardInputWidget.getCard()) != null || AppManager.getInstance().creditDebitCard != null) {
            if (stripeCardInputWidget.getCard() != null) {
                cardNameDisplayValue = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            } else {
                cardNameDisplayValue = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }
            cardNameDisplayColor = Color.rgb(255, 255, 255);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            // When a colour is configured, a rectangle of that colour with a corner radius from
            // getPixelValueFromDpValue(8) replaces the enabled drawable resource.
            if (!selectPaymentMethodButtonColor.isEmpty() && (selectPaymentMethodButtonColor.indexOf("rgb") >= 0)) {
                int backgroundColor = AppManager.getInstance().getColorWithRGB(selectPaymentMethodButtonColor);

                GradientDrawable buttonDrawable = new GradientDrawable();
                buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonDrawable.setColor(backgroundColor);

                registerButtonBackgroundDrawable = buttonDrawable;
            }
            registerButtonEnabled = true;
        } else {
            // Case two has no local card, so the saved Stripe customer's sources are searched for
            // one to display.
            if (AppManager.getInstance().stripeCustomer != null) {
                String defaultCardToken = AppManager.getInstance().stripeCustomer.optString("default_source");
                String cardBrand = null;
                String cardLast4 = null;

                if ((AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)) {
                    JSONArray customerCards = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    // Walks the cards until one has an id equal to default_source. If none
                    // matches, the loop runs out and the last card's brand and last4 remain. With
                    // an empty default_source and cards A then B, the label shows card B.
                    for (int i = 0; i < customerCards.length(); i++) {
                        cardBrand = customerCards.optJSONObject(i).optString("brand");
                        cardLast4 = customerCards.optJSONObject(i).optString("last4");
                        if (customerCards.optJSONObject(i).optString("id") != null && customerCards.optJSONObject(i).optString("id").equals(defaultCardToken)) {
                            break;
                        }
                    }

                    // Both values stay null only when the data array is empty, because optString
                    // returns an empty string rather than null for a missing key.
                    if (cardBrand != null && cardLast4 != null) {
                        cardNameDisplayValue = cardBrand + " (**** " + cardLast4 + ")";
                        cardNameDisplayColor = Color.rgb(255, 255, 255);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                        } else {
                            registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        }
                        // Same colour override as case one, so both kinds of card give Register
                        // the same look.
                        if (!selectPaymentMethodButtonColor.isEmpty() && (selectPaymentMethodButtonColor.indexOf("rgb") >= 0)) {
                            int backgroundColor = AppManager.getInstance().getColorWithRGB(selectPaymentMethodButtonColor);

                            GradientDrawable buttonDrawable = new GradientDrawable();
                            buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                            buttonDrawable.setColor(backgroundColor);

                            registerButtonBackgroundDrawable = buttonDrawable;
                        }
                        registerButtonEnabled = true;
                    } else {
                        // Yellow text marks a missing card, and Register keeps the disabled
                        // drawable and false enabled state set at the top.
                        cardNameDisplayValue = "Please select a card";
                        cardNameDisplayColor = Color.rgb(255, 255, 0);
                    }
                } else {
                    cardNameDisplayValue = "Please select a card";
                    cardNameDisplayColor = Color.rgb(255, 255, 0);
                }
            } else {
                // Case three has no customer data yet, for example before any customer broadcast
                // has been received.
                cardNameDisplayValue = "Please select a card";
                cardNameDisplayColor = Color.rgb(255, 255, 0);
            }
        }
        cardName.setText(cardNameDisplayValue);
        cardName.setTextColor(cardNameDisplayColor);

        // A validated coupon shows in white. Without one, the label shows a yellow prompt.
        String couponCodeDisplayValue = (this.couponCodeValue == null) ? "Enter to save" : this.couponCodeValue;
        int couponCodeDisplayColor = (this.couponCodeValue == null) ? Color.rgb(255, 255, 0) : Color.rgb(255,255,255);
        couponCode.setText(couponCodeDisplayValue);
        couponCode.setTextColor(couponCodeDisplayColor);

        // Same rule for the referral code.
        String referralCodeDisplayValue = (this.referralCodeValue == null) ? "Enter to save" : this.referralCodeValue;
        int referralCodeDisplayColor = (this.referralCodeValue == null) ? Color.rgb(255, 255, 0) : Color.rgb(255,255,255);
        referralCode.setText(referralCodeDisplayValue);
        referralCode.setTextColor(referralCodeDisplayColor);

        // Resetting the text here is what replaces 'Processing...' after a failed payment attempt.
        registerButton.setText("Register");
        registerButton.setEnabled(registerButtonEnabled);
        registerButton.setBackground(registerButtonBackgroundDrawable);
    }

    /**
     * The dialog is created from the builder before the custom view is attached, so the view's own
     * buttons can dismiss it. The dialog itself has no built-in buttons.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = builder.create();

        // set popup content for alert dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent, so the dialog becomes the view's only host once setView runs.
        final View dialogView = inflater.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        // set listener for popup's Cancel button
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        // set listener for popup's Done button
        Button doneButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        // The entry is trimmed, so input made only of spaces counts as empty and shows the
        // missing-code alert instead of calling the server.
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // get the referral code entered by the user
                String enteredValue = ((EditText) dialogView.findViewById(R.id.input_referral_code)).getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + enteredValue + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // close popup
                alertDialog.dismiss();

                // check for input result
                if (enteredValue.isEmpty()) {
                    displayMissingReferralCodeAlert();
                } else {
                    validateReferralCode(enteredValue);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown when Done is pressed with no code. Any referral code already accepted is left
     * unchanged.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows either the server's errorMessage or a generic network message. A referral code
     * accepted earlier is kept.
     */
    private void displayReferralCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Follows the referral dialog flow with the coupon layout and ids, and ends in
     * validateCouponCode instead.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = builder.create();

        // set popup content for alert dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        // set listener for popup's Cancel button
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        // set listener for popup's Done button
        Button doneButton = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        // As in the referral dialog, the entry is trimmed, and only a non-empty code reaches the
        // server.
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // get the coupon code entered by the user
                String enteredValue = ((EditText) dialogView.findViewById(R.id.input_coupon_code)).getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + enteredValue + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // close popup
                alertDialog.dismiss();

                // check for input result
                if (enteredValue.isEmpty()) {
                    displayMissingCouponCodeAlert();
                } else {
                    validateCouponCode(enteredValue);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown when Done is pressed with an empty coupon. The stored coupon is not cleared.
     */
    private void displayMissingCouponCodeAlert() {
        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the server's error text or the generic message. couponCodeValue keeps its previous
     * value.
     */
    private void displayCouponCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Any state other than GONE, INVISIBLE included, counts as shown and switches to GONE.
     */
    private void toggleStripeCardInputContainer() {
        int stripeCardInputContainerVisibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;

        stripeCardInputWidgetContainer.setVisibility(stripeCardInputContainerVisibility);

        // Repaints because a valid card left in the widget is used by refreshView even if the
        // panel was closed without pressing Done.
        refreshView();
    }

    /**
     * Shows Save Card in dark red when the widget holds a valid card, otherwise Cancel in grey.
     */
    private void updateStripeCardInputCompleteButton() {
        String buttonValue = (stripeCardInputWidget.getCard() != null) ? "Save Card" : "Cancel";
        int buttonColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(0xaa, 0, 0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(buttonValue);
        stripeCardInputCompleteButton.setTextColor(buttonColor);
    }


    /**
     * Displays an error message
     *
     * @param  errorMessage  message to be displayed
     */
    private void displayChargeProcessingError(String errorMessage) {
        // Only shows the dialog. Callers follow it with refreshView to restore the Register
        // button.
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Processes a successful payment
     *
     * @param  stripeSubscriptionId  Stripe issued unique identifier for subscription
     */

    private void processSuccessfulPayment(String stripeSubscriptionId) {
        // Reached only after the web service returns a subscription id. refreshView is not called
        // on this path, so the button stays disabled and reads 'Payment Successful' until the user
        // leaves through the dialog.
        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + stripeSubscriptionId + "]");

        // The reference id below takes the random UUID text, drops its first hyphen and keeps the
        // first 10 characters in upper case. For example, '3f2a9c1e-7b4d-...' gives '3F2A9C1E7B'.
        registerButton.setText("Payment Successful");

        // generate a non-unique order reference ID
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0,10).toUpperCase();

        // get input parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Same plan id key that onViewCreated read and passed to subscribeCustomer.
        String subscriptionPlanId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");

        // save subscription order details to the web service
        saveSubscriptionOrderDetails(orderReferenceId, subscriptionPlanId, stripeSubscriptionId);

        // if payment successful then save the vehicle plan to the web service
        saveVehiclePlan(stripeSubscriptionId);

        // process coupon
        if (this.couponCodeValue != null) {
            // The processed flag is sent as 'N'. The four requests queued here are independent, so
            // they can complete in any order and none waits for another.
            processCouponCode(this.couponCodeValue, "N");
        }

        // process referral code
        if (this.referralCodeValue != null) {
            // Sent only when a referral code was approved earlier in this fragment.
            processReferralCode(this.referralCodeValue);
        }

        // add tag for OneSignal push notifications indicating the user has an active car wash club subscription
        try {
            JSONObject tags = new JSONObject();
            tags.put("activeSubscription", "Y");
            // Sends activeSubscription=Y as a OneSignal tag. A JSONException while building the
            // tag object is only logged.
            OneSignal.sendTags(tags);
        } catch (JSONException ex) {
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }

        // set flag in preferences indicating that the user has an active subscription
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorObject = sharedPreferences.edit();
        editorObject.putString("com.albetec.SuperWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit writes synchronously and returns whether it succeeded. That result is ignored
        // here.
        editorObject.commit();

        String subscriptionPlanName = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_NAME");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + subscriptionPlanName + ". Your order ID is " + orderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Navigation waits for the OK tap. By then the background saves have already been
                // queued.
                displayNextView();
            }
        });
        alertDialog.show();
    }

    /*
     *  Redirects to the next screen, which is the car wash member club summary screen
     */
    public void displayNextView() {
        // The summary screen is given null parameters. The cast requires the host activity to be a
        // TabsActivity.
        Log.i("INFO", "Display Next View...");

        // redirect to Car Wash Member Club Summary view
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * URL-encodes a value for use as a query string parameter
     *
     * @param  value  value to be encoded
     * @return  the encoded value
     */
    private static String encodeQueryValue(String value) {
        // Null passes through as null, and string concatenation in the URLs then turns it into the
        // text 'null'.
        if (value == null) {
            return null;
        }
        try {
            // Uses form encoding, so 'a b&c' becomes 'a+b%26c'. UTF-8 is a charset every Java
            // platform must support, so the catch branch is not reached in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return value;
        }
    }

    /**
     * Performs a validation process for the entered referral code
     *
     * @param  referralCode  referral code to be validated
     */
    private void validateReferralCode(final String referralCode) {
        // Sends a GET, since the body is null, with the stored email and the trimmed code. Only a
        // response with error=false stores the code and repaints. A missing or unreadable 'error'
        // key, or a missing errorMessage, raises JSONException and shows the generic alert.
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        // get user email from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The empty default means an empty email parameter is sent when none is stored.
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceURL = "https://api.carwash-services.example/ws/mobile/validatereferralcode.php?appid=YOUR_APP_ID&email=" + encodeQueryValue(emailAddress) + "&referralcode=" + encodeQueryValue(referralCode);

        // submit request to web service
        Response.Listener<JSONObject> webServiceRequestListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject webServiceResponse) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + webServiceResponse.toString() + "]");

                try {
                    // handle the returned response
                    boolean webServiceError = webServiceResponse.getBoolean("error");
                    if (webServiceError) {
                        // get error details from response
                        String errorMessage = webServiceResponse.getString("errorMessage");

                        displayReferralCodeErrorAlert(errorMessage);
                    } else {
                        // The approved code is kept only in this fragment instance, and
                        // processReferralCode sends it after a successful payment.
                        referralCodeValue = referralCode;

                        refreshView();
                    }
                } catch (JSONException ex) {
                    // parsing JSON response failed
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");

                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }

            }
        };

        Response.ErrorListener webServiceRequestErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError webServiceError) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + webServiceError.getMessage() + "]");
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // define the web service URL request
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceURL, null, webServiceRequestListener, webServiceRequestErrorListener);
        // Turns off Volley's response cache, so every validation asks the server again.
        webServiceRequest.setShouldCache(false);

        // send actual request to server for processing
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }

    /**
     * Performs a validation process for the entered coupon code
     *
     * @param  couponCode  coupon code to be validated
     */
    private void validateCouponCode(final String couponCode) {
        // Uses the same request and response handling as validateReferralCode against the coupon
        // endpoint. Success sets couponCodeValue, which processSuccessfulPayment later submits.
        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

        // get user email from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceURL = "https://api.carwash-services.example/ws/mobile/validatecouponcode.php?appid=YOUR_APP_ID&email=" + encodeQueryValue(emailAddress) + "&couponcode=" + encodeQueryValue(couponCode);

        // submit request to web service
        Response.Listener<JSONObject> webServiceRequestListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject webServiceResponse) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + webServiceResponse.toString() + "]");

                try {
                    // handle the returned response
                    boolean webServiceError = webServiceResponse.getBoolean("error");
                    if (webServiceError) {
                        // get error details from response
                        String errorMessage = webServiceResponse.getString("errorMessage");

                        displayCouponCodeErrorAlert(errorMessage);
                    } else {
                        // Stored only after the server approves the code. A rejected code never
                        // replaces a previous one.
                        couponCodeValue = couponCode;

                        refreshView();
                    }
                } catch (JSONException ex) {
                    // parsing JSON response failed
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");

                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }

            }
        };

        Response.ErrorListener webServiceRequestErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError webServiceError) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + webServiceError.getMessage() + "]");
                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // define the web service URL request
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceURL, null, webServiceRequestListener, webServiceRequestErrorListener);
        // No caching, so the same coupon entered twice is checked twice.
        webServiceRequest.setShouldCache(false);

        // send actual request to server for processing
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }

    /**
     * Requests a new subscription for the given customer on the web service.
     *
     * @param  tokenId  Stripe issued unique identifier for the token
     * @param  planId  Stripe issued unique identifier for the subscription plan
     */
    private void subscribeCustomer(final String tokenId, final String planId) {
        // POSTs, because the JSON body is non-null, the email, source, plan and location. When
        // error=false, the response must carry stripeSubscriptionId, which starts
        // processSuccessfulPayment. Every other outcome shows a dialog and then calls refreshView
        // to restore Register.
        Log.i("INFO", "Subscribe Customer... Token ID [" + tokenId + "], Subscription Plan ID [" + planId + "]");

        // get location ID and user email from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        // Empty defaults are sent as empty strings if the email or location was never stored.
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        String webServiceURL = "https://api.carwash-services.example/ws/mobile/stripesubscribecustomer.php";

        // define the post parameters
        Map<String, String> webServiceParameters = new HashMap<>();
        webServiceParameters.put("appid", "YOUR_APP_ID");
        webServiceParameters.put("email", emailAddress);
        webServiceParameters.put("source", tokenId);
        webServiceParameters.put("planid", planId);
        webServiceParameters.put("locationid", locationId);

        // submit request to web service passing post parameters
        Response.Listener<JSONObject> webServiceRequestListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject webServiceResponse) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + webServiceResponse.toString() + "]");

                try {
                    // handle the returned response
                    boolean webServiceError = webServiceResponse.getBoolean("error");
                    if (webServiceError) {
                        // get error details from response
                        String errorMessage = webServiceResponse.getString("errorMessage");

                        displayChargeProcessingError(errorMessage);

                        refreshView();
                    } else {
                        // A success response without stripeSubscriptionId throws here and is
                        // handled by the catch below like a parse failure.
                        String stripeSubscriptionId = webServiceResponse.getString("stripeSubscriptionId");

                        processSuccessfulPayment(stripeSubscriptionId);
                    }
                } catch (JSONException ex) {
                    // parsing JSON response failed
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + ex.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();
                }

            }
        };

        Response.ErrorListener webServiceRequestErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError webServiceError) {
                // network response is absent when no response was received from the server (e.g. timeouts)
                String statusCode = (webServiceError.networkResponse != null) ? String.valueOf(webServiceError.networkResponse.statusCode) : "";
                // The body is decoded with the platform default charset. Both values fall back to
                // empty text when no response was received.
                String rawData = (webServiceError.networkResponse != null && webServiceError.networkResponse.data != null) ? new String(webServiceError.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + webServiceError.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();
            }
        };

        // define the web service URL request
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceURL, new JSONObject(webServiceParameters), webServiceRequestListener, webServiceRequestErrorListener);

        webServiceRequest.setShouldCache(false);
        // A retry count of -1 leaves Volley no further attempt after a failure, so the
        // subscription request is sent once. The timeout argument is 0.
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // send actual request to server for processing
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + webServiceParameters.toString() + "]");
    }

    /**
     * Processes the coupon code entered against the database
     *
     * @param couponCode  coupon code to be processed
     * @param alreadyProcessed  flag indicating if the coupon code has been previously processed
     */
    private void processCouponCode(String couponCode, String alreadyProcessed) {
        // A GET sent after payment whose listeners only log. A failed coupon submission is neither
        // shown to the user nor retried.
        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + alreadyProcessed + "]");

        // get location ID and user email from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        // Every value, the processed flag included, is URL-encoded before being appended.
        String webServiceURL = "https://api.carwash-services.example/ws/mobile/processcouponcode.php?appid=YOUR_APP_ID&locationid=" + encodeQueryValue(locationId) + "&email=" + encodeQueryValue(emailAddress) + "&couponcode=" + encodeQueryValue(couponCode) + "&processed=" + encodeQueryValue(alreadyProcessed);

        // submit request to web service
        Response.Listener<JSONObject> webServiceRequestListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject webServiceResponse) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + webServiceResponse.toString() + "]");
            }
        };

        Response.ErrorListener webServiceRequestErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError webServiceError) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + webServiceError.getMessage() + "]");

            }
        };

        // define the web service URL request
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceURL, null, webServiceRequestListener, webServiceRequestErrorListener);
        webServiceRequest.setShouldCache(false);
        // Same single-attempt policy as the subscribe call.
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // send actual request to server for processing
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }

    /**
     * Processes the referral code entered against the database
     *
     * @param referralCode  referral code to be processed
     */
    private void processReferralCode(String referralCode) {
        // Same pattern as processCouponCode without the processed flag. Both outcomes are only
        // logged.
        Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        // get location ID and user email from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        // The location, email and code are encoded, so spaces or ampersands in them cannot split
        // the query.
        String webServiceURL = "https://api.carwash-services.example/ws/mobile/processreferralcode.php?appid=YOUR_APP_ID&locationid=" + encodeQueryValue(locationId) + "&email=" + encodeQueryValue(emailAddress) + "&referralcode=" + encodeQueryValue(referralCode);

        // submit request to web service
        Response.Listener<JSONObject> webServiceRequestListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject webServiceResponse) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + webServiceResponse.toString() + "]");
            }
        };

        Response.ErrorListener webServiceRequestErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError webServiceError) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + webServiceError.getMessage() + "]");

            }
        };

        // define the web service URL request
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceURL, null, webServiceRequestListener, webServiceRequestErrorListener);
        webServiceRequest.setShouldCache(false);
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // send actual request to server for processing
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }

    /**
     * Saves the details of the subscription order in the web service
     *
     * @param orderReferenceId  non-unique order reference ID for the purchase order
     * @param subscriptionPlanId  subscription plan ID selected for purchase
     * @param stripeSubscriptionId  subscription ID for subscription
     */
    private void saveSubscriptionOrderDetails(String orderReferenceId, String subscriptionPlanId, String stripeSubscriptionId) {
        // POSTs the order reference, plan, location, the discount value from the arguments and the
        // Stripe subscription id. Only a successful response reloads app content, and an error is
        // only logged.
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + orderReferenceId + "], Subscription Plan ID [" + subscriptionPlanId + "]");

        // get location ID and user email from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        String webServiceURL = "https://api.carwash-services.example/ws/mobile/savesubscriptiondetails.php";

        // define the post parameters
        Map<String, String> webServiceParameters = new HashMap<>();

        // get input parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Read from the argument map here rather than passed in. saveVehiclePlan reads the same
        // key.
        String discountedPlans = parametersMap.get("com.albetec.SuperWash.KEY_DISCOUNTED_PLANS");

        webServiceParameters.put("appid", "YOUR_APP_ID");
        webServiceParameters.put("email", emailAddress);
        webServiceParameters.put("orderid", orderReferenceId);
        webServiceParameters.put("planid", subscriptionPlanId);
        webServiceParameters.put("locationid", locationId);
        webServiceParameters.put("discount", discountedPlans);
        webServiceParameters.put("stripesubscriptionid", stripeSubscriptionId);

        // submit request to web service passing post parameters
        Response.Listener<JSONObject> webServiceRequestListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject webServiceResponse) {
                // The reload with the membership-purchased source marker runs only after the order
                // has been saved.
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + webServiceResponse.toString() + "]");

                // reload app content, passing the membership purchased source
                ((BaseActivity) getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");
            }
        };

        Response.ErrorListener webServiceRequestErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError webServiceError) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + webServiceError.getMessage() + "]");

            }
        };

        // define the web service URL request
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceURL, new JSONObject(webServiceParameters), webServiceRequestListener, webServiceRequestErrorListener);
        webServiceRequest.setShouldCache(false);
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // send actual request to server for processing
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + webServiceParameters.toString() + "]");
    }


    /**
     * Saves the car wash subscription vehicle plan on the web service.
     *
     * @param  stripeSubscriptionId Stripe issued subscription ID for the newly created subscription
     */
    private void saveVehiclePlan(String stripeSubscriptionId) {
        // POSTs the vehicle, plate, plan and discount values from the argument map with the new
        // subscription id. Both outcomes are only logged, so the user sees the completion dialog
        // whatever happens here.
        Log.i("INFO", "Save Vehicle Plan");

        // get location ID and user email from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        String webServiceURL = "https://api.carwash-services.example/ws/mobile/savevehicleplan.php";

        // define the post parameters
        Map<String, String> webServiceParameters = new HashMap<>();

        // get input parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String vehicleMake =  parametersMap.get("com.albetec.SuperWash.KEY_VEHICLE_MAKE");
        String vehicleModel = parametersMap.get("com.albetec.SuperWash.KEY_VEHICLE_MODEL");
        String vehicleColor = parametersMap.get("com.albetec.SuperWash.KEY_VEHICLE_COLOR");
        String subscriptionPlanId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");
        String subscriptionPlanName = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_NAME");
        String licensePlateNumber = parametersMap.get("com.albetec.SuperWash.KEY_LICENSE_PLATE_NUMBER");
        String discountedPlans = parametersMap.get("com.albetec.SuperWash.KEY_DISCOUNTED_PLANS");

        webServiceParameters.put("appid", "YOUR_APP_ID");
        webServiceParameters.put("locationid", locationId);
        webServiceParameters.put("email", emailAddress);
        webServiceParameters.put("make", vehicleMake);
        webServiceParameters.put("model", vehicleModel);
        webServiceParameters.put("color", vehicleColor);
        // The plate may be an empty string, the case in which onViewCreated left the bracketed
        // plate out of the description.
        webServiceParameters.put("plate", licensePlateNumber);
        webServiceParameters.put("planid", subscriptionPlanId);
        webServiceParameters.put("planname", subscriptionPlanName);
        webServiceParameters.put("discount", discountedPlans);
        webServiceParameters.put("stripesubscriptionid", stripeSubscriptionId);

        // submit request to web service passing post parameters
        Response.Listener<JSONObject> webServiceRequestListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject webServiceResponse) {
                Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" + webServiceResponse.toString() + "]");
            }
        };

        Response.ErrorListener webServiceRequestErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError webServiceError) {
                Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" + webServiceError.getMessage() + "]");

            }
        };

        // define the web service URL request
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(webServiceURL, new JSONObject(webServiceParameters), webServiceRequestListener, webServiceRequestErrorListener);
        webServiceRequest.setShouldCache(false);
        // Same no-cache, single-attempt settings as the other requests sent after payment.
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // send actual request to server for processing
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + webServiceParameters.toString() + "]");
    }
}
