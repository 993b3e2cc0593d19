/*
 * Shows the account-balance screen. A signed-out user is sent to the account overview screen
 * instead. A signed-in user gets a virtual card, a row of reload-amount buttons, a card picker and
 * a pay button, and can charge the chosen amount. Two payment paths end in
 * executeChargeAddBalance: a card tokenized with Stripe (from the input widget, the stored card,
 * or the customer's saved source), or an Android Pay masked wallet followed by a full wallet whose
 * token is parsed. refreshView redraws everything from selectedReloadAmount, selectedBonusAmount
 * and the shared AppManager data, so every view field must be bound in onViewCreated before it
 * runs. The receiver and the API client connection are tied to onStart and onStop.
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
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the client connection callbacks only to log them. The client is created in
 * onViewCreated, connected in onStart and disconnected in onStop.
 */
public class BalanceStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code the wallet fragment reports the masked wallet under. onActivityResult matches
     * it to build the full wallet request.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    /**
     * Request code passed to loadFullWallet; its result carries the payment token that gets
     * charged.
     */
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;

    /**
     * Tag under which createAndroidPayButton puts the wallet fragment into the button container.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    /**
     * Host context set in onAttach and cleared in onDetach. refreshView and the dialog helpers
     * return early while it is null, so callbacks that arrive after detach do nothing.
     */
    Context context = null;
    BroadcastReceiver broadcastReceiver;
    GoogleApiClient googleApiClient;

    /**
     * Set only by the readiness check in onViewCreated. When true, refreshView shows the wallet
     * button and hides the card label, the picker icon and the pay button.
     */
    boolean androidPayEnabled;
    FrameLayout frameLayout;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView virtualCardBalance;
    TextView paymentAmount;
    TextView cardTitle;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;

    FrameLayout androidPayButtonContainer;
    Button payButton;

    /**
     * Chosen reload amount exactly as written in the configured list, such as "10.00". Null means
     * nothing is picked, which keeps pay disabled and shows the prompt text.
     */
    String selectedReloadAmount = null;
    /**
     * Bonus that belongs to the chosen amount, or empty when it has none; the server requests send
     * "0" in that case.
     */
    String selectedBonusAmount = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this overload, so both overloads route to the same setter
     * and context is set either way.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceStripeFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_balance_stripe, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceStripeFragment onViewCreated...");

        try {

            // This login flag decides which of two screens the fragment produces; onStart reads
            // the same flag again.
            boolean isUserLoggedIn = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);

            // The arguments are forwarded to the account overview so it can return to this screen
            // after sign-in. getArguments must be non-null here.
            final String fragmentId = getArguments().getString("FRAGMENT_ID");
            final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            if (isUserLoggedIn == false) {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                params.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The boolean is flattened to "Y" or "N" because the map holds only strings.
                params.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", ((includeBackButton == true) ? "Y" : "N"));

                params.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                params.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                params.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                params.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                params.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity) this.getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, params);

            } else {

                // The client is built only on the logged-in path, which is why onStart and onStop
                // check it for null. The numeric environment and theme are passed to the wallet
                // options as they are.
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                                .setEnvironment(1)
                                .setTheme(1).build())
                        .build();

                // Check for Android Pay availability (card network ids).
                IsReadyToPayRequest isReadyToPayRequest = IsReadyToPayRequest.newBuilder()
                        .addAllowedCardNetwork(4)
                        .addAllowedCardNetwork(5)
                        .addAllowedCardNetwork(1)
                        .addAllowedCardNetwork(2)
                        .addAllowedCardNetwork(3)
                        .addAllowedCardNetwork(6)
                        .build();

                // The check is asynchronous. The card UI shows first and is swapped for the wallet
                // button only when this callback reports ready.
                Wallet.Payments.isReadyToPay(googleApiClient, isReadyToPayRequest).setResultCallback(
                        new ResultCallback<BooleanResult>() {
                            @Override
                            public void onResult(BooleanResult response) {
                                Log.i("INFO", "Android Pay Check Complete...");

                                // Reset first so that a failed status or a false answer leaves the
                                // card path in use.
                                androidPayEnabled = false;

                                if (response.getStatus().isSuccess()) {
                                    if (response.getValue()) {
                                        boolean androidPayDisabledOverride = false;
                                        // optString gives an empty string for a missing key, so
                                        // only an explicit "Y" turns the wallet button off.
                                        String styleConfig = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                                        if (styleConfig != null && "Y".equals(styleConfig)) {
                                            androidPayDisabledOverride = true;
                                        }
                                        Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabledOverride + "]");
                                        if (androidPayDisabledOverride == false) {
                                            androidPayEnabled = true;
                                            // The wallet fragment is created before refreshView
                                            // makes its container visible.
                                            createAndroidPayButton();
                                            refreshView();
                                        }
                                    } else {
                                        Log.i("INFO", "Android Pay is NOT Enabled!");
                                    }
                                }
                            }
                        });

                // getJSONObject and getString throw when a key is missing. The catch at the end of
                // the method then logs and skips all remaining view setup.
                String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // The image loads into an off-screen ImageView, and its drawable is then copied to
                // the container background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_stripe_container);
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                        String blurSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // The condition reduces to "empty or Y": a missing setting blurs, and any
                        // other value such as "N" keeps the sharp image.
                        if (blurSetting.isEmpty() || (blurSetting.isEmpty() == false && blurSetting.equals("Y") == true)) {

                            int scaledWidth;
                            int scaledHeight;
                            Bitmap bitmap;
                            try {
                                bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                // The blur runs on a quarter-size copy that is scaled back up by
                                // four. For example, 1080 by 1920 becomes 270 by 480, is blurred,
                                // and returns to 1080 by 1920. Integer truncation can lose up to
                                // three pixels, so 1081 wide comes back as 1080.
                                scaledWidth = (int) ((double) bitmap.getWidth() * 0.25000);
                                scaledHeight = (int) ((double) bitmap.getHeight() * 0.25000);

                                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                                bitmap = AppManager.getInstance().blurImage(bitmap);

                                scaledWidth = (int) ((double) bitmap.getWidth() * 4.00000);
                                scaledHeight = (int) ((double) bitmap.getHeight() * 4.00000);

                                backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false));

                                frameLayout.setBackground(backgroundImage.getDrawable());

                            } catch (final OutOfMemoryError oom) {
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oom.getMessage() + "]");

                                frameLayout.setBackground(backgroundImage.getDrawable());

                            }

                        } else {

                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    }
                    @Override
                    public void onError() {
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");

                    }
                });

                RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);

                // Set Drawable Background Color

                String gradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
                String gradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");

                // The gradient replaces the layout background only when both colors are set and
                // contain "rgb", the form handed to getColorWithRGB; otherwise the card keeps its
                // layout background.
                if (gradientTopColor.isEmpty() == false && gradientTopColor.indexOf("rgb") >= 0 && gradientBottomColor.isEmpty() == false && gradientBottomColor.indexOf("rgb") >= 0) {
                    int[] colors = {
                            AppManager.getInstance().getColorWithRGB(gradientTopColor),
                            AppManager.getInstance().getColorWithRGB(gradientBottomColor)
                    };
                    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    // An 8 dp corner radius, converted to pixels for the drawable.
                    drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    drawable.setShape(GradientDrawable.RECTANGLE);

                    virtualCardContainer.setBackground(drawable);
                }

                // Populate Virtual Card Data

                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");

                TextView virtualCardNameLabel = (TextView) view.findViewById(R.id.text_virtual_card_name);
                virtualCardNameLabel.setText(virtualCardName);

                // Virtual Card Balance

                virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);

                // Reload Amounts

                reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

                // Select Payment Method

                paymentAmount = (TextView) view.findViewById(R.id.text_balance_stripe_payment_amount);
                cardTitle = (TextView) view.findViewById(R.id.text_balance_stripe_card_title);
                cardName = (TextView) view.findViewById(R.id.text_balance_stripe_payment_method);
                // Tapping either the card label or the arrow icon below toggles the card input
                // panel.
                cardName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
                // Tints the arrow icon white.
                selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
                // The panel starts hidden; toggleStripeCardInputContainer and the done button
                // change it.
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
                // Every field event recomputes the done button, so it reads "Save Card" as soon as
                // the widget yields a card.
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

                stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
                stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed DONE for Payment Method");

                        // Dismiss keyboard.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // getActivity is null once detached, and current focus is null when no
                        // field has focus; either case skips hiding the keyboard.
                        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        }

                        stripeCardInputWidgetContainer.setVisibility(View.GONE);

                        // The widget's card is copied into the shared AppManager slot only if that
                        // slot is empty, so an earlier stored card stays. While the widget holds a
                        // card, refreshView and the pay button still prefer the widget's card.
                        if (stripeCardInputWidget.getCard() != null) {
                            if (AppManager.getInstance().creditDebitCard == null) {
                                AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                            }
                        }

                        refreshView();
                    }
                });

                // Sets the initial label, "Cancel", because the widget starts empty.
                updateStripeCardInputCompleteButton();

                payButton = (Button) view.findViewById(R.id.button_balance_stripe_pay);
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed PAY");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // The "Processing..." text also acts as a lock: reload buttons ignore taps
                        // while it shows, and refreshView replaces it with the computed title.
                        payButton.setText("Processing...");
                        payButton.setEnabled(false);

                        // Add Wallet Balance

                        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
                        // Amount in cents. 19.99 times 100 can come out just under 1999 in double
                        // arithmetic, so the value is rounded rather than truncated. No selection
                        // gives 0.
                        int paymentAmountCents = (int) Math.round(Double.valueOf(selectedReloadAmount != null ? selectedReloadAmount : "0") * 100);

                        // With neither a widget card nor a stored card, the customer's saved
                        // source ID is charged directly, without tokenizing.
                        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
                            // See if we have a default source saved for the customer.
                            if (AppManager.getInstance().stripeCustomer != null) {
                                String sourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                                // When there is no default source, the loop overwrites sourceId on
                                // each pass and ends on the last entry: for sources s1, s2, s3 it
                                // charges s3.
                                if (sourceId.isEmpty() == true) {
                                    // If we don't have a default, then use the last source in the list.
                                    if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                                        JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                                        for (int currentIndex = 0; currentIndex < jsonSources.length(); currentIndex++) {
                                            JSONObject jsonSource = jsonSources.optJSONObject(currentIndex);
                                            sourceId = jsonSource.optString("id");
                                        }
                                    }
                                }
                                // Receives the default source, the last listed source, or an empty
                                // string when the list is empty or missing.
                                executeChargeAddBalance(sourceId, paymentAmountCents, sCurrencyCode);
                            }
                        } else {
                            try {
                                // A new Stripe instance is made per press with the publishable
                                // key; createToken answers through the callback.
                                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                                stripe.createToken(
                                        ((stripeCardInputWidget.getCard() != null)?stripeCardInputWidget.getCard():AppManager.getInstance().creditDebitCard),
                                        new TokenCallback() {
                                            public void onSuccess(Token token) {
                                                String sourceId = token.getId();
                                                Log.i("INFO", "Got Stripe Token (PAY Button)...");
                                                // The token ID is sent as the charge source in the
                                                // same way a saved source ID is.
                                                executeChargeAddBalance(sourceId, paymentAmountCents, sCurrencyCode);
                                            }
                                            public void onError(Exception error) {
                                                displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                                // refreshView restores the pay button title and its
                                                // enabled state after the error.
                                                refreshView();
                                            }
                                        }
                                );
                            } catch (Exception e) {
                                // Any exception while starting tokenization is reported like a
                                // token error.
                                displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                                refreshView();
                            }
                        }

                    }
                });

                // createAndroidPayButton fills this container; refreshView decides whether it is
                // visible.
                androidPayButtonContainer = (FrameLayout) view.findViewById(R.id.android_pay_button_container);

                // Slide in and fade in UI components

                Animation slideInFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);

                Animation slideInFadeIn2 = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);

                Animation slideInFadeIn3 = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                // Bottom button container.
                RelativeLayout balanceStripeBottomContainer = (RelativeLayout) view.findViewById(R.id.balance_stripe_bottom_container);

                TextView callToActionTitle = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

                // The reload row reuses the left-slide animation instance that the call-to-action
                // title runs.
                virtualCardContainer.startAnimation(slideInFadeIn);
                callToActionTitle.startAnimation(slideInFadeIn2);
                reloadButtonScrollview.startAnimation(slideInFadeIn2);
                balanceStripeBottomContainer.startAnimation(slideInFadeIn3);

            }
        } catch (JSONException e) {
            // Reached when a required JSON key is missing; the views set up so far stay as they
            // are.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside BalanceStripeFragment onStart...");
        super.onStart();

        // onStart follows onViewCreated, so the client already exists here for logged-in users.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // A new receiver is registered on each start and paired with the unregister in onStop, so
        // broadcasts reach only a started fragment.
        broadcastReceiver = new BalanceStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        boolean isUserLoggedIn = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);

        // The customer request answers with a broadcast that triggers refreshView once the saved
        // sources arrive.
        if (isUserLoggedIn == true) {
            // Retrieve the Stripe customer so that its saved payment sources can be shown.
            ((BaseActivity) BalanceStripeFragment.this.getActivity()).stripeGetCustomer();
        }

        if (isUserLoggedIn == true) {
            // Draws the view right away from the data already held, before the customer response
            // comes in.
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceStripeFragment onStop...");
        super.onStop();

        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        // Must pair with the register in onStart, because unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceStripeFragment onDetach...");
        super.onDetach();

        // Cleared so that late callbacks see null and skip their UI work.
        context = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        Log.i("INFO", "Inside BalanceStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        // Amounts are derived once for both request codes. With nothing selected, the charge is
        // "0" and 0 cents.
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        String sChargeAmount = (selectedReloadAmount != null ? selectedReloadAmount : "0");
        int iChargeAmountCents = (int) Math.round(Double.valueOf(sChargeAmount) * 100);

        switch (requestCode) {
            case LOAD_MASKED_WALLET_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The masked wallet holds the transaction ID needed to ask for the full
                        // wallet.
                        MaskedWallet maskedWallet = result.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                        String androidPayChargeDescription = "Reload " + AppManager.getInstance().appContent.optJSONObject("app").optString("appName") + " Account Balance";

                        Cart.Builder cartBuilder = Cart.newBuilder();
                        // The line item and the cart carry the same total as one unit at the
                        // selected amount: "10.00" gives quantity 1, unit price 10.00 and total
                        // 10.00.
                        cartBuilder.addLineItem(
                                LineItem.newBuilder()
                                        .setCurrencyCode(sCurrencyCode)
                                        .setQuantity("1")
                                        .setDescription(androidPayChargeDescription)
                                        .setTotalPrice(sChargeAmount)
                                        .setUnitPrice(sChargeAmount)
                                        .build()
                        );
                        cartBuilder.setCurrencyCode(sCurrencyCode);
                        cartBuilder.setTotalPrice(sChargeAmount);

                        FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
                                .setCart(cartBuilder.build())
                                .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                                .build();
                        Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");
                        // The result comes back through onActivityResult under
                        // LOAD_FULL_WALLET_REQUEST_CODE.
                        Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);

                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
                        break;
                    case 1: // Wallet result error
                        Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");
                        Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case LOAD_FULL_WALLET_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        FullWallet fullWallet = result.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");

                        // The token JSON is the one produced under the stripe gateway parameters
                        // set in createAndroidPayButton. TokenParser turns it into a Token whose
                        // ID becomes the charge source.
                        String tokenJSON = fullWallet.getPaymentMethodToken().getToken();
                        Log.i("INFO", "Full Wallet... Got Token JSON");
                        try {
                            final Token tokenResult = TokenParser.parseToken(tokenJSON);
                            final String sourceId = tokenResult.getId();
                            Log.i("INFO", "Got Stripe Token (Android Pay)...");
                            executeChargeAddBalance(sourceId, iChargeAmountCents, sCurrencyCode);
                        } catch (JSONException e) {
                            // A parse failure only logs, and no charge is sent.
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        }

                        break;
                }
                break;
            default:
                // Any other request code goes to the default handling.
                super.onActivityResult(requestCode, resultCode, result);
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Only logs; the readiness check and wallet calls are made elsewhere.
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

    /**
     * Rebuilds every dynamic part of the screen: the one-time credit alert, balance, reload
     * buttons, amount label, card label, and either the pay button or the wallet button. It is
     * called after every change. Of the current UI it reads only the scroll offset and the card
     * widget, so repeated calls are harmless apart from the alert guard.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        // Dialogs and new views need a context, so nothing is drawn after detach.
        if (context == null) {
            return;
        }

        // Variables

        Drawable processPaymentButtonDrawable;
        // getDrawable with a theme argument exists only from Lollipop on; older versions use the
        // one-argument form. The disabled look is the default and is replaced only when a card and
        // an amount are both present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            processPaymentButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            processPaymentButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Yellow marks that no card is chosen; it turns white once one is found.
        int cardTextColor = Color.rgb(255, 255, 0);
        boolean processPaymentButtonEnabled = false;

        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // Download Credit Alert

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The flag makes the credit alert show once per install, not on every redraw.
        boolean bDownloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.albetec.SuperWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        String sDownloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // A configured credit such as "5" shows the alert, while "0" does not.
        if (Double.valueOf(sDownloadCredit) > 0 && bDownloadCreditAlertDisplayed == false) {
            String sAlertTitle = "Congratulations!";
            String sUserFirstName = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", "");
            if (sUserFirstName.isEmpty() == false) {
                sAlertTitle = "Congratulations, " + sUserFirstName + "!";
            }

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(sAlertTitle);
            alertDialog.setMessage(
                    "You just earned a FREE " + sCurrencySymbol + sDownloadCredit + " credit on your " +
                            AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") +
                            " for signing up and being a valued customer!");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();

            // commit writes synchronously, so a refreshView that follows at once already sees the
            // flag and does not show the alert again.
            SharedPreferences.Editor spe = sharedPreferences.edit();
            spe.putBoolean("com.albetec.SuperWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            spe.commit();
        }

        // Virtual Card Balance

        String sBalanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance string from app content is shown as given, prefixed with the currency
        // symbol.
        virtualCardBalance.setText(sCurrencySymbol + sBalanceAmount);

        // Reload Amounts

        int scrollX = reloadButtonScrollview.getScrollX();

        reloadButtonContainer.removeAllViews();

        int scrollViewButtonPadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int scrollViewButtonMargin = AppManager.getInstance().getPixelValueFromDpValue(5);

        // Doubled and tripled commas collapse to one before the split. For example,
        // "10.00+1,,20.00+3,50.00" yields "10.00+1", "20.00+3" and "50.00".
        String[] reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts").replace(",,,", ",").replace(",,", ",").split(",");
        for (String reloadAmountString : reloadAmounts) {

            // The bonus is whatever follows the last "+": "10.00+1" gives "1", while "50.00" and
            // "5.00+" give an empty bonus.
            final String bonusAmountFinal = (reloadAmountString.lastIndexOf("+") >= 0 && reloadAmountString.lastIndexOf("+") + 1 < reloadAmountString.length() ? reloadAmountString.substring(reloadAmountString.lastIndexOf("+") + 1): "");

            // The amount is the text before the first "+", so "10.00+1" becomes "10.00".
            if (reloadAmountString.indexOf("+") >= 0) {
                reloadAmountString = reloadAmountString.substring(0, reloadAmountString.indexOf("+"));
            }

            final String reloadAmountFinal = reloadAmountString;

            LinearLayout scrollviewButtonContainer = new LinearLayout(context);
            scrollviewButtonContainer.setOrientation(LinearLayout.VERTICAL);

            Drawable drawable;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            } else {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }

            String walletButtonBackgroundColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletButtonColor");
            // The tint applies only to the unselected drawable; a selected button swaps in the
            // enabled drawable below without it.
            if (walletButtonBackgroundColorString.isEmpty() == false && walletButtonBackgroundColorString.indexOf("rgb") >= 0) {
                drawable.setColorFilter(AppManager.getInstance().getColorWithRGB(walletButtonBackgroundColorString), PorterDuff.Mode.SRC_IN);
            }

            // Selection is matched by string, so "10.00" and "10" count as different amounts.
            if (selectedReloadAmount != null && reloadAmountFinal.equals(selectedReloadAmount) == true) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                } else {
                    drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // Width is 300 raw pixels, not dp, while margins and padding are converted from dp.
            LinearLayout.LayoutParams scrollviewButtonLayoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1.00f);
            scrollviewButtonLayoutParams.setMargins(scrollViewButtonMargin, 0, scrollViewButtonMargin, 0);

            scrollviewButtonContainer.setLayoutParams(scrollviewButtonLayoutParams);
            scrollviewButtonContainer.setBackground(drawable);
            scrollviewButtonContainer.setPadding(scrollViewButtonPadding, scrollViewButtonPadding, scrollViewButtonPadding, scrollViewButtonPadding);
            scrollviewButtonContainer.setClickable(true);
            scrollviewButtonContainer.setGravity(Gravity.CENTER);
            scrollviewButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection stays fixed while a card charge is processing.
                    if ("Processing...".equals(payButton.getText().toString())) {
                        return;
                    }
                    Log.i("INFO", "Selected Reload Amount [" + reloadAmountFinal + "], Bonus Amount [" + bonusAmountFinal + "]");
                    // Stores the plain amount and its bonus, then redraws; the matching button
                    // then gets the enabled drawable.
                    selectedReloadAmount = reloadAmountFinal;
                    selectedBonusAmount = bonusAmountFinal;
                    refreshView();
                }
            });

            TextView scrollviewButtonTitleTextView = new TextView(context);
            // ".00" is dropped from the title, so "10.00" shows as 10 after the symbol while
            // "12.50" keeps its cents.
            scrollviewButtonTitleTextView.setText(sCurrencySymbol + reloadAmountString.replace(".00", ""));
            scrollviewButtonTitleTextView.setPadding(0, 0, 0, 0);
            scrollviewButtonTitleTextView.setAllCaps(false);
            scrollviewButtonTitleTextView.setGravity(Gravity.CENTER);
            scrollviewButtonTitleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            scrollviewButtonTitleTextView.setTextSize(18);
            scrollviewButtonTitleTextView.setTextColor(Color.rgb(255, 255, 255));
            scrollviewButtonTitleTextView.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout.LayoutParams scrollviewButtonTitleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.00f);
            scrollviewButtonTitleTextView.setLayoutParams(scrollviewButtonTitleLayoutParams);
            scrollviewButtonContainer.addView(scrollviewButtonTitleTextView);

            // A subtitle line is added only when the entry carries a bonus.
            if (bonusAmountFinal.isEmpty() == false) {
                TextView scrollviewButtonSubtitleTextView = new TextView(context);
                scrollviewButtonSubtitleTextView.setText("+ " + sCurrencySymbol + bonusAmountFinal + " BONUS");
                scrollviewButtonSubtitleTextView.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                scrollviewButtonSubtitleTextView.setAllCaps(false);
                scrollviewButtonSubtitleTextView.setGravity(Gravity.CENTER);
                scrollviewButtonSubtitleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                scrollviewButtonSubtitleTextView.setTextSize(11);
                scrollviewButtonSubtitleTextView.setTextColor(Color.rgb(255, 255, 255));
                scrollviewButtonSubtitleTextView.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams scrollviewButtonSubtitleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.00f);
                scrollviewButtonSubtitleTextView.setLayoutParams(scrollviewButtonSubtitleLayoutParams);
                scrollviewButtonContainer.addView(scrollviewButtonSubtitleTextView);
            }

            reloadButtonContainer.addView(scrollviewButtonContainer);
        }

        // Restores the offset saved before the row was rebuilt.
        reloadButtonScrollview.setScrollX(scrollX);

        // Payment Amount Text

        int paymentAmountColor = (selectedReloadAmount != null ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0));
        // For example, "20.00" with bonus "3" and symbol "$" reads "$20 (+ $3 BONUS)".
        String paymentAmountTitle = (selectedReloadAmount != null ? sCurrencySymbol + selectedReloadAmount.replace(".00", "") + (selectedBonusAmount.isEmpty() == true ? "" : " (+ " + sCurrencySymbol + selectedBonusAmount + " BONUS)") : "Select reload amount above");
        paymentAmount.setText(paymentAmountTitle);
        paymentAmount.setTextColor(paymentAmountColor);

        // Card to pay with: the entered card, otherwise the customer's saved source.

        String cardDisplayTitle;
        String payButtonTitle;

        // Card priority is the widget card, then the stored card, then the customer's saved
        // sources below.
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            cardDisplayTitle = ((stripeCardInputWidget.getCard() != null) ? (stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")") : (AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")"));
            payButtonTitle = "Pay with " + cardDisplayTitle;
            cardTextColor = Color.rgb(255, 255, 255);
            processPaymentButtonEnabled = true;
            // A card alone is not enough; pay is enabled only when an amount is also selected.
            if (selectedReloadAmount != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    processPaymentButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                } else {
                    processPaymentButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                }
            } else {
                processPaymentButtonEnabled = false;
            }
        } else {
            // Use the customer's default saved payment method, or the last one listed.
            String sourceId = "";
            if (AppManager.getInstance().stripeCustomer != null) {
                // default_source is an empty string when absent, so it matches no source ID.
                sourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    String brand = null;
                    String last4 = null;
                    // The loop stops at the source whose id equals default_source. With no match
                    // it ends on the last entry, so brand and last4 come from the last listed
                    // source. An empty list leaves both null and falls through to the "Please
                    // select a card" prompt.
                    for (int currentIndex = 0; currentIndex < jsonSources.length(); currentIndex++) {
                        JSONObject jsonSource = jsonSources.optJSONObject(currentIndex);
                        brand = jsonSource.optString("brand");
                        last4 = jsonSource.optString("last4");
                        if (jsonSource.optString("id") != null && jsonSource.optString("id").equals(sourceId)) {
                            break;
                        }
                    }
                    if (brand != null && last4 != null) {
                        cardDisplayTitle = brand + " (**** " + last4 + ")";
                        payButtonTitle = "Pay with " + cardDisplayTitle;
                        cardTextColor = Color.rgb(255, 255, 255);
                        processPaymentButtonEnabled = true;
                        if (selectedReloadAmount != null) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                processPaymentButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                            } else {
                                processPaymentButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                            }
                        } else {
                            processPaymentButtonEnabled = false;
                        }
                    } else {
                        cardDisplayTitle = "Please select a card";
                        payButtonTitle = "Pay";
                        processPaymentButtonEnabled = false;
                    }
                } else {
                    cardDisplayTitle = "Please select a card";
                    payButtonTitle = "Pay";
                    processPaymentButtonEnabled = false;
                }
            } else {
                cardDisplayTitle = "Please select a card";
                payButtonTitle = "Pay";
                processPaymentButtonEnabled = false;
            }
        }

        cardName.setText(cardDisplayTitle);
        cardName.setTextColor(cardTextColor);

        // While the wallet button shows, the pay button keeps its old title and enabled state
        // because it is hidden.
        if (androidPayEnabled == true) {
            androidPayButtonContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);
            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        } else {
            androidPayButtonContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);
            cardTitle.setVisibility(View.VISIBLE);
            cardName.setVisibility(View.VISIBLE);
            selectPaymentMethodButton.setVisibility(View.VISIBLE);
            payButton.setText(payButtonTitle);
            payButton.setEnabled(processPaymentButtonEnabled);
            payButton.setBackground(processPaymentButtonDrawable);
        }

    }

    private void toggleStripeCardInputContainer() {
        // Flips the panel between shown and gone, then redraws so the card label reflects any card
        // entered.
        int visibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE)?View.VISIBLE:View.GONE;
        stripeCardInputWidgetContainer.setVisibility(visibility);
        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {
        // A card from the widget turns the button into "Save Card" in red; with no card it offers
        // "Cancel" in gray.
        String buttonTitle = (stripeCardInputWidget.getCard() != null)?"Save Card":"Cancel";
        int buttonTitleColor = (stripeCardInputWidget.getCard() != null)?Color.rgb(170, 0, 0):Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(buttonTitle);
        stripeCardInputCompleteButton.setTextColor(buttonTitleColor);
    }

    /**
     * Builds a wallet fragment set up for Stripe tokenization and places it in the button
     * container. Its button starts the masked wallet flow that returns under
     * LOAD_MASKED_WALLET_REQUEST_CODE. The numeric style, environment, theme and mode values go to
     * the wallet API as given.
     */
    private void createAndroidPayButton() {
        Log.i("", "Create Android Pay Button...");
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(-1);
        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(1)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(1)
                .setMode(1)
                .build();
        WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // The estimate uses whatever amount is selected when the button is created, "0" if none;
        // the full wallet cart later uses the amount selected at result time.
        String sChargeAmount = (selectedReloadAmount != null ? selectedReloadAmount : "0");

        final MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(1)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Example Merchant")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(sChargeAmount)
                .setCurrencyCode(sCurrencyCode)
                .build();

        WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Example Merchant");

        walletFragment.initialize(startParamsBuilder.build());
        // replace swaps out any earlier wallet fragment in the container.
        getFragmentManager().beginTransaction().replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG)
                .commit();
    }

    /**
     * Runs after the server accepts the charge. It records the order, clears the selection, and
     * asks the activity to reload app content; the resulting broadcast redraws with the new
     * balance.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        payButton.setText("Payment Successful");

        // Removing the first hyphen leaves 12 hex digits up front, of which 10 are kept and
        // uppercased: "3f2a9c1e-7b44-..." becomes "3F2A9C1E7B".
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        // Must run before the selection is cleared, because saveOrderDetails copies
        // selectedReloadAmount and selectedBonusAmount into its request.
        saveOrderDetails(orderReferenceId, 1, "Reload Wallet");

        // Clearing the selection disables pay on the next redraw.
        selectedReloadAmount = null;
        selectedBonusAmount = "";
        // The activity is null after detach, and then no refresh is requested.
        if (this.getActivity() != null) {
            ((BaseActivity) this.getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
        }
    }

    /**
     * Shows a plain error dialog. Callers follow it with refreshView when the pay button must come
     * back.
     */
    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Confirms the order with its reference ID once saveOrderDetails succeeds.
     */
    private void displayOrderCompleteAlert(String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage(
                "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " +
                        orderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Posts the charge: the source ID (a token or a saved source), the amount in cents, the bonus,
     * the currency, and the user's email and location from preferences. "error" false counts as
     * success. A true value, an unparseable body or a network failure shows an error and redraws,
     * which restores the pay button.
     */
    private void executeChargeAddBalance(final String tokenId, final int iChargeAmountCents, final String sCurrencyCode) {
        Log.i("INFO", "Execute Charge Add Balance...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sRecipient = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        // An empty bonus is sent as "0"; otherwise the configured text, such as "3", goes as is.
        String sBonus = (selectedBonusAmount.isEmpty()==true?"0":selectedBonusAmount);

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", "YOUR_APP_ID");
        postParams.put("email", sRecipient);
        postParams.put("source", tokenId);
        // Sent as a string of cents, for example "1250" for 12.50.
        postParams.put("amount", String.valueOf(iChargeAmountCents));
        postParams.put("bonus", sBonus);
        postParams.put("currencycode", sCurrencyCode);
        postParams.put("locationid", sLocationId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Execute Charge Add Balance) = [" + response.toString() + "]");
                try {
                    // getBoolean throws when "error" is missing, and that lands in the catch
                    // below.
                    if (response.getBoolean("error") == true) {
                        String sErrorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                        refreshView();
                    } else {
                        processSuccessfulPayment();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge Add Balance)... Message [" + e.getMessage()+"]");
                    String sErrorMessage = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";
                    displayChargeProcessingError(sErrorMessage);
                    refreshView();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response is available when the request fails without reaching the server.
                String sStatusCode = (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "");
                String sRawData = (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "");
                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + sStatusCode + "], Raw Data [" + sRawData + "]");
                String sErrorMessage = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";
                displayChargeProcessingError(sErrorMessage);
                refreshView();
            }
        };

        // Create Volley request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                "https://www.paymentsapp.example/ws/mobile/stripechargecustomerbalance.php",
                new JSONObject(postParams),
                responseListener, errorListener);

        // Caching is off, so every charge request goes to the server.
        jsonObjectRequest.setShouldCache(false);
        // A negative retry count leaves no retries, so a failed or slow charge request is not
        // posted a second time, which could charge twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The shared queue from AppManager runs the request and delivers the listeners on the main
        // thread.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.paymentsapp.example/ws/mobile/stripechargecustomerbalance.php]");
    }

    /**
     * Records the completed order under its reference ID. Because it runs after the charge
     * succeeded, its failure messages give the reference ID for support instead of asking the user
     * to pay again.
     */
    private void saveOrderDetails(final String orderReferenceId, final int itemCount, final String description) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + description + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sRecipient = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        String sBonus = (selectedBonusAmount.isEmpty()==true?"0":selectedBonusAmount);

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", "YOUR_APP_ID");
        postParams.put("locationid", sLocationId);
        postParams.put("email", sRecipient);
        postParams.put("orderid", orderReferenceId);
        // Both amounts use the selected amount string, such as "10.00", not cents as in the charge
        // request.
        postParams.put("chargeamount", selectedReloadAmount);
        postParams.put("orderamount", selectedReloadAmount);
        postParams.put("bonus", sBonus);
        postParams.put("itemcount", String.valueOf(itemCount));
        postParams.put("description", description);

        // A single item whose quantity is the item count and whose title is the description.
        JSONArray jsonArray = new JSONArray();
        Map<String, String> itemValues = new HashMap<String, String>();
        itemValues.put("itemquantity", String.valueOf(itemCount));
        itemValues.put("itemtitle", description);

        JSONObject jsonObject = new JSONObject(itemValues);
        jsonArray.put(jsonObject);

        // The items array is stored as a JSON string inside the string map, so the server receives
        // it as a string field.
        postParams.put("orderitems", jsonArray.toString());

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                try {
                    // A server-reported error shows the message, but the charge has already gone
                    // through and no redraw follows.
                    if (response.getBoolean("error") == true) {
                        String sErrorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage()+"]");
                    String sErrorMessage = "An unexpected error occurred when processing your payment. Please contact us at support@paymentsapp.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                    displayChargeProcessingError(sErrorMessage);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                // Same reference-ID message as the parse failure above.
                String sErrorMessage = "An unexpected error occurred when processing your payment. Please contact us at support@paymentsapp.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                displayChargeProcessingError(sErrorMessage);
            }
        };

        // Create Volley request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                "https://www.paymentsapp.example/ws/mobile/saveorderdetails.php",
                new JSONObject(postParams),
                responseListener, errorListener);

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.paymentsapp.example/ws/mobile/saveorderdetails.php], Post Parameters [" + postParams.toString() + "]");
    }

    // BROADCAST RECEIVER

    public class BalanceStripeFragmentReceiver extends BroadcastReceiver {

        /**
         * Holds the fragment whose refreshView it calls; a new receiver is made on each onStart.
         */
        private BalanceStripeFragment fragment = null;

        public BalanceStripeFragmentReceiver(BalanceStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "BalanceStripeFragmentReceiver Got Intent Action ["+intent.getAction()+"]");
            // Saved customer sources have arrived, so the card label and pay button are redrawn.
            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {

                fragment.refreshView();

            }
            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                String sSource = intent.getExtras().getString("com.albetec.SuperWash.SOURCE");

                // Only the refresh requested by processSuccessfulPayment redraws here; app content
                // loaded for any other source is ignored.
                if (sSource.equals("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH") == true) {

                    fragment.refreshView();

                }

            }
        }
    }

}
