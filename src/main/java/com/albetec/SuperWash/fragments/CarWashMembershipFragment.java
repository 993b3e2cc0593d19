/*
 * Shows the car wash membership landing screen, or sends the user to another screen when the
 * landing screen does not apply. onViewCreated checks, in order, login state, a saved wash code,
 * the purchased flag in the shared app content and the onboarding flag, and hands off to
 * TabsActivity.displayFragment at the first match. If none match, it disables the continue button,
 * asks for fresh app content and builds the welcome page from that content. A broadcast receiver
 * registered between onStart and onStop waits for the refresh. It then calls checkPurchasedStatus,
 * which either jumps to check-in or re-enables the button.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a TabsActivity, which is also a BaseActivity, because getActivity() is cast to
 * both types without a check.
 */
public class CarWashMembershipFragment extends Fragment {
    /**
     * Set on attach and cleared on detach, so Picasso and animation loading through this field
     * only work while the fragment is attached.
     */
    Context context;
    /**
     * Disabled while the membership refresh is pending and re-enabled by checkPurchasedStatus, so
     * clicks are blocked until the purchased flag has been rechecked.
     */
    Button continueButton;
    /**
     * A new receiver is created on every onStart, and that same instance must be the one passed to
     * unregisterReceiver in onStop.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Kept as a field so the Picasso callback can set the background on this layout after
     * onViewCreated has returned.
     */
    FrameLayout frameLayout;

    public CarWashMembershipFragment() {
    }

    /**
     * Both attach overloads forward to onAttachToContext, so the context field is filled whichever
     * one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMembershipFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * This method was deprecated in API level 23.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMembershipFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * Registers the receiver for the app-content broadcast on each start, so refresh results are
     * handled only while the fragment is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO","Inside CarWashMembershipFragment onStart...");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new CarWashMembershipFragment.CarWashMembershipFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Unregisters the instance created in the matching onStart; calling this without a prior
     * registration would make the activity throw.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMembershipFragment onStop...");

        getActivity().unregisterReceiver(broadcastReceiver);

    }

    /**
     * Holds an explicit reference to the fragment so it can call the private checkPurchasedStatus
     * when content arrives.
     */
    public class CarWashMembershipFragmentReceiver extends BroadcastReceiver {
        private CarWashMembershipFragment fragment = null;

        public CarWashMembershipFragmentReceiver(CarWashMembershipFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMembershipFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only a content broadcast whose SOURCE extra matches the refresh requested in
            // onViewCreated triggers the purchase check; broadcasts with other sources are
            // ignored.
            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Received App Content
                // * Source
                Bundle bundle = intent.getExtras();
                String value = bundle.getString("com.albetec.SuperWash.SOURCE");
                if (value.equals("com.albetec.SuperWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMembershipFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMembershipFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_membership, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMembershipFragment onViewCreated...");

        // Only JSONException is caught here, so any content key that getJSONObject, getString or
        // getJSONArray cannot find ends setup at that point and leaves the rest of the view
        // unpopulated.
        try {
            SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean loggedIn = sharedPrefs.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);
            // The fragment's own arguments are read before the login check so they can be handed
            // on and this screen can be reopened after sign-in.
            String preLoginFragmentID = getArguments().getString("FRAGMENT_ID");
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            if (!loggedIn) {
                HashMap<String, String> preLoginSignUpProperties = new HashMap<String, String>();
                preLoginSignUpProperties.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentID);
                preLoginSignUpProperties.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                // The map holds only strings, so the back-button flag is encoded as "Y" or "N";
                // for example, true becomes "Y".
                preLoginSignUpProperties.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton == false ? "N" : "Y");
                preLoginSignUpProperties.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
                preLoginSignUpProperties.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
                preLoginSignUpProperties.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                preLoginSignUpProperties.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
                preLoginSignUpProperties.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

                // Replaces this screen with the account overview and returns, so none of the
                // membership views are set up for a logged-out user.
                TabsActivity tabsActivity = (TabsActivity)getActivity();
                tabsActivity.displayFragment(
                        "AccountOverview",
                        "Welcome",
                        preLoginIncludeBackButton,
                        preLoginSignUpProperties);
                return;
            }

            continueButton = (Button)view.findViewById(R.id.button_car_wash_membership_continue);

            // Check Wash Code before checking Purchased Flag
            String washCode = sharedPrefs.getString("com.albetec.SuperWash.KEY_WASH_CODE", "");

            // The wash code outranks the purchased flag: any non-empty stored code goes straight
            // to the wash code screen, even before the app content is consulted.
            if (!washCode.isEmpty()) {
                // Already have a Wash Code!
                // Run Car Wash Membership Wash Code Fragment...
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment(
                        "CarWashMembershipWashCode",
                        "",
                        false,
                        null);
                return;
            }

            // optString yields an empty string when the key is absent, which falls through as not
            // purchased; a missing carwashmembership object throws JSONException instead.
            String purchased = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("purchased");
            Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");
            if (purchased.equals("Y")) {
                // Already have purchased!
                // Run Car Wash Membership Check In Fragment...
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment(
                        "CarWashMembershipCheckIn",
                        "",
                        false,
                        null);
                return;
            }

            // The button stays disabled until the refresh requested below arrives. The source
            // string passed to getAppContent is the same one the receiver checks for.
            continueButton.setEnabled(false);

            ((BaseActivity)getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

            // Users who finished onboarding skip the welcome page and go straight to payment,
            // although the refresh above has already been requested.
            boolean completedOnboarding = sharedPrefs.getBoolean("com.albetec.SuperWash.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false);

            if (completedOnboarding) {
                // Just show payment screen
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment(
                        "CarWashMembershipPaymentStripe",
                        "",
                        false,
                        null);
                return;
            }

            // The background loads asynchronously into an ImageView that is never added to the
            // layout; only its drawable is copied onto frameLayout in the callback.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_membership_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The condition reduces to "non-empty and not Y". For example, "N" sets the
                    // plain image, while both "Y" and an empty or missing value take the blur
                    // branch.
                    if (!viewBackgroundImageBlur.isEmpty() && (viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.equals("Y"))) {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } else {
                        try {
                            // Shrink, blur, then scale back up
                            Bitmap originalImage = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy is cheaper. Integer truncation can
                            // shave pixels: a 1081x1921 image becomes 270x480, then 1080x1920
                            // after scaling back up.
                            int resizedWidth = (int) ((double) originalImage.getWidth() * 0.25);
                            int resizedHeight = (int) ((double) originalImage.getHeight() * 0.25);
                            Bitmap resizedImage = Bitmap.createScaledBitmap(originalImage, resizedWidth, resizedHeight, false);
                            Bitmap blurredImage = AppManager.getInstance().blurImage(resizedImage);
                            // Scales the blurred copy by 4 to roughly restore the original size;
                            // createScaledBitmap with filter false uses nearest-neighbour
                            // sampling.
                            int scaledWidth = (int) ((double) blurredImage.getWidth() * 4.0);
                            int scaledHeight = (int) ((double) blurredImage.getHeight() * 4.0);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(blurredImage, scaledWidth, scaledHeight, false);
                            backgroundImage.setImageBitmap(scaledBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError ex) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // The logo and welcome text come from the carwashmembership content object, and
            // getString throws if either key is missing.
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView carWashLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImage);

            String carWashWelcomeText1 = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText1");
            TextView carWashWelcomeTextView1 = (TextView) view.findViewById(R.id.text_car_wash_membership_welcome_1);
            carWashWelcomeTextView1.setText(carWashWelcomeText1);

            // Stays empty if no subscription has primaryPlan "Y", which gives a price line such as
            // "Just $ Per Month". Only the first primary plan found is used.
            String primaryMonthlyAmount = "";
            JSONArray jsonArray = AppManager.getInstance().appContent.getJSONArray("subscriptions");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String primaryPlan = jsonObject.optString("primaryPlan");
                if ("Y".equals(primaryPlan)) {
                    primaryMonthlyAmount = jsonObject.optString("monthlyAmountUSD");
                    break;
                }
            }
            // Removes every ".00" in the string, so "19.00" becomes "19" while "19.50" is left
            // unchanged.
            primaryMonthlyAmount = primaryMonthlyAmount.replace(".00", "");
            TextView carWashPricing = (TextView) view.findViewById(R.id.text_car_wash_membership_pricing);
            // The currency symbol comes from the app content object, so the result reads, for
            // example, "Just $19 Per Month".
            carWashPricing.setText("Just " + AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol") + primaryMonthlyAmount + " Per Month");

            // Continue moves on to the next onboarding screen; it can be pressed only after
            // checkPurchasedStatus has re-enabled it.
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CONTINUE...");
                    swipeLeft();
                }
            });

            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor= AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // A colour is applied only when the style string contains "rgb"; any other format is
            // ignored and the layout's default colour stays.
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                carWashWelcomeTextView1.setTextColor(color);
            }

            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                // Gives the replacement button background 8 dp rounded corners, converted to
                // pixels by AppManager, so the radius looks the same at any screen density.
                float radiusValue = AppManager.getInstance().getPixelValueFromDpValue(8);

                // Create the new Drawable
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(radiusValue);
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(color);

                // Set it to the View
                continueButton.setBackground(gradientDrawable);
            }

            // All three animations are loaded with the attached context, and the same
            // slide-in-left instance is started on both the welcome text and the pricing text.
            Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            carWashLogoImage.startAnimation(slideInTopFadeIn);
            carWashWelcomeTextView1.startAnimation(slideInLeftFadeIn);
            carWashPricing.startAnimation(slideInLeftFadeIn);
            continueButton.startAnimation(slideInBottomFadeIn);
        }
        catch (JSONException ex) {
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    /**
     * Clears the context after the superclass detach so the fragment does not keep the activity
     * alive once it is removed.
     */
    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMembershipFragment onDetach...");

        super.onDetach();
        context = null;
    }


    /**
     * Plays a click sound on the fragment's root view; getView() returns null before onCreateView
     * or after the view is destroyed.
     */
    public void swipeLeft() {
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");

        View thisView = getView();

        thisView.playSoundEffect(SoundEffectConstants.CLICK);

        TabsActivity tabsActivity = (TabsActivity)getActivity();
        tabsActivity.displayFragment(
                "CarWashMembershipOnboarding2",
                "",
                false,
                null);
    }

    /**
     * Called from the receiver after the refresh. It rereads the purchased flag and moves to
     * check-in if it is "Y", otherwise it unlocks the continue button. optJSONObject returns null
     * when carwashmembership is absent, which would make the following optString call throw.
     */
    private void checkPurchasedStatus() {
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased ["+purchased+"]");
        if (purchased.equals("Y")) {
            // Already have purchased!
            // Run Car Wash Membership Check In Fragment...
            TabsActivity tabsActivity = (TabsActivity)getActivity();
            tabsActivity.displayFragment(
                    "CarWashMembershipCheckIn",
                    "",
                    false,
                    null);
            return;
        }

        // Reached only when the refreshed content says the membership is not purchased, which
        // allows the onboarding to continue.
        continueButton.setEnabled(true);
    }
}
