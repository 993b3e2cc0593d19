/*
 * Shows the signed-in user's virtual card balance and a horizontal strip of reload-amount buttons
 * built from the cached app content, and passes the chosen amount and bonus on to a
 * payment-details screen. onViewCreated sends signed-out users to the AccountOverview fragment;
 * otherwise it loads a blurred background, wires the payment button and starts the entry
 * animations. onStart registers a receiver, clears the selection and asks for fresh app content;
 * when content tagged with the balance-refresh source arrives, the receiver calls refreshView.
 * refreshView rebuilds the strip from selectedReloadAmount and selectedBonusAmount, and each
 * amount button sets those fields and calls refreshView again. onStop unregisters the receiver
 * that onStart registered.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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

public class BalanceMonerisFragment extends Fragment {
    /**
     * Assigned in onViewCreated and read later inside the Picasso success callback, which sets the
     * loaded image as this layout's background.
     */
    FrameLayout frameLayout;
    /**
     * Set on attach and cleared on detach; animations, the credit alert and every view that
     * refreshView creates use it.
     */
    Context context;
    TextView virtualCardBalance;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    Button selectPaymentMethodButton;
    TextView paymentAmount;
    /**
     * Null means no reload amount is picked; in refreshView this decides the button highlight, the
     * prompt text and whether the payment button is enabled.
     */
    String selectedReloadAmount = null;
    /**
     * Empty means the picked amount has no bonus; it is only set together with
     * selectedReloadAmount.
     */
    String selectedBonusAmount = "";

    /**
     * A new instance is created in each onStart and unregistered in the matching onStop.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Refreshes the fragment only for the app-content action carrying the balance-refresh source
     * tag that onStart sends with its content request.
     */
    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver {
        private BalanceMonerisFragment fragment = null;

        public BalanceMonerisFragmentReceiver(BalanceMonerisFragment balanceMonerisFragment) {
            this.fragment = balanceMonerisFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "BalanceMonerisFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                String source = intent.getExtras().getString("com.albetec.SuperWash.SOURCE");

                // Content fetched for other sources arrives with the same action and is ignored
                // here.
                if (source.equals("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {
                    fragment.refreshView();
                }
            }
        }
    }

    /**
     * The Context and Activity overloads both funnel into onAttachToContext, so the context field
     * is set on whichever attach path the platform takes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_balance_moneris, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onViewCreated...");

        // A JSONException from any getJSONObject or getString below ends setup at that point; the
        // remaining views are left unwired and the error is only logged.
        try {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = sharedPreferences.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);

            // These arguments are read before the login check so that they can be handed on, under
            // the KEY_PRE_LOGIN keys, to the AccountOverview fragment.
            String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            if (userLoggedIn == false) {
                // this user is not logged in yet, switch to account overview fragment...

                HashMap additionalArguments = new HashMap<String, String>();
                additionalArguments.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                additionalArguments.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                // The boolean is stored as "Y" or "N" because every value in this map is a string.
                additionalArguments.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");
                additionalArguments.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                additionalArguments.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                additionalArguments.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                additionalArguments.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                additionalArguments.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, additionalArguments);
                // Returning here leaves all view fields unassigned; onStart calls refreshView only
                // when the user is logged in.
                return;
            }

            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it serves only as a Picasso target, and
            // its drawable then becomes the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_moneris_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    final String backgroundImageBlurDesired = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur is applied when the flag is missing or empty, or is exactly "Y"; any
                    // other value, such as "N", keeps the sharp image.
                    if (backgroundImageBlurDesired.isEmpty() || (!backgroundImageBlurDesired.isEmpty() && backgroundImageBlurDesired.equals("Y"))) {
                        try {
                            // Shrink the image to a quarter of its size before blurring...
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) backgroundImage.getDrawable()).getBitmap(), (int) (((BitmapDrawable) backgroundImage.getDrawable()).getBitmap().getWidth() * 0.25), (int) (((BitmapDrawable) backgroundImage.getDrawable()).getBitmap().getHeight() * 0.25), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            // Scale the blurred image back up to its original size...
                            Bitmap finalBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(finalBitmap);
                        } catch (java.lang.OutOfMemoryError outOfMemoryError) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");
                        }
                    }

                    // Runs after the blur attempt whether or not it succeeded, so the frame gets
                    // either the blurred or the original drawable.
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }

                @Override
                public void onError() {
                    // On failure the frame keeps whatever background the layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");

            // Only the card name is filled in here; the balance text and reload buttons are filled
            // by refreshView.
            TextView virtualCardName_TextView = (TextView) view.findViewById(R.id.text_virtual_card_name);
            virtualCardName_TextView.setText(virtualCardName);

            virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);

            reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
            reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

            paymentAmount = (TextView) view.findViewById(R.id.text_balance_moneris_payment_amount);
            selectPaymentMethodButton = (Button) view.findViewById(R.id.button_balance_moneris_select_payment_method);

            // Create on click listeners for the buttons...
            selectPaymentMethodButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    String reloadAmount = "0";
                    if (selectedReloadAmount != null) {
                        reloadAmount = selectedReloadAmount;
                    }

                    String bonusAmount = "0";
                    if (!selectedBonusAmount.isEmpty()) {
                        bonusAmount = selectedBonusAmount;
                    }

                    // The amounts travel as the strings taken from the reload list, for example
                    // "20.00" and "5".
                    HashMap additionalArguments = new HashMap<String, String>();
                    additionalArguments.put("com.albetec.SuperWash.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                    additionalArguments.put("com.albetec.SuperWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);

                    ((TabsActivity) getActivity()).displayFragment("BalanceMonerisPayment", "Payment Details", true, additionalArguments);
                }
            });

            // These use the attached context; the left slide animation object is shared by the
            // call-to-action text and the button strip, so both slide in together.
            final Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            final Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            final Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
            RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.balance_moneris_bottom_container);
            TextView virtualCardCallToAction = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

            virtualCardContainer.startAnimation(slideInTopAnimation);
            virtualCardCallToAction.startAnimation(slideInLeftAnimation);
            reloadButtonScrollview.startAnimation(slideInLeftAnimation);
            bottomContainer.startAnimation(slideInBottomAnimation);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside BalanceMonerisFragment onStart...");
        super.onStart();

        // Registered on every start and paired with the unregister in onStop, so the receiver is
        // active only while the fragment is started.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new BalanceMonerisFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Clearing the selection means every return to this screen starts with no amount picked
        // and the payment button disabled.
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);

        // The customer is requested only when none is cached in AppManager and the user is logged
        // in.
        if (AppManager.getInstance().monerisCustomer == null && userLoggedIn == true) {
            ((BaseActivity) getActivity()).monerisGetCustomer();
        }

        // Reload the app content to make sure the balance details are updated;
        // the receiver refreshes the view when content for this source arrives...
        ((BaseActivity) getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // Refreshing now shows the content already cached, before the reload requested above
        // completes.
        if (userLoggedIn == true) {
            // refresh the card balance view every time this fragment shows on the screen:
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceMonerisFragment onStop...");
        super.onStop();

        // Balances the registerReceiver call made in onStart.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceMonerisFragment onDetach...");
        super.onDetach();
        // Released on detach, so the fragment holds no context while detached.
        context = null;
    }

    /**
     * Rebuilds the balance text, reload buttons, prompt and payment button from appContent and the
     * current selection; onStart, the receiver and every amount button click call it.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        boolean amountIsSelected = (selectedReloadAmount != null);

        Drawable buttonBackgroundDrawable;
        // Before Lollipop only the one-argument getDrawable exists; the overload taking a theme
        // starts at API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (amountIsSelected == true) {
            // a reload amount is selected, show the enabled button background...

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        // optString returns an empty string if the key is missing, so amounts then display with no
        // symbol.
        final String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // Check to see if there is any downloaded credit to display for this user:
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.albetec.SuperWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        String downloadCreditAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // The credit string is parsed so that only a value above zero triggers the alert.
        double downloadCreditDouble = Double.valueOf(downloadCreditAmount);

        // The alert is shown at most once per saved preference, because the flag is written true
        // right after it is shown.
        if (downloadCreditDouble > 0.0 && !downloadCreditAlertDisplayed) {
            // this user has not had the downloaded credit alert displayed yet, and the downloaded credit amount is greater than zero:
            String userFirstName = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", "");

            String alertTitle = "Congratulations!";
            // With a first name of Sam the title reads "Congratulations, Sam!", and with none it
            // stays "Congratulations!".
            if (!userFirstName.isEmpty()) {
                alertTitle = "Congratulations, " + userFirstName + "!";
            }

            String virtualCardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");

            // With symbol "$", credit "5.00" and card name "Wash Card" this reads "You just earned
            // a FREE $5.00 credit on your Wash Card for signing up...".
            String alertMessage = "You just earned a FREE " + currencySymbol + downloadCreditAmount + " credit on your " + virtualCardName + " for signing up and being a valued customer!";

            AlertDialog alert = new AlertDialog.Builder(context).create();
            alert.setTitle(alertTitle);
            alert.setMessage(alertMessage);
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();

            // Update the sharedPreferences to indicate that the downloaded credit alert has been displayed:
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.albetec.SuperWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes synchronously, so a refresh triggered soon after, for example by
            // arriving content, already sees the flag and skips the alert.
            editor.commit();
        }

        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        virtualCardBalance.setText(currencySymbol + balanceAmount);

        // Remember the reload button scrollview x position because it may be at a different x value after the buttons are removed from the screen...
        int scrollViewX = reloadButtonScrollview.getScrollX();

        // All buttons are recreated on each refresh so the highlight always matches the current
        // selection.
        reloadButtonContainer.removeAllViews();

        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");

        // Collapses runs of commas, so "10,,,20,,25" becomes "10,20,,25" and then "10,20,25"
        // before splitting.
        reloadAmounts = reloadAmounts.replace(",,,", ",");
        reloadAmounts = reloadAmounts.replace(",,", ",");

        // split drops trailing empty strings, so a list ending in a comma adds no extra button.
        String[] amounts = reloadAmounts.split(",");

        // The margin and padding are given in dp and converted to pixels for the layout calls.
        final int paddingBetweenButtons = AppManager.getInstance().getPixelValueFromDpValue(5);
        final int insidePadding = AppManager.getInstance().getPixelValueFromDpValue(10);

        for (final String amount : amounts) {
            String reloadAmount = amount;

            String bonusAmount = "";
            // Each entry has the form amount+bonus: "20.00+5" gives bonus "5"; "20.00+" gives no
            // bonus because nothing follows the plus sign.
            if (reloadAmount.lastIndexOf("+") >= 0 && (reloadAmount.lastIndexOf("+") + 1) < reloadAmount.length()) {
                bonusAmount = reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1);
            }

            if (reloadAmount.indexOf("+") >= 0) {
                // The reload part is cut at the first plus and the bonus at the last, so "10+2+3"
                // yields reload "10" and bonus "3".
                reloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            Drawable backgroundDrawable;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            } else {
                backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }
            // Buttons are matched on the reload string alone, so two entries with the same amount
            // would both be highlighted.
            if (selectedReloadAmount != null && reloadAmount.equals(selectedReloadAmount)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                } else {
                    backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // The width of 300 is in raw pixels, unlike the margins and padding, which are
            // converted from dp.
            LinearLayout.LayoutParams amountLayoutParameters = new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            amountLayoutParameters.setMargins(paddingBetweenButtons,0,paddingBetweenButtons,0);

            linearLayout.setLayoutParams(amountLayoutParameters);
            linearLayout.setBackground(backgroundDrawable);
            linearLayout.setPadding(insidePadding,insidePadding,insidePadding,insidePadding);
            linearLayout.setClickable(true);
            linearLayout.setGravity(Gravity.CENTER);

            // Final copies let the click listener capture this iteration's values.
            final String reloadAmountAlias = reloadAmount;
            final String bonusAmountAlias = bonusAmount;
            linearLayout.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Reload Amount [" + reloadAmountAlias + "], Bonus Amount [" + bonusAmountAlias + "]");

                    // Storing the choice and calling refreshView redraws the strip with this
                    // button highlighted and enables the payment button.
                    selectedReloadAmount = reloadAmountAlias;
                    selectedBonusAmount = bonusAmountAlias;
                    refreshView();
                }
            });

            TextView text1TextView = new TextView(context);
            // Drops ".00" so "20.00" shows as "$20", while "20.50" is shown unchanged.
            text1TextView.setText(currencySymbol + reloadAmount.replace(".00", ""));

            text1TextView.setPadding(0,0,0,0);
            text1TextView.setAllCaps(false);
            text1TextView.setGravity(Gravity.CENTER);
            text1TextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            text1TextView.setTextSize(18);
            text1TextView.setTextColor(Color.rgb(255,255,255));
            text1TextView.setBackgroundColor(Color.TRANSPARENT); // transparent
            LinearLayout.LayoutParams scrollViewButtonParameters1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            text1TextView.setLayoutParams(scrollViewButtonParameters1);

            linearLayout.addView(text1TextView);

            // The second line appears only for entries that carry a bonus.
            if (!bonusAmount.isEmpty()) {
                TextView text2TextView = new TextView(context);
                text2TextView.setText("+ " + currencySymbol + bonusAmount + " FREE");

                text2TextView.setPadding(0,AppManager.getInstance().getPixelValueFromDpValue(2),0,0);
                text2TextView.setAllCaps(false);
                text2TextView.setGravity(Gravity.CENTER);
                text2TextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                text2TextView.setTextSize(11);
                text2TextView.setTextColor(Color.rgb(255,255,255));
                text2TextView.setBackgroundColor(Color.TRANSPARENT); // transparent
                LinearLayout.LayoutParams scrollViewButtonParameters2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                text2TextView.setLayoutParams(scrollViewButtonParameters2);

                linearLayout.addView(text2TextView);
            }

            reloadButtonContainer.addView(linearLayout);
        }

        // Restore the horizontal scroll bar position:
        reloadButtonScrollview.setScrollX(scrollViewX);

        // A yellow prompt marks that nothing is chosen yet; the text turns white once an amount is
        // selected.
        int paymentTextColour = Color.rgb(255,255,0); // yellow
        if (selectedReloadAmount != null) {
            paymentTextColour = Color.rgb(255,255,255);
        }

        String textAmount = "Select reload amount above";
        if (selectedReloadAmount != null) {
            // With "$", selection "20.00" and bonus "5" the text becomes "$20 (+ $5 FREE)".
            textAmount = currencySymbol + selectedReloadAmount.replace(".00", "");

            if (!selectedBonusAmount.isEmpty()) {
                textAmount += " (+ " + currencySymbol + selectedBonusAmount + " FREE)";
            }
        }

        paymentAmount.setText(textAmount);
        paymentAmount.setTextColor(paymentTextColour);
        // The enabled state and the background drawable picked at the top both follow
        // amountIsSelected, so the button looks disabled whenever it is disabled.
        selectPaymentMethodButton.setEnabled(amountIsSelected);
        selectPaymentMethodButton.setBackground(buttonBackgroundDrawable);
    }
}
