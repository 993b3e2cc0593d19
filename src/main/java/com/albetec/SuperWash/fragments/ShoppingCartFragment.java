package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.Constants;
import com.albetec.SuperWash.utilities.ShoppingCartItem;
import com.albetec.SuperWash.utilities.ShoppingCartItemOptionValue;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shows the cart held in AppManager.shoppingCartItems, where each entry is one list row. Users who
 * are not logged in are sent to AccountOverview instead. The order total is split between the
 * stored account balance and a card charge.
 */
public class ShoppingCartFragment extends Fragment {

    Context context;
    FrameLayout frameLayout;
    TextView toolbarTitle;
    TextView pickupLocationText;
    TextView informationMessage;
    ListView listView;
    ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;
    TextView totalAmount;
    Button continueButton;
    /**
     * These four amounts are recomputed on every refreshView. accountBalanceDollarsUpdated is the
     * balance left after the order, and creditCardChargeAmountDollars is the card charge.
     */
    double shoppingCartTotalAmountDollars;
    double accountBalanceDollars;
    double accountBalanceDollarsUpdated;
    double creditCardChargeAmountDollars;

    /**
     * Implements the Android Fragment onAttach method.
     *
     * @param context the Context
     */
    @Override
    public void onAttach(Context context) {
        // From API 23 the platform's onAttach(Context) also calls onAttach(Activity) when the host
        // is an activity, so onAttachToContext can run twice with the same object. The assignment
        // gives the same result either way.
        super.onAttach(context);

        Log.i("INFO", "Inside ShoppingCartFragment onAttach(Context)...");

        // Save activity reference
        onAttachToContext(context);
    }

    /**
     * Implements the deprecated Android Fragment onAttach method.
     *
     * @param activity the Activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside ShoppingCartFragment onAttach(Activity)...");

        // Save activity reference
        onAttachToContext(activity);
    }

    /**
     * Method called by both new and deprecated APIs of Android onAttach method.
     *
     * @param context the Context
     */
    private void onAttachToContext(Context context) {

        this.context = context;
    }

    /**
     * Implements the Android Fragment onCreate method.
     *
     * @param savedInstanceState the last saved instance state of the Fragment, or null if this is a
     *                           freshly created Fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside ShoppingCartFragment onCreate...");
    }

    /**
     * Implements the Android Fragment onCreateView method.
     *
     * @param layoutInflater     the LayoutInflater to be used to inflate views in the Fragment
     * @param viewGroup          this is the parent view that the fragment's UI will be attached to
     * @param savedInstanceState the last saved instance state of the Fragment, or null if this is a
     *                           freshly created Fragment
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ShoppingCartFragment onCreateView...");

        // Inflate the layout for this fragment.
        //  Attaching to parent is not needed.
        View view = layoutInflater.inflate(R.layout.fragment_shopping_cart, viewGroup, false);

        return view;
    }

    /**
     * Implements the Android Fragment onViewCreated method.
     *
     * @param view               the View returned by onCreateView method
     * @param savedInstanceState the last saved instance state of the Fragment, or null if this is a
     *                           freshly created Fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ShoppingCartFragment onViewCreated...");

        // Get the arguments passed to the fragment
        final Bundle bundle = getArguments();
        // Extract the parameters map from the bundle
        final HashMap<String, String> bundleParametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // The arguments must carry BUNDLE_PARAMETERS_MAP. The login redirect and every click
        // handler below read this map, and the pickup location handler also writes to it.
        AppManager appManager = AppManager.getInstance();

        // Get saved status of whether or not the user is logged in
        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing flag reads as false, so the user is treated as logged out.
        boolean userLoggedIn = sharedPreferences.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);

        // Determine the name of the previous fragment
        final String previousFragmentName = getArguments().getString("FRAGMENT_ID");
        final String previousMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        // getBoolean returns false if the key is absent, which hides the back button.
        final boolean previousIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // If the user isn't logged in yet, prompt them to do so on the account overview fragment
        if (!userLoggedIn) {

            // Create new bundle parameters map for parameters
            HashMap<String, String> newBundleParametersMap = new HashMap<String, String>();

            // The screen the user came from is saved so the login flow can come back here. The
            // flag is stored as "Y" or "N" because the map holds only strings.
            newBundleParametersMap.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", previousFragmentName);
            newBundleParametersMap.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", previousMenuItemTitle);
            newBundleParametersMap.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", previousIncludeBackButton ? "Y" : "N");

            // The category and back-navigation keys are copied through, so the back chain still
            // works after the login detour.
            newBundleParametersMap.put("com.albetec.SuperWash.KEY_MENU_CATEGORY_ID", bundleParametersMap.get("com.albetec.SuperWash.KEY_MENU_CATEGORY_ID"));

            newBundleParametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_FRAGMENT_ID", bundleParametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_FRAGMENT_ID"));
            newBundleParametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_MENU_ITEM_TITLE", bundleParametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_MENU_ITEM_TITLE"));
            newBundleParametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", bundleParametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));

            newBundleParametersMap.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Secure Checkout");
            newBundleParametersMap.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "View your shopping cart and\npurchase items with one tap\nthrough your secure account.");
            newBundleParametersMap.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Create Account");
            newBundleParametersMap.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\nsecurely purchase your items.");
            newBundleParametersMap.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto securely purchase your items.");

            // Display the account overview fragment
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", previousIncludeBackButton, newBundleParametersMap);

            // Returning here means no views are looked up and refreshView never runs, so the view
            // fields stay unset.
            return;
        }

        // Get background image URL from app content
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // This ImageView is never added to the layout. It only serves as Picasso's target, so its
        // drawable can become the container background.
        final ImageView backgroundImage = new ImageView(view.getContext());

        // This field must be set before the load starts, because the Picasso callback reads it.
        frameLayout = (FrameLayout)view.findViewById(R.id.fragment_shopping_cart_container);

        // Load background image with Picasso
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                // This setting is read again on every load. An empty or missing value counts as Y:
                // only a non-empty value other than Y skips the blur.
                String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                // If setting is specified and not equal to Y, don't blur the background image
                if (!viewBackgroundImageBlur.isEmpty() && !viewBackgroundImageBlur.equals("Y")) {

                    frameLayout.setBackground(backgroundImage.getDrawable());

                } else {

                    // The blur runs on a quarter-size copy to limit memory use, and the result is
                    // scaled back up by 4. For example, 1080 x 1920 becomes 270 x 480 and then
                    // 1080 x 1920 again. The casts truncate, so a width of 1081 comes back as
                    // 1080, up to 3 px short on each side.
                    try {
                        // Resize the bitmap (otherwise could cause an OutOfMemoryError)
                        Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                        // Record the original width and divide by 4
                        int int_new_width = (int) (bitmap.getWidth() * 0.25);
                        // Record the original height and divide by 4
                        int int_new_height = (int) (bitmap.getHeight() * 0.25);
                        // Resize the bitmap
                        bitmap = Bitmap.createScaledBitmap(bitmap, int_new_width, int_new_height, false);
                        // Blur the resized bitmap
                        Bitmap bitmapBlurred = AppManager.getInstance().blurImage(bitmap);
                        // Record the current width and multiply by 4
                        int newWidth = (int) (bitmapBlurred.getWidth() * 4.0);
                        // Record the current height and multiply by 4
                        int newHeight = (int) (bitmapBlurred.getHeight() * 4.0);
                        // Resize the bitmap image
                        backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(bitmapBlurred, newWidth, newHeight, false));
                        // Set fragment background image to be the resized bitmap image
                        frameLayout.setBackground(backgroundImage.getDrawable());

                    } catch (OutOfMemoryError error) {

                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

                        // If the OutOfMemoryError hits before setImageBitmap runs, backgroundImage
                        // still holds the unblurred download, so the plain image is used.
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
            }

            @Override
            public void onError() {
                // On failure no background is set, and the container keeps the background from its
                // layout.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Set the title of the top toolbar menu
        toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_shopping_cart_title);

        // Enable the back button on the toolbar
        ImageView backButton = (ImageView) view.findViewById(R.id.img_shopping_cart_back_button);

        // Set the onClick listener for this button
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Handle onClick action here
                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Return to previous Menu Item Fragment
                String backFragmentId = bundleParametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_FRAGMENT_ID");
                // A missing previous title or fragment id is passed on as null. The map itself is
                // forwarded unchanged.
                String backMenuItemTitle = bundleParametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_MENU_ITEM_TITLE");
                // Only an exact "Y" shows the back button on the previous screen. A missing value
                // means no back button.
                boolean backIncludeBackButton = "Y".equals(bundleParametersMap.get("com.albetec.SuperWash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON")) ? true : false;

                ((TabsActivity)getActivity()).displayFragment(backFragmentId, backMenuItemTitle, backIncludeBackButton, bundleParametersMap);
            }
        });

        // Update visibility of back button from bundle
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        // Get reference to the pickup location button
        RelativeLayout pickupLocationButton = (RelativeLayout) view.findViewById(R.id.button_pickup_location);

        // Get reference to the pickup location textview
        pickupLocationText = (TextView) view.findViewById(R.id.text_pickup_location);

        // Set the onClick listener for the pickup location button
        pickupLocationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed PICKUP LOCATION");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // These keys are written into the shared bundleParametersMap. They stay in it for
                // every later displayFragment call from this screen, including the payment and
                // back paths.
                bundleParametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "ShoppingCart");
                bundleParametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", previousMenuItemTitle);
                bundleParametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", previousIncludeBackButton ? "Y" : "N");

                // Display the confirm location fragment
                ((TabsActivity) getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, bundleParametersMap);
            }
        });

        // Get reference to the information message
        informationMessage = (TextView) view.findViewById(R.id.text_shopping_cart_information_message);

        // Get reference to the list view
        listView = (ListView) view.findViewById(R.id.listview_shopping_cart_items);

        // Get reference to the total amount
        totalAmount = (TextView) view.findViewById(R.id.text_shopping_cart_total_amount);

        // Get reference to the process payment button
        continueButton = (Button) view.findViewById(R.id.button_continue);

        // Set the onClick listener for the process payment button
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CONTINUE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                AppManager appManager = AppManager.getInstance();

                // Get styles object
                JSONObject stylesObject = appManager.appContent.optJSONObject("styles");

                // Get value of Pickup Time Disabled from loaded app content
                String pickupTimeDisabled = stylesObject.optString("pickupTimeDisabled");

                // optString yields an empty string for a missing key, so pickup time stays enabled
                // unless the value is exactly "Y".
                boolean boolPickupTimeDisabled = pickupTimeDisabled != null && "Y".equals(pickupTimeDisabled) ? true : false;

                // If the Pickup Time fragment is disabled in the app, go directly to the Payment fragment
                if (boolPickupTimeDisabled) {

                    // Default to the Stripe payment fragment
                    String paymentFragmentId = "CheckoutStripe";

                    // Stripe is the default. Only REALEX or MONERIS in Constants replaces it, and
                    // PAYMENT_PROCESSOR holds just one of them.
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {

                        paymentFragmentId = "CheckoutRealex";
                    }

                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {

                        paymentFragmentId = "CheckoutMoneris";
                    }

                    // Display the payment fragment
                    ((TabsActivity) getActivity()).displayFragment(paymentFragmentId, "Confirm Order", true, bundleParametersMap);

                } else {

                    // Display the pickup time fragment
                    ((TabsActivity) getActivity()).displayFragment("PickupTime", "Set Pickup Time", true, bundleParametersMap);
                }
            }
        });

        // Refresh the view
        refreshView();
    }

    /**
     * Implements the Android Fragment onStart method.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside ShoppingCartFragment onStart...");

        super.onStart();
    }

    /**
     * Implements the Android Fragment onStop method.
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside ShoppingCartFragment onStop...");

        super.onStop();
    }

    /**
     * Called when the fragement is detached from its parent activity.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ShoppingCartFragment onDetach...");
        super.onDetach();
        // refreshView passes context to the adapter, so a refresh after detach would get null.
        context = null;
    }

    /**
     * Custom ArrayAdapter class for the items in the ListView item.
     */
    public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {

        private final Context context;

        private final int resourceId;

        /**
         * This is the same list object as AppManager.shoppingCartItems, passed in by refreshView,
         * so the quantity buttons change the data this adapter shows.
         */
        private final List<ShoppingCartItem> values;

        public ShoppingCartItemArrayAdapter(Context context, int resource, List<ShoppingCartItem> values) {
            super(context, resource, values);

            this.context = context;
            this.resourceId = resource;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Every call inflates a new row and ignores convertView. Listeners and the layout
            // listener are attached again on each call.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the layout for this fragment.
            // Attaching to parent is not needed.
            final View rowView = layoutInflater.inflate(resourceId, parent, false);

            // Reference to the current shopping cart item object
            final ShoppingCartItem shoppingCartItem = values.get(position);

            // Display the item title
            TextView shoppingCartItemTitle = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_title);
            shoppingCartItemTitle.setText(shoppingCartItem.getTitle());

            // Get reference to shoppingCartItemImage (required to be part of the layout for new global layout listener below to work properly)
            final ImageView shoppingCartItemImage = (ImageView) rowView.findViewById(R.id.img_shopping_cart_item_icon);
            shoppingCartItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Rounded corner transformation to apply to the shoppingCartItemImage photo
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();

            // Load photo into the shoppingCartItemImage view
            Picasso.with(context).load(shoppingCartItem.getImageUrl()).transform(transformation).into(shoppingCartItemImage);

            // Set the current shopping cart item price as the item's quantity x price
            TextView shoppingCartItemPrice = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_price);
            String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

            // Calculate item total price if more than 1 quantity
            String itemTotalPriceText = String.format(Locale.US, "%.2f", shoppingCartItem.getItemQuantity() * (Double.valueOf(shoppingCartItem.getPrice())));

            // Format item price text to include quantity if greater than 1
            String itemPriceText = (shoppingCartItem.getItemQuantity() > 1 ? currencySymbol + itemTotalPriceText + " (" + shoppingCartItem.getItemQuantity() + " x " + currencySymbol + shoppingCartItem.getPrice() + ")" : currencySymbol + shoppingCartItem.getPrice());

            // The row shows quantity x unit price only. Option prices are listed separately and
            // are not part of this figure. For example, a price of "4.50" at quantity 3 shows
            // "13.50 (3 x 4.50)" after the currency symbol. Locale.US keeps the decimal point as
            // "." on any device locale.
            shoppingCartItemPrice.setText(itemPriceText);

            // ONLY display price if it is greater than 0
            boolean showItemPriceText = Double.valueOf(shoppingCartItem.getPrice()) > 0;
            // The price must be a numeric string, or Double.valueOf throws. A price of 0 or below
            // hides the price text.
            shoppingCartItemPrice.setVisibility(showItemPriceText ? View.VISIBLE : View.GONE);

            // Display any item options that have been added
            TextView itemOptionsText = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_options);
            List<String> listOptionPrices = new ArrayList<String>();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {

                Log.i("INFO", "Option Value Title [" + shoppingCartItemOptionValue.getTitle() + "]");

                // Option prices are shown exactly as stored, without formatting to two decimals.
                listOptionPrices.add("\u2022 " + shoppingCartItemOptionValue.getTitle() + " - " + currencySymbol + shoppingCartItemOptionValue.getPrice());
            }
            if (!listOptionPrices.isEmpty()) {
                itemOptionsText.setVisibility(View.VISIBLE);
                itemOptionsText.setText(TextUtils.join("\n", listOptionPrices));
            } else {
                itemOptionsText.setVisibility(View.GONE);
            }

            // Display any comments that have been added
            TextView itemComments = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_comments);
            itemComments.setText(shoppingCartItem.getComments());
            // getComments() must not return null, because isEmpty() is called on it.
            itemComments.setVisibility(shoppingCartItem.getComments().isEmpty() ? View.GONE : View.VISIBLE);

            // Increment button for quantity
            RelativeLayout incrementButton = (RelativeLayout) rowView.findViewById(R.id.button_increment_quantity);
            ImageView incrementButtonImage = (ImageView) rowView.findViewById(R.id.img_increment_quantity);
            incrementButtonImage.setColorFilter(Color.rgb(255, 255, 255));

            // Set the onClick listener for this button
            incrementButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Handle onClick action here
                    Log.i("INFO", "Pressed ADD Quantity!");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Create new modifiable List object for option values
                    ArrayList<ShoppingCartItemOptionValue> newListOptionValues = new ArrayList<ShoppingCartItemOptionValue>();
                    // Adding one appends a separate cart entry built from this row's fields,
                    // rather than changing this entry. The option values go into a new list, so
                    // the two entries never share one. The copy's item quantity is whatever the
                    // ShoppingCartItem constructor sets.
                    for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                        newListOptionValues.add(new ShoppingCartItemOptionValue(new String(shoppingCartItemOptionValue.getTitle()), new String(shoppingCartItemOptionValue.getPrice())));
                    }

                    // Create duplicate shopping cart item object
                    ShoppingCartItem newShoppingCartItem = new ShoppingCartItem(new String(shoppingCartItem.getImageUrl()), new String(shoppingCartItem.getTitle()), new String(shoppingCartItem.getDescription()), new String(shoppingCartItem.getPrice()), new String(shoppingCartItem.getComments()), newListOptionValues);

                    // Add the item to the shopping cart
                    AppManager.getInstance().shoppingCartItems.add(newShoppingCartItem);

                    // Refresh the view
                    refreshView();
                }
            });

            // Decrement button for quantity
            RelativeLayout decrementButton = (RelativeLayout) rowView.findViewById(R.id.button_decrement_quantity);
            ImageView decrementButtonImage = (ImageView) rowView.findViewById(R.id.img_decrement_quantity);
            decrementButtonImage.setColorFilter(Color.rgb(255, 255, 255));

            // Set the onClick listener for this button
            decrementButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Handle onClick action here
                    Log.i("INFO", "Pressed REMOVE Quantity!");

                    // List.remove(Object) drops only the first entry equal to this row's item, as
                    // ShoppingCartItem.equals decides, so one tap removes at most one entry.
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Remove one from the shopping cart
                    AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);

                    // Refresh the view
                    refreshView();
                }
            });

            // Make image view square with size 1/4 the width of the parent view once laid out
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The icon size depends on the row's measured width, which is only
                            // known after layout. A 1080 px row gives a 270 x 270 icon. A hidden
                            // icon keeps its layout size.
                            if(shoppingCartItemImage.getVisibility() == View.VISIBLE) {
                            	int iconDimension = (int) (rowView.getWidth() * 0.25);
            					Log.i("INFO", "Setting Image Dimensions... Width [" + iconDimension + "], Height [" + iconDimension + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
            					shoppingCartItemImage.getLayoutParams().width = iconDimension;
            					shoppingCartItemImage.getLayoutParams().height = iconDimension;
                            }

                                // The listener is removed after its first call, so each row view
                                // is resized once and later layout passes leave the size alone.
                                rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });

            return rowView;
        }
    }

    /**
     * Refreshes the view.
     */
    private void refreshView() {
        // This rebuilds the whole screen from AppManager state. It runs at the end of
        // onViewCreated and after each quantity change, and needs the view fields and context
        // already set.
        Log.i("INFO", "Refresh View...");

        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // Get menu item title
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");

        // Refresh the current number of items in the shopping cart
        toolbarTitle.setText(menuItemTitle + " (" + AppManager.getInstance().shoppingCartItems.size() + ")");

        // Get the name of the user's favorite location from shared preferences
        String favoriteLocationName = AppManager.getInstance().getFavoriteLocationName();

        // If the user doesn't have a favorite location in shared preferences yet, show a placeholder
        if (favoriteLocationName.equals("")) {

            // getFavoriteLocationName() must not return null. An empty name shows the placeholder.
            favoriteLocationName = "[...]";
        }

        // Set favorite location name text
        pickupLocationText.setText(favoriteLocationName);

        // Show text indicating that the shopping cart is empty if necessary
        informationMessage.setVisibility(AppManager.getInstance().shoppingCartItems.isEmpty() ? View.VISIBLE : View.GONE);

        // Get current scroll position before updating the list
        int index = listView.getFirstVisiblePosition();
        // The scroll offset is read before setAdapter, because installing a new adapter moves the
        // list back to the top. An empty list has no child 0, so the offset falls back to 0. The
        // offset is measured from inside the top padding to match setSelectionFromTop below.
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // Create the ShoppingCartItemArrayAdapter instance, passing in the shopping cart items
        shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(context, R.layout.list_row_shopping_cart_item, AppManager.getInstance().shoppingCartItems);

        // Set the adapter for the ListView
        listView.setAdapter(shoppingCartItemArrayAdapter);

        // Notify the list view that the data has changed
        shoppingCartItemArrayAdapter.notifyDataSetChanged();

        // Restore previous scroll position
        listView.setSelectionFromTop(index, top);

        // Calculate the total for the shopping cart in cents
        int shoppingCartTotalAmountCents = 0;

        // Get reference to the account balance
        String accountBalanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");

        // Save account balance
        accountBalanceDollars = accountBalanceAmount.isEmpty() ? 0 : Double.valueOf(accountBalanceAmount);

        // The total is summed in whole cents, each entry rounded to the nearest cent, so fractions
        // of a cent do not pile up across items. Every price and option price must be a numeric
        // string, or parseDouble throws. The balanceAmount read above may be empty, which counts
        // as 0, but a non-empty value must also be numeric.
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {

            // Calculate the price per item
            double shoppingCartItemTotalAmountDollars = Double.parseDouble(shoppingCartItem.getPrice());

            // Option prices are added to the unit price before the quantity is applied. For
            // example, 4.50 plus a 0.75 option at quantity 2 gives round(5.25 * 2 * 100) = 1050
            // cents.
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {

                // Add the price of each option
                shoppingCartItemTotalAmountDollars += Double.parseDouble(shoppingCartItemOptionValue.getPrice());
            }

            // Calculate the total price multiplied by the quantity
            int shoppingCartItemTotalAmountCents = (int) Math.round(shoppingCartItemTotalAmountDollars * (double)shoppingCartItem.getItemQuantity() * 100);

            // Add to the shopping cart total amount in cents
            shoppingCartTotalAmountCents += shoppingCartItemTotalAmountCents;
        }

        // Calculate the order total in dollars
        shoppingCartTotalAmountDollars = shoppingCartTotalAmountCents / 100.0;

        // Determine the minimum threshold for an amount to be charged directly to the credit card.
        //  If the amount to be charged is below that threshold, put everything on the balance instead.
        double minimumAmountToChargeCreditCardDollars = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX ? 0.10 : 0.50);

        // Calculate the amount to charge the credit card
        creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;

        // Check if the credit card charge amount is clearly greater than the minimum amount required to charge
        if (creditCardChargeAmountDollars >= minimumAmountToChargeCreditCardDollars) {

            // Charge the full amount to the credit card
            creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
            // Charge no amount to the balance
            accountBalanceDollarsUpdated = 0;

        // Check if the amount we're trying to charge to the credit card is less than the minimum threshold
        } else if (creditCardChargeAmountDollars < minimumAmountToChargeCreditCardDollars && creditCardChargeAmountDollars > 0) {

            // Charge the minimum amount to the credit card
            creditCardChargeAmountDollars = minimumAmountToChargeCreditCardDollars;
            // Charge the rest to the balance
            accountBalanceDollarsUpdated = (accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumAmountToChargeCreditCardDollars));

        // There is no amount to charge to the credit card
        } else {

            // Charge no amount to the credit card
            creditCardChargeAmountDollars = 0;
            // Charge the entire amount to the balance
            accountBalanceDollarsUpdated = (accountBalanceDollars - shoppingCartTotalAmountDollars);
        }

        // If there is an amount charged to the account balance, indicate that in the UI
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {

            // accountBalanceDollarsUpdated is the balance left after this order, so the difference
            // is the balance applied. With a 0.50 minimum: a total of 20.00 against a balance of
            // 5.00 charges the card 15.00, leaves 0 and shows "Use 5.00". A total of 10.00 against
            // 9.80 leaves a gap of 0.20, below the minimum, so the card is charged 0.50 and 9.50
            // comes from the balance, leaving 0.30. A total of 8.00 against 10.00 charges the card
            // 0 and leaves 2.00.
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " (Use " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars - accountBalanceDollarsUpdated) + " Balance)");

        } else {

            // Reached when no balance is applied, for example a balance of 0 with a total at or
            // above the minimum. The comparison above is an exact double comparison.
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        }

        Log.i("INFO", "Account Balance [" + accountBalanceDollars + "], Account Balance Updated [" + accountBalanceDollarsUpdated + "], Order Total [" + shoppingCartTotalAmountDollars + "], Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

        // An empty cart disables Continue and shows the disabled background.
        boolean shoppingCartHasItems = AppManager.getInstance().shoppingCartItems.size() > 0;

        // The getDrawable overload with a theme argument exists only from API 21, so older devices
        // use the one-argument form.
        Drawable buttonDisabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));
        Drawable buttonBackground = shoppingCartHasItems ? (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null)) : buttonDisabled;

        // Set the enabled status and background color on the continue button
        continueButton.setEnabled(shoppingCartHasItems);
        continueButton.setBackground(buttonBackground);
    }
}
