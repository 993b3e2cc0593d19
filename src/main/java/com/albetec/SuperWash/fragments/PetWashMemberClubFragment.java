/*
 * Shows the pet wash member club invitation, or sends the user to another screen, based on the
 * logged-in flag in shared preferences and the purchased flag in the AppManager singleton's
 * appContent JSON. A logged-out user is sent to the account overview with pre-login keys that
 * identify this screen and its menu title. A logged-in user who has already purchased goes
 * straight to the summary. Otherwise the screen requests fresh app content, fills in the logo,
 * text and colors, and keeps Continue disabled until the receiver registered in onStart reports
 * the refresh. That report then either redirects to the summary or enables the button.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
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

public class PetWashMemberClubFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; Picasso uses it to load the logo.
     */
    Context context;

    /**
     * A new receiver is made on each onStart, and onStop unregisters that same instance, so the
     * two calls must stay paired.
     */
    BroadcastReceiver broadcastReceiver;

    FrameLayout frameLayout;

    /**
     * Assigned only in the logged-in branch of onViewCreated; checkPurchasedStatus later enables
     * it.
     */
    Button continueButton;

    // Fragment Initialization Callbacks...

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Some platform levels call only the Activity overload, so both overloads feed the same helper
     * to make sure context gets set.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    // Fragment Life-Cycle Callbacks

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        this.broadcastReceiver = new PetWashMemberClubFragmentReceiver(this);
        // Registered on the host activity while the fragment is started, so refresh results
        // arriving after onStop are not delivered here.
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");

        getActivity().unregisterReceiver(this.broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing flag defaults to false, so a fresh install is treated as logged out.
        Boolean userLoggedIn = sharedPreferences.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);

        // The caller supplies these arguments; they are forwarded unchanged to the login flow so
        // it can reopen this screen afterwards.
        String fragmentId = this.getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
        Boolean includeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!userLoggedIn) {
            // user is not logged in...

            HashMap<String, Object> arguments = new HashMap<String, Object>();
            arguments.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            arguments.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The boolean travels as a string, so true becomes "Y" and false becomes "N".
            arguments.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));

            arguments.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            arguments.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");
            arguments.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            arguments.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            arguments.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, arguments);

        } else {
            // user is logged in...

            continueButton = (Button)view.findViewById(R.id.button_pet_wash_member_club_continue);

            // optString yields an empty string when the key is absent, so equals("Y") is false and
            // the join flow is shown.
            String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
            Log.i("INFO", "Pet Wash Membership Purchased ["+sPurchasedPetWashMembership+"]");

            // if purchased, then redirect to membership summary...

            if (sPurchasedPetWashMembership.equals("Y")) {
                ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

            } else {

                // Continue stays disabled until the refresh requested on the next line arrives and
                // checkPurchasedStatus rechecks the flag, so a purchase made elsewhere is not
                // offered again from stale content.
                continueButton.setEnabled(false);

                ((BaseActivity) getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");

                // populate app logo...

                String sCarWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
                ImageView imgAppLogo = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
                // Picasso fetches the image asynchronously and sets it on the view when it loads.
                Picasso.with(context).load(sCarWashLogoImageUrl).into(imgAppLogo);

                // populate invitation text...

                String sInvitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");
                TextView txtCarWashMemberClubOverview = (TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);
                txtCarWashMemberClubOverview.setText(sInvitationText);

                continueButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed CONTINUE...");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        if (sPurchasedPetWashMembership.equals("Y")) {
                            ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                        } else {
                            // The previous fragment id tells the plan selection screen which
                            // screen opened it.
                            HashMap<String, Object> arguments = new HashMap<String, Object>();
                            arguments.put("com.albetec.SuperWash.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");
                            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, arguments);
                        }
                    }
                });

                // apply configured colors...

                String strCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                String strCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

                TextView txtCarWashMemberClubTitle = (TextView) view.findViewById(R.id.text_pet_wash_member_club_title);

                // A color is applied only when the string is non-empty and contains "rgb", for
                // example "rgb(0,128,255)"; any other value keeps the layout's default colors.
                if (!strCarWashMembershipTextColor.isEmpty() && strCarWashMembershipTextColor.indexOf("rgb") >= 0) {
                    int color = AppManager.getInstance().getColorWithRGB(strCarWashMembershipTextColor);
                    txtCarWashMemberClubTitle.setTextColor(color);
                    // The title and the overview text share the text color read from styles.
                    txtCarWashMemberClubOverview.setTextColor(color);
                }

                // The button color follows the same rule as the text color: a non-empty value
                // containing "rgb" is required.
                if (!strCarWashMembershipButtonColor.isEmpty() && strCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                    int color = AppManager.getInstance().getColorWithRGB(strCarWashMembershipButtonColor);

                    GradientDrawable drawable = new GradientDrawable();
                    // An 8 dp corner radius is converted to pixels, so rounding looks the same
                    // across screen densities.
                    drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setColor(color);
                    // Replaces the button's whole background with a rounded rectangle in the
                    // configured color.
                    continueButton.setBackground(drawable);
                }

            }
        }

    }

    // Fragment De-Initialization Callbacks...

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");
        super.onDetach();
        // Dropped after detaching, so the fragment keeps no reference to the old host.
        this.context = null;
    }

    /**
     * Runs after the membership refresh broadcast and rereads purchased from the refreshed
     * appContent. "Y" redirects to the summary; any other value, including an empty one, enables
     * Continue.
     */
    private void checkPurchasedStatus() {
        String sPurchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased ["+sPurchased+"]");
        if (sPurchased.equals("Y")) {
            ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
        } else {
            continueButton.setEnabled(true);
        }
    }

    /**
     * Forwards the membership refresh broadcast to the fragment passed in its constructor.
     */
    public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {

        private PetWashMemberClubFragment fragment = null;

        public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Checks the action again, even though the filter already limits the receiver to this
            // one action.
            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                String source = intent.getExtras().getString("com.albetec.SuperWash.SOURCE");
                // Only content fetched for the membership refresh triggers a recheck; content
                // received for other sources is ignored.
                if (source.equals("com.albetec.SuperWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH")) {
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }
}
