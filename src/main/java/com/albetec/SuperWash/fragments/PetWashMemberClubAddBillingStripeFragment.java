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
import android.net.Uri;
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

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen takes a card or an existing Stripe source for the plan chosen earlier, plus optional
 * referral and coupon codes. It registers the subscription through the web service and then
 * records the order, the pet plan and any validated codes.
 */
public class PetWashMemberClubAddBillingStripeFragment extends Fragment {
    Context context;
    BroadcastReceiver broadcastReceiver;
    Button registerButton;
    TextView referralCode, couponCode, cardName, stripeCardInputCompleteButton;
    CardInputWidget stripeCardInputWidget;
    ImageView enterReferralCodeButton, enterCouponCodeButton, selectPaymentMethodButton;
    FrameLayout frameLayout;
    RelativeLayout stripeCardInputWidgetContainer;
    String referralCodeValue = null;
    String couponCodeValue = null;

    /*
     * onAttach-- This method is called only once when the Fragment is first attached
     * to its hosting Activity.
     */
    @Override
    public void onAttach (Context context) {
        // On API 23 and later the framework calls both onAttach overloads. Older versions call
        // only the Activity one. Both simply store the same context, so running twice is harmless.
        super.onAttach(context);

        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    } /* onAttach */


    /*
     * onAttach-- This method is called only once when the Fragment is first attached
     * to its hosting Activity.
     */
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);

        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    } /* onAttach */


    /*
     * onAttachToContext-- Sets up references for hosting Context.
     */
    private void onAttachToContext (Context context) {
        this.context = context;
    } /* onAttachToContext */


    /*
     * onCreate-- This is called once the Fragment is created.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onCreate...");
    } /* onCreate */


    /*
     * onCreateView-- This calback should contain the logic to draw the user interface for
     * the Fragment. Android will wait until this callback has returned before drawing the
     * view on the screen.
     */
    @Override
    public View onCreateView (LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onCreateView...");

        // Inflate the Fragment layout.
        return inflator.inflate(R.layout.fragment_pet_wash_member_club_add_billing_stripe, container, false);
    } /* onCreateView */


    /*
     * onViewCreated-- This is called immediately after the Fragment returns from the
     * onCreateView() method. This can be used to create and attach additional views.
     */
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onViewCreated...");

        // Get the parameters map, containing any parameters passed in to the fragment.
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String planName = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_NAME");
        final String planAmount = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        final String planId = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");

        // Handle button click from back arrow.
        ImageView backButton = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_add_billing_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                Log.i("INFO","Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        // Set the membership plan name.
        TextView planNameText = (TextView)view.findViewById(R.id.text_pet_wash_membership_plan_name);
        planNameText.setText(planName);

        // Set the membership plan amount.
        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        TextView planAmountText = (TextView)view.findViewById(R.id.text_pet_wash_membership_plan_amount);
        // Every ".00" substring is removed from the amount. For example, "25.00" becomes "25"
        // while "25.50" stays as is. With "$" as the symbol, the label reads "$25 Per Month".
        // planAmount must be present in the arguments or this line throws.
        planAmountText.setText(currencySymbol + planAmount.replace(".00", "") + " Per Month");

        // Handle a tap on either the referral code text box or the Enter button.
        referralCode = (TextView)view.findViewById(R.id.text_referral_code_value);
        referralCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);

                enterReferralCodeButtonPressed();
            }
        });

        enterReferralCodeButton = (ImageView)view.findViewById(R.id.img_enter_referral_code);
        // The icons are tinted white so they read against the layout's background.
        enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);

                enterReferralCodeButtonPressed();
            }
        });

        // Handle a tap on either the coupon code text box or the Enter button.
        couponCode = (TextView)view.findViewById(R.id.text_coupon_code_value);
        couponCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);

                enterCouponCodeButtonPressed();
            }
        });

        enterCouponCodeButton = (ImageView)view.findViewById(R.id.img_enter_coupon_code);
        enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);

                enterCouponCodeButtonPressed();
            }
        });

        /*
         * Handle a tap on either the select payment method text box or the Select
         * button.
         */
        cardName = (TextView)view.findViewById(R.id.text_pet_wash_membership_payment_method);
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                Log.i("INFO","Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                toggleStripeCardInputContainer();
            }
        });

        selectPaymentMethodButton = (ImageView)view.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                Log.i("INFO","Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                toggleStripeCardInputContainer();
            }
        });

        // Draw the Stripe card input container.
        stripeCardInputWidgetContainer = (RelativeLayout)view.findViewById(R.id.stripe_card_input_widget_container);
        // The card entry panel starts hidden. It is opened only through
        // toggleStripeCardInputContainer and closed by that method or by the Done button.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        // Draw the Stripe card input widget.
        stripeCardInputWidget = (CardInputWidget)view.findViewById(R.id.card_input_widget);
        // Each field event re-evaluates the Done label, so it changes as soon as the card becomes
        // complete or incomplete.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
            @Override
            public void onFocusChange (String s) {
                Log.i("INFO","Stripe Focus Change on Field [" + s + "]");

                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCardComplete () {
                Log.i("INFO","Stripe Card Number Complete");

                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onExpirationComplete () {
                Log.i("INFO","Stripe Expiration Date Complete");

                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCvcComplete () {
                Log.i("INFO","Stripe CVC Complete");

                updateStripeCardInputCompleteButton();
            }
        });

        // Set the initial text and color of the payment method "Done" button.
        stripeCardInputCompleteButton = (TextView)view.findViewById(R.id.text_stripe_card_widget_done);
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                Log.i("INFO","Pressed DONE for Payment Method");

                InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // getCurrentFocus is null when no view has focus. Hiding the keyboard needs that
                // view's window token, so the call is skipped in that case.
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // The stored card is only written when AppManager has none yet, so a later card
                // does not replace it there. A newer card is still used because every reader
                // checks the widget's card first.
                if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                refreshView();
            }
        });

        // This sets the Done label before the user has typed anything, so the button starts as
        // "Cancel".
        updateStripeCardInputCompleteButton();

        /*
         * Handle a "click" event on the Register button. This should attempt to process the purchase
         * through the Stripe SDK.
         */
        registerButton = (Button)view.findViewById(R.id.button_pet_wash_member_club_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                Log.i("INFO","Pressed REGISTER");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                /*
                 * Preemptively disable the button while the request is processed, so the user
                 * cannot make multiple clicks.
                 */
                registerButton.setText("Processing...");
                registerButton.setEnabled(false);

                /*
                 * Attempt to generate a Stripe token with the card information the user
                 * has provided on screen.
                 */
                if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
                    try {
                        // createToken reports its outcome through the callback. The surrounding
                        // catch only covers exceptions thrown before the callback runs, such as
                        // while building the Stripe client. Every failure path calls refreshView,
                        // which restores the Register text and enabled state set aside below.
                        new Stripe(context, AppManager.getInstance().getStripePublishableKey()).createToken(
                                stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                                new TokenCallback() {
                            public void onSuccess (Token token) {
                                /*
                                 * We successfully created a token ID. Submit the charge to the
                                 * Web Service for processing, while passing along the token ID.
                                 */
                                String tokenId = token.getId();
                                Log.i("INFO","Got Stripe Token (REGISTER Button)... Token ID ["+ tokenId + "]");

                                subscribeCustomer(tokenId, planId);
                            }

                            public void onError (Exception exception) {
                                // The token could not be created, so display an error alert and let the user try again.
                                displayChargeProcessingError("The following error occurred when processing your payment: " + exception.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                // refreshView resets Register to its label and enables it if a
                                // payment method is still available, so the user can retry.
                                refreshView();
                            }
                        });
                    }
                    catch (Exception exception) {
                        // Some unexpected error.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                        refreshView();
                    }
                }
                else if (AppManager.getInstance().stripeCustomer != null) {
                    /*
                     * The user didn't enter any new payment method information. So use the Stripe
                     * customer's default payment method, or the last item in its list of payment
                     * methods if there is no default, and register the user.
                     */
                    String paymentMethodId = AppManager.getInstance().stripeCustomer.optString("default_source");
                    // When the customer has no default source, the loop keeps overwriting
                    // paymentMethodId and never breaks, so the last entry in "sources.data" wins.
                    // For example, ids "a", "b", "c" with no default give "c". With an empty
                    // array, paymentMethodId stays "".
                    if (paymentMethodId.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                        JSONArray paymentMethods = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                        for (int i = 0; i < paymentMethods.length(); i ++) {
                            JSONObject paymentMethod = paymentMethods.optJSONObject(i);
                            paymentMethodId = paymentMethod.optString("id");
                        }
                    }

                    subscribeCustomer(paymentMethodId, planId);
                }
            }
        });

        /*
         * Refresh all of the entry fields with current values. This may include scenarios where
         * we're loading the view and we have a value for a particular field, or returning to the
         * view from the payment method selection view.
         */
        refreshView();
    } /* onViewCreated */


    /*
     * onStart-- This is called once the Fragment has become visible.
     */
    @Override
    public void onStart () {
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onStart...");

        super.onStart();

        // Listen for the Stripe customer being received while the Fragment is visible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new PetWashMemberClubAddBillingStripeFragmentReceiver(this);
        // The receiver is registered before the customer is requested, so the broadcast that
        // answers stripeGetCustomer cannot arrive while nothing is listening.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Request the Stripe customer details.
        ((BaseActivity)getActivity()).stripeGetCustomer();
    } /* onStart */


    /*
    * onStop-- This is called once the Fragment is no longer visible. It should release resources
    * that had been allocated when onStart() was called.
    */
    @Override
    public void onStop () {
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onStop...");

        super.onStop();

        // This matches the registration in onStart. A receiver registered in onStart must be
        // removed here, or a later onStart would register a second one.
        getActivity().unregisterReceiver(broadcastReceiver);
    } /* onStop */


    /*
     * onDetach-- This is called once the Fragment is no longer tied to its hosting Activity.
     */
    @Override
    public void onDetach () {
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onDetach...");

        super.onDetach();

        // Dialogs in this class are built from context, so they depend on the fragment still being
        // attached.
        context = null;
    } /* onDetach */


    /*
     * refreshView-- Refreshes the user interface based on the selected payment method and
     * the entered referral and coupon codes.
     */
    private void refreshView () {
        Log.i("","Refresh View...");
        boolean activeButton = false;

        // appContent must contain a "styles" object; optJSONObject returns null otherwise and the
        // next line would fail. A missing colour key gives "", which the "rgb" check below treats
        // as no custom colour.
        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");

        String membershipColor = styles.optString("carWashMembershipActionButtonColor");

        // The two-argument getDrawable exists only from API 21. Older devices use the
        // single-argument form. Register starts with the disabled look and switches only when a
        // payment method is found.
        Drawable buttonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        String cardNameText = "";
        int cardNameTextColor = Color.rgb(255, 255, 0);
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            // As in the Register handler, the widget's card takes precedence over the card stored
            // on AppManager. The label shows only the brand and last four digits.
            cardNameText = (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            buttonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Use the configured background color for the Register button.
            if (!membershipColor.isEmpty() && membershipColor.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(membershipColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);
                buttonDrawable = gradientDrawable;
            }

            activeButton = true;
            cardNameTextColor = Color.rgb(255, 255, 255);
        }
        else if (AppManager.getInstance().stripeCustomer != null) {
            String defaultPaymentMethodId = AppManager.getInstance().stripeCustomer.optString("default_source");
            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                JSONArray paymentMethods = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                String name = null;
                String lastFourDigits = null;
                // This walk stops at the entry whose id equals default_source. With no match, name
                // and lastFourDigits end up holding the last entry's values. This gives the same
                // rule the Register handler uses: the default source first, otherwise the last one
                // listed.
                for (int i = 0; i < paymentMethods.length(); i ++) {
                    JSONObject paymentMethod = paymentMethods.optJSONObject(i);
                    name = paymentMethod.optString("brand");
                    lastFourDigits = paymentMethod.optString("last4");

                    // If we have a default payment method set, use that as the selected one.
                    if (paymentMethod.optString("id") != null && paymentMethod.optString("id").equals(defaultPaymentMethodId)) {
                        break;
                    }
                }

                // optString returns "" rather than null for a missing key, so both values are
                // non-null as soon as the array has at least one entry. Only an empty array leaves
                // them null, and that falls through to "Please select a card".
                if (name != null && lastFourDigits != null) {
                    cardNameText = name + " (**** " + lastFourDigits + ")";
                    buttonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                    // Use the configured background color for the Register button.
                    if (!membershipColor.isEmpty() && membershipColor.indexOf("rgb") >= 0) {
                        int buttonColor = AppManager.getInstance().getColorWithRGB(membershipColor);
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        gradientDrawable.setColor(buttonColor);
                        buttonDrawable = gradientDrawable;
                    }

                    cardNameTextColor = Color.rgb(255, 255, 255);
                    activeButton = true;
                }
            }

            if (cardNameText.isEmpty()) {
                cardNameText = "Please select a card";
            }
        }
        else {
            cardNameText = "Please select a card";
        }
        cardName.setText(cardNameText);
        cardName.setTextColor(cardNameTextColor);

        // Redefine the referral code text and color.
        String displayText = "";
        int textColor = Color.rgb(255, 255, 0);
        // null means no code has been accepted yet. That state shows the yellow prompt, while an
        // accepted code shows in white.
        displayText = (referralCodeValue == null) ? "Enter to save" : referralCodeValue;
        textColor = (referralCodeValue == null) ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        referralCode.setText(displayText);
        referralCode.setTextColor(textColor);

        // Redefine the coupon code text and color.
        displayText = "";
        textColor = Color.rgb(255, 255, 0);
        displayText = (couponCodeValue == null) ? "Enter to save" : couponCodeValue;
        textColor = (couponCodeValue == null) ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        couponCode.setText(displayText);
        couponCode.setTextColor(textColor);

        registerButton.setText("Register");
        registerButton.setEnabled(activeButton);
        registerButton.setBackground(buttonDrawable);
    } /* refreshView */


    /*
     * enterReferralCodeButtonPressed-- Handles a tap or click on the Enter Referral Code
     * button.
     */
    private void enterReferralCodeButtonPressed () {
        Log.i("INFO","Enter Referral Code Pressed");
        // getView is non-null here because this method runs from taps on views inside this
        // fragment.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        // The Cancel button simply dismisses the alert without making any other changes.
        Button button = (Button)dialogView.findViewById(R.id.button_referral_code_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                Log.i("INFO","Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        // The Done button validates the referral code that was entered.
        button = (Button)dialogView.findViewById(R.id.button_referral_code_done);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                String enteredReferralCode = ((EditText)dialogView.findViewById(R.id.input_referral_code)).getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + enteredReferralCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

                // Input is trimmed first, so whitespace alone counts as empty and sends no
                // request. The dialog is already dismissed, so the user must reopen it to try
                // again.
                if (enteredReferralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                }
                else {
                    validateReferralCode(enteredReferralCode);
                }
            }
        });

        alertDialog.show();
    } /* enterReferralCodeButtonPressed */


    /*
     * displayMissingReferralCodeAlert-- Displays an alert that the user has not entered a referral
     * code.
     */
    private void displayMissingReferralCodeAlert () {
        Log.i("INFO","Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    } /* displayMissingReferralCodeAlert */


    /*
     * displayReferralCodeErrorAlert-- Displays an error alert that the user has entered an invalid
     * referral code. The alert will display the given message.
     */
    private void displayReferralCodeErrorAlert (String errorMessage) {
        Log.i("INFO","Display Referral Code Error Alert ["+ errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    } /* displayReferralCodeErrorAlert */


    /*
     * enterCouponCodeButtonPressed-- Handles a tap or click on the Enter Coupon Code
     * button.
     */
    private void enterCouponCodeButtonPressed () {
        Log.i("INFO","Enter Coupon Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        // The Cancel button simply dismisses the alert without making any other changes.
        Button button = (Button)dialogView.findViewById(R.id.button_coupon_code_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                Log.i("INFO","Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        // The Done button validates the coupon code that was entered.
        button = (Button)dialogView.findViewById(R.id.button_coupon_code_done);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                String enteredCouponCode = ((EditText)dialogView.findViewById(R.id.input_coupon_code)).getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + enteredCouponCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

                // As with referral codes, whitespace alone is treated as no code, and no
                // validation request is made.
                if (enteredCouponCode.isEmpty()) {
                    displayMissingCouponCodeAlert();
                }
                else {
                    validateCouponCode(enteredCouponCode);
                }
            }
        });

        alertDialog.show();
    } /* enterCouponCodeButtonPressed */


    /*
     * displayMissingCouponCodeAlert-- Displays an alert that the user has not entered a coupon
     * code.
     */
    private void displayMissingCouponCodeAlert () {
        Log.i("INFO","Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    } /* displayMissingCouponCodeAlert */


    /*
     * displayCouponCodeErrorAlert-- Displays an error alert that the user has entered an invalid
     * coupon code. The alert will display the given message.
     */
    private void displayCouponCodeErrorAlert (String errorMessage) {
        Log.i("INFO","Display Coupon Code Error Alert ["+ errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    } /* displayCouponCodeErrorAlert */


    /*
     * toggleStripeCardInputContainer-- Displays the Stripe card input container, or hides it
     * if it is already displayed.
     */
    private void toggleStripeCardInputContainer () {
        // The panel is shown only from GONE. Any other state, including INVISIBLE, hides it.
        int visibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(visibility);

        refreshView();
    } /* toggleStripeCardInputContainer */


    /*
     * updateStripeCardInputCompleteButton-- Shows "Save Card" on the payment method Done
     * button when the entered card is valid, and "Cancel" otherwise.
     */
    private void updateStripeCardInputCompleteButton () {
        // A non-null card means every field in the widget holds a usable value. The same button
        // then saves the card instead of cancelling, and either choice closes the panel.
        String buttonText = (stripeCardInputWidget.getCard() != null) ? "Save Card" : "Cancel";
        int buttonColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(buttonColor);
    } /* updateStripeCardInputCompleteButton */


    /*
     * displayChargeProcessingError-- Displays an error alert with the given error message.
     */
    private void displayChargeProcessingError (String errorMessage) {
        Log.i("INFO","Display Charge Processing Error... Message ["+ errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    } /* displayChargeProcessingError */


    /*
     * processSuccessfulPayment-- Handles a successful payment.
     */
    private void processSuccessfulPayment (String stripeSubscriptionId) {
        Log.i("INFO","Process Successful Payment... Stripe Subscription ID [" + stripeSubscriptionId + "]");

        // Modify the view just so the user knows something actually happened up to this point.
        registerButton.setText("Payment Successful");

        // Create a transaction ID to save with the purchase.
        String transactionId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Save the details of this purchase to the Web Service.
        HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The order-details save, the pet plan save and the code processing below are all sent
        // without waiting for each other. Their failures are only logged, and the success dialog
        // is shown regardless.
        saveSubscriptionOrderDetails(transactionId, (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID"), stripeSubscriptionId);
        savePetPlan(stripeSubscriptionId);

        // If a referral code or coupon code was validated, process that now.
        if (couponCodeValue != null) {
            // The coupon is sent with processed set to "N". Both codes are only non-null here if
            // the server accepted them earlier.
            processCouponCode(couponCodeValue, "N");
        }
        if (referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }

        // Tag the user as having an active subscription.
        try {
            JSONObject userTags = new JSONObject();
            userTags.put("activeSubscription", "Y");

            OneSignal.sendTags(userTags);
        }
        catch (org.json.JSONException exception) {
            Log.e("ERROR","Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

        // commit writes synchronously, so the stored flag matches the tag just sent before the
        // dialog appears.
        SharedPreferences.Editor prefsEditor = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("com.albetec.SuperWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        prefsEditor.commit();

        // Display an alert letting the user know the buy was processed successfully.
        String planName = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_NAME");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + planName + ". Your order ID is " + transactionId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                dialog.dismiss();

                // Navigation to the summary waits for the user to tap OK, so the order ID stays
                // visible until then.
                displayNextView();
            }
        });
        alertDialog.show();
    } /* processSuccessfulPayment */


    /*
     * displayNextView-- Displays the membership summary view.
     */
    public void displayNextView () {
        Log.i("INFO","Display Next View...");

        ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
    } /* displayNextView */


    /*
     * validateReferralCode-- Makes a request to the Web Service to validate the given
     * referral code.
     */
    private void validateReferralCode (final String referralCode) {
        Log.i("INFO", "Validate Referral Code ["+ referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        String requestUrl = "https://ws.app-backend.example/ws/mobile/validatereferralcode.php";
        requestUrl += "?appid=" + "YOUR_APP_ID";
        requestUrl += "&email=" + Uri.encode(emailAddress);
        requestUrl += "&referralcode=" + Uri.encode(referralCode);

        // Prepare the request and queue it up.
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse (JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + jsonResponse.toString() + "]");

                try {
                    // A response without a boolean "error" field throws here. It is reported with
                    // the same generic message as a network failure.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String errorMessage = jsonResponse.getString("errorMessage");

                        displayReferralCodeErrorAlert(errorMessage);
                    }
                    else {
                        /*
                         * We have a valid referral code. Save it in case the user decides to actually
                         * complete their purchase.
                         */
                        referralCodeValue = referralCode;

                        refreshView();
                    }
                }
                catch (JSONException exception) {
                    Log.e("ERROR", "Exception Occurred... Message ["+ exception.getMessage() + "]");

                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + volleyError.getMessage() + "]");

                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestUrl, null, responseListener, errorListener);
        // Caching is off so each validation reaches the server rather than reusing an earlier
        // answer.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL ["+ requestUrl + "]");
    } /* validateReferralCode */


    /*
     * validateCouponCode-- Makes a request to the Web Service to validate the given
     * coupon code.
     */
    private void validateCouponCode (final String couponCode) {
        Log.i("INFO", "Validate Coupon Code ["+ couponCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        String requestUrl = "https://ws.app-backend.example/ws/mobile/validatecouponcode.php";
        requestUrl += "?appid=" + "YOUR_APP_ID";
        requestUrl += "&email=" + Uri.encode(emailAddress);
        requestUrl += "&couponcode=" + Uri.encode(couponCode);

        // Prepare the request and queue it up.
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse (JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + jsonResponse.toString() + "]");

                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String errorMessage = jsonResponse.getString("errorMessage");

                        displayCouponCodeErrorAlert(errorMessage);
                    }
                    else {
                        /*
                         * We have a valid coupon code. Save it in case the user decides to actually
                         * complete their purchase.
                         */
                        couponCodeValue = couponCode;

                        refreshView();
                    }
                }
                catch (JSONException exception) {
                    Log.e("ERROR", "Exception Occurred... Message ["+ exception.getMessage() + "]");

                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + volleyError.getMessage() + "]");

                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestUrl, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL ["+ requestUrl + "]");
    } /* validateCouponCode */


    /*
     * subscribeCustomer-- Submits a subscription creation request to the Web Service for
     * processing.
     */
    private void subscribeCustomer (String source, String planId) {
        Log.i("INFO", "Subscribe Customer... Token ID [" + source + "], Subscription Plan ID ["+ planId + "]");

        // The email and location id fall back to "" when they were never stored, and are still
        // sent.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        // Prepare the request and queue it up.
        Map postParams = new HashMap<String, String>();
        postParams.put("appid", "YOUR_APP_ID");
        postParams.put("email", emailAddress);
        postParams.put("source", source);
        postParams.put("planid", planId);
        postParams.put("locationid", locationId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse (JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + jsonResponse.toString() + "]");

                try {
                    // getBoolean throws when "error" is missing or not a boolean. That case lands
                    // in the catch and shows the generic message.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String errorMessage = jsonResponse.getString("errorMessage");

                        displayChargeProcessingError(errorMessage);
                        refreshView();
                    }
                    else {
                        // A missing stripeSubscriptionId raises JSONException, which is treated as
                        // a payment failure. In that case processSuccessfulPayment is not called.
                        String stripeSubscriptionId = jsonResponse.getString("stripeSubscriptionId");
                        processSuccessfulPayment(stripeSubscriptionId);
                    }
                }
                catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message ["+ exception.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError volleyError) {
                // There is no network response when the request never reached the server.
                String statusCode = (volleyError.networkResponse != null) ? String.valueOf(volleyError.networkResponse.statusCode) : "";
                // The raw error body is decoded with the platform default charset, for logging
                // only.
                String rawData = (volleyError.networkResponse != null && volleyError.networkResponse.data != null) ? new String(volleyError.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + volleyError.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                // Just display a generic error here.
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        String requestUrl = "https://ws.app-backend.example/ws/mobile/stripesubscribecustomer.php";
        // A non-null JSON body makes this JsonObjectRequest a POST carrying postParams as its
        // body. The validation requests pass null and go out as GET, with their values in the
        // query string.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestUrl, new JSONObject(postParams), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // The retry policy passes a timeout of 0 and a maximum retry count of -1. Volley never
        // resends the request after a failed attempt, so one tap submits the subscription at most
        // once. With the standard HttpURLConnection stack, a 0 timeout means the client waits for
        // the server without a limit.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL ["+ requestUrl + "], Post Parameters [" + postParams.toString() + "]");
    } /* subscribeCustomer */


    /*
     * processCouponCode-- Processes the coupon code.
     */
    private void processCouponCode (final String couponCode, String processed) {
        Log.i("INFO", "Process Coupon Code ["+ couponCode + "], Already Processed [" + processed + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        String requestUrl = "https://ws.app-backend.example/ws/mobile/processcouponcode.php";
        requestUrl += "?appid=" + "YOUR_APP_ID";
        // Unlike the email and code, the location id is appended without Uri.encode.
        requestUrl += "&locationid=" + locationId;
        requestUrl += "&email=" + Uri.encode(emailAddress);
        requestUrl += "&couponcode=" + Uri.encode(couponCode);
        requestUrl += "&processed=" + processed;

        // Prepare the request and queue it up.
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse (JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + jsonResponse.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestUrl, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // Like the subscription request, this is sent once with no retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL ["+ requestUrl + "]");
    } /* processCouponCode */


    /*
     * processReferralCode-- Processes the referral code.
     */
    private void processReferralCode (final String referralCode) {
        Log.i("INFO", "Process Referral Code ["+ referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        String requestUrl = "https://ws.app-backend.example/ws/mobile/processreferralcode.php";
        requestUrl += "?appid=" + "YOUR_APP_ID";
        requestUrl += "&locationid=" + locationId;
        requestUrl += "&email=" + Uri.encode(emailAddress);
        requestUrl += "&referralcode=" + Uri.encode(referralCode);

        // Prepare the request and queue it up.
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse (JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + jsonResponse.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestUrl, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL ["+ requestUrl + "]");
    } /* processReferralCode */


    /*
     * saveSubscriptionOrderDetails-- Saves the details of this order and subscription to the Web
     * Service.
     */
    private void saveSubscriptionOrderDetails (String orderReferenceId, String planId, String stripeSubscriptionId) {
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + orderReferenceId + "], Subscription Plan ID [" + planId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        // Prepare the request and queue it up.
        Map postParams = new HashMap<String, String>();
        postParams.put("appid", "YOUR_APP_ID");
        postParams.put("email", emailAddress);
        postParams.put("orderid", orderReferenceId);
        postParams.put("planid", planId);
        postParams.put("locationid", locationId);
        // Like the pet plan save, this order record sends the discounted flag taken from the fragment arguments.
        postParams.put("discount", ((HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.albetec.SuperWash.KEY_DISCOUNTED_PLANS"));
        postParams.put("stripesubscriptionid", stripeSubscriptionId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse (JSONObject jsonResponse) {
                // After the order is saved, the app content is reloaded with a source tag naming
                // this purchase.
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + jsonResponse.toString() + "]");

                ((BaseActivity)getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_PET_WASH_MEMBERSHIP_PURCHASED");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        String requestUrl = "https://ws.app-backend.example/ws/mobile/savesubscriptiondetails.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestUrl, new JSONObject(postParams), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL ["+ requestUrl + "], Post Parameters [" + postParams.toString() + "]");
    } /* saveSubscriptionOrderDetails */


    /*
     * savePetPlan-- Saves this new pet plan to the Web Service.
     */
    private void savePetPlan (String stripeSubscriptionId) {
        Log.i("INFO", "Save Pet Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        // Prepare the request and queue it up.
        Map postParams = new HashMap<String, String>();
        HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String planId = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_ID");
        String planName = (String)parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PLAN_NAME");
        // The discounted flag comes from the arguments and may be absent. It is passed through
        // unchanged.
        String discounted = (String)parametersMap.get("com.albetec.SuperWash.KEY_DISCOUNTED_PLANS");
        // The pet id is always sent empty from this screen.
        postParams.put("petid", "");
        postParams.put("appid", "YOUR_APP_ID");
        postParams.put("email", emailAddress);
        postParams.put("planid", planId);
        postParams.put("planname", planName);
        postParams.put("discount", discounted);
        postParams.put("stripesubscriptionid", stripeSubscriptionId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse (JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Save Pet Plan) = [" + jsonResponse.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Save Pet Plan)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        String requestUrl = "https://ws.app-backend.example/ws/mobile/savepetplan.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestUrl, new JSONObject(postParams), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL ["+ requestUrl + "], Post Parameters [" + postParams.toString() + "]");
    } /* savePetPlan */


    /*
     * This BroadcastReceiver attaches to the current Fragment and listens for updates
     * intended for this Fragment's behavior.
     */
    public class PetWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {
        /**
         * This holds the instance passed in from onStart, the same fragment that registered and
         * later unregisters this receiver.
         */
        private PetWashMemberClubAddBillingStripeFragment fragment = null;

        /*
         * The constructor accepts a reference to the Fragment upon initialization of this
         * receiver.
         */
        public PetWashMemberClubAddBillingStripeFragmentReceiver (PetWashMemberClubAddBillingStripeFragment fragment) {
            /*
             * Pass in a reference to the Fragment in order to allow interaction with it
             * in this receiver.
             */
            this.fragment = fragment;
        }

        /*
         * Refresh the Fragment once the Stripe customer has been received.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            Log.i("","PetWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The filter registered in onStart carries only this action, so this check is the
            // single place a refresh is triggered.
            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    } /* PetWashMemberClubAddBillingStripeFragmentReceiver */
}
