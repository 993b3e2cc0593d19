/*
 * Builds the home dashboard screen from configuration in AppManager's appContent JSON, its
 * menuItems array and a shared-preferences store, all read during onViewCreated. The view is
 * inflated in onCreateView, then onViewCreated fills it in a fixed sequence: blurred background,
 * logo, welcome text, wallet balance, a configurable right-hand summary, a two-column grid of
 * quick links, an optional free-reward dialog, and entry animations. Every tap target plays a
 * click sound and asks the hosting TabsActivity to highlight a tab and display a fragment, so the
 * host activity must be a TabsActivity. The context field stored on attach is used to build views
 * and is cleared on detach.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeDashboardFragment extends Fragment {

    /**
     * Assigned in onViewCreated and read later by the asynchronous Picasso callback, which sets
     * its background.
     */
    FrameLayout frameLayout;
    /**
     * Host context captured on attach and set to null in onDetach; onViewCreated uses it to
     * construct quick-link views, animations and the reward dialog.
     */
    Context context;
    /**
     * Quick-link entries filtered from the menu items; cleared and rebuilt on every onViewCreated
     * so a recreated view does not accumulate duplicates.
     */
    ArrayList<MenuItem> quickLinkMenuItems = new ArrayList<>();

    /**
     * Both attach overloads route to onAttachToContext, so the context field is set whichever one
     * the platform calls; a repeated call stores the same reference.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside HomeDashboardFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this deprecated overload, so it also fills the context
     * field.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside HomeDashboardFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside HomeDashboardFragment onCreate...");
    }

    /**
     * The inflated root is returned to the framework, which then passes it to onViewCreated, where
     * all content is bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside HomeDashboardFragment onCreateView...");
        // The last two arguments ensure LayoutParams are inflated properly.
        return inflater.inflate(R.layout.fragment_home_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside HomeDashboardFragment onViewCreated...");
        // Preferences are opened in private mode under a fixed name; only the user's first name is
        // read from them below.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Load the Background
        // ===================

        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles")
                .optString("viewBackgroundImageUrl");

        //   Load a New Image with Picasso
        ImageView backgroundImage = new ImageView(view.getContext());
        // backgroundImage is never added to the layout; it serves only as a Picasso target, and
        // once the load succeeds its drawable is copied onto frameLayout as the background.
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_home_dashboard_container);

        // Picasso will automatically cache the bitmap locally, no need to manually cache
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                // The blur flag is read at callback time; an empty value or "Y" blurs, while any
                // other value, such as "N", uses the image as downloaded.
                String backgroundBlurFlag = AppManager.getInstance().appContent.optJSONObject("styles")
                        .optString("viewBackgroundImageBlur");
                if (backgroundBlurFlag.isEmpty() || (!backgroundBlurFlag.isEmpty() && backgroundBlurFlag.equals("Y"))) {
                    try {
                        // Blur a quarter-size copy, then scale it back up
                        Bitmap overlayBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                        // Downscaling to a quarter before blurring cuts the pixel count
                        // sixteenfold; the int cast truncates, so a 1081x1921 bitmap becomes
                        // 270x480.
                        double overlayBitMapWidth_D = (double) overlayBitmap.getWidth();
                        int overlayBitmapWidth = (int) (overlayBitMapWidth_D * .25);
                        double overlayBitMapHeight_D = (double) overlayBitmap.getHeight();
                        int overlayBitmapHeight = (int) (overlayBitMapHeight_D * .25);
                        Bitmap overlayBitmapScaled = Bitmap.createScaledBitmap(overlayBitmap, overlayBitmapWidth,
                                overlayBitmapHeight, false);
                        Bitmap blurredBitmap = AppManager.getInstance().blurImage(overlayBitmapScaled);
                        // The blurred bitmap's own size is multiplied by four, so truncation can
                        // lose a few pixels: if blurImage keeps 270x480, the result is 1080x1920
                        // rather than 1081x1921. Both rescales pass false, so no filtering is
                        // applied.
                        double blurredBitmapWidth_D = (double) blurredBitmap.getWidth();
                        blurredBitmapWidth_D *= 4;
                        int newBlurredBitmapWidth = (int) blurredBitmapWidth_D;
                        double blurredBitmapHeight_D = (double) blurredBitmap.getHeight();
                        blurredBitmapHeight_D *= 4;
                        int newBlurredBitmapHeight = (int) blurredBitmapHeight_D;
                        Bitmap blurredBitmapScaled = Bitmap.createScaledBitmap(blurredBitmap, newBlurredBitmapWidth,
                                newBlurredBitmapHeight, false);
                        // Putting the blurred bitmap on the holder first lets both the normal path
                        // and the OutOfMemoryError path hand the same getDrawable() to the frame.
                        backgroundImage.setImageBitmap(blurredBitmapScaled);
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } catch (OutOfMemoryError outOfMemoryError) {
                        // If memory runs out before setImageBitmap, the holder still has the
                        // unblurred download, so the frame shows the original image instead.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                } else {
                    // Set the original background
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
            }
            @Override
            public void onError() {
                // On failure the frame keeps whatever background the layout defines; nothing else
                // in the dashboard waits on this load.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Load the Logo
        // =============

        String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("styles")
                .optString("homeViewImageUrl");

        ImageView logoImage = (ImageView) view.findViewById(R.id.img_home_view_logo);

        logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The logo loads only when the URL is non-empty and contains "http" somewhere; otherwise
        // the ImageView keeps what the layout gave it, and it still receives the slide-in
        // animation below.
        if (!logoImageUrl.isEmpty() && logoImageUrl.indexOf("http") >= 0) {
            Log.i("INFO", "Got Home View Image URL [" + logoImageUrl + "]");
            // Picasso will do all the background work and caching
            Picasso.with(view.getContext()).load(logoImageUrl).into(logoImage);
        }

        // Load the Welcome
        // ================

        // Get the user's first name from the shared preferences
        TextView welcomeText = (TextView) view.findViewById(R.id.text_home_welcome);
        // A missing key defaults to an empty string, which selects the plain greeting; a stored
        // "Sam" yields "Welcome, Sam!".
        String userFirstName = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", "");
        String welcomeTitle;
        if (userFirstName.isEmpty()) {
            welcomeTitle = "Welcome!";
        } else {
            welcomeTitle = "Welcome, " + userFirstName + "!";
        }
        welcomeText.setText(welcomeTitle);

        // Load the Wallet Balance Summary
        // ===============================

        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app")
                .optString("currencySymbol");
        // Symbol and amount are joined as raw strings with no number formatting, so "$" and "12.5"
        // display as "$12.5".
        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance")
                .optString("balanceAmount");
        TextView walletBalance = (TextView) view.findViewById(R.id.text_wallet_balance);
        walletBalance.setText(currencySymbol + balanceAmount);

        // Assign Click Listener to Wallet Summary
        LinearLayout container = (LinearLayout) view.findViewById(R.id.container_wallet_summary);
        // Tapping the wallet summary switches to the "balance" tab and the "Balance" fragment;
        // getActivity() must be a TabsActivity when the tap happens.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Clicked Wallet Summary");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Highlight the selected tab
                ((TabsActivity)getActivity()).highlightSelectedTab("balance");
                // Display the tab's fragment
                ((TabsActivity)getActivity()).displayFragment("Balance", "Balance", false, null);
            }
        });

        // Load the Summary
        // ================

        String homeSummaryRightMenuId;
        // Set a default to use if not provided
        if (!AppManager.getInstance().appContent.optJSONObject("styles")
                .optString("homeSummaryRightMenuId").isEmpty()) {
            // The menu id chosen here is captured by the right-summary click listener and passed
            // to highlightSelectedTab.
            homeSummaryRightMenuId = AppManager.getInstance().appContent.optJSONObject("styles")
                    .optString("homeSummaryRightMenuId");
        } else {
            // With no configured id, the summary links to "loyaltypoints".
            homeSummaryRightMenuId = "loyaltypoints";
        }

        String summaryRightTotal;
        String summaryRightDescription;

        // The total starts as the loyalty-points balance and is replaced only when the menu id is
        // exactly "referralcode"; any other id still shows the loyalty balance.
        summaryRightTotal = AppManager.getInstance().appContent.optJSONObject("loyaltypoints")
                .optString("balance");

        if (homeSummaryRightMenuId.equals("referralcode")) {
            summaryRightTotal = AppManager.getInstance().appContent.optJSONObject("referralcode")
                    .optString("referralCount");
        }

        // Set summary total in the view
        TextView textSummaryTotal = (TextView) view.findViewById(R.id.text_summary_right_total);
        textSummaryTotal.setText(summaryRightTotal);
        TextView textSummaryDescription = (TextView) view.findViewById(R.id.text_summary_right_description);
        // Check if the description is provided
        String summaryRightDescriptionCheck = AppManager.getInstance().appContent.optJSONObject("styles")
                .optString("homeSummaryRightDescription");
        // An empty configured description falls back to "Reward Points", whichever total is shown.
        if (!summaryRightDescriptionCheck.isEmpty()) {
            summaryRightDescription = summaryRightDescriptionCheck;
        } else {
            summaryRightDescription = "Reward Points";
        }
        textSummaryDescription.setText(summaryRightDescription);

        // The container variable is reused for the right-hand summary; the wallet listener is
        // already attached to the previous layout, so it stays in place.
        container = (LinearLayout) view.findViewById(R.id.container_summary_right);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Clicked Summary Right");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                String menuItemFragmentId;
                String menuItemTitle;

                // Fragment id and title are read when the tap happens, not when the view is built,
                // so they reflect appContent at click time; the defaults are "LoyaltyPoints" and
                // "Loyalty Points".
                if (!AppManager.getInstance().appContent.optJSONObject("styles")
                        .optString("homeSummaryRightFragmentId").isEmpty()) {
                    menuItemFragmentId = AppManager.getInstance().appContent.optJSONObject("styles")
                            .optString("homeSummaryRightFragmentId");
                } else {
                    menuItemFragmentId = "LoyaltyPoints";
                }
                if (!AppManager.getInstance().appContent.optJSONObject("styles")
                        .optString("homeSummaryRightMenuTitle").isEmpty()) {
                    menuItemTitle = AppManager.getInstance().appContent.optJSONObject("styles")
                            .optString("homeSummaryRightMenuTitle");
                } else {
                    menuItemTitle = "Loyalty Points";
                }

                // Highlight the selected tab
                ((TabsActivity)getActivity()).highlightSelectedTab(homeSummaryRightMenuId);
                // Display the tab's fragment
                ((TabsActivity)getActivity()).displayFragment(menuItemFragmentId, menuItemTitle, false, null);
            }
        });

        // Load the Quick Links
        // ====================

        quickLinkMenuItems.clear();

        // First, get all the menu items
        JSONArray menuItems = AppManager.getInstance().menuItems;

        // Only entries whose quickLink is exactly "Y" are kept, in menu order; each becomes a
        // MenuItem carrying its id, names, image URL and fragment id.
        for (int i = 0; i < menuItems.length(); i++) {
            JSONObject menuItem = menuItems.optJSONObject(i);
            if (menuItem.optString("quickLink").equals("Y")) {
                MenuItem menuItemObject = new MenuItem(menuItem.optString("id"),
                        menuItem.optString("quickLinkName"), menuItem.optString("featureName"),
                        menuItem.optString("quickLinkImageUrl"), menuItem.optString("fragmentId"));
                quickLinkMenuItems.add(menuItemObject);
            }
        }

        LinearLayout quickLinksContainer = (LinearLayout) view.findViewById(R.id.container_quick_links);
        // Clearing the container first keeps rows from being appended twice when the view is
        // rebuilt.
        quickLinksContainer.removeAllViews();
        // Lay the quick links out two per row
        for (int i = 0; i < quickLinkMenuItems.size(); i++) {
            // Each pass builds one row and consumes up to two items, because i is also incremented
            // inside the loop body; with five items the rows are (0,1), (2,3) and (4, empty).
            final MenuItem menuItemLeft = quickLinkMenuItems.get(i);
            LinearLayout container2colLayout = new LinearLayout(context);
            container2colLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams containerDataParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // Every row spans the full width, with an 18 dp gap below it, converted to pixels by
            // AppManager.
            containerDataParams.setMargins(0, 0, 0, AppManager.getInstance().getPixelValueFromDpValue(18));
            container2colLayout.setLayoutParams(containerDataParams);

            ImageView quickLink = new ImageView(context);
            quickLink.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Zero width plus weight 1 lets the two images split the row equally; adjustViewBounds
            // lets the height follow the loaded image's aspect ratio.
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            quickLink.setLayoutParams(layoutParams);
            quickLink.setAdjustViewBounds(true);
            // Each image loads asynchronously from its own URL, so the row is laid out before the
            // images arrive.
            Picasso.with(context).load(menuItemLeft.getImageUrl()).into(quickLink);
            quickLink.setClickable(true);
            // The listener captures menuItemLeft, so each image opens its own item's fragment,
            // titled with featureName rather than quickLinkName.
            quickLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Quick Link ID [" + menuItemLeft.getId() + "]");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    String quickLinkId = menuItemLeft.getId();
                    String quickLinkFragmentId = menuItemLeft.getFragmentId();
                    String quickLinkTitle = menuItemLeft.getFeatureName();

                    // Highlight the selected tab
                    ((TabsActivity)getActivity()).highlightSelectedTab(quickLinkId);
                    // Display the tab's fragment
                    ((TabsActivity)getActivity()).displayFragment(quickLinkFragmentId, quickLinkTitle, false, null);
                }
            });
            container2colLayout.addView(quickLink);

            // The fixed 18 dp spacer has weight 0, so it always sits between the columns and takes
            // no share of the leftover width.
            View quickLinkPadding = new View(context);
            int pixels = AppManager.getInstance().getPixelValueFromDpValue(18);
            quickLinkPadding.setLayoutParams(new LinearLayout.LayoutParams(pixels, LinearLayout.LayoutParams.MATCH_PARENT, 0f));
            quickLinkPadding.setBackgroundColor(0x00000000);
            container2colLayout.addView(quickLinkPadding);

            // Advancing here, plus the loop's own increment, steps i by two per row.
            i++;
            if (i < quickLinkMenuItems.size()) {
                final MenuItem menuItemRight = quickLinkMenuItems.get(i);
                quickLink = new ImageView(context);
                quickLink.setScaleType(ImageView.ScaleType.CENTER_CROP);
                layoutParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                quickLink.setLayoutParams(layoutParams);
                quickLink.setAdjustViewBounds(true);
                Picasso.with(context).load(menuItemRight.getImageUrl()).into(quickLink);
                quickLink.setClickable(true);
                quickLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Selected Quick Link ID [" + menuItemRight.getId() + "]");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        String quickLinkId = menuItemRight.getId();
                        String quickLinkFragmentId = menuItemRight.getFragmentId();
                        String quickLinkTitle = menuItemRight.getFeatureName();

                        // Highlight the selected tab
                        ((TabsActivity)getActivity()).highlightSelectedTab(quickLinkId);
                        // Display the tab's fragment
                        ((TabsActivity)getActivity()).displayFragment(quickLinkFragmentId, quickLinkTitle, false, null);
                    }
                });
                container2colLayout.addView(quickLink);
            } else {
                // With an odd count, the last row gets an empty weight-1 view, so its single image
                // still takes half the width instead of the whole row.
                View quickLinkPaddingRight = new View(context);
                quickLinkPaddingRight.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                quickLinkPaddingRight.setBackgroundColor(0x00000000);
                container2colLayout.addView(quickLinkPaddingRight);
            }
            quickLinksContainer.addView(container2colLayout);
        }

        // Check if the user has a free reward to redeem
        String freeRewardActive = AppManager.getInstance().appContent.optJSONObject("freereward").
                optString("active");
        // Comparing from the literal side avoids a call on a null string; only exactly "Y" shows
        // the dialog, and it appears each time the view is created while the flag stays "Y".
        if ("Y".equals(freeRewardActive)) {
            String rewardTitle = AppManager.getInstance().appContent.optJSONObject("freereward").
                    optString("title");
            // Determine the loyalty feature name
            String loyaltyFeatureName = "Loyalty";

            // The loop does not stop at the first match, so the last menu item with fragmentId
            // "Loyalty" supplies the name; with none, "Loyalty" is used.
            for (int i = 0; i < menuItems.length(); i++) {
                JSONObject menuItem = menuItems.optJSONObject(i);
                if(menuItem.optString("fragmentId").equals("Loyalty")) {
                    loyaltyFeatureName = menuItem.optString("featureName");
                }
            }

            // The dialog is built on the stored host context and has a single neutral OK button
            // that only dismisses it.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Your Free Reward Is Waiting!");
            alertDialog.setMessage("Are you ready to redeem your " + rewardTitle + "?\n\n" +
                    "Just click on the \"" + loyaltyFeatureName + "\" menu button for your instructions.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }

        // Load Animation
        // ==============

        Animation animationSlideTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation animationSlideLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animationSlideBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // container is reassigned again, now to the whole summary block, which is what gets
        // animated.
        container = (LinearLayout) view.findViewById(R.id.container_summary);

        logoImage.startAnimation(animationSlideTopFadeIn);
        welcomeText.startAnimation(animationSlideLeftFadeIn);
        // welcomeText and the summary container share one Animation instance, so they slide in
        // together.
        container.startAnimation(animationSlideLeftFadeIn);
        quickLinksContainer.startAnimation(animationSlideBottomFadeIn);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside HomeDashboardFragment onDetach...");
        super.onDetach();
        // After detach the field is null, so any code that uses context must run between attach
        // and detach.
        context = null;
    }

    /**
     * Holds one quick-link entry; its fields are assigned only in the constructor and exposed only
     * through getters. As an inner class, each instance also refers to the enclosing fragment.
     */
    public class MenuItem {

        private String id;
        private String quickLinkName;
        private String featureName;
        private String imageUrl;
        private String fragmentId;

        public MenuItem(String id, String quickLinkName, String featureName,
                        String imageUrl, String fragmentId) {
            // Each construction logs all five values, giving one log line per quick link found.
            Log.i("INFO", "Creating Menu Item... ID [" + id + "], Quick Link Name [" + quickLinkName +
                    "], Feature Name [" + featureName + "], Image URL [" + imageUrl + "], Fragment ID [" + fragmentId + "]");
            this.id = id;
            this.quickLinkName = quickLinkName;
            this.featureName = featureName;
            this.imageUrl = imageUrl;
            this.fragmentId = fragmentId;
        }

        public String getId() {
            return id;
        }

        public String getQuickLinkName() {
            return quickLinkName;
        }

        /**
         * Used as the fragment title when a quick link is tapped.
         */
        public String getFeatureName() {
            return featureName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getFragmentId() {
            return fragmentId;
        }
    }

}
