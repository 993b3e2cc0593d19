/*
 * Shows the checkout screen for the shopping cart held in AppManager, listing its entries with +
 * and - controls. It also works out how much of the order the stored account balance covers and
 * how much goes on a card. refreshView runs after view setup, after each cart change and after a
 * referral code is accepted; it recomputes the dollar fields that the PAY handler,
 * executeCreditCardPayment and saveOrderDetails read later. PAY either hands the amounts to the
 * CheckoutMonerisPayment screen or, when the balance covers everything, completes the order here
 * through processSuccessfulPayment.
 */
package com.albetec.SuperWash.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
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
 * Keeps no cart data of its own: every read and change goes to
 * AppManager.getInstance().shoppingCartItems, so other screens see the same entries.
 */
public class CheckoutMonerisFragment extends Fragment {

    /**
     * Balance before this order and the balance left after it, both set by refreshView; when they
     * differ, some balance is being applied, which drives the "(Use ... Balance)" label, the PAY
     * confirmation text and the balance update in processSuccessfulPayment.
     */
    double accountBalanceDollars;
    double accountBalanceDollarsUpdated;
    Context context;
    /**
     * Card portion of the order, zero when the balance covers it all; set only in refreshView, so
     * it holds the figure for the cart as of the last refresh.
     */
    double creditCardChargeAmountDollars;
    ImageView enterReferralCodeButton;
    FrameLayout frameLayout;
    TextView informationMessage;
    ListView listView;
    Button payButton;
    TextView pickupLocationText;
    TextView referralCode;
    ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;
    double shoppingCartTotalAmountDollars;
    TextView totalAmount;
    /**
     * Set only after the server accepts a code in validateReferralCode; null means no code, which
     * executeCreditCardPayment sends as an empty string and processSuccessfulPayment treats as
     * nothing to report.
     */
    String referralCodeValue = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CheckoutMonerisFragment onAttach(Context)...");

        // Execute the common logic included in the onAttach() methods.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CheckoutMonerisFragment onAttach(Activity)...");

        // Capture the context for later use in the fragment.
        onAttachToContext(activity);
    }

    /**
     * Both onAttach overloads route here, so the context is captured whichever one the platform
     * version calls; the AlertDialog builders in this class take their context from this field.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CheckoutMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutMonerisFragment onCreateView...");

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_checkout_moneris, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutMonerisFragment onViewCreated...");

        try {
            // getJSONObject and getString throw JSONException when "styles" or this key is
            // missing; the catch at the end then skips every step below, including all the
            // listeners and refreshView.
            @SuppressWarnings("ConstantConditions") final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Set the background image of the view.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_checkout_moneris_container);
            // Picasso loads asynchronously; the callback runs once the bitmap is in
            // backgroundImage, and only then is its drawable copied onto the container, since
            // backgroundImage is not added to any layout here.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurs when the style flag is empty or exactly "Y"; any other value uses the
                    // image unblurred.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // Blur the background, and add it.

                            Bitmap src = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // Shrinking to a quarter first means the blur works on a sixteenth of
                            // the pixels, and scaling back up by four restores roughly the
                            // original size, e.g. 1080x1920 becomes 270x480 and then 1080x1920
                            // again; the int casts can drop a pixel, as 1081 wide ends at 1080.
                            int newImageWidth = (int) (src.getWidth() * 0.25);
                            int newImageHeight = (int) (src.getHeight() * 0.25);
                            Bitmap newScaledImage = Bitmap.createScaledBitmap(src, newImageWidth, newImageHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(newScaledImage);

                            newImageWidth = (int) (blurredBitmap.getWidth() * 4.0);
                            newImageHeight = (int) (blurredBitmap.getHeight() * 4.0);
                            newScaledImage = Bitmap.createScaledBitmap(blurredBitmap, newImageWidth, newImageHeight, false);
                            backgroundImage.setImageBitmap(newScaledImage);

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError oome) {
                            // If a bitmap step runs out of memory, the image view still holds its
                            // last drawable, the unblurred original unless the blurred bitmap was
                            // already set, and that becomes the background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        // Add the background.
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Access the top toolbar.
            TextView title = (TextView) view.findViewById(R.id.top_toolbar_checkout_title);
            // The arguments are expected to carry MENU_ITEM_TITLE, INCLUDE_BACK_BUTTON and
            // BUNDLE_PARAMETERS_MAP; the same keys are read again when building the location and
            // payment hand-offs.
            title.setText(getArguments().getString("MENU_ITEM_TITLE"));
            // Map passed in by the previous screen; the back button hands it back as is, and
            // executeCreditCardPayment adds the payment amounts to it.
            final HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            ImageView backButton = (ImageView) view.findViewById(R.id.img_checkout_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");

                    // Play the default button press sound, if enabled.
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Go back to the Shopping Cart, or to the Pickup Time page if pick-up times are enabled.
                    String pickupTimeDisabledStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("pickupTimeDisabled");
                    // Only the exact string "Y" disables pickup times; an empty or absent flag
                    // sends the user back through the PickupTime screen.
                    boolean pickupTimeDisabled = pickupTimeDisabledStr != null && "Y".equals(pickupTimeDisabledStr);
                    if (pickupTimeDisabled) {
                        ((TabsActivity) getActivity()).displayFragment("ShoppingCart", "My Basket", true, bundleParametersMap);
                    } else {
                        ((TabsActivity) getActivity()).displayFragment("PickupTime", "Set Pickup Time", true, bundleParametersMap);
                    }
                }
            });
            // Bundle.getBoolean returns false for a missing key, so the back button stays hidden
            // unless the flag was set.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // Display the favorite location information, which serves as the pick-up location.
            RelativeLayout pickupLocationButton = (RelativeLayout) view.findViewById(R.id.button_pickup_location);
            pickupLocationText = (TextView) view.findViewById(R.id.text_pickup_location);

            // Copied into finals so the click listener can capture them; they let ConfirmLocation
            // return to this screen with the same title and back-button setting.
            final String currentMenuItemTitleFinal = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButtonFinal = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            pickupLocationButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");

                    // Play the default button press sound, if enabled.
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Go to the Confirm Location page.
                    HashMap<String, String> bundleParametersMap = new HashMap<>();
                    bundleParametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "CheckoutMoneris");
                    bundleParametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitleFinal);
                    // The map holds only strings, so the boolean travels as "Y" or "N".
                    bundleParametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButtonFinal ? "Y" : "N");
                    ((TabsActivity) getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, bundleParametersMap);
                }
            });

            // Display the information text.
            informationMessage = (TextView) view.findViewById(R.id.text_checkout_information_message);

            // Display the referral code information.
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            referralCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Play the default button press sound, if enabled.
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The code text and the edit icon both open the same entry dialog.
                    enterReferralCodeButtonPressed();
                }
            });
            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));  // sets image colour
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Play the default button press sound, if enabled.
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    enterReferralCodeButtonPressed();
                }
            });

            // Display the Shopping Cart items.
            listView = (ListView) view.findViewById(R.id.listview_shopping_cart_items);

            // Display the Total price.
            totalAmount = (TextView) view.findViewById(R.id.text_checkout_total_amount);

            // Display the PAY button, to proceed to making payment of items in the Shopping Cart.
            payButton = (Button) view.findViewById(R.id.button_pay);
            payButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed PAY");

                    // Play the default button press sound, if enabled.
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    String currencySymbol   = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
                    // Three outcomes from refreshView's figures: a card charge with some balance
                    // applied shows a confirmation first, a card charge with no balance applied
                    // goes straight to the card screen, and no card charge completes here. Example
                    // with balance 5.00 on a 20.00 cart: the alert reports 5.00 applied, 15.00
                    // remaining and a new balance of 0.00.
                    if (creditCardChargeAmountDollars > 0) {
                        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
                            double balanceUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                            final AlertDialog alert = new AlertDialog.Builder(context).create();
                            alert.setTitle("Congratulations!");
                            alert.setMessage("We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", balanceUsed) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");
                            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    executeCreditCardPayment();
                                }
                            });
                            alert.show();
                        } else {
                            executeCreditCardPayment();
                        }
                    } else {
                        // Reached when refreshView left no card charge, which happens when the
                        // balance covers the whole total; e.g. balance 25.00 on a 20.00 cart
                        // reports a new balance of 5.00, and OK completes the order without the
                        // card screen.
                        final AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setTitle("Congratulations!");
                        alert.setMessage("Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");
                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                processSuccessfulPayment();
                            }
                        });
                        alert.show();
                    }
                }
            });

            // Refresh the view.
            refreshView();
        } catch (JSONException je) {
            Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CheckoutMonerisFragment onStart...");

        super.onStart();

        // Asks the activity for the customer only when none is cached in AppManager, so returning
        // to this screen does not repeat the request.
        if (AppManager.getInstance().monerisCustomer == null) {
            // Fetch the customer.
            ((BaseActivity) getActivity()).monerisGetCustomer();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CheckoutMonerisFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CheckoutMonerisFragment onDetach...");

        // The stored context is dropped on detach so the fragment no longer refers to the host;
        // onAttach sets it again on the next attach.
        super.onDetach();

        // Clear the reference to the context.
        context = null;
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // Display the information message, if required.
        informationMessage.setVisibility(AppManager.getInstance().shoppingCartItems.isEmpty() ? View.VISIBLE : View.GONE);

        // Display the pick-up location.
        String pickupLocation = AppManager.getInstance().getFavoriteLocationName();
        // An empty favorite location name shows the placeholder text instead of a blank line.
        if (pickupLocation.equals("")) {
            pickupLocation = "[...]";
        }
        pickupLocationText.setText(pickupLocation);

        // Get the position of the listview.
        int index = listView.getFirstVisiblePosition();
        // Scroll position is saved before the adapter is replaced and restored after, so the list
        // stays put after each + or - tap; top is the first row's offset inside the padding, zero
        // when no row is laid out yet.
        View view = listView.getChildAt(0);
        int top = (view == null ? 0 : view.getTop() - listView.getPaddingTop());

        // Display the new shopping cart items.
        shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(context, R.layout.list_row_shopping_cart_item, AppManager.getInstance().shoppingCartItems);
        listView.setAdapter(shoppingCartItemArrayAdapter);
        shoppingCartItemArrayAdapter.notifyDataSetChanged();

        // Restore the position of the listview.
        listView.setSelectionFromTop(index, top);

        String accountBalanceStr = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // An absent or empty balanceAmount counts as zero; otherwise the string is parsed by
        // Double.valueOf, which throws NumberFormatException on non-numeric text.
        accountBalanceDollars = accountBalanceStr.isEmpty() ? 0.00 : Double.valueOf(accountBalanceStr);

        // Display the Total price.
        int totalAmountCentsRounded = 0;
        // Each entry's base price plus its option prices, times its quantity, is turned into whole
        // cents and rounded before summing, so fraction error does not build up; e.g. 3.99 with a
        // 0.50 option at quantity 3 gives 1347 cents, and a cart of only that totals 13.47.
        for (ShoppingCartItem currentItem: AppManager.getInstance().shoppingCartItems) {
            double totalItemPrice = Double.parseDouble(currentItem.getPrice());
            for (ShoppingCartItemOptionValue currentOptionValue : currentItem.getOptionValues()) {
                totalItemPrice += Double.parseDouble(currentOptionValue.getPrice());
            }
            double totalItemCents = totalItemPrice * (double) currentItem.getItemQuantity() * 100;
            totalAmountCentsRounded += (int) Math.round(totalItemCents);
        }
        shoppingCartTotalAmountDollars = (double) totalAmountCentsRounded / 100;

        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();
        // Splits the total between balance and card with getMinimumChargeAmount as the floor for
        // any card charge. With a 0.50 minimum and a 20.00 total: balance 5.00 gives a 15.00
        // charge and 0.00 left; balance 19.80 leaves 0.20 to pay, which is raised to 0.50, so only
        // 19.50 of balance is used and 0.30 remains; balance 25.00 gives no charge and 5.00 left.
        creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
        if (creditCardChargeAmountDollars >= minimumChargeAmount) {
            creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
            accountBalanceDollarsUpdated = 0.0;
        } else if (creditCardChargeAmountDollars < minimumChargeAmount && creditCardChargeAmountDollars > 0) {
            // A positive shortfall below the minimum is charged at the minimum, and the balance
            // pays only the rest of the order.
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumChargeAmount);
        } else {
            // Covers a balance that meets or exceeds the total, so the whole order comes out of
            // the balance.
            creditCardChargeAmountDollars = 0.0;
            accountBalanceDollarsUpdated = accountBalanceDollars - shoppingCartTotalAmountDollars;
        }

        // The label shows the balance portion only when some is applied, e.g. "$20.00 (Use $5.00
        // Balance)" with a "$" symbol, and the plain total otherwise.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " (Use " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars - accountBalanceDollarsUpdated) + " Balance)");
        } else {
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        }

        Log.i("INFO", "Account Balance [" + accountBalanceDollars + "], Account Balance Updated [" + accountBalanceDollarsUpdated + "], Order Total [" + shoppingCartTotalAmountDollars + "], Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

        // Display the PAY button.
        String payButtonText = "Select Payment Method";
        // The label switches to buying with balance only when there are items and no card charge;
        // the button is enabled only while the cart has items.
        if (!AppManager.getInstance().shoppingCartItems.isEmpty() && creditCardChargeAmountDollars == 0) {
            payButtonText = "Buy Using Balance";
        }
        boolean payButtonEnabled = !AppManager.getInstance().shoppingCartItems.isEmpty();

        Drawable payButtonDisabledBackgroundDrawable;
        Drawable payButtonBackgroundDrawable;
        // Resources.getDrawable(int, Theme) exists from Lollipop on, so older versions use the
        // one-argument form; both branches keep the disabled background unless the cart has items.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            payButtonDisabledBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            payButtonBackgroundDrawable = payButtonDisabledBackgroundDrawable;
            if (payButtonEnabled) {
                payButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
        } else {
            payButtonDisabledBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            payButtonBackgroundDrawable = payButtonDisabledBackgroundDrawable;
            if (payButtonEnabled) {
                payButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }
        payButton.setText(payButtonText);
        payButton.setEnabled(payButtonEnabled);
        payButton.setBackground(payButtonBackgroundDrawable);
    }

    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");

        // Play the default button press sound, if enabled.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        /* Create an AlertDialog object for the alert dialog. */
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        /* Set the alert dialog view. */
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies its own container; the lint
        // warning for that is suppressed.
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        // Handle button pressed events.
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");

                // Play the default button press sound, if enabled.
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the dialog.
                alertDialog.dismiss();
            }
        });
        Button saveButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Get the referral code value entered.
                EditText referralCodeInput = (EditText) dialogView.findViewById(R.id.input_referral_code);
                // This local shadows the field, which is set only after the server accepts the
                // code; trimming makes input of only spaces count as empty.
                String referralCodeValue = referralCodeInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + referralCodeValue + "]");

                // Play the default button press sound, if enabled.
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the dialog.
                alertDialog.dismiss();

                // The entry dialog is already closed here, so an empty or rejected code means
                // opening it again; an empty code shows the missing-code alert and makes no server
                // call.
                if (referralCodeValue.isEmpty()) {
                    // Display an alert dialog.
                    displayMissingReferralCodeAlert();
                } else {
                    // Validate the referral code (asynchronously).
                    validateReferralCode(referralCodeValue);
                }
            }
        });

        // Display the dialog.
        alertDialog.show();
    }

    private void executeCreditCardPayment() {
        Log.i("INFO", "Execute Credit Card Payment");

        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Amounts go to the payment screen as two-decimal strings formatted with Locale.US, so the
        // separator is always a dot, e.g. 15.00 and 20.00; the referral code travels as an empty
        // string when none was accepted.
        bundleParametersMap.put("com.albetec.SuperWash.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        bundleParametersMap.put("com.albetec.SuperWash.KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS", String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        bundleParametersMap.put("com.albetec.SuperWash.KEY_ACCOUNT_BALANCE_DOLLARS", String.format(Locale.US, "%.2f", accountBalanceDollars));
        bundleParametersMap.put("com.albetec.SuperWash.KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED", String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        bundleParametersMap.put("com.albetec.SuperWash.KEY_REFERRAL_CODE_VALUE", (this.referralCodeValue == null ? "" : this.referralCodeValue));
        ((TabsActivity) getActivity()).displayFragment("CheckoutMonerisPayment", "Payment Details", true, bundleParametersMap);
    }

    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        // Generate the Order Reference ID (retain 10 characters, uppercase and no dashes).
        String uuid = UUID.randomUUID().toString().replaceFirst("-", "");
        // A random UUID has the form 8-4-4-4-12 hex digits; removing the first dash puts 12 hex
        // digits before the next dash, so the first 10 characters are all hex, then uppercased,
        // e.g. 1a2b3c4d-5e6f-... becomes 1A2B3C4D5E.
        uuid = uuid.substring(0, 10).toUpperCase();
        final String orderId = uuid; // retain for later use

        // Create the order description.
        ArrayList<String> itemDescriptionList = new ArrayList<>();
        for (ShoppingCartItem currentItem : AppManager.getInstance().shoppingCartItems) {
            ArrayList<String> optionValueTitles = new ArrayList<>();
            for (ShoppingCartItemOptionValue currentOptionValue : currentItem.getOptionValues()) {
                optionValueTitles.add(currentOptionValue.getTitle());
            }
            String optionValuesText = (optionValueTitles.isEmpty() ? "" : " (" + TextUtils.join(", ", optionValueTitles) + ")");
            // Each entry becomes text such as "2 x Shirt (Starch, Fold)", with no brackets when it
            // has no options.
            itemDescriptionList.add(currentItem.getItemQuantity() + " x " + currentItem.getTitle() + optionValuesText);
        }

        // Generate the order description string, replacing ampersands with "and".
        String description = TextUtils.join(", ", itemDescriptionList).replace("&", "and");

        // Save the order on the server.
        saveOrderDetails(orderId, AppManager.getInstance().shoppingCartItems.size(), description);

        // The order request above was built from the cart before it is cleared below. The balance
        // is sent only when some was applied, using the remaining value from refreshView, e.g.
        // 5.00 left from 25.00 on a 20.00 cart.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            // Update the user's account balance (asynchronously).
            ((BaseActivity) getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }

        // A referral purchase is reported only when a code passed validation earlier in this
        // screen.
        if (this.referralCodeValue != null) {
            processReferralCodePurchase(this.referralCodeValue);
        }

        // Refetch loyalty points balance for the user (asynchronously).
        ((BaseActivity) getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // Clear the shopping cart.
        AppManager.getInstance().shoppingCartItems.clear();

        // Refresh the view.
        refreshView();

        // The cart is cleared and refreshView run before this alert, so the screen behind it
        // already shows the empty state; OK then moves to the Menu screen.
        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Order Complete!");
        alert.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderId + ".");
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ((TabsActivity) getActivity()).displayFragment("Menu", "Menu", false, null);
            }
        });
        alert.show();
    }

    /**
     * Shows any message in a plain error dialog; besides referral code failures, saveOrderDetails
     * also uses it to report a failed order save.
     */
    private void displayReferralCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Error");
        alert.setMessage(errorMessage);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Display the alert.
        alert.show();
    }

    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");

        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Oops!");
        alert.setMessage("Please be sure to enter a referral code in order to save it.");
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Display the alert.
        alert.show();
    }

    /**
     * Sends the order as a JSON body; Volley's JsonObjectRequest uses POST when a body is given. A
     * missing stored email or location id becomes an empty string, and the item list travels as a
     * JSON array serialized into the orderitems string value.
     */
    private void saveOrderDetails(final String orderId, int itemCount, String description) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderId + "], Item Count [" + itemCount + "], Order Description [" + description + "]");

        // Get the user's information.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        // Get the location ID.
        String locationIdFinal = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        // Call the web service to save the order details.
        String webServiceURL = "https://www.backend.example/ws/mobile/saveorderdetails.php";

        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", email);
        postParameters.put("orderid", orderId);
        // chargeamount is the card portion and orderamount the full cart total, e.g. 0.00 and
        // 20.00 when the balance paid it all.
        postParameters.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParameters.put("orderamount", String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        postParameters.put("itemcount", String.valueOf(itemCount));
        postParameters.put("description", description);
        postParameters.put("locationid", locationIdFinal);

        // Retrieve the requested pick-up time in UTC.
        String requestedPickupTimeUtc = "";
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // pickuptimeutc stays empty when earlier screens put no pickup time in the map.
        if (bundleParametersMap.get("com.albetec.SuperWash.KEY_REQUESTED_PICKUP_TIME_UTC") != null) {
            requestedPickupTimeUtc = bundleParametersMap.get("com.albetec.SuperWash.KEY_REQUESTED_PICKUP_TIME_UTC");
        }
        postParameters.put("pickuptimeutc", requestedPickupTimeUtc);

        // Generate the JsonArray object to store the list of order items to be created.
        JSONArray orderItemsJsonArray = new JSONArray();
        for (ShoppingCartItem currentItem : AppManager.getInstance().shoppingCartItems) {
            // Create the JSONObject object for this order item.
            Map<String, String> orderItem = new HashMap<>();
            orderItem.put("itemimageurl", currentItem.getImageUrl());
            orderItem.put("itemquantity", String.valueOf(currentItem.getItemQuantity()));
            orderItem.put("itemtitle", currentItem.getTitle());
            orderItem.put("itemcomments", currentItem.getComments());

            ArrayList<String> optionValueTitles = new ArrayList<>();
            for (ShoppingCartItemOptionValue currentOptionValue : currentItem.getOptionValues()) {
                optionValueTitles.add(currentOptionValue.getTitle());
            }
            // Options go to the server as one comma-joined string of titles, without their prices.
            orderItem.put("itemoptions", TextUtils.join(", ", optionValueTitles));

            // Add the order item to the list of order items.
            orderItemsJsonArray.put(new JSONObject(orderItem));
        }

        // Add the order items list to the post parameters.
        postParameters.put("orderitems", orderItemsJsonArray.toString());

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");

                // Success is only logged; a failed request shows an alert quoting orderId so the
                // order can be matched later.
                displayReferralCodeErrorAlert("An unexpected error occurred when processing your order. Please contact our support to resolve this issue and mention order reference ID " + orderId + ".");
            }
        };

        // Call the web service to save the order details.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL,
                new JSONObject(postParameters),
                listener, errorListener);

        // Caching is turned off on each of the three requests so every call reaches the server
        // instead of reusing an earlier response.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParameters.toString() + "]");
    }

    private void validateReferralCode(final String referralCode) {
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        // Get the user's information.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");

        /* Invoke the web service to validate the referral code. */
        String webServiceURL = "https://www.backend.example/ws/mobile/validatereferralcode.php";
        // Uri.encode escapes the email and code, so characters such as @ or + become %40 and %2B
        // and cannot split or change the query; the null body below makes Volley send a GET.
        webServiceURL += "?appid=YOUR_APP_ID&email=" + Uri.encode(email) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");
                try {
                    // The reply must carry a boolean "error"; if it, or errorMessage on failure,
                    // is missing, the JSONException path shows the generic alert. Only an accepted
                    // code is stored, and refreshView runs again afterwards.
                    if (response.getBoolean("error")) {
                        // Display an error alert.
                        String errorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);
                    } else {
                        // Save the referral code value.
                        CheckoutMonerisFragment.this.referralCodeValue = referralCode;

                        // Refresh the view.
                        refreshView();
                    }
                } catch (JSONException je) {
                    Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");

                    // Display an error alert.
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");

                // Display an error alert.
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // Call the web service to validate the referral code.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL,
                null,
                listener, errorListener);

        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }

    private void processReferralCodePurchase(String referralCode) {
        Log.i("INFO", "Process Referral Code Purchase [" + referralCode + "]");

        // Get the user information.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");

        // Call the web service to process the referral code purchase.
        String webServiceURL = "https://www.backend.example/ws/mobile/processreferralcodepurchase.php";
        // Same GET pattern as validation, adding the stored location id; the result is only
        // logged, so a failure here leaves the completed order and its alert unchanged.
        webServiceURL += "?appid=YOUR_APP_ID&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(email) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Call the web service to process the referral code purchase.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL,
                null,
                listener, errorListener);

        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }

    /**
     * Row adapter over the shared cart list, rebuilt by every refreshView; its + and - handlers
     * change the cart and call refreshView, which replaces this adapter with a new one.
     */
    public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {
        private final Context context;
        private final int resourceId;
        private final List<ShoppingCartItem> values;

        public ShoppingCartItemArrayAdapter(Context context, int resourceId, List<ShoppingCartItem> objects) {
            super(context, resourceId, objects);

            this.context = context;
            this.resourceId = resourceId;
            this.values = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call; convertView is not reused.
            final View rowView = inflater.inflate(this.resourceId, parent, false);
            final ShoppingCartItem shoppingCartItem = values.get(position);

            // Display the menu item title.
            TextView title = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_title);
            title.setText(shoppingCartItem.getTitle());

            // Display the product image.
            final ImageView productImage = (ImageView) rowView.findViewById(R.id.img_shopping_cart_item_icon);
            productImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false)
                    .build();
            // Picasso loads the image asynchronously with 5 dp rounded corners, and CENTER_CROP
            // fills the view.
            Picasso.with(context).load(shoppingCartItem.getImageUrl()).transform(transformation).into(productImage);

            // Display the item price.
            TextView shoppingCartItemPrice = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_price);
            String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            // The line total uses the base price only, without options: quantity 2 at "3.99" shows
            // "$7.98 (2 x $3.99)" with a "$" symbol, while quantity 1 shows the price string as
            // stored. The price text hides when the price is zero or less.
            String priceTemp = String.format(Locale.US, "%.2f", shoppingCartItem.getItemQuantity() * Double.valueOf(shoppingCartItem.getPrice()));
            shoppingCartItemPrice.setText(shoppingCartItem.getItemQuantity() > 1 ? currencySymbol + priceTemp + " (" + shoppingCartItem.getItemQuantity() + " x " + currencySymbol + shoppingCartItem.getPrice() + ")" : currencySymbol + shoppingCartItem.getPrice());
            shoppingCartItemPrice.setVisibility(Double.valueOf(shoppingCartItem.getPrice()) > 0 ? View.VISIBLE : View.GONE);

            // Display the shopping cart item options.
            TextView shoppingCartItemOptions = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_options);
            ArrayList<String> optionTitleList = new ArrayList<>();
            for (ShoppingCartItemOptionValue currentOptionValue : shoppingCartItem.getOptionValues()) {
                Log.i("INFO", "Option Value Title [" + currentOptionValue.getTitle() + "]");
                // Each option becomes a bulleted line with its stored price string, one per line;
                // the view hides when there are none.
                optionTitleList.add("\u2022 " + currentOptionValue.getTitle() + " - " + currencySymbol + currentOptionValue.getPrice());
            }
            if (optionTitleList.isEmpty()) {
                shoppingCartItemOptions.setVisibility(View.GONE);
            } else {
                shoppingCartItemOptions.setVisibility(View.VISIBLE);
                shoppingCartItemOptions.setText(TextUtils.join("\n", optionTitleList));
            }

            // Display the optional comments information.
            TextView shoppingCartItemComments = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_comments);
            shoppingCartItemComments.setText(shoppingCartItem.getComments());
            // isEmpty is called on the comments, so each item needs a non-null comments string;
            // empty comments hide the view.
            shoppingCartItemComments.setVisibility(shoppingCartItem.getComments().isEmpty() ? View.GONE : View.VISIBLE);

            // Display the + button, to add another quantity.
            RelativeLayout incrementQuantityButton = (RelativeLayout) rowView.findViewById(R.id.button_increment_quantity);
            ImageView incrementQuantityIcon = (ImageView) rowView.findViewById(R.id.img_increment_quantity);
            incrementQuantityIcon.setColorFilter(Color.rgb(255, 255, 255));  // sets image colour
            incrementQuantityButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed ADD Quantity!");

                    // Play the default button press sound, if enabled.
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Create a deep copy of the shopping cart item option values list.
                    ArrayList<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = new ArrayList<>();
                    // Pressing + adds a separate entry rather than changing a count. The copy gets
                    // new String instances and a new option list, so the two entries share no list
                    // or option objects.
                    for (ShoppingCartItemOptionValue currentOptionValue : shoppingCartItem.getOptionValues()) {
                        shoppingCartItemOptionValues.add(new ShoppingCartItemOptionValue(new String(currentOptionValue.getTitle()), new String(currentOptionValue.getPrice())));
                    }

                    // Create a deep copy of the shopping cart item.
                    ShoppingCartItem newShoppingCartItem = new ShoppingCartItem(new String(shoppingCartItem.getImageUrl()), new String(shoppingCartItem.getTitle()), new String(shoppingCartItem.getDescription()), new String(shoppingCartItem.getPrice()), new String(shoppingCartItem.getComments()), shoppingCartItemOptionValues);

                    // Add the new shopping cart item to the shopping basket.
                    AppManager.getInstance().shoppingCartItems.add(newShoppingCartItem);

                    // Refresh the view.
                    refreshView();
                }
            });

            // Display the - button, to remove one quantity.
            RelativeLayout decrementQuantityButton = (RelativeLayout) rowView.findViewById(R.id.button_decrement_quantity);
            ImageView decrementQuantityIcon = (ImageView) rowView.findViewById(R.id.img_decrement_quantity);
            decrementQuantityIcon.setColorFilter(Color.rgb(255, 255, 255));  // sets image colour
            // Removes this row's entry from the shared list; refreshView then rebuilds the list
            // and recomputes the totals and balance split.
            decrementQuantityButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed REMOVE Quantity!");

                    // Play the default button press sound, if enabled.
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Remove the shopping cart item from the shopping basket.
                    AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);

                    // Refresh the view.
                    refreshView();
                }
            });

            // Row width is known only after layout, so the image is sized in a global layout
            // listener: a 1080 px row gives a 270 x 270 image. The listener removes itself so it
            // runs once per row.
            ViewTreeObserver vto = rowView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Size the product image as a square a quarter of the row width.
                    if (productImage.getVisibility() == View.VISIBLE) {
                        int rowViewWidth = (int) (rowView.getWidth() * 0.25);
                        int rowViewHeight = rowViewWidth;
                        Log.i("INFO", "Setting Image Dimensions... Width [" + rowViewWidth + "], Height [" + rowViewHeight + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        productImage.getLayoutParams().width = rowViewWidth;
                        productImage.getLayoutParams().height = rowViewHeight;
                    }
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Return the row view.
            return rowView;
        }
    }
}
