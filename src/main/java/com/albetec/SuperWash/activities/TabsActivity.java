/*
 * onCreate adds one tab for each of the first TAB_COUNT entries of AppManager.menuItems, then a
 * fixed "more" tab, and each tab keeps its MenuItem as the view tag. A tap reads that tag back and
 * passes it to selectTab. selectTab shows the tab's fragment through displayFragment and recolours
 * every title through highlightSelectedTab by comparing ids. displayFragment is public, so other
 * screens and tests can also open screens with a title, a back button and parameters. It builds a
 * class name from the id, creates the fragment by reflection and replaces whatever the container
 * shows.
 */
package com.albetec.SuperWash.activities;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: a bottom tab bar built from AppManager.menuItems (the first three entries and a More
 * tab) above the screen that is shown. Screens are fragments loaded by id through displayFragment.
 */
public class TabsActivity extends BaseActivity {

    /**
     * Caps the menu-driven tabs: with five menu items only the first three get tabs, and More
     * becomes child index 3.
     */
    private static final int TAB_COUNT = 3;
    private static final int TAB_COLOR = Color.rgb(140, 140, 140);
    private static final int SELECTED_TAB_COLOR = Color.rgb(30, 111, 217);

    /**
     * Tab buttons are kept in insertion order. highlightSelectedTab relies on each child being a
     * LinearLayout whose icon is at index 0 and title at index 1.
     */
    LinearLayout bottomButtonBar;

    /**
     * The screen a tab opens: its menu item id, title and fragment id.
     */
    public static class MenuItem {

        /**
         * menuItemId is what highlightSelectedTab compares, and fragmentId is what displayFragment
         * maps to a class.
         */
        private String menuItemId;
        private String menuItemName;
        private String fragmentId;

        public MenuItem(String id, String name, String fragmentId) {
            this.menuItemId = id;
            this.menuItemName = name;
            this.fragmentId = fragmentId;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        public String getFragmentId() {
            return fragmentId;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        bottomButtonBar = (LinearLayout) findViewById(R.id.bottom_button_bar);

        JSONArray menuItems = AppManager.getInstance().menuItems;
        // Math.min lets a shorter menu produce fewer tabs without index errors: two items give two
        // tabs plus More.
        for (int i = 0; i < Math.min(TAB_COUNT, menuItems.length()); i++) {
            JSONObject menuItem = menuItems.optJSONObject(i);
            addTab(new MenuItem(menuItem.optString("id"), menuItem.optString("featureName"), menuItem.optString("fragmentId")), menuItem.optString("imageUrl"));
        }
        // More is always added last, so child 0 exists for the initial selection even when
        // menuItems is empty.
        addTab(new MenuItem("more", "More", "More"), null);

        // Only a fresh start selects the first tab. After recreation the fragment manager's
        // restored fragment is left in place.
        if (savedInstanceState == null) {
            selectTab((MenuItem) bottomButtonBar.getChildAt(0).getTag());
        }
    }

    public LinearLayout getBottomButtonBar() {
        return bottomButtonBar;
    }

    private void addTab(MenuItem menuItem, String imageUrl) {
        LinearLayout tabButton = new LinearLayout(this);
        tabButton.setOrientation(LinearLayout.VERTICAL);
        tabButton.setGravity(Gravity.CENTER);
        tabButton.setTag(menuItem);
        // Zero width with weight 1 splits the bar evenly among however many tabs there are.
        tabButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        ImageView tabIcon = new ImageView(this);
        int iconSize = AppManager.getInstance().getPixelValueFromDpValue(24);
        tabIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        tabIcon.setImageResource(R.drawable.tab_icon);
        // The default drawable is set first, so a tab with a null or empty URL keeps it. While a
        // URL loads, the same drawable is the placeholder.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.with(this).load(imageUrl).placeholder(R.drawable.tab_icon).into(tabIcon);
        }
        tabButton.addView(tabIcon);

        TextView tabTitle = new TextView(this);
        tabTitle.setText(menuItem.menuItemName);
        tabTitle.setTextSize(11);
        tabTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tabTitle.setTextColor(TAB_COLOR);
        tabButton.addView(tabTitle);

        tabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The tag is read from the clicked view, so each listener opens the MenuItem
                // stored on its own button.
                selectTab((MenuItem) view.getTag());
            }
        });
        bottomButtonBar.addView(tabButton);
    }

    private void selectTab(MenuItem menuItem) {
        Log.i("INFO", "Selected Tab [" + menuItem.menuItemId + "], Fragment [" + menuItem.fragmentId + "]");
        // Tabs pass no parameters, so a tab whose fragment id is "Contact" lands on the Locations
        // screen.
        displayFragment(menuItem.fragmentId, menuItem.menuItemName, false, null);
        highlightSelectedTab(menuItem.menuItemId);
    }

    public void highlightSelectedTab(String menuItemId) {
        for (int i = 0; i < bottomButtonBar.getChildCount(); i++) {
            View tabButton = bottomButtonBar.getChildAt(i);
            // Ids are compared with equals, so two tabs with the same id would both be
            // highlighted.
            boolean isSelected = ((MenuItem) tabButton.getTag()).menuItemId.equals(menuItemId);
            tabButton.setSelected(isSelected);
            ((TextView) ((LinearLayout) tabButton).getChildAt(1)).setTextColor(isSelected ? SELECTED_TAB_COLOR : TAB_COLOR);
        }
    }

    /**
     * Shows the screen "<package>.fragments.<id>Fragment" with its arguments. "Contact" without
     * parameters (a menu entry) opens the Locations screen, and Balance, GiftCard and NayaxMachines take the payment processor's suffix.
     * An id whose class this build does not hold is logged and the current screen stays.
     */
    public void displayFragment(String fragmentId, String menuItemTitle, boolean includeBackButton, Map parameters) {
        // the Contact menu entry opens the locations list, which opens Contact with the location it shows
        String fragmentName = ("Contact".equals(fragmentId) && parameters == null) ? "Locations" : fragmentId;
        // The enum name becomes a suffix with only its first letter upper case: an enum name ABC
        // turns "Balance" into "BalanceAbc".
        if ("Balance".equals(fragmentName) || "GiftCard".equals(fragmentName) || "NayaxMachines".equals(fragmentName)) {
            String processorName = Constants.PAYMENT_PROCESSOR.name();
            fragmentName = fragmentName + processorName.charAt(0) + processorName.substring(1).toLowerCase();
        }

        // Uses the application package name, so for "Locations" the class looked up is
        // <package>.fragments.LocationsFragment.
        String fullyQualifiedClassName = getPackageName() + ".fragments." + fragmentName + "Fragment";
        Fragment fragment;
        try {
            // newInstance needs a public no-argument constructor. Any exception, whether class not
            // found, wrong type or constructor failure, ends in the log-and-return branch.
            fragment = (Fragment) Class.forName(fullyQualifiedClassName).newInstance();
        } catch (Exception e) {
            Log.e("ERROR", "-----------------------\n" + "Missing Fragment Class [" + fullyQualifiedClassName + "]\n-----------------------");
            return;
        }

        Bundle arguments = new Bundle();
        // Holds the mapped name, not the requested id: "Locations" for a Contact menu entry, or
        // the name with its processor suffix.
        arguments.putString("FRAGMENT_ID", fragmentName);
        arguments.putString("MENU_ITEM_TITLE", menuItemTitle);
        arguments.putBoolean("INCLUDE_BACK_BUTTON", includeBackButton);
        // The cast is needed because putSerializable takes a Serializable. A null map is stored as
        // null.
        arguments.putSerializable("BUNDLE_PARAMETERS_MAP", (HashMap) parameters);
        fragment.setArguments(arguments);

        Log.i("INFO", "Display Fragment [" + fragmentName + "], Title [" + menuItemTitle + "]");
        // The replace is allowed even after state has been saved, in which case it can be lost on
        // restore. No back stack entry is added, so system back does not return to the previous
        // fragment.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }
}
