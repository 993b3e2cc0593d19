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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Balance Fragment
 */
public class BalanceRealexFragment extends Fragment {

    Context context;
    BroadcastReceiver broadcastReceiver;

    FrameLayout frameLayout;
    TextView virtualCardBalance;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView paymentAmount;
    Button payButton;

    /**
     * null means no amount is selected. An empty bonus means the selected amount has none.
     */
    String selectedReloadAmount = null;
    String selectedBonusAmount = "";

    /**
     * Newer platforms call this overload, and older ones only call onAttach(Activity). Both store
     * the same context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Stores the context the fragment is attached to
     *
     * @param context The context
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_balance_realex, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");

        try {

            // Get the persisted user logged in flag value
            SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = preferences.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);

            // Get the arguments passed to this fragment from the tabs fragment
            String tabFragmentId = this.getArguments().getString("FRAGMENT_ID");
            String tabMenuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Check if user is logged in already (if not display the account overview screen)
            if (!userLoggedIn) {

                // Launch the account overview
                HashMap<String, String> argumentsMap = new HashMap<>();
                argumentsMap.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", tabFragmentId);
                argumentsMap.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", tabMenuItemTitle);
                // The arguments map holds only strings, so the flag is passed as "Y" or "N".
                argumentsMap.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
                argumentsMap.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                argumentsMap.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                argumentsMap.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                argumentsMap.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                argumentsMap.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, argumentsMap);

            } else {

                // Get the background image URL
                JSONObject jsonObjectStyles = AppManager.getInstance().appContent.getJSONObject("styles");
                final String backgroundImageUrl = jsonObjectStyles.getString("viewBackgroundImageUrl");

                // This ImageView is never added to the layout. It only serves as Picasso's target,
                // and its drawable becomes the container's background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_realex_container);

                // Load the background image using Picasso, and set the background when complete
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                    @Override
                    public void onSuccess() {

                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // getJSONObject("styles") has already succeeded above, so optJSONObject
                        // does not return null here unless appContent was replaced in the
                        // meantime.
                        String blurImageSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                        // Check if the background is to be blurred (to enhance text readability on background image)
                        if (blurImageSetting.isEmpty() || (!blurImageSetting.isEmpty() && blurImageSetting.equals("Y"))) {
                            try {
                                // Shrink the bitmap, blur it and scale it back up to its original size
                                Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                // Blurring a quarter-size copy is cheaper, and scaling it back up
                                // by 4 softens it further. For example, 1000x800 goes to 250x200
                                // and back to 1000x800. Truncation can lose a few pixels, so 1001
                                // wide becomes 250 and then 1000.
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                                bitmap = AppManager.getInstance().blurImage(bitmap);
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
                                backgroundImage.setImageBitmap(bitmap);
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } catch (OutOfMemoryError e) {
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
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

                // Get the desired balance fragment text values
                JSONObject jsonObjectBalance = AppManager.getInstance().appContent.getJSONObject("balance");
                String virtualCardName = jsonObjectBalance.getString("virtualCardName");
                TextView textVirtualCardName = (TextView) view.findViewById(R.id.text_virtual_card_name);
                textVirtualCardName.setText(virtualCardName);

                // Get handles to necessary elements
                virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);
                reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);
                paymentAmount = (TextView) view.findViewById(R.id.text_balance_realex_payment_amount);
                payButton = (Button) view.findViewById(R.id.button_balance_realex_pay);

                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View selectedView) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        selectedView.playSoundEffect(SoundEffectConstants.CLICK);

                        // The pay button is only enabled once an amount is selected, so these "0"
                        // fallbacks apply only if the click happens anyway.
                        String reloadAmount = (selectedReloadAmount != null ? selectedReloadAmount : "0");
                        String reloadBonusAmount = (!selectedBonusAmount.isEmpty() ? selectedBonusAmount : "0");

                        // Go to the payment screen passing the reload amount and bonus amount
                        HashMap<String, String> argumentsMap = new HashMap<>();
                        argumentsMap.put("com.albetec.SuperWash.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                        argumentsMap.put("com.albetec.SuperWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT", reloadBonusAmount);
                        ((TabsActivity) getActivity()).displayFragment("BalanceRealexHostedPaymentPage", "", false, argumentsMap);
                    }
                });

                // Get a handle to the animation files and apply them in the sequence they are to be animated in
                Animation animationVirtualCard = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                // The same animation instance is started on the call to action and the scroll
                // view, so both slide in together.
                Animation animationReloadCta = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation animationButtons = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                // Get references to our layouts so we can apply animation to them
                RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
                RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.balance_realex_bottom_container);

                // Get references to our views so we can apply animation to them
                TextView virtualCardCallToAction = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

                // Perform the desired animations
                virtualCardContainer.startAnimation(animationVirtualCard);
                virtualCardCallToAction.startAnimation(animationReloadCta);
                reloadButtonScrollview.startAnimation(animationReloadCta);
                bottomContainer.startAnimation(animationButtons);
            }

        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }

    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside BalanceRealexFragment onStart...");

        super.onStart();

        // Create and register the broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // A new receiver is created on every start and unregistered in onStop, so exactly one is
        // registered while the fragment is started.
        broadcastReceiver = new BalanceRealexFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Clears any earlier selection on every start, so the pay button begins disabled and no
        // amount is highlighted.
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        // Name the code path so activity fragments can know where the get_app content web service call originated
        String sourcePath = "com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH";
        ((BaseActivity) this.getActivity()).getAppContent(sourcePath);

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = preferences.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);

        // Refresh the view if the user is logged in
        if (userLoggedIn) {
            // Draws immediately from the content already held by AppManager. The broadcast then
            // redraws it once fresh content arrives.
            refreshView();
        }

    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside BalanceRealexFragment onStop...");

        super.onStop();

        // Unregister the broadcast receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceRealexFragment onDetach...");
        super.onDetach();
        // refreshView, the dialog and the reload buttons all build on this context, so they must
        // not run after detach.
        context = null;
    }

    /**
     * Refreshes the view
     */
    @SuppressWarnings("deprecation")
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Display the credit alert if not displayed before and credit is greater than 0
        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean alertDisplayed = preferences.getBoolean("com.albetec.SuperWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // downloadCredit must be a numeric string. A missing value comes back from optString as
        // "", and Double.valueOf throws NumberFormatException on it, which nothing here catches.
        // The "app" and "balance" objects must exist, or optJSONObject returns null.
        if (Double.valueOf(downloadCredit) > 0 && !alertDisplayed) {

            // Create an alert dialog to be displayed
            String firstName = preferences.getString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", "");
            String alertTitle = (firstName.isEmpty() ? "Congratulations!" : "Congratulations, " + firstName + "!");
            String alertMessage = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            alertDialog.show();

            // Save a flag indicating this alert has now been displayed to prevent it from being displayed in the future
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.putBoolean("com.albetec.SuperWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            preferenceEditor.commit();
        }

        // Display the virtual card balance
        String virtualCardBalanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        virtualCardBalance.setText(currencySymbol + virtualCardBalanceAmount);

        // Save the horizontal scroll position before refreshing so we can restore it back again
        int scrollPosition = reloadButtonScrollview.getScrollX();

        // Remove and add the reload buttons so they are updated accordingly
        reloadButtonContainer.removeAllViews();

        int padding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int margin = AppManager.getInstance().getPixelValueFromDpValue(5);

        // Process the reload amounts specified
        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
        // Collapses doubled or tripled commas so they do not produce empty entries. For example,
        // "10,,20,,,30" becomes "10,20,30". An empty reloadAmounts still splits into one empty
        // string, which builds a single button showing only the currency symbol.
        reloadAmounts = reloadAmounts.replace(",,,", ",").replace(",,", ",");
        String[] reloadAmountList = reloadAmounts.split(",");

        // Loop through all the reload amounts
        for (String reloadAmountWithBonus : reloadAmountList) {

            // Split the amount to ascertain the bonus (if any) associated with it
            String reloadAmount = reloadAmountWithBonus;
            // The bonus is whatever follows the last "+", and the amount is whatever precedes the
            // first "+". For example, "20.00+5" gives amount "20.00" and bonus "5", and "20+"
            // gives amount "20" and an empty bonus because nothing follows the "+". "10+2+3" gives
            // amount "10" and bonus "3".
            final String bonusAmount = (reloadAmount.lastIndexOf("+") >= 0 && (reloadAmount.lastIndexOf("+") + 1) < reloadAmount.length() ? reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1) : "");

            if (reloadAmount.indexOf("+") >= 0) {
                reloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }

            // Create the layout representing a single reload amount
            LinearLayout amountLayout = new LinearLayout(context);
            amountLayout.setOrientation(LinearLayout.VERTICAL);

            // Set the unselected amount background
            Drawable amountBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);

            // Check which amount has been selected
            if (selectedReloadAmount != null) {
                // Selection is matched by the amount text with the bonus stripped off. Two entries
                // with the same amount but different bonuses are both highlighted.
                if (reloadAmount.equals(selectedReloadAmount)) {
                    amountBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // Set the overall linear layout parameters
            LinearLayout.LayoutParams amountLayoutParams = new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            amountLayoutParams.setMargins(margin, 0, margin, 0);
            amountLayout.setLayoutParams(amountLayoutParams);

            // Apply background and padding to the layout
            amountLayout.setBackground(amountBackground);
            amountLayout.setPadding(padding, padding, padding, padding);
            amountLayout.setClickable(true);
            amountLayout.setGravity(Gravity.CENTER);

            // Set the onclick listener for the button
            final String clickedReloadAmount = reloadAmount;
            amountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Reload Amount [" + clickedReloadAmount + "], Bonus Amount [" + bonusAmount + "]");

                    // Save the selected amounts
                    selectedReloadAmount = clickedReloadAmount;
                    selectedBonusAmount = bonusAmount;

                    // Rebuilds every button so the highlight moves to this amount and the pay
                    // button becomes enabled.
                    refreshView();
                }
            });

            // Create a text view for the reload amount
            TextView reloadAmountView = new TextView(context);
            // Every ".00" is removed. For example, "20.00" shows as "$20", while "20.50" is
            // unchanged.
            reloadAmountView.setText(currencySymbol + reloadAmount.replace(".00", ""));
            reloadAmountView.setPadding(0, 0, 0, 0);
            reloadAmountView.setAllCaps(false);
            reloadAmountView.setGravity(Gravity.CENTER);
            reloadAmountView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            reloadAmountView.setTextSize(18);
            reloadAmountView.setTextColor(Color.rgb(255, 255, 255));
            reloadAmountView.setBackgroundColor(Color.TRANSPARENT);

            // Set the layout parameters
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            reloadAmountView.setLayoutParams(textViewLayoutParams);

            // Add the text view to the layout
            amountLayout.addView(reloadAmountView);

            // Check if bonus is to be displayed
            if (!bonusAmount.isEmpty()) {

                // Create a text view for the bonus amount
                TextView bonusAmountView = new TextView(context);
                bonusAmountView.setText("+ " + currencySymbol + bonusAmount + " BONUS");
                bonusAmountView.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusAmountView.setAllCaps(false);
                bonusAmountView.setGravity(Gravity.CENTER);
                bonusAmountView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusAmountView.setTextSize(11);
                bonusAmountView.setTextColor(Color.rgb(255, 255, 255));
                bonusAmountView.setBackgroundColor(Color.TRANSPARENT);

                // Set the layout parameters
                LinearLayout.LayoutParams textView2LayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                bonusAmountView.setLayoutParams(textView2LayoutParams);

                // Add the text view to the layout
                amountLayout.addView(bonusAmountView);
            }

            // Add the buttons layout to the layout
            reloadButtonContainer.addView(amountLayout);
        }

        // Restore any horizontal scroll position there was before refreshing
        reloadButtonScrollview.setScrollX(scrollPosition);

        // Set the amount display and button state accordingly
        int paymentAmountColors = Color.rgb(255, 255, 0);
        boolean payButtonEnabled = false;

        // Check if reload amount has been selected
        if (selectedReloadAmount != null) {
            paymentAmountColors = Color.rgb(255, 255, 255);
            payButtonEnabled = true;
        }

        // Set the payment amount text
        String payAmount = "Select reload amount above";
        if (selectedReloadAmount != null) {
            // For example, with the symbol "$", amount "20.00" and bonus "5", this shows "$20 (+
            // $5 BONUS)". Without a bonus it shows "$20".
            payAmount = (selectedBonusAmount.isEmpty() ? currencySymbol + selectedReloadAmount.replace(".00", "") : currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " BONUS)");
        }
        paymentAmount.setText(payAmount);
        paymentAmount.setTextColor(paymentAmountColors);

        // Set the button appearance and properties based on if it can be clicked or not
        Drawable buttonDisabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        // The action drawable is only used when an amount is selected. Otherwise the disabled
        // drawable is used, matching setEnabled below.
        Drawable payButtonBackground = payButtonEnabled ? (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null) : buttonDisabled;
        payButton.setEnabled(payButtonEnabled);
        payButton.setBackground(payButtonBackground);
    }

    /**
     * A broadcast receiver to intercept action and produce the desired reaction
     */
    public class BalanceRealexFragmentReceiver extends BroadcastReceiver {

        /**
         * Holds the fragment whose refreshView runs when a matching broadcast arrives.
         */
        private BalanceRealexFragment balanceRealexFragment = null;

        public BalanceRealexFragmentReceiver(BalanceRealexFragment balanceRealexFragment) {
            this.balanceRealexFragment = balanceRealexFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The "SOURCE" extra must be present, since getExtras and the string it returns are
            // used without a null check.
            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                String source = intent.getExtras().getString("com.albetec.SuperWash.SOURCE");

                if (source.equals("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {
                    balanceRealexFragment.refreshView();
                }

            }

        }
    }

}
