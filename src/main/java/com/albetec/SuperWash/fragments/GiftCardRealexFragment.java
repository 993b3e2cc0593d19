/*
 * Runs a gift card purchase screen. The user picks an amount, which may carry a bonus, from a row
 * of buttons built from app content, confirms a recipient email, and then moves on to a payment
 * page. onViewCreated first checks a logged-in flag in shared preferences. If the flag is unset,
 * it forwards the caller's navigation details to an account overview screen and stops. Otherwise
 * it loads a background image with Picasso, wires the click handlers and calls refreshView, which
 * redraws every state-dependent widget from three fields that only the amount buttons and the
 * confirm dialog change.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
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

/**
 * Selection state lives only in instance fields, and nothing here writes it to savedInstanceState,
 * so choices last only as long as this fragment instance.
 */
public class GiftCardRealexFragment extends Fragment
{
    /**
     * Set by either onAttach overload and cleared in onDetach; dialogs, animations and the
     * generated amount buttons are all built from it, so those calls rely on the fragment being
     * attached.
     */
    Context context;

    /**
     * Root container whose background receives the loaded image, blurred or not.
     */
    FrameLayout frameLayout;
    HorizontalScrollView giftAmountButtonScrollview;
    /**
     * Emptied and refilled with freshly built amount buttons on every refreshView call.
     */
    LinearLayout giftAmountButtonContainer;
    TextView recipientEmail;
    ImageView selectRecipientButton;
    TextView paymentAmount;
    Button selectPaymentMethodButton;

    /**
     * Stays null until the user answers Yes in the confirm dialog; refreshView treats null as no
     * recipient and shows the yellow prompt instead.
     */
    String verifiedRecipientEmail = null;
    /**
     * Holds the amount text exactly as it appears before any '+' in the configured entry, for
     * example "25.00"; null means nothing is picked and keeps the payment button disabled.
     */
    String selectedGiftAmount = null;
    /**
     * Holds the text after the last '+' of the chosen entry, or empty when the entry has no bonus;
     * empty is sent as "0" to the payment page.
     */
    String selectedBonusAmount = "";

    /**
     * Both overloads route into onAttachToContext, so the context is captured whichever callback
     * the platform delivers.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside GiftCardRealexFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Covers platform versions that call only the Activity form; on newer ones the Context
     * overload's super call can also reach this, which just stores the same object again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside GiftCardRealexFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside GiftCardRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside GiftCardRealexFragment onCreateView...");

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_gift_card_realex, container, false);
    }

    /**
     * Order matters: the login check runs before any view lookup, and refreshView is called only
     * after every field it touches has been assigned.
     */
    @Override
    public void onViewCreated (final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside GiftCardRealexFragment onViewCreated...");

        try
        {
            // A missing key reads as false, so a fresh install is treated as logged out.
            boolean isUserLoggedIn = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);
            // The caller's fragment id, title and back-button flag come from the arguments and are
            // forwarded under the pre-login keys below.
            String fragmentCallingThisFragment = getArguments().getString("FRAGMENT_ID");
            String toolbarTitleOfFragmentCallingThisFragment = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButtonOfFragmentCallingThisFragment = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            if (!isUserLoggedIn)
            {
                HashMap<String, String> options = new HashMap<>();

                options.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentCallingThisFragment);
                options.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", toolbarTitleOfFragmentCallingThisFragment);
                // The options map holds only strings, so the boolean is encoded as "Y" or "N".
                options.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButtonOfFragmentCallingThisFragment ? "Y" : "N");

                options.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your eGift Account");
                options.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to send\nelectronic gift cards\nat your convenience.");
                options.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                options.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your gift receipts.");
                options.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto send a gift card now.");

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButtonOfFragmentCallingThisFragment, options);
                // Returning here leaves every view field unset and no listeners attached for the
                // logged-out path.
                return;
            }

            // getJSONObject and getString throw JSONException when "styles" or the URL key is
            // absent; the catch at the end then skips all remaining setup, including listeners and
            // refreshView.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it serves only as a Picasso target
            // whose drawable is then copied onto the frame layout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_gift_card_realex_container);

            // Picasso completes later through this callback, so the background appears after the
            // rest of the screen has been built and animated.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // An empty value or "Y" turns blurring on; any other value, such as "N", uses
                    // the loaded image unchanged.
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y")))
                    {
                        try
                        {
                            // Get Background Image from BackgroundImage
                            Drawable backgroundImageDrawable = backgroundImage.getDrawable();
                            // The drawable Picasso set is read back as a BitmapDrawable to reach
                            // its pixels for scaling.
                            Bitmap backgroundImageBitmap = ((BitmapDrawable)backgroundImageDrawable).getBitmap();

                            // Resize Background Image
                            int width = backgroundImageBitmap.getWidth();
                            // Shrinking to a quarter per side, for example 1080x1920 to 270x480,
                            // means blurImage works on one sixteenth of the pixels.
                            width = (int) (width * 0.25);
                            int height = backgroundImageBitmap.getHeight();
                            height = (int) (height * 0.25);
                            // filter false gives nearest-neighbour scaling here and in the enlarge
                            // step.
                            backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, width, height, false);

                            // Blur Background Image
                            backgroundImageBitmap = AppManager.getInstance().blurImage(backgroundImageBitmap);

                            // Enlarge Background Image
                            width = backgroundImageBitmap.getWidth();
                            // Scaling by 4 restores roughly the original size; truncation in both
                            // steps can lose a few pixels, for example a width of 1081 becomes 270
                            // and then 1080.
                            width = (int) (width * 4.0);
                            height = backgroundImageBitmap.getHeight();
                            height = (int) (height * 4.0);
                            backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, width, height, false);

                            // Set Background Image from BackgroundImage
                            backgroundImage.setImageBitmap(backgroundImageBitmap);
                            // Reading the drawable back wraps the new bitmap in a Drawable that
                            // setBackground accepts.
                            backgroundImageDrawable = backgroundImage.getDrawable();
                            frameLayout.setBackground(backgroundImageDrawable);
                        }
                        catch (OutOfMemoryError e)
                        {
                            // If scaling or blurring runs out of memory, the unblurred image
                            // already in the target view is used so the screen still gets a
                            // background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else
                    {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError()
                {
                    // On failure the frame layout keeps whatever background its layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // optString yields an empty string when the key is missing, so the name label may
            // simply be blank.
            String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");
            ((TextView) view.findViewById(R.id.text_gift_card_app_name)).setText(appName);

            giftAmountButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.gift_amount_buttons_scrollview);
            giftAmountButtonContainer = (LinearLayout) view.findViewById(R.id.gift_amount_buttons_container);

            recipientEmail = (TextView) view.findViewById(R.id.text_gift_card_recipient);
            // The email text and the icon next to it both open the same entry dialog.
            recipientEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enterRecipientEmailButtonPressed();
                }
            });

            selectRecipientButton = (ImageView) view.findViewById(R.id.img_select_recipient);
            // Tints the icon white to match the other text.
            selectRecipientButton.setColorFilter(Color.rgb(255, 255, 255));
            selectRecipientButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enterRecipientEmailButtonPressed();
                }
            });

            paymentAmount = (TextView) view.findViewById(R.id.text_gift_card_realex_payment_amount);

            selectPaymentMethodButton = (Button) view.findViewById(R.id.button_gift_card_realex_select_payment_method);
            // refreshView keeps this button disabled until both an email and an amount are set, so
            // the defaults below are a fallback.
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Example: amount "25.00" with no bonus sends "25.00" as the amount and "0" as
                    // the bonus.
                    String paymentAmount = (selectedGiftAmount != null) ? selectedGiftAmount : "0";
                    String bonusAmount = !selectedBonusAmount.isEmpty() ? selectedBonusAmount : "0";

                    HashMap<String, String> options = new HashMap<>();

                    // HashMap accepts a null value, but the enabled check means a verified email
                    // is normally present by this point.
                    options.put("com.albetec.SuperWash.KEY_GIFT_CARD_RECIPIENT_EMAIL_ADDRESS", verifiedRecipientEmail);
                    options.put("com.albetec.SuperWash.KEY_GIFT_CARD_AMOUNT", paymentAmount);
                    options.put("com.albetec.SuperWash.KEY_GIFT_CARD_BONUS_AMOUNT", bonusAmount);

                    ((TabsActivity) getActivity()).displayFragment("GiftCardRealexHostedPaymentPage", "Payment Details", true, options);
                }
            });

            // Builds the amount buttons and sets texts and colours before the entry animations
            // start.
            refreshView();

            // Animate the View
            Animation startAnimationTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation startAnimationLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation startAnimationBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            RelativeLayout containerCard = ((RelativeLayout) view.findViewById(R.id.gift_card_container));
            RelativeLayout containerBottom = ((RelativeLayout) view.findViewById(R.id.gift_card_realex_bottom_container));

            TextView giftCardCallToAction = ((TextView) view.findViewById(R.id.text_gift_card_call_to_action));

            // The card slides in from the top, the prompt and amount row from the left (sharing
            // one Animation object) and the bottom container from the bottom.
            containerCard.startAnimation(startAnimationTop);
            giftCardCallToAction.startAnimation(startAnimationLeft);
            giftAmountButtonScrollview.startAnimation(startAnimationLeft);
            containerBottom.startAnimation(startAnimationBottom);
        }
        catch (JSONException e)
        {
            // Any view setup after the failing JSON read has been skipped, so the screen stays
            // partly configured.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside GiftCardRealexFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside GiftCardRealexFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside GiftCardRealexFragment onDetach...");

        super.onDetach();
        // Clearing the reference avoids holding the detached activity through this fragment.
        context = null;
    }

    /**
     * Redraws everything from the three selection fields, rebuilding all amount buttons from the
     * configured list on each call; it is safe to call repeatedly because it first removes the old
     * buttons.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        // With no verified email, the recipient line shows a yellow prompt; once one is set, it
        // shows the address in white.
        String recipientAddress = ((verifiedRecipientEmail != null) ? verifiedRecipientEmail : "Enter gift recipient email");
        int colorRecipient = ((verifiedRecipientEmail != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0));

        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // The payment step needs both a verified email and a chosen amount; the bonus is optional.
        boolean canContinueToNextStep = ((verifiedRecipientEmail != null) && (selectedGiftAmount != null));
        // The two-argument getDrawable with a theme exists only from Lollipop on, so older
        // versions use the single-argument form.
        Drawable selectButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));
        if (canContinueToNextStep)
        {
            selectButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));
        }

        recipientEmail.setText(recipientAddress);
        recipientEmail.setTextColor(colorRecipient);

        // Maintain scroll position of the horizontal scrollview
        int previousScrollXPosition = giftAmountButtonScrollview.getScrollX();

        // Create Amount Buttons...
        giftAmountButtonContainer.removeAllViews();

        // Converts density-independent sizes to pixels; the 10 dp value is later used for all four
        // sides of each button's padding.
        int paddingTopBottom = AppManager.getInstance().getPixelValueFromDpValue(10);
        int paddingLeftRight = AppManager.getInstance().getPixelValueFromDpValue(5);

        String giftAmounts = AppManager.getInstance().appContent.optJSONObject("giftcard").optString("giftCardAmounts");
        // Collapses doubled or tripled commas, for example "10,,20,,,30" becomes "10,20,30"; split
        // also drops trailing empty entries.
        giftAmounts = giftAmounts.replace(",,,", ",").replace(",,", ",");
        String[] buttonAmounts = giftAmounts.split(",");
        for (String buttonAmountEntry : buttonAmounts)
        {
            // Each entry is "amount" or "amount+bonus"
            final String buttonAmount = buttonAmountEntry.indexOf("+") >= 0 ? buttonAmountEntry.substring(0, buttonAmountEntry.indexOf("+")) : buttonAmountEntry;
            final String buttonBonus = buttonAmountEntry.lastIndexOf("+") >= 0 && buttonAmountEntry.lastIndexOf("+") + 1 < buttonAmountEntry.length() ? buttonAmountEntry.substring(buttonAmountEntry.lastIndexOf("+") + 1) : "";

            // A vertical LinearLayout lets the amount and the optional bonus line stack inside one
            // clickable button.
            LinearLayout amountButton = new LinearLayout(context);
            amountButton.setOrientation(LinearLayout.VERTICAL);

            Drawable buttonDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            // Selection is matched by exact string equality, so "25" and "25.00" count as
            // different amounts.
            if ((selectedGiftAmount != null) && (buttonAmount.equals(selectedGiftAmount)))
            {
                buttonDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
            }

            // The width is a fixed 300 pixels, not dp, with full height; the side margins use the
            // dp-converted 5 dp value.
            LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            layoutParameters.setMargins(paddingLeftRight, 0, paddingLeftRight, 0);

            amountButton.setLayoutParams(layoutParameters);
            amountButton.setBackground(buttonDrawable);
            amountButton.setPadding(paddingTopBottom, paddingTopBottom, paddingTopBottom, paddingTopBottom);
            amountButton.setClickable(true);
            amountButton.setGravity(Gravity.CENTER);
            // The click only stores both parts and redraws; the highlighted drawable comes from
            // refreshView rebuilding every button against the new selection.
            amountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Gift Amount [" + buttonAmount + "], Bonus Amount [" + buttonBonus + "]");
                    selectedGiftAmount = buttonAmount;
                    selectedBonusAmount = buttonBonus;
                    refreshView();
                }
            });

            TextView amountText = new TextView(context);
            // Strips ".00" for display, for example "25.00" with "$" shows "$25", while "25.50"
            // stays as is.
            amountText.setText(currencySymbol + buttonAmount.replace(".00", ""));
            amountText.setPadding(0, 0, 0, 0);
            amountText.setAllCaps(false);
            amountText.setGravity(Gravity.CENTER);
            amountText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            amountText.setTextSize(18);
            amountText.setTextColor(Color.rgb(255, 255, 255));
            amountText.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout.LayoutParams amountTextLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            amountText.setLayoutParams(amountTextLayoutParameters);

            amountButton.addView(amountText);

            // The bonus line is added only for entries that have text after the '+'.
            if (!buttonBonus.isEmpty())
            {
                TextView bonusText = new TextView(context);
                bonusText.setText("+ " + currencySymbol + buttonBonus + " FREE");
                bonusText.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusText.setAllCaps(false);
                bonusText.setGravity(Gravity.CENTER);
                bonusText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusText.setTextSize(11);
                bonusText.setTextColor(Color.rgb(255, 255, 255));
                bonusText.setBackgroundColor(Color.TRANSPARENT);

                LinearLayout.LayoutParams bonusTextLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                bonusText.setLayoutParams(bonusTextLayoutParameters);

                amountButton.addView(bonusText);
            }

            // Buttons are added in the order the amounts appear in the configured list.
            giftAmountButtonContainer.addView(amountButton);
        }
        giftAmountButtonScrollview.setScrollX(previousScrollXPosition);

        // Example: amount "50.00", bonus "5" and symbol "$" give "$50 (+ $5 FREE for You!)" in
        // white; with no amount, the yellow prompt is shown.
        int colorGiftAmount = ((selectedGiftAmount != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0));
        String giftAmountAndBonus = "Select gift amount above";
        if (selectedGiftAmount != null)
        {
            if (selectedBonusAmount.isEmpty())
            {
                giftAmountAndBonus = currencySymbol + selectedGiftAmount.replace(".00", "");
            }
            else
            {
                giftAmountAndBonus = currencySymbol + selectedGiftAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " FREE for You!)";
            }
        }
        paymentAmount.setText(giftAmountAndBonus);
        paymentAmount.setTextColor(colorGiftAmount);

        // Enable/Disable SELECT PAYMENT METHOD Button
        selectPaymentMethodButton.setEnabled(canContinueToNextStep);

        // Set Background for SELECT PAYMENT METHOD Button
        selectPaymentMethodButton.setBackground(selectButtonBackground);
    }

    /**
     * Two-stage entry: the first dialog collects an address, and a second one asks for
     * confirmation; only Yes stores the address and redraws.
     */
    private void enterRecipientEmailButtonPressed()
    {
        Log.i("INFO", "Enter Recipient Email Button Pressed");

        // getView() is non-null here because the listeners that call this exist only while the
        // view does.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Inflated with no parent because the dialog provides its own container once setView is
        // applied.
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_gift_card_recipient, null);
        alertDialog.setView(alertView);

        final EditText recipientEmailInput = (EditText) alertView.findViewById(R.id.input_gift_card_recipient_email);
        // Prefills the last confirmed address so the user can edit it rather than retype it.
        if (verifiedRecipientEmail != null)
        {
            recipientEmailInput.setText(verifiedRecipientEmail);
        }

        Button cancelButton = (Button) alertView.findViewById(R.id.button_gift_card_recipient_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Cancel leaves any previously confirmed email in place.
                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) alertView.findViewById(R.id.button_gift_card_recipient_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace is trimmed before validation and before the address is saved.
                final String sRecipientEmail = recipientEmailInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Recipient Email [" + sRecipientEmail + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // An empty or invalid address opens a separate alert while the entry dialog stays
                // open for correction.
                if (sRecipientEmail.isEmpty() || !((BaseActivity) getActivity()).isValidEmail(sRecipientEmail))
                {
                    displayInvalidRecipientEmailAlert();
                }
                else
                {
                    // The confirm dialog opens over the still-open entry dialog.
                    final AlertDialog alertDialog2 = new AlertDialog.Builder(context).create();

                    alertDialog2.setTitle("Is This Email Correct?");
                    alertDialog2.setMessage("Please confirm that\n\n\"" + sRecipientEmail + "\"\n\nis the correct email address of the recipient for this eGift card, since they will receive their eGift card at this address.");

                    alertDialog2.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // No closes only the confirm dialog, returning the user to the entry
                            // dialog with the typed text intact.
                            dialog.dismiss();
                        }
                    });

                    alertDialog2.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes closes both dialogs, saves the address and redraws so the
                            // payment button can become enabled.
                            dialog.dismiss();

                            // Close dialog
                            alertDialog.dismiss();

                            // Save recipient email
                            verifiedRecipientEmail = sRecipientEmail;

                            // Refresh View
                            refreshView();
                        }
                    });

                    alertDialog2.show();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shows a single OK alert over the entry dialog; it changes no state, and the typed text stays
     * for editing.
     */
    private void displayInvalidRecipientEmailAlert()
    {
        Log.i("INFO", "Display Invalid Recipient Email Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid email address for the gift card recipient in order to save it.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }
}
