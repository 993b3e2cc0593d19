/*
 * Builds a secondary menu screen from the shared app configuration held by AppManager and shows it
 * in a list over a background image that Picasso loads and may blur. Menu entries come from the
 * shared menu JSON array from index 3 onward, then a fixed set of locally defined entries is
 * appended. The menuItems list is shared by the builder, the adapter and the click listener, which
 * all index it by position. A click either asks the hosting TabsActivity to display a fragment or,
 * for entries without a fragment id, shows a rating prompt or an email chooser. The context is
 * stored on attach and cleared on detach.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.AppStoreReviewManager;
import com.albetec.SuperWash.utilities.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment {

    /**
     * Filled in onViewCreated and read by both the adapter and the click listener. Row positions
     * and list indexes therefore stay aligned. It is cleared before each rebuild so a recreated
     * view does not duplicate entries.
     */
    ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

    /**
     * Set by either onAttach overload and nulled in onDetach. This value is what the adapter and
     * AppStoreReviewManager receive.
     */
    Context context ;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside MoreFragment onAttach(Context)...") ;

        onAttachToContext(context);

    }

    /**
     * Both overloads store the same value, so context is set whichever one the platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside MoreFragment onAttach(Activity)...") ;

        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside MoreFragment onCreate...") ;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO", "Inside MoreFragment onCreateView...") ;

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_more,  container, false);

        return view;

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside MoreFragment onViewCreated...") ;

        try {

            // getJSONObject and getString throw JSONException when a key is missing. That jumps to
            // the catch at the end, and the list adapter is then never set.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This ImageView is never added to the layout. It only serves as Picasso's target so
            // the decoded drawable can be copied onto frameLayout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_more_container);
            // Loading is asynchronous, and the callback runs after onViewCreated has returned.
            // frameLayout is assigned above so the callback can reach it.
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // optString returns an empty string when the key is absent. So a
                            // missing flag takes the blur branch, just as "Y" does.
                            String blurImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // Worked cases: "N" sets the image unblurred. "" or "Y" goes to the
                            // else branch and blurs.
                            if (blurImage.isEmpty() == false && blurImage.equals("Y") == false) {

                                // If blur is set to anything other than "Y"es
                                // then just update the ViewGroup with the Background Image Bitmap...
                                frameLayout.setBackground(backgroundImage.getDrawable());

                            }
                            else {

                                try {

                                    // If blur is "Y"es or not specified, then scale down first, blur and then scale up...
                                    Bitmap scalebmp = Bitmap.createScaledBitmap(((BitmapDrawable) backgroundImage.getDrawable()).getBitmap(), (int) (((BitmapDrawable) backgroundImage.getDrawable()).getBitmap().getWidth() * 0.25), (int) (((BitmapDrawable) backgroundImage.getDrawable()).getBitmap().getHeight() * 0.25), false);
                                    // Blurring happens at quarter size, so the blur works on one
                                    // sixteenth of the pixels before scaling back up. For example,
                                    // a 1000x800 bitmap becomes 250x200, is blurred, then returns
                                    // to 1000x800. The int casts truncate, so a 1001-pixel width
                                    // comes back as 1000.
                                    Bitmap blurredBitmap = AppManager.getInstance().blurImage(scalebmp);
                                    blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);

                                    backgroundImage.setImageBitmap(blurredBitmap);

                                    // Update the ViewGroup with the Blurred Background Image Bitmap...
                                    frameLayout.setBackground(backgroundImage.getDrawable());

                                } catch (OutOfMemoryError e) {

                                    // On OutOfMemoryError the frame gets whatever drawable the
                                    // image view holds at that moment. That is the unblurred image
                                    // if setImageBitmap was not reached.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());

                                }

                            }

                        }

                        @Override
                        public void onError() {
                            // On failure the container keeps the background from its layout.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            TextView moreTitleTextView = (TextView) view.findViewById(R.id.top_toolbar_more_title);
            // The title comes from the argument set by whoever created this fragment.
            moreTitleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ListView listView = (ListView) view.findViewById(R.id.listview_more);

            menuItems.clear();
            JSONArray menuItemArray = AppManager.getInstance().menuItems;
            // The first three entries of the shared menu array are skipped here. With four or
            // fewer entries, only that many minus three appear, possibly none.
            for (int i = 3; i < menuItemArray.length(); i++) {
                JSONObject menuItem = menuItemArray.optJSONObject(i);

                String fragmentName;
                // "Contact" entries are shown through the Locations fragment.
                if (menuItem.optString("fragmentId").equals("Contact") == true) {
                    fragmentName = "Locations";
                }
                else {
                    fragmentName = menuItem.optString("fragmentId");
                }

                // Only these three ids get a payment-processor suffix. For example, under STRIPE
                // "Balance" becomes "BalanceStripe", which resolves to the class
                // BalanceStripeFragment. If the processor matches none of the three checks, the
                // name is left unchanged.
                if (("Balance".equals(fragmentName) == true)
                        || ("GiftCard".equals(fragmentName) == true)
                        || ("NayaxMachines".equals(fragmentName) == true)) {

                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
                        fragmentName = fragmentName + "Stripe";
                    }

                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                        fragmentName = fragmentName + "Realex";
                    }

                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                        fragmentName = fragmentName + "Moneris";
                    }

                }

                // The lookup only finds classes whose Java package is the app's package name plus
                // ".fragments".
                String fullyQualifiedTabClassName = getActivity().getPackageName() + ".fragments." + fragmentName + "Fragment" ;
                try {
                    // This only checks that the class exists. If it does not, continue skips the
                    // entry, so the menu never lists a fragment class that cannot be loaded.
                    Class.forName(fullyQualifiedTabClassName);
                }
                catch (Exception e) {
                    Log.e("ERROR", "-----------------------\n" + "Missing Fragment Class [" + fullyQualifiedTabClassName + "]\n-----------------------");
                    continue;
                }

                // Stores the resolved name with any suffix, not the raw fragmentId. Clicks
                // therefore open the processor-specific class.
                menuItems.add(new MenuItem(menuItem.optString("id"), menuItem.optString("featureName"), fragmentName, menuItem.optString("imageUrl")));

            }

            String allCapsTitlesFlag = AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps");
            boolean isAllCapsEnabled = false;
            // Only the exact string "Y" turns capitals on. A missing flag or any other value keeps
            // mixed case.
            if (allCapsTitlesFlag != null) {
                if ("Y".equals(allCapsTitlesFlag)) {
                    isAllCapsEnabled = true;
                }
            }

            String carWashUsageTitle = "Usage History";
            String messagesTitle = "Messages";
            String rateTitle = "Rate This App";
            String tellAFriendTitle = "Tell a Friend";
            String settingsTitle = "Settings";
            if (isAllCapsEnabled == true) {
                carWashUsageTitle = "USAGE HISTORY";
                messagesTitle = "MESSAGES";
                rateTitle = "RATE THIS APP";
                tellAFriendTitle = "TELL A FRIEND";
                settingsTitle = "SETTINGS";
            }

            // Add in the locally coded ones...
            if (AppManager.getInstance().appContent.optJSONObject("styles").optString("includeCarWashUsage").equals("Y")) {
                menuItems.add(new MenuItem("carwashusage", carWashUsageTitle, "CarWashUsage", null));
            }
            menuItems.add(new MenuItem("messages", messagesTitle, "Messages", null));
            // A null fragmentId sends a click on this entry to the else branch of the click
            // listener. Its id also names the drawable the adapter shows, because the image URL is
            // null.
            menuItems.add(new MenuItem("rate", rateTitle, null, null));
            menuItems.add(new MenuItem("tellfriend", tellAFriendTitle, null, null));
            menuItems.add(new MenuItem("settings", settingsTitle, "Settings", null));

            // Read here so the final locals can be captured by the click listener. A missing key
            // throws before the adapter is set.
            final String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            final String appStoreUrl = AppManager.getInstance().appContent.getJSONObject("app").getString("appStoreUrl");
            final String googlePlayStoreUrl = AppManager.getInstance().appContent.getJSONObject("app").getString("googlePlayStoreUrl");

            final AppStoreReviewManager appStoreReviewManager = new AppStoreReviewManager(this, context);

            // The adapter is backed by menuItems itself, which is why the listener can look up
            // entries by position.
            listView.setAdapter(new MoreMenuItemArrayAdapter(context, R.layout.list_row_more_menu_item, menuItems));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {

                    Log.i("INFO","Selected Item [" + position + "], Fragment [" + menuItems.get(position).getFragmentId() + "], Title [" + menuItems.get(position).getMenuItemName() + "]") ;

                    // Handle click sound for the list item...
                    clickedView.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    String fragmentId = menuItems.get(position).getFragmentId();
                    String menuItemId = menuItems.get(position).getMenuItemId() ;
                    // A non-null fragment id is handed to the host activity. The cast requires the
                    // fragment to be hosted by a TabsActivity.
                    if (fragmentId != null) {

                        ((TabsActivity) getActivity()).displayFragment(fragmentId, menuItems.get(position).getMenuItemName(), true, null);

                    }
                    else {

                        // Only "rate" and "tellfriend" are handled here. Any other entry with a
                        // null fragment id does nothing when clicked.
                        if      (menuItemId.equals("rate") == true) {
                            appStoreReviewManager.displayAppStoreRatingsPrompt();
                        }
                        else if (menuItemId.equals("tellfriend") == true) {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/email");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " App");
                            // The body is built as HTML with links to both store URLs.
                            // Html.fromHtml turns it into styled text for EXTRA_TEXT.
                            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<br />Check out this great new app I'm using:<br /><br />" +
                                                                                  "<strong>iOS</strong> - <a href='" + appStoreUrl + "'>" + appStoreUrl + "</a><br /><br />" +
                                                                                  "<strong>Android</strong> - <a href='" + googlePlayStoreUrl + "'>" + googlePlayStoreUrl + "</a>")) ;
                            // The chooser lets the user pick which app sends the message.
                            startActivity(Intent.createChooser(emailIntent, "Send Email"));
                        }

                    }

                }

            });

        }
        catch (JSONException e) {

            // If this is reached before setAdapter, the screen shows an empty list.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

        }

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside MoreFragment onDetach...") ;

        super.onDetach();

        // Cleared after super so the fragment stops holding the host once detached. The adapter
        // keeps its own reference, passed in at creation.
        context = null ;

    }

    /**
     * Inflates a fresh row for every position. Each row gets an icon, the entry title and a tinted
     * chevron.
     */
    public class MoreMenuItemArrayAdapter extends ArrayAdapter<MenuItem> {

        private final Context context;
        private final int resourceId;
        private final List<MenuItem> values;

        public MoreMenuItemArrayAdapter(Context context, int textViewResourceId, List<MenuItem> values) {
            super(context, textViewResourceId, values);

            this.context = context;
            this.resourceId = textViewResourceId;
            this.values = values;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(resourceId, parent, false);
            MenuItem item = values.get(position);

            ImageView menuImage = (ImageView) rowView.findViewById(R.id.img_more_menu_item_icon);

            if ((item.getImageUrl() == null) || (item.getImageUrl().indexOf("http") < 0)) {
                menuImage.setImageResource(context.getResources().getIdentifier(item.getMenuItemId(), "drawable", context.getPackageName()));
            }
            else {
                menuImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(getContext())
                        .load(item.getImageUrl())
                        .into(menuImage);
            }

            // The gray tint is set on the ImageView itself, so it also applies to images Picasso
            // delivers later.
            menuImage.setColorFilter(Color.rgb(80, 80, 80));

            TextView textView = (TextView) rowView.findViewById(R.id.text_more_menu_item_title);
            textView.setText(item.getMenuItemName());

            ImageView chevronImage = (ImageView) rowView.findViewById(R.id.img_more_menu_item_chevron);
            chevronImage.setColorFilter(Color.rgb(160, 160, 160));

            return rowView;

        }

    }

    /**
     * Holds one menu row. A null fragmentId marks an action entry handled directly in the click
     * listener, and a null imageUrl means the icon is a drawable named by menuItemId.
     */
    public class MenuItem {

        private String menuItemId;
        private String menuItemName;
        private String fragmentId;
        private String imageUrl;

        public MenuItem(String id, String name, String fragmentId, String imageUrl) {
            this.menuItemId = id;
            this.menuItemName = name;
            this.fragmentId = fragmentId;
            this.imageUrl = imageUrl;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        public String getMenuItemName() {
            return menuItemName;
        }

        public String getFragmentId() {
            return fragmentId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

    }

}
