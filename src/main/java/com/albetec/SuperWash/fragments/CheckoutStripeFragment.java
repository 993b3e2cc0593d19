/*
 * Runs the checkout screen. It lists the shared cart held by AppManager, works out how much of the
 * order the stored account balance covers and how much must go to a card, and then charges either
 * a Stripe card token or a wallet token through a charge web service. onViewCreated binds the
 * views and listeners and starts a wallet readiness check. onStart connects the Google API client,
 * registers a receiver and asks the activity for the Stripe customer, and onStop undoes both.
 * refreshView is the only writer of the amount fields that every payment path reads, so it must
 * run after any cart, card or balance change. A successful charge, or an order fully covered by
 * balance, ends in processSuccessfulPayment.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.ShoppingCartItem;
import com.albetec.SuperWash.utilities.ShoppingCartItemOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are bound only in the logged-in branch of onViewCreated, and refreshView
 * dereferences all of them, so refreshView is meant to run after that branch has completed.
 */
public class CheckoutStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request codes for the two wallet stages. The wallet fragment uses the masked code and
     * loadFullWallet uses the full code, and onActivityResult tells the stages apart by them:
     * masked first, then full.
     */
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    /**
     * Tag under which the wallet button fragment is placed in android_pay_button_container.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";
    Context context;
    FrameLayout frameLayout;
    ListView listView;
    ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;
    RelativeLayout processingOverlay;
    TextView informationMessage;
    TextView referralCode;
    ImageView enterReferralCodeButton;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    TextView pickupLocationText;
    TextView cardTitle;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    Button payButton;
    FrameLayout androidPayButtonContainer;
    TextView totalAmount;
    GoogleApiClient googleApiClient;
    /**
     * Set true only after the readiness check succeeds and the styles setting does not disable the
     * wallet. refreshView uses it to choose between the wallet button and the card pay button.
     */
    boolean androidPayEnabled;
    /**
     * Parsed by each refreshView from appContent balance.balanceAmount, with 0.00 when that string
     * is empty.
     */
    double accountBalanceDollars;
    /**
     * Balance left after this order, as worked out by refreshView. It differs from
     * accountBalanceDollars only when part of the balance is applied.
     */
    double accountBalanceDollarsUpdated;
    /**
     * Cart total including option prices, summed in whole cents and then divided by 100.
     */
    double shoppingCartTotalAmountDollars;
    /**
     * Amount left for a card or the wallet after the balance. A positive amount below the minimum
     * charge is raised to that minimum, and it is 0 when the balance covers the whole order.
     */
    double creditCardChargeAmountDollars;
    /**
     * Code accepted by the validation service. Null means no code has been accepted, and
     * processSuccessfulPayment reports a code only when this is set.
     */
    String referralCodeValue = null;

    /**
     * Refreshes the owning fragment when a Stripe customer broadcast arrives, so the card label is
     * recomputed from whatever customer record AppManager then holds. It keeps the fragment
     * reference passed to its constructor.
     */
    public class CheckoutFragmentReceiver extends BroadcastReceiver {
        private CheckoutStripeFragment fragment = null;

        public CheckoutFragmentReceiver(CheckoutStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CheckoutFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // Only this action triggers a refresh, and the filter registered in onStart lists just
            // this action.
            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }

    BroadcastReceiver broadcastReceiver;

    /**
     * On newer platforms the framework's onAttach(Context) also calls onAttach(Activity) when
     * there is a host activity, so both overloads may run. Each one only stores the same
     * reference.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CheckoutStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CheckoutStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /*
    * Do Not Dereference Context or Activity in *onAttach
    */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CheckoutStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutStripeFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = layoutInflater.inflate(R.layout.fragment_checkout_stripe, viewGroup, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutStripeFragment onViewCreated...");

        // The wallet client and the readiness check are set up before the login check, so
        // googleApiClient exists in both branches for onStart and onStop to connect and
        // disconnect.
        try {
            /**************************************
             * BEGIN - ANDROID PAY INITIALIZATION *
             **************************************/
            // Google API Client
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(1)
                            .setTheme(1)
                            .build())
                    .build();

            // Android Pay Ready Request
            IsReadyToPayRequest isReadyToPayRequest = IsReadyToPayRequest.newBuilder()
                    .addAllowedCardNetwork(4)
                    .addAllowedCardNetwork(5)
                    .addAllowedCardNetwork(1)
                    .addAllowedCardNetwork(2)
                    .addAllowedCardNetwork(3)
                    .addAllowedCardNetwork(6)
                    .build();

            // Check Android Pay Ready Status
            Wallet.Payments.isReadyToPay(googleApiClient, isReadyToPayRequest).setResultCallback(
                    new ResultCallback<BooleanResult>() {
                        @Override
                        public void onResult(final BooleanResult booleanResult) {
                            Log.i("INFO", "Android Pay Check Complete...");
                            // Starts from false, so a failed status or a false result leaves the
                            // card pay button in place.
                            androidPayEnabled = false;

                            if(booleanResult.getStatus().isSuccess()) {
                                if(booleanResult.getValue()) {
                                    boolean androidPayDisabled = false;
                                    // optString yields an empty string rather than null when the
                                    // key is missing, so only the exact value Y disables the
                                    // wallet.
                                    String androidPayDisabledSetting = AppManager.getInstance()
                                            .appContent.optJSONObject("styles")
                                            .optString("androidPayDisabled");

                                    if(androidPayDisabledSetting != null && "Y".equals(androidPayDisabledSetting)) {
                                        androidPayDisabled = true;
                                    }

                                    Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabled + "]");

                                    // The wallet fragment is created before refreshView so that a
                                    // container holding the button is what refreshView makes
                                    // visible.
                                    if(!androidPayDisabled) {
                                        androidPayEnabled = true;
                                        createAndroidPayButton();
                                        refreshView();
                                    }
                                }
                            }
                        }
                    }
            );
            /**************************************
             * END - ANDROID PAY INITIALIZATION *
             **************************************/

            final HashMap<String,String> bundleParametersMap =
                    (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // Check if user logged in. If user is not logged in, display account overview fragment.
            boolean userLoggedIn = AppManager.getInstance().
                    getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).
                    getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);
            // The arguments must carry BUNDLE_PARAMETERS_MAP, FRAGMENT_ID, MENU_ITEM_TITLE and
            // INCLUDE_BACK_BUTTON. The login flag comes from shared preferences and defaults to
            // false when absent.
            final String currentFragmentId = getArguments().getString("FRAGMENT_ID");
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // A signed-out user is sent to the account overview instead of checkout. This
            // fragment's id, title and back-button flag travel under pre-login keys, together with
            // the incoming previous-fragment values and the checkout texts for the sign-in
            // screens.
            if(!userLoggedIn) {
                // Show Account Overview Fragment
                HashMap<String,String> infoMap = new HashMap<>();
                infoMap.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                infoMap.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                infoMap.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

                // Important! Copy over incoming values from the map.
                infoMap.put("com.albetec.SuperWash.KEY_MENU_CATEGORY_ID",
                        bundleParametersMap.get("com.albetec.SuperWash.KEY_MENU_CATEGORY_ID"));
                infoMap.put("com.albetec.SuperWash.KEY_PREVIOUS_FRAGMENT_ID",
                        bundleParametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_FRAGMENT_ID"));
                infoMap.put("com.albetec.SuperWash.KEY_PREVIOUS_MENU_ITEM_TITLE",
                        bundleParametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_MENU_ITEM_TITLE"));
                infoMap.put("com.albetec.SuperWash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON",
                        bundleParametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));

                // Other Necessary Values
                infoMap.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Secure Checkout");
                infoMap.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION","View your shopping cart and\npurchase items with one tap\nthrough your secure account.");
                infoMap.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE","Create Account");
                infoMap.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION","Just enter your info below to\nsecurely purchase your items.");
                infoMap.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION","Just enter your login info below\nto securely purchase your items.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, infoMap);
            } else {
                // Load Background Image URL
                final String backgroundImageUrl = AppManager.getInstance()
                        .appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // This image view is never added to the layout. It only receives the loaded bitmap
                // so its drawable can become the container's background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = view.findViewById(R.id.fragment_checkout_stripe_container);

                // Set Background Image for ListView
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {
                    // Picasso calls this on the main thread once the bitmap is in backgroundImage,
                    // so the drawable can be read here through a BitmapDrawable cast.
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                        String viewBackgroundImageBlurSetting = null;

                        viewBackgroundImageBlurSetting = AppManager.getInstance()
                                .appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                        // Blurring is the default: an empty setting or Y blurs the image, and any
                        // other value uses the image as loaded.
                        if(viewBackgroundImageBlurSetting.isEmpty() || (!viewBackgroundImageBlurSetting.isEmpty()
                                && viewBackgroundImageBlurSetting.equals("Y"))) {
                            try {
                                // The blur runs on a quarter-size copy, and the result is scaled
                                // back up four times. For example, 1080 by 1920 becomes 270 by 480
                                // and then 1080 by 1920 again. Integer truncation can make the
                                // final size a few pixels smaller, as in 1081 to 270 to 1080.
                                Bitmap downScaledBitmap = Bitmap.createScaledBitmap(
                                        ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap(),
                                        (int)(((BitmapDrawable)backgroundImage.getDrawable()).getBitmap().getWidth()*0.25),
                                        (int)(((BitmapDrawable)backgroundImage.getDrawable()).getBitmap().getHeight()*0.25), false);
                                Bitmap blurredBitmap = AppManager.getInstance().blurImage(downScaledBitmap);

                                backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap,
                                        (int)(blurredBitmap.getWidth()*4.0),
                                        (int)(blurredBitmap.getHeight()*4.0), false));
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } catch(OutOfMemoryError e) {
                                // If scaling or blurring runs out of memory, the unblurred image
                                // Picasso loaded is used as the background instead.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        } else {
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }

                    @Override
                    public void onError() {
                        // On failure no background is set, so the container keeps the one from its
                        // layout.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                // Toolbar
                TextView toolbarTitle = view.findViewById(R.id.top_toolbar_checkout_title);
                toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

                // Go Back
                ImageView goBack = view.findViewById(R.id.img_checkout_back_button);
                goBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed BACK");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Return to the Previous Fragment
                        boolean pickupDisabled = false;
                        // Back goes to the previous step of the flow: the cart when the
                        // pickupTimeDisabled style is exactly Y, otherwise the pickup time screen.
                        // bundleParametersMap is passed on unchanged so the earlier values go back
                        // with it.
                        String pickupDisabledSetting = AppManager.getInstance()
                                .appContent.optJSONObject("styles")
                                .optString("pickupTimeDisabled");

                        if(pickupDisabledSetting != null && "Y".equals(pickupDisabledSetting)) {
                            pickupDisabled = true;
                        }

                        if(pickupDisabled) {
                            // Return to Shopping Cart if Pickup Time Function Disabled
                            ((TabsActivity)getActivity()).displayFragment("ShoppingCart", "My Basket", true, bundleParametersMap);
                        } else {
                            // Go Back to Pickup Time if Function Enabled
                            ((TabsActivity)getActivity()).displayFragment("PickupTime", "Set Pickup Time", true, bundleParametersMap);
                        }
                    }
                });

                int backButtonVisibility = getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE;
                goBack.setVisibility(backButtonVisibility);

                // Pickup Location (Tap to Set)
                RelativeLayout pickupLocationButton = view.findViewById(R.id.button_pickup_location);
                pickupLocationText = view.findViewById(R.id.text_pickup_location);

                pickupLocationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed PICKUP LOCATION");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // ConfirmLocation receives this fragment's id, title and back-button flag
                        // under its own previous-location keys, a separate set from the pre-login
                        // keys.
                        HashMap<String,String> infoMap = new HashMap<>();
                        infoMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "CheckoutStripe");
                        infoMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                        infoMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

                        ((TabsActivity)getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, infoMap);
                    }
                });

                // Processing Overlay
                processingOverlay = view.findViewById(R.id.processing_overlay_checkout);
                // The overlay stays hidden until executeCharge shows it for the length of a charge
                // request.
                processingOverlay.setVisibility(View.GONE);

                // Information Message
                informationMessage = view.findViewById(R.id.text_checkout_information_message);

                // Referral Code Listener
                referralCode = view.findViewById(R.id.text_referral_code_value);

                // Tapping either the code text or the icon opens the same entry dialog.
                referralCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        enterReferralCodeButtonPressed();
                    }
                });

                // Enter Referral Code
                enterReferralCodeButton = view.findViewById(R.id.img_enter_referral_code);
                enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
                enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        enterReferralCodeButtonPressed();
                    }
                });

                // Shopping Cart Item List
                listView = view.findViewById(R.id.listview_shopping_cart_items);

                // Total Amount Text Label
                totalAmount = view.findViewById(R.id.text_checkout_total_amount);

                // Card Title and Name Text Labels
                cardTitle = view.findViewById(R.id.text_checkout_card_title);
                cardName = view.findViewById(R.id.text_checkout_card_name);
                // The card label and the icon beside it both toggle the card entry panel.
                cardName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                // Select Payment Method Button
                selectPaymentMethodButton = view.findViewById(R.id.img_select_payment_method);
                selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));

                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                // Stripe Card Input Widget and Container
                stripeCardInputWidgetContainer = view.findViewById(R.id.stripe_card_input_widget_container);
                // The card entry panel starts hidden. Only toggleStripeCardInputContainer makes it
                // visible, while the toggle and the Done button can hide it.
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                stripeCardInputWidget = view.findViewById(R.id.card_input_widget);
                // Every focus change and every completed field recomputes the Done button label,
                // because getCard changes as the fields fill in.
                stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                    @Override
                    public void onFocusChange(String s) {
                        Log.i("INFO", "Stripe Focus Change on Field [" + s + "]");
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

                // Stripe Card Input Widget Complete Button
                stripeCardInputCompleteButton = view.findViewById(R.id.text_stripe_card_widget_done);
                stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed DONE");
                        final InputMethodManager inputManager = (InputMethodManager) context.
                                getSystemService(Context.INPUT_METHOD_SERVICE);

                        // Hide Virtual Keyboard
                        if(getActivity() != null && getActivity().getCurrentFocus() != null) {
                            // The keyboard is hidden only when there is a focused view whose
                            // window token can be passed.
                            inputManager.hideSoftInputFromWindow(
                                    getActivity().getCurrentFocus().getWindowToken(), 0);
                        }

                        // Closing the panel does not clear the widget, and refreshView keeps
                        // preferring the card still held in the widget.
                        stripeCardInputWidgetContainer.setVisibility(View.GONE);

                        // Store Card for Reuse
                        if(stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                            // The first complete card is kept in AppManager, so a later visit can
                            // pay with it even though each new view starts with an empty widget. A
                            // card already stored there is not replaced by a newer entry.
                            AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                        }

                        refreshView();
                    }
                });
                // Sets the label before any card input arrives.
                updateStripeCardInputCompleteButton();

                // Process Payment Button
                payButton = view.findViewById(R.id.button_pay);
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed PAY");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // optString gives an empty symbol when the app object has no
                        // currencySymbol.
                        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

                        // creditCardChargeAmountDollars comes from the last refreshView. A
                        // positive amount needs a card charge, and 0 means the balance covers the
                        // whole order.
                        if(creditCardChargeAmountDollars > 0) {
                            // When balance is applied, the split is shown first and the charge
                            // starts only on OK. For example, a 10.00 order with a 9.80 balance
                            // and a 0.50 minimum shows 9.50 applied, 0.50 to pay and 0.30 left.
                            if(accountBalanceDollars != accountBalanceDollarsUpdated) {
                                double accountBalanceDeductionDollars = accountBalanceDollars - accountBalanceDollarsUpdated;
                                AlertDialog balanceUpdateDialog = new AlertDialog.Builder(context).create();
                                balanceUpdateDialog.setTitle("Congratulations!");
                                balanceUpdateDialog.setMessage("We were able to apply " + currencySymbol +
                                        String.format(Locale.US,"%.2f", accountBalanceDeductionDollars) + " from your account balance to this " +
                                        "order. The remaining payment amount is " + currencySymbol +
                                        String.format(Locale.US,"%.2f", creditCardChargeAmountDollars) + " and your new account balance is " + currencySymbol +
                                        String.format(Locale.US,"%.2f", accountBalanceDollarsUpdated) + ".");

                                // The charge waits for this button, so closing the dialog any
                                // other way starts no payment.
                                balanceUpdateDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                // Proceed to Execute Credit Card Payment
                                                executeCreditCardPayment();
                                            }
                                        }
                                );
                                balanceUpdateDialog.show();
                            } else {
                                // Proceed to Execute Credit Card Payment
                                executeCreditCardPayment();
                            }
                        } else {
                            // Display Success Message without Credit Card Payment (all funds covered by account balance)
                            AlertDialog balanceUpdateDialog = new AlertDialog.Builder(context).create();
                            // No card is charged on this path, and OK leads straight to
                            // processSuccessfulPayment. For example, a 12.00 balance on a 10.00
                            // order leaves 2.00.
                            balanceUpdateDialog.setTitle("Congratulations!");
                            balanceUpdateDialog.setMessage("Your account balance of " + currencySymbol +
                                    String.format(Locale.US,"%.2f", accountBalanceDollars) + " was enough to fully cover this " +
                                    currencySymbol + String.format(Locale.US,"%.2f", shoppingCartTotalAmountDollars) + " order, so no additional payment is needed. " +
                                    "Your new account balance is " + currencySymbol + String.format(Locale.US,"%.2f", accountBalanceDollarsUpdated) + ".");

                            balanceUpdateDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            processSuccessfulPayment();
                                        }
                                    }
                            );

                            balanceUpdateDialog.show();
                        }
                    }
                });

                // Android Pay Button Container
                androidPayButtonContainer = view.findViewById(R.id.android_pay_button_container);

                // The first refresh fills the list and labels now. Later refreshes come from the
                // receiver, the wallet check, card input, referral validation and cart edits.
                refreshView();
            }
        } catch(JSONException e) {
            // A missing styles object or viewBackgroundImageUrl lands here. That happens after the
            // wallet setup but before any view of the logged-in branch is bound.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CheckoutStripeFragment onStart...");
        super.onStart();
        // Connects the client built in onViewCreated. The readiness check and the wallet calls in
        // onActivityResult go through this client.
        googleApiClient.connect();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        // The receiver is registered before the customer request, so a broadcast sent in response
        // to stripeGetCustomer finds it in place. Each onStart creates a new receiver, which the
        // matching onStop unregisters.
        broadcastReceiver = new CheckoutFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        ((BaseActivity)getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CheckoutStripeFragment onStop...");
        super.onStop();
        // Disconnecting and unregistering mirror onStart, so the activity does not hold a receiver
        // that points at a stopped fragment.
        googleApiClient.disconnect();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CheckoutStripeFragment onDetach...");
        super.onDetach();
        // After detach context is null. The dialogs, refreshView and the token request all build
        // on context, so they work only while the fragment is attached.
        context = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The charge in cents comes from the field the last refreshView set, rounded rather than
        // truncated. In double arithmetic 0.29 times 100 is 28.999999999999996, which rounds to 29
        // where a plain cast would give 28.
        Log.i("INFO", "Inside CheckoutStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        // Android Pay
        int creditCardChargeAmountCents = (int)(Math.round(creditCardChargeAmountDollars*100.0));

        // Masked wallet stage: the user has picked a wallet method. A cart is built, and the full
        // wallet is requested under the same Google transaction id, with its result coming back
        // here under the full wallet code.
        if(requestCode == LOAD_MASKED_WALLET_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i("INFO", "Load Masked Wallet... RESULT_OK");

                MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

                // Load Full Wallet
                Cart.Builder cartBuilder = Cart.newBuilder();

                // Each line item totals the base price plus every option price, times the
                // quantity. For example, a 2.50 item with a 0.75 option and quantity 2 gives 6.50.
                for(ShoppingCartItem item : AppManager.getInstance().shoppingCartItems) {
                    // Item Price and Options Markup
                    double itemTotalPriceWithOptions = Double.parseDouble(item.getPrice());

                    for(ShoppingCartItemOptionValue shoppingCartItemOptionValue : item.getOptionValues()) {
                        itemTotalPriceWithOptions += Double.parseDouble(shoppingCartItemOptionValue.getPrice());
                    }

                    // Line Item Data
                    String totalPriceCurrencySigned = String.format(Locale.US,"%.2f", itemTotalPriceWithOptions*item.getItemQuantity());

                    cartBuilder.addLineItem(LineItem.newBuilder()
                            .setCurrencyCode(currencyCode)
                            .setQuantity(String.valueOf(item.getItemQuantity()))
                            .setDescription(item.getDescription())
                            .setTotalPrice(totalPriceCurrencySigned)
                            .setUnitPrice(totalPriceCurrencySigned)
                            .build());
                }

                cartBuilder.setCurrencyCode(currencyCode);
                // The cart total is the charge left after the balance, not the sum of the line
                // items, so the two differ whenever balance is applied.
                cartBuilder.setTotalPrice(String.format(Locale.US,"%.2f", creditCardChargeAmountCents / 100.0));

                FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
                        .setCart(cartBuilder.build())
                        .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                        .build();

                Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");
                // The result of this call returns through onActivityResult with
                // LOAD_FULL_WALLET_REQUEST_CODE.
                Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);
            } else if (resultCode == Activity.RESULT_CANCELED){
                // A cancelled masked wallet leaves the screen as it was, and nothing is charged.
                Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");

            } else if (resultCode == 1) {
                // An error result only shows a toast, and the wallet button stays available to try
                // again.
                Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");
                Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == LOAD_FULL_WALLET_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Full wallet stage: the payment token is JSON that Stripe's TokenParser turns
                // into a Token. Its id is charged through the same executeCharge used for cards.
                FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                String tokenJSON = fullWallet.getPaymentMethodToken().getToken();
                Log.i("INFO", "Got Token JSON [" + tokenJSON +"]");

                try {
                    Token token = TokenParser.parseToken(tokenJSON);
                    executeCharge(token.getId(), creditCardChargeAmountCents);
                } catch (JSONException ex) {
                    // A token that does not parse is only logged, so no charge is attempted and no
                    // message is shown.
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                }
            }

        } else {
            // Handle Other Results
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * These connection callbacks only log, and no step in this class is started from them.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i("INFO", "Google API Client On Connected...");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("INFO", "Google API Client On Connection Suspended...");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("INFO", "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }

    // Refresh and display view (non-user mediated events)
    private void refreshView() {
        // Recomputes every derived amount and label from AppManager's cart, balance, stored card
        // and Stripe customer, plus this fragment's androidPayEnabled and referralCodeValue. It
        // then applies all of them to the views in one pass at the end. Call it after any change
        // to these inputs.
        Log.i("INFO", "Refresh View...");
        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // The information message shows only for an empty cart.
        int informationMessageVisibility = AppManager.getInstance().shoppingCartItems.isEmpty() ? View.VISIBLE : View.GONE;
        informationMessage.setVisibility(informationMessageVisibility);

        // Display Current Favorite Location Name
        String currentFavoriteLocationName = AppManager.getInstance().getFavoriteLocationName();

        // An empty favorite location name is replaced by a placeholder so the tap target still
        // shows text.
        if(currentFavoriteLocationName.equals("")) {
            currentFavoriteLocationName = "[...]";
        }

        pickupLocationText.setText(currentFavoriteLocationName);

        // Save Index and Top Position
        int index = listView.getFirstVisiblePosition();
        // The first visible row and its pixel offset are saved because setAdapter below resets the
        // list to the top. Restoring them keeps the scroll position while rows are added or
        // removed, and with no child the offset is 0.
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // A new adapter is built over the same shared list on each refresh; the old adapter is not
        // updated.
        shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(
                context,
                R.layout.list_row_shopping_cart_item,
                AppManager.getInstance().shoppingCartItems);
        listView.setAdapter(shoppingCartItemArrayAdapter);
        shoppingCartItemArrayAdapter.notifyDataSetChanged();

        // Restore Index and Top Position
        listView.setSelectionFromTop(index, top);

        // Compute Shopping Cart Item Total Amount
        String accountBalance = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance is read from appContent balance.balanceAmount, and an empty string counts as
        // 0.00.
        accountBalanceDollars = accountBalance.isEmpty() ? 0.00 : Double.valueOf(accountBalance);
        // Totals are summed in whole cents so repeated double additions do not drift. Each line is
        // rounded once, for example 3.25 times 2 gives 650 cents.
        int sumTotalAmountMarkupCents = 0;

        for(ShoppingCartItem item : AppManager.getInstance().shoppingCartItems) {
            // Item Price and Options Markup
            double itemTotalPriceWithOptions = Double.parseDouble(item.getPrice());

            for(ShoppingCartItemOptionValue shoppingCartItemOptionValue : item.getOptionValues()) {
                itemTotalPriceWithOptions += Double.parseDouble(shoppingCartItemOptionValue.getPrice());
            }

            // Update Running Total
            sumTotalAmountMarkupCents += (int)(Math.round(itemTotalPriceWithOptions*item.getItemQuantity()*100.0));
        }

        shoppingCartTotalAmountDollars = sumTotalAmountMarkupCents/100.0;

        // The split uses AppManager's minimum charge. A positive card charge below that minimum is
        // raised to it, and the difference stays on the balance.
        double minimumOrderAmount = AppManager.getInstance().getMinimumChargeAmount();
        creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;

        // Three cases, each with a 10.00 total and a 0.50 minimum. An 8.00 balance leaves 2.00 to
        // charge and a 0 balance. A 9.80 balance leaves 0.20, raised to 0.50, with 0.30 of balance
        // kept. A 12.00 balance leaves a 0 charge and 2.00 of balance.
        if(creditCardChargeAmountDollars >= minimumOrderAmount) {
            creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
            accountBalanceDollarsUpdated = 0;
        } else if(creditCardChargeAmountDollars < minimumOrderAmount && creditCardChargeAmountDollars > 0) {
            creditCardChargeAmountDollars = minimumOrderAmount;
            // The balance pays only the total minus the minimum, so the new balance is balance
            // minus (total minus minimum), for example 9.80 minus 9.50 gives 0.30.
            accountBalanceDollarsUpdated = accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumOrderAmount);
        } else {
            creditCardChargeAmountDollars = 0;
            // The balance pays the whole order and keeps whatever is left.
            accountBalanceDollarsUpdated = accountBalanceDollars - shoppingCartTotalAmountDollars;
        }

        // The total label mentions the balance only when some of it is applied, for example 10.00
        // (Use 9.50 Balance), each amount after the currency symbol.
        if(accountBalanceDollars != accountBalanceDollarsUpdated) {
            totalAmount.setText(currencySymbol + String.format(Locale.US,"%.2f", shoppingCartTotalAmountDollars) +
                    " (Use " + currencySymbol + String.format(Locale.US,"%.2f", (accountBalanceDollars - accountBalanceDollarsUpdated)) + " Balance)");
        } else {
            totalAmount.setText(currencySymbol + String.format(Locale.US,"%.2f", shoppingCartTotalAmountDollars));
        }

        Log.i("INFO", "Account Balance [" + accountBalanceDollars +"], " +
                "Account Balance Updated [" + accountBalanceDollarsUpdated + "], " +
                "Order Total [" + shoppingCartTotalAmountDollars + "], " +
                "Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

        // Pay Button Styling
        String payButtonText = null;
        boolean payButtonEnabled;

        Drawable payButtonBackground;
        Drawable payButtonBackgroundDisabled = null;
        Drawable payButtonBackgroundEnabled;

        // getDrawable with a Theme argument exists from Lollipop on, so older devices use the
        // one-argument form.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Use Deprecated Method
            payButtonBackgroundDisabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            // Use Current Method
            payButtonBackgroundDisabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Pay Button and Android Pay Button Visibility
        int payButtonVisibility = androidPayEnabled ? View.GONE : View.VISIBLE;
        // Exactly one of the two buttons is visible: the wallet button when the wallet is enabled,
        // otherwise the card pay button.
        int androidPayButtonVisibility = androidPayEnabled ? View.VISIBLE : View.GONE;

        // Card Number Substring
        String displayCardNumber = "";

        // The card label is taken, in order, from the card in the widget, the card stored in
        // AppManager, the Stripe customer's saved sources, and otherwise the select prompt.
        if(stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            displayCardNumber = stripeCardInputWidget.getCard() != null ?
                    stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() +  ")" :
                    AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() +  ")";
        } else if(AppManager.getInstance().stripeCustomer != null) {
            String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
            String defaultSourceBrand = null, defaultSourceLast4 = null;

            if(AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null &&
                    AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                JSONArray sourceArrayList = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                // Each pass overwrites brand and last4, and the loop stops at the source whose id
                // equals default_source. If no id matches, the last source's values are shown; an
                // empty data array leaves both null.
                for(int sourceIndex = 0; sourceIndex < sourceArrayList.length(); sourceIndex++) {
                    JSONObject jsonObject = sourceArrayList.optJSONObject(sourceIndex);
                    defaultSourceBrand = jsonObject.optString("brand");
                    defaultSourceLast4 = jsonObject.optString("last4");

                    if(jsonObject.optString("id") != null && jsonObject.optString("id").equals(defaultSource)) {
                        break;
                    }
                }
            }

            // optString returns strings, not null, so this branch is taken whenever at least one
            // source was read, even if brand or last4 were empty.
            if(defaultSourceBrand != null && defaultSourceLast4 != null) {
                displayCardNumber = defaultSourceBrand + " (**** " + defaultSourceLast4 + ")";
            } else {
                displayCardNumber ="Please select a card";
            }
        } else {
            displayCardNumber ="Please select a card";
        }

        // The prompt text doubles as a state flag here and below. It is shown in yellow, and it
        // selects the plain Buy label that leaves the pay button disabled.
        int displayCardNumberColor = "Please select a card".equals(displayCardNumber) ?
                Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);

        // Show/Hide Card Information Visibility
        int cardInfoVisibility = ((!androidPayEnabled) &&
                (AppManager.getInstance().shoppingCartItems.isEmpty() || creditCardChargeAmountDollars != 0)) ?
                View.VISIBLE : View.GONE;

        // Card details are visible only when the wallet is off and the cart is empty or still
        // needs a charge. The button text is Buy Using Balance for a non-empty cart with nothing
        // to charge, plain Buy when no card was found, and otherwise names the card.
        if(!AppManager.getInstance().shoppingCartItems.isEmpty() && creditCardChargeAmountDollars == 0) {
            payButtonText = "Buy Using Balance";
        } else if("Please select a card".equals(displayCardNumber)) {
            payButtonText = "Buy";
        } else {
            payButtonText = "Pay with " + displayCardNumber;
        }

        // The pay button is enabled only for a non-empty cart whose label is not Buy, so pressing
        // it needs either a known card or a balance that covers the order.
        payButtonEnabled = !AppManager.getInstance().shoppingCartItems.isEmpty() && !payButtonText.equals("Buy") ? true : false;

        if(payButtonEnabled) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Use Deprecated Method
                payButtonBackgroundEnabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                // Use Current Method
                payButtonBackgroundEnabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            payButtonBackground = payButtonBackgroundEnabled;
        } else {
            payButtonBackground = payButtonBackgroundDisabled;
        }

        // Referral Code Stylizing
        String referralCodeText = referralCodeValue == null ? "Enter to save" : referralCodeValue;
        // Until a code has been validated, the prompt text shows in yellow.
        int referralCodeTextColor = referralCodeValue == null ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);

        // Set Components Using Updated Values
        referralCode.setText(referralCodeText);
        referralCode.setTextColor(referralCodeTextColor);
        payButton.setText(payButtonText);
        payButton.setEnabled(payButtonEnabled);
        payButton.setBackground(payButtonBackground);
        cardName.setText(displayCardNumber);
        cardName.setTextColor(displayCardNumberColor);
        cardTitle.setVisibility(cardInfoVisibility);
        cardName.setVisibility(cardInfoVisibility);
        selectPaymentMethodButton.setVisibility(cardInfoVisibility);
        payButton.setVisibility(payButtonVisibility);
        androidPayButtonContainer.setVisibility(androidPayButtonVisibility);
    }

    private void toggleStripeCardInputContainer() {
        // Flips the card panel between shown and gone, then refreshes so the labels match the
        // current card.
        int stripeCardInputWidgetContainerVisibility =
                stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;

        stripeCardInputWidgetContainer.setVisibility(stripeCardInputWidgetContainerVisibility);
        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {
        // getCard is non-null only once the widget's fields form a card. The button then reads
        // Save Card, and reads Cancel otherwise; both labels run the same Done handler, which
        // closes the panel.
        String cardEntryCompleteButtonText = stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int cardEntryCompleteButtonTextColor = stripeCardInputWidget.getCard() != null ?
                Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(cardEntryCompleteButtonText);
        stripeCardInputCompleteButton.setTextColor(cardEntryCompleteButtonTextColor);
    }

    // Enter Referral Code Button Pressed
    private void enterReferralCodeButtonPressed() {
        // Opens a dialog with a text field. Done trims the input and then either asks for a code
        // or sends it for validation, and Cancel only closes the dialog.
        Log.i("INFO", "Enter Referral Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Inflated with a null parent because the dialog supplies its own frame.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        Button dialogButtonCancel = dialogView.findViewById(R.id.button_referral_code_cancel);
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button dialogButtonDone = dialogView.findViewById(R.id.button_referral_code_done);
        dialogButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get Input Value
                final String referralCodeValue = ((EditText)dialogView.findViewById(R.id.input_referral_code)).getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCodeValue + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The dialog closes before validation starts, and the result arrives later through
                // validateReferralCode's listeners.
                alertDialog.dismiss();

                // A blank or whitespace-only entry is never sent to the service.
                if(referralCodeValue.isEmpty()) {
                    displayMissingReferralCodeAlert();
                } else {
                    validateReferralCode(referralCodeValue);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Charges creditCardChargeAmountDollars, rounded to cents, using the first payment source
     * found: a card in the widget, the card stored in AppManager, or the Stripe customer's source
     * id. When none of these exists, the call does nothing.
     */
    private void executeCreditCardPayment() {
        Log.i("INFO", "Execute Credit Card Payment");
        final int finalChargeAmountCents = (int)(Math.round(creditCardChargeAmountDollars*100.0));

        if(stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            // Use Card Input Widget or Previously Entered Card Information
            try {
                // The card token is created asynchronously with the publishable key, and only the
                // token id goes to the charge service.
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                stripe.createToken(stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() :
                                AppManager.getInstance().creditDebitCard,
                        new TokenCallback() {
                            // Runs once Stripe returns the token, and charges it for the amount
                            // captured before the token request.
                            public void onSuccess(Token token) {
                                // Send token to the server
                                String tokenId = token.getId();

                                executeCharge(tokenId, finalChargeAmountCents);
                            }

                            // Stripe's message is wrapped into the error dialog, and nothing is
                            // charged.
                            public void onError(Exception error) {
                                // Show localized error message
                                String userFacingMessage = "The following error occurred when processing your payment: " +
                                        error.getLocalizedMessage() + ". Please try again or contact support if the error continues.";

                                displayChargeProcessingError(userFacingMessage);
                            }
                        }
                );
            } catch(Exception e) {
                // Show non-specific error message on general error
                String userFacingMessage = "An unexpected error occurred when processing your payment request. Please try again or " +
                        "contact support if the error continues.";

                // A failure while starting the token request, such as building the Stripe client,
                // shows a generic message instead.
                displayChargeProcessingError(userFacingMessage);
            }
        } else if(AppManager.getInstance().stripeCustomer != null) {
            // Use Default Source ID on Customer Record
            String stripeCustomerDefaultStripeSourceID = AppManager.getInstance().stripeCustomer.optString("default_source");

            // When default_source is empty, the saved sources are scanned. Each pass overwrites
            // the id, so the last entry's id is used, and an empty array leaves the id empty.
            if(stripeCustomerDefaultStripeSourceID.isEmpty() &&
                    AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null &&
                    AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                JSONArray sourceArrayList = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                for(int index = 0; index < sourceArrayList.length(); index++) {
                    stripeCustomerDefaultStripeSourceID = sourceArrayList.optJSONObject(index).optString("id");
                }
            }

            // The source id goes through the same charge call as a card token.
            executeCharge(stripeCustomerDefaultStripeSourceID, finalChargeAmountCents);
        }
    }

    // Create Android Pay Button
    private void createAndroidPayButton() {
        // Builds the wallet button fragment with Stripe tokenization and places it in
        // android_pay_button_container. Its estimated total is the charge amount at build time,
        // while the final cart total is set later in onActivityResult from the latest refreshView.
        // The masked wallet is requested under LOAD_MASKED_WALLET_REQUEST_CODE.
        Log.i("INFO", "Create Android Pay Button...");

        // Wallet Fragment Style
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(-1);

        // Wallet Fragment Options
        final WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(1)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(1)
                .setMode(1)
                .build();

        // Wallet Fragment
        final WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        // Wallet Masked Request
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // The tokenization parameters ask the wallet for a Stripe token tied to the same
        // publishable key used for cards, so the token id can go to the same charge service.
        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(1)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Sample Merchant")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(String.format(Locale.US,"%.2f",creditCardChargeAmountDollars))
                .setCurrencyCode(currencyCode)
                .build();

        walletFragment.initialize(WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Sample Merchant")
                .build());

        // Replace Container FrameLayout
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG)
                .commit();
    }

    /**
     * Completes an order after a successful charge or a balance-only purchase. The order is saved
     * and the new balance sent while the cart and amount fields still describe this order; the
     * balance is sent only when some of it was applied. Only after that are the cart cleared and
     * the view refreshed.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");
        // The reference is made by removing the first hyphen of a random UUID, keeping the first
        // ten characters and upper-casing them. For example, 123e4567-e89b-... becomes 123E4567E8.
        String orderReferenceID =  UUID.randomUUID().toString().replaceFirst("-", "").substring(0,10).toUpperCase();
        ArrayList<String> itemDescriptionArrayList = new ArrayList<>();

        for(ShoppingCartItem item : AppManager.getInstance().shoppingCartItems) {
            ArrayList<String> ShoppingCartItemOptionStringArrayList = new ArrayList<>();
            ArrayList<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = item.getOptionValues();

            for(ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItemOptionValues) {
                ShoppingCartItemOptionStringArrayList.add(shoppingCartItemOptionValue.getTitle());
            }

            String shoppingCartItemOptionDescription = ShoppingCartItemOptionStringArrayList.isEmpty() ?
                    "" : " (" + TextUtils.join(", ", ShoppingCartItemOptionStringArrayList) + ")";

            // Each entry reads like 2 x Shirt (Starch, Fold), and the bracket is left out when the
            // item has no options.
            String itemDescriptionFormat = item.getItemQuantity() + " x " + item.getTitle() + shoppingCartItemOptionDescription;
            itemDescriptionArrayList.add(itemDescriptionFormat);
        }

        // Entries are joined with commas, and every ampersand is replaced by the word and.
        String itemDescriptionText = (TextUtils.join(", ", itemDescriptionArrayList)).replace("&", "and");

        // Save Order
        saveOrderDetails(orderReferenceID, AppManager.getInstance().shoppingCartItems.size(), itemDescriptionText);
        // Update Account Balance
        if(accountBalanceDollars != accountBalanceDollarsUpdated) {
            ((BaseActivity)getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }

        // Process Referral Code (if referral code value not null)
        if(referralCodeValue != null) {
            // The code is reported only after a purchase, and only when one was validated earlier
            // on this screen.
            processReferralCodePurchase(referralCodeValue);
        }

        // Update Loyalty Points Balance
        ((BaseActivity)getActivity())
                .getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // Clear Shopping Cart
        AppManager.getInstance().shoppingCartItems.clear();
        // Refreshing after the clear shows the empty-cart state and recomputes the amounts for an
        // empty cart.
        refreshView();

        // Display Congratulations Message
        AlertDialog dialogCongratulations = new AlertDialog.Builder(context).create();
        dialogCongratulations.setTitle("Order Complete!");
        dialogCongratulations.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " +
                orderReferenceID + ".");

        dialogCongratulations.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The app moves on to the menu only when OK is pressed.
                        dialog.dismiss();

                        // Back to Menu
                        ((TabsActivity)getActivity()).displayFragment("Menu", "Menu", false, null);
                    }
                }
        );

        dialogCongratulations.show();
    }

    /**
     * Shows a one-button error dialog, used for token, charge and order-save failures.
     */
    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        AlertDialog errorDialog = new AlertDialog.Builder(context).create();
        errorDialog.setTitle("Error");
        errorDialog.setMessage(errorMessage);

        errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

        errorDialog.show();
    }

    /**
     * Same dialog shape as the charge error, kept separate for referral code results.
     */
    private void displayReferralCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        AlertDialog errorDialog = new AlertDialog.Builder(context).create();
        errorDialog.setTitle("Error");
        errorDialog.setMessage(errorMessage);

        errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

        errorDialog.show();
    }

    /**
     * Shown when Done is pressed with nothing entered.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

        alertDialog.show();
    }

    /**
     * Posts the source id and the amount in cents, with the user's email, location id and currency
     * code, to the charge service as a JSON body. A reply with error false completes the order. An
     * error flag, an unparsable reply or a transport failure shows a message and leaves the cart
     * unchanged.
     */
    private void executeCharge(String tokenId, int amountCharged) {
        Log.i("INFO", "Execute Charge... Token ID [" + tokenId + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().
                getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String originatingLocationID = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        final Map<String, String> postParametersMap = new HashMap<>();
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        postParametersMap.put("appid", "YOUR_APP_ID");
        postParametersMap.put("email", userEmailAddress);
        postParametersMap.put("source", tokenId);
        // The amount is sent in cents, for example 0.50 becomes 50, while saveOrderDetails sends
        // dollars with two decimals.
        postParametersMap.put("amount", String.valueOf(amountCharged));
        postParametersMap.put("currencycode", currencyCode);
        postParametersMap.put("locationid", originatingLocationID);

        // The overlay is shown before the request is queued, and both listeners hide it again.
        processingOverlay.setVisibility(View.VISIBLE);

        // Response Received from the Server
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Execute Charge) = [" + response.toString() + "]");
                processingOverlay.setVisibility(View.GONE);

                try {
                    // getBoolean throws when error is missing, and the catch below turns that into
                    // the generic message.
                    boolean retrievedError = response.getBoolean("error");

                    if(retrievedError) {
                        // Error Response Received
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                        // The cart is left as it was, so the user can pick another card or try
                        // again.
                        refreshView();

                    } else {
                        // A successful charge runs the same completion as a balance-only order.
                        processSuccessfulPayment();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + e.getMessage() + "]");
                    String userFacingMessage = "An unexpected error occurred when processing your payment. Please try again or " +
                            "contact support if the error continues.";

                    displayChargeProcessingError(userFacingMessage);
                    refreshView();
                }
            }
        };

        // There Was an Error Receiving the Response from the Server
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response is available on timeouts and connection failures
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                // Timeouts and connection failures carry no networkResponse, so the logged status
                // and body fall back to empty strings.
                String rawData = error.networkResponse != null && error.networkResponse.data != null ?
                        new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() +
                        "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                processingOverlay.setVisibility(View.GONE);

                String userFacingMessage = "An unexpected error occurred when processing your payment. Please try again or " +
                        "contact support if the error continues.";

                displayChargeProcessingError(userFacingMessage);
            }
        };

        // The request is not cached, and the retry policy set below allows no retries, so Volley
        // does not resend a charge that fails in transit.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                "https://api.example/ws/mobile/stripechargecustomer.php",
                new JSONObject(postParametersMap),
                responseListener,
                errorListener);

        // Disable Caching
        jsonObjectRequest.setShouldCache(false);

        // Disable Retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the Request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://api.example/ws/mobile/stripechargecustomer.php], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Sends the order record: charge and order amounts in dollars with two decimals, item count,
     * description, location, requested pickup time and one object per cart item. It reads the cart
     * and amount fields synchronously, so it must run before the cart is cleared. Success is only
     * logged, and a failure shows the order reference.
     */
    private void saveOrderDetails(final String orderReferenceID, int itemCount, String itemDescriptionText) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceID +
                "], Item Count [" + itemCount + "], Order Description [" + itemDescriptionText + "]");

        // Execute Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().
                getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddressValue = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String originatingLocationID = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        final Map<String, String> postParametersMap = new HashMap<>();

        postParametersMap.put("appid", "YOUR_APP_ID");
        postParametersMap.put("email", userEmailAddressValue);
        postParametersMap.put("orderid", orderReferenceID);
        postParametersMap.put("chargeamount", String.format(Locale.US,"%.2f", creditCardChargeAmountDollars));
        postParametersMap.put("orderamount", String.format(Locale.US,"%.2f", shoppingCartTotalAmountDollars));
        postParametersMap.put("itemcount", String.valueOf(itemCount));
        postParametersMap.put("description", itemDescriptionText);
        postParametersMap.put("locationid", originatingLocationID);

        final HashMap<String,String> bundleParametersMap =
                (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // A missing requested pickup time is sent as an empty string.
        String finalRequestedPickupTimeUtc = bundleParametersMap.get("com.albetec.SuperWash.KEY_REQUESTED_PICKUP_TIME_UTC") != null ?
                bundleParametersMap.get("com.albetec.SuperWash.KEY_REQUESTED_PICKUP_TIME_UTC") : "";

        postParametersMap.put("pickuptimeutc", finalRequestedPickupTimeUtc);

        // Store JSON ArrayList in HashMap String
        JSONArray jsonArray = new JSONArray();

        // Each item becomes an object of string fields with its option titles joined by commas.
        // The array is then sent as a JSON string inside the body, not as a nested array.
        for(ShoppingCartItem item : AppManager.getInstance().shoppingCartItems) {
            final Map<String, String> itemMap = new HashMap<>();
            itemMap.put("itemimageurl", item.getImageUrl());
            itemMap.put("itemquantity", String.valueOf(item.getItemQuantity()));
            itemMap.put("itemtitle", item.getTitle());
            itemMap.put("itemcomments", item.getComments());

            ArrayList<String> ShoppingCartItemOptionStringArrayList = new ArrayList<>();
            ArrayList<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = item.getOptionValues();

            for(ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItemOptionValues) {
                ShoppingCartItemOptionStringArrayList.add(shoppingCartItemOptionValue.getTitle());
            }

            itemMap.put("itemoptions", TextUtils.join(", ", ShoppingCartItemOptionStringArrayList));
            jsonArray.put(new JSONObject(itemMap));
        }

        postParametersMap.put("orderitems", jsonArray.toString());

        // Response Received from the Server
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
            }
        };

        // There Was an Error Receiving the Response from the Server
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                // The payment step has already completed when this runs, so the message gives the
                // reference for support rather than asking for a retry.
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact our support to resolve this issue and mention order reference ID " + orderReferenceID + ".");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                "https://api.example/ws/mobile/saveorderdetails.php",
                new JSONObject(postParametersMap),
                responseListener,
                errorListener);

        // Disable Caching
        jsonObjectRequest.setShouldCache(false);

        // Add the Request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://api.example/ws/mobile/saveorderdetails.php], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Checks a code with a GET request whose email and code are URL-encoded into the query. An
     * error flag or failure shows a referral alert and keeps any earlier code. Success stores the
     * code and refreshes, which shows it in white.
     */
    private void validateReferralCode(final String referralCodeValue) {
        Log.i("INFO", "Validate Referral Code [" + referralCodeValue + "]");

        // Execute Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().
                getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddressValue = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String webServiceUrl = "https://api.example/ws/mobile/validatereferralcode.php" +
                "?appid=YOUR_APP_ID" + "&email=" + Uri.encode(userEmailAddressValue) +
                "&referralcode=" + Uri.encode(referralCodeValue);

        // Response Received from the Server
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {
                    // The parameter shadows the field of the same name, so success writes the
                    // field through CheckoutStripeFragment.this.
                    boolean error = response.getBoolean("error");

                    if(error) {
                        String errorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);

                    } else {
                        // Update Referral Code and Refresh View
                        CheckoutStripeFragment.this.referralCodeValue = referralCodeValue;
                        refreshView();
                    }
                } catch(JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when validating your referral code. " +
                            "Please confirm you have an active Internet connection and try again or contact our support if the error persists.";

                    displayReferralCodeErrorAlert(errorMessage);
                }
            }
        };

        // There Was an Error Receiving the Response from the Server
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection" +
                        " and try again or contact our support if the error persists.";

                displayReferralCodeErrorAlert(errorMessage);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                webServiceUrl,
                null,
                responseListener,
                errorListener);

        // Disable Caching
        jsonObjectRequest.setShouldCache(false);

        // Add the Request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Reports a purchase made with a referral code, with location, email and code URL-encoded into
     * a GET query. The reply and any error are only logged, so the order flow does not wait on
     * them.
     */
    private void processReferralCodePurchase(final String referralCodeValue) {
        Log.i("INFO", "Process Referral Code Purchase [" + referralCodeValue + "]");

        // Execute Web Service
        SharedPreferences sharedPreferences = AppManager.getInstance().
                getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddressValue = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String originatingLocationID = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
        String webServiceUrl = "https://api.example/ws/mobile/processreferralcodepurchase.php" +
                "?appid=YOUR_APP_ID" + "&locationid=" + Uri.encode(originatingLocationID) +
                "&email=" + Uri.encode(userEmailAddressValue) + "&referralcode=" + Uri.encode(referralCodeValue);

        // Response Received from the Server
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + response.toString() + "]");
            }
        };

        // There Was an Error Receiving the Response from the Server
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                webServiceUrl,
                null,
                responseListener,
                errorListener);

        // Disable Caching
        jsonObjectRequest.setShouldCache(false);

        // Add the Request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Renders one row per entry of the shared cart list. Row buttons edit that same list and call
     * refreshView, which builds a new adapter, so the list and the totals stay in step. getView
     * inflates a new row on each call and does not reuse convertView.
     */
    public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {
        private final Context context;
        private final int resourceId;
        /**
         * The same list object as AppManager's shoppingCartItems, as passed in by refreshView.
         */
        private final List<ShoppingCartItem> values;

        public ShoppingCartItemArrayAdapter(Context context, int resourceId, List<ShoppingCartItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);
            final ShoppingCartItem shoppingCartItem = values.get(position);

            // Shopping Cart Item Title
            TextView shoppingCartItemTitle = rowView.findViewById(R.id.text_shopping_cart_item_title);
            shoppingCartItemTitle.setText(shoppingCartItem.getTitle());

            // Shopping Cart Item Image
            final ImageView shoppingCartItemImage = rowView.findViewById(R.id.img_shopping_cart_item_icon);
            shoppingCartItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Transformation shoppingCartItemImageTransformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();

            // Item images load asynchronously with 5 dp rounded corners and center crop.
            Picasso.with(context)
                    .load(shoppingCartItem.getImageUrl())
                    .transform(shoppingCartItemImageTransformation)
                    .into(shoppingCartItemImage);

            // Shopping Cart Item Subtitle (Price)
            TextView shoppingCartItemSubtitle = rowView.findViewById(R.id.text_shopping_cart_item_price);
            String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            // The subtitle covers the base price only, and option prices are listed separately
            // below. With quantity 2 and price 3.00 it reads 6.00 (2 x 3.00) after the symbol;
            // with quantity 1 it shows just the stored price string.
            String priceFormattedText = String.format(Locale.US,"%.2f",
                    (shoppingCartItem.getItemQuantity()*Double.valueOf(shoppingCartItem.getPrice())));

            shoppingCartItemSubtitle.setText(shoppingCartItem.getItemQuantity() > 1 ?
                    currencySymbol + priceFormattedText + " (" + shoppingCartItem.getItemQuantity() + " x " +
                            currencySymbol + shoppingCartItem.getPrice() + ")" :
                    currencySymbol + shoppingCartItem.getPrice());

            // Shopping Cart Item Subtitle Visibility (Hide if price is zero)
            int shoppingCartItemSubtitleVisibility = Double.valueOf(shoppingCartItem.getPrice()) > 0 ? View.VISIBLE : View.GONE;
            // A zero price hides the subtitle, and the price string must parse as a number here.
            shoppingCartItemSubtitle.setVisibility(shoppingCartItemSubtitleVisibility);

            // Shopping Cart Item Option Values
            TextView shoppingCartItemOptions = rowView.findViewById(R.id.text_shopping_cart_item_options);
            ArrayList<String> ShoppingCartItemOptionStringArrayList = new ArrayList<>();
            ArrayList<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = shoppingCartItem.getOptionValues();

            for(ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItemOptionValues) {
                Log.i("INFO", "Option Value Title [" + shoppingCartItemOptionValue.getTitle() + "]");
                // Each option becomes a bulleted line with its title and price, and the lines are
                // joined with line breaks below.
                String shoppingCartItemOptionSubtitle = "\u2022 " + shoppingCartItemOptionValue.getTitle() + " - " +
                        currencySymbol + shoppingCartItemOptionValue.getPrice();

                ShoppingCartItemOptionStringArrayList.add(shoppingCartItemOptionSubtitle);
            }

            // Shopping Cart Item Options Visibility (Hide if no option values are present)
            if(ShoppingCartItemOptionStringArrayList.isEmpty()) {
                shoppingCartItemOptions.setVisibility(View.GONE);
            } else {
                shoppingCartItemOptions.setVisibility(View.VISIBLE);
                shoppingCartItemOptions.setText(TextUtils.join("\n", ShoppingCartItemOptionStringArrayList));
            }

            // Shopping Cart Item Comments
            TextView shoppingCartItemComments = rowView.findViewById(R.id.text_shopping_cart_item_comments);
            shoppingCartItemComments.setText(shoppingCartItem.getComments());

            // Shopping Cart Item Comments Visibility (Hide if no comments are present)
            int shoppingCartItemCommentsVisibility = shoppingCartItem.getComments().isEmpty() ? View.GONE : View.VISIBLE;
            // Comments show only when non-empty.
            shoppingCartItemComments.setVisibility(shoppingCartItemCommentsVisibility);

            // Increment Quantity
            RelativeLayout incrementQuantityButton = rowView.findViewById(R.id.button_increment_quantity);
            ImageView incrementQuantityIcon = rowView.findViewById(R.id.img_increment_quantity);
            incrementQuantityIcon.setColorFilter(Color.rgb(255, 255, 255));

            // Each press adds one more entry built from the item's strings and option list,
            // without passing its quantity, and refreshView totals it as a separate line. The
            // option list is rebuilt so the new entry shares no list with the original.
            incrementQuantityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed ADD Quantity!");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Increment Quantity (Add Duplicate Item to Shopping Cart Item Array)
                    ArrayList<ShoppingCartItemOptionValue> itemOptionValues = new ArrayList<>();

                    for(ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                        // Deep Copy Option Values
                        itemOptionValues.add(new ShoppingCartItemOptionValue(
                                new String(shoppingCartItemOptionValue.getTitle()),
                                new String(shoppingCartItemOptionValue.getPrice())));
                    }

                    // Deep Copy of Object Using Strings
                    ShoppingCartItem shoppingCartItemCopy = new ShoppingCartItem(
                            new String(shoppingCartItem.getImageUrl()),
                            new String(shoppingCartItem.getTitle()),
                            new String(shoppingCartItem.getDescription()),
                            new String(shoppingCartItem.getPrice()),
                            new String(shoppingCartItem.getComments()),
                            itemOptionValues);

                    // Add Shopping Cart Item Copy
                    AppManager.getInstance().shoppingCartItems.add(shoppingCartItemCopy);
                    refreshView();
                }
            });

            // Decrement Quantity
            RelativeLayout decrementQuantityButton = rowView.findViewById(R.id.button_decrement_quantity);
            ImageView decrementQuantityIcon = rowView.findViewById(R.id.img_decrement_quantity);
            decrementQuantityIcon.setColorFilter(Color.rgb(255, 255, 255));

            decrementQuantityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed REMOVE Quantity!");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Decrement Quantity (Remove Shopping Cart Item from Array)
                    AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);
                    // remove(Object) takes out the first entry equal to this row's item, and the
                    // refresh rebuilds the list and the totals.
                    refreshView();
                }
            });

            // After the first layout the row width is known, so the image is sized to a square a
            // quarter of that width, for example 100 by 100 in a 400 pixel row. The listener then
            // removes itself, so it runs once per row.
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(shoppingCartItemImage.getVisibility() == View.VISIBLE) {
                        int imageDimension = (int)(rowView.getWidth() * 0.25);
                        Log.i("INFO", "Setting Image Dimensions... Width [" + imageDimension + "], Height [" + imageDimension + "]... " +
                                "Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        shoppingCartItemImage.getLayoutParams().width = imageDimension;
                        shoppingCartItemImage.getLayoutParams().height = imageDimension;
                    }

                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }
}
