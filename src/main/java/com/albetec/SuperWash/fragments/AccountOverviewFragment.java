/*
 * Shows an account overview screen inside TabsActivity, with join and sign-in buttons, whose title
 * and description come from a parameter map passed in the fragment arguments. onViewCreated reads
 * three arguments, MENU_ITEM_TITLE, INCLUDE_BACK_BUTTON and BUNDLE_PARAMETERS_MAP. It then wires
 * click listeners that ask the host to swap in another fragment. The same parameter map is
 * forwarded to both the sign-up and sign-in fragments, so callers must put every key those screens
 * need into it.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.Constants;

import java.util.HashMap;

public class AccountOverviewFragment extends Fragment {

        //---------------
        // Instance Vars
        //---------------
        Context context;
        FrameLayout frameLayout;

        //--------------------
        // Overridden Methods
        //--------------------

        @Override
        public void onAttach(Context context) {
                super.onAttach(context);
                Log.i("INFO", "Inside AccountOverviewFragment onAttach(Context)...");
                onAttachToContext(context);
        }

        /**
         * For an activity host both attach overloads may run on newer platforms; storing the
         * context twice is harmless since it is a plain overwrite.
         */
        @Override
        public void onAttach(Activity activity) {
                super.onAttach(activity);
                Log.i("INFO", "Inside AccountOverviewFragment onAttach(Activity)...");
                onAttachToContext(activity);
        }

        private void onAttachToContext(Context newContext) {
                this.context = newContext;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                Log.i("INFO", "Inside AccountOverviewFragment onCreate...");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                Log.i("INFO", "Inside AccountOverviewFragment onCreateView...");
                // Inflate the layout for this fragment
                View view = inflater.inflate(R.layout.fragment_account_overview, container, false);
                return view;
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
                Log.i("INFO", "Inside AccountOverviewFragment onViewCreated...");

                // Set the Background Colour
                FrameLayout backgroundLayout = (FrameLayout)view.findViewById(R.id.fragment_account_overview_container);
                // Uses the same background colour constant as the onboarding screens.
                backgroundLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

                // Set the toolbar title
                String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_account_overview_title);
                toolbarTitle.setText(menuItemTitle);

                // Inspect the parameters to configure the view
                final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                // Set Overview Title Text
                CharSequence accountOverviewTitleText = (CharSequence)parametersMap.get("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE");
                // The value read just above must be a CharSequence or absent; a null parameter map
                // throws NullPointerException, and a value of another type throws
                // ClassCastException before the rest of the view is set up.
                TextView accountOverviewTitleTextView = (TextView)view.findViewById(R.id.text_account_overview_title);
                accountOverviewTitleTextView.setText(accountOverviewTitleText);

                // Set Overview Description Text
                CharSequence accountOverviewDescriptionText = (CharSequence)parametersMap.get("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION");
                TextView accountOverviewDescriptionTextView = (TextView)view.findViewById(R.id.text_account_overview_description);
                accountOverviewDescriptionTextView.setText(accountOverviewDescriptionText);

                // Set up the Back Button
                ImageView backButton = (ImageView)view.findViewById(R.id.img_account_overview_back_button);
                backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                // Goes back to the More screen with no back button and no
                                // parameter map; the host must be a TabsActivity for the cast to
                                // succeed.
                                Log.i("INFO", "Pressed BACK");
                                view.playSoundEffect(SoundEffectConstants.CLICK);
                                ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                        }
                });

                // Determine if the back button is visible
                boolean isBackButtonVisible = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
                // Bundle.getBoolean yields false for an absent key, so the back button stays
                // hidden unless the caller sets INCLUDE_BACK_BUTTON to true.
                backButton.setVisibility((isBackButtonVisible ? View.VISIBLE : View.GONE));

                // Get the Join Now Button
                Button joinNowButton = (Button)view.findViewById(R.id.button_account_overview_join_now);
                // parametersMap is final so these listeners can capture it; the sign-up screen
                // receives it along with a back button and a toolbar title taken from the map.
                joinNowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                Log.i("INFO", "Pressed JOIN NOW!");
                                view.playSoundEffect(SoundEffectConstants.CLICK);
                                // The sign-up title must be stored as a String, not just any
                                // CharSequence, or this cast throws when the button is pressed.
                                String accountSignUpToolbarTitle = (String)parametersMap.get("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE");
                                ((TabsActivity)getActivity()).displayFragment("AccountSignUp", accountSignUpToolbarTitle, true, parametersMap);
                        }
                });

                // Get the Sign In Button
                Button signInButton = (Button)view.findViewById(R.id.button_account_overview_sign_in);
                signInButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                // Unlike join, sign-in uses a fixed toolbar title rather than one
                                // read from the map, though the map is still forwarded and the
                                // back button shown.
                                Log.i("INFO", "Pressed SIGN IN!");
                                view.playSoundEffect(SoundEffectConstants.CLICK);
                                ((TabsActivity)getActivity()).displayFragment("AccountSignIn", "Sign In", true, parametersMap);
                        }
                });
        }

        @Override
        public void onDetach() {
                Log.i("INFO", "Inside AccountOverviewFragment onDetach...");
                super.onDetach();
                // Drops the reference to the host after detaching.
                this.context = null;
        }
}
