/*
 * Shows the signed-in user's referral code and lets them share it by clipboard, email, SMS or
 * WhatsApp, or open the Facebook and Twitter sites. onViewCreated first reads a login flag from
 * shared preferences. A guest is sent to the AccountOverview fragment, along with sign-up texts
 * and the details needed to come back here. For a member it wires listeners onto the views and
 * then calls refreshView, which reads the code and bonus from AppManager's appContent JSON and
 * builds the invite message fields that the buttons later send. While the code is still the
 * placeholder, refreshView asks the activity to fetch app content again; the receiver registered
 * between onStart and onStop calls refreshView when that content arrives with the matching source
 * tag.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.Constants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralCodeFragment extends Fragment {

    /**
     * Host context, set by either onAttach overload and cleared in onDetach; the copy-to-clipboard
     * toast uses it.
     */
    Context context;
    FrameLayout frameLayout;
    BroadcastReceiver broadcastReceiver;
    /**
     * Read from appContent in onViewCreated before refreshView runs, because every invite message
     * embeds it.
     */
    String sAppName;
    /**
     * The invite texts are built by refreshView and stay null until it has run; the email text
     * holds HTML tags that the email button converts.
     */
    String emailInviteMessage;
    String smsInviteMessage;
    String facebookInviteMessage;
    String twitterInviteMessage;
    String whatsAppInviteMessage;
    /**
     * Found in onViewCreated before refreshView is called, because refreshView (also reached from
     * the receiver) writes the code into it.
     */
    TextView referralCode;

    /**
     * Both onAttach overloads are overridden so the context is stored whichever one the platform
     * invokes; each stores the same value.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * A new receiver is registered on each start and removed in onStop, so placeholder refreshes
     * are only applied while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside ReferralCodeFragment onStart...");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new ReferralCodeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside ReferralCodeFragment onStop...");
        // Unregisters the same instance that onStart registered.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ReferralCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_referral_code, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");

        // getJSONObject and getString throw JSONException when a required key is missing; the rest
        // of the setup is then skipped and only logged.
        try {
            // Check if a user is logged in...
            SharedPreferences appPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean isLoggedIn = appPreferences.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);

            // The arguments bundle must carry these three entries; they are forwarded unchanged to
            // the guest flow below.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // Guest path: the map holds only Strings, so the back-button flag is passed as "Y" or
            // "N" (true becomes "Y"). The early return leaves this fragment's views without any
            // listeners.
            if (!isLoggedIn) {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                data.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                data.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == true ? "Y" : "N"));
                data.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Bonus Awaits");
                data.put("com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
                data.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                data.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your bonus awards.");
                data.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");
                ((TabsActivity) ReferralCodeFragment.this.getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, data);
                return;
            }

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_referral_code_container);
            frameLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

            // Assign top toolbar title to the menu item title...
            TextView topToolbarReferralCodeTitle = (TextView) view.findViewById(R.id.top_toolbar_referral_code_title);
            topToolbarReferralCodeTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Handle back button...
            ImageView imgReferralCodeBackButton = (ImageView) view.findViewById(R.id.img_referral_code_back_button);
            imgReferralCodeBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) ReferralCodeFragment.this.getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // Show the back button only if requested...
            int backButtonVisibility = (getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true ? View.VISIBLE : View.GONE);
            imgReferralCodeBackButton.setVisibility(backButtonVisibility);

            // Throws JSONException when "referralcode" is absent, which ends setup in the catch
            // block below.
            JSONObject jsonAppContent = AppManager.getInstance().appContent;
            JSONObject jsonReferralCode = jsonAppContent.getJSONObject("referralcode");

            // Referral Incentive Description...
            String referralDescription = jsonReferralCode.getString("referralIncentiveDescription");
            TextView textReferralDescription = (TextView) view.findViewById(R.id.text_referral_incentive_description);
            textReferralDescription.setText(referralDescription);

            // View Referral History Button...
            TextView textReferralHistory = (TextView) view.findViewById(R.id.text_referral_history);
            textReferralHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) ReferralCodeFragment.this.getActivity()).displayFragment("ReferralHistory", "Completed Referrals", false, null);
                }
            });

            // The app name is assigned here, before any listener can fire and before refreshView
            // builds the messages.
            JSONObject jsonApp = AppManager.getInstance().appContent.getJSONObject("app");
            sAppName = jsonApp.getString("appName");

            // Gather referral code...
            referralCode = (TextView) view.findViewById(R.id.text_referral_code);
            // The click handler reads the code from appContent at click time, not from the
            // TextView. While the code is still the "....." placeholder, the click does nothing
            // and shows no toast.
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Touched Referral Code...");
                    JSONObject jsonReferralCodeOnClick = AppManager.getInstance().appContent.optJSONObject("referralcode");
                    String referralCodeOnClick = jsonReferralCodeOnClick.optString("referralCode");
                    if (!referralCodeOnClick.equals(".....")) {
                        // Copy referral code to clipboard...
                        ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText(sAppName + " Referral Code", referralCodeOnClick);
                        clipboard.setPrimaryClip(clipData);
                        // Inform user...
                        Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

            // Email Invite Button...
            ImageButton buttonReferralEmailInvite = (ImageButton) view.findViewById(R.id.button_referral_email_invite);
            // Html.fromHtml turns the message's strong and br tags into styled text, and the
            // chooser lets the user pick the sending app.
            buttonReferralEmailInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed EMAIL INVITE");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/email");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Here's a free credit on " + sAppName + "!");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                }
            });

            // Text (SMS) Invite Button...
            ImageButton buttonReferralTextInvite = (ImageButton) view.findViewById(R.id.button_referral_text_invite);
            // Delegates to sendSmsButtonPressed, which the permission callback below also calls.
            buttonReferralTextInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SMS INVITE");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    sendSmsButtonPressed();
                }
            });

            // Facebook Invite Button...
            ImageButton buttonReferralFBInvite = (ImageButton) view.findViewById(R.id.button_referral_facebook_invite);
            // Only opens the site in a viewer; no invite text is attached.
            buttonReferralFBInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed FACEBOOK INVITE");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("https://www.facebook.com"));
                    startActivity(sendIntent);
                }
            });

            // Twitter Invite Button...
            ImageButton buttonReferralTwitterInvite = (ImageButton) view.findViewById(R.id.button_referral_twitter_invite);
            // Same as the Facebook button: only opens the site, with no message attached.
            buttonReferralTwitterInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed TWITTER INVITE");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("https://www.twitter.com"));
                    startActivity(sendIntent);
                }
            });

            // WhatsApp Invite Button...
            ImageButton buttonReferralWhatsAppInvite = (ImageButton) view.findViewById(R.id.button_referral_whatsapp_invite);
            // setPackage limits the send to WhatsApp. If it is not installed, startActivity throws
            // ActivityNotFoundException, which is caught to show a toast built on the application
            // context.
            buttonReferralWhatsAppInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed WHATSAPP INVITE");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    Intent whatsAppIntent = new Intent(Intent.ACTION_SEND);
                    whatsAppIntent.setType("text/plain");
                    whatsAppIntent.setPackage("com.whatsapp");
                    whatsAppIntent.putExtra(Intent.EXTRA_TEXT, whatsAppInviteMessage);
                    try {
                        startActivity(whatsAppIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast toast = Toast.makeText(AppManager.getInstance(), "WhatsApp Is Not Installed", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

            // Runs after every listener is wired, so the message fields are filled before a user
            // can press a share button.
            refreshView();
        } catch (JSONException ex) {
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ReferralCodeFragment onDetach...");
        super.onDetach();
        // Dropped so the fragment holds no reference to the host after detaching.
        context = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // Only request code 40000 is handled. It counts as granted only when the first result is
        // PERMISSION_GRANTED; an empty results array counts as denied, and a grant retries the SMS
        // send.
        switch (requestCode) {
            case 40000: {
                boolean isGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    isGranted = true;
                if (isGranted) {
                    Log.i("INFO", "Permission for SEND SMS Granted");
                    sendSmsButtonPressed();
                } else {
                    Log.i("INFO", "Permission for SEND SMS Denied");
                }
            }
        }
    }

    /**
     * Uses opt lookups, so a missing field inside the objects becomes an empty string; for
     * example, no referralBonusUSD yields "FREE $ credit". Each call rebuilds all message fields
     * from the current appContent.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");
        // Gather referral code...
        JSONObject jsonReferralCode = AppManager.getInstance().appContent.optJSONObject("referralcode");
        String sReferralCode = jsonReferralCode.optString("referralCode");
        // Each refresh that still sees the placeholder asks for app content again with the source
        // tag the receiver checks, so the view refreshes again when the new content arrives.
        referralCode.setText(sReferralCode);
        // If referral code is still the placeholder, get app content again...
        if (sReferralCode.equals(".....")) {
            ((BaseActivity) ReferralCodeFragment.this.getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_REFERRAL_CODE_REFRESH");
        }

        // Gather referral bonus...
        String referralBonusUSD = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");
        // Gather app store URL...
        String iTunesAppStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl");
        // Gather Android app store (Google Play Store) URL...
        String androidPlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");
        // The greeting depends on the stored first name: an empty name gives "Just gave you…",
        // while "Alex" gives "Alex just gave you…".
        SharedPreferences spAppLaunch = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userFirstNameValue = spAppLaunch.getString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", "");
        String emailInviteGreeting = (userFirstNameValue.isEmpty() ? "Just" : userFirstNameValue + " just");
        // Email invite message...
        emailInviteMessage = emailInviteGreeting + " gave you a FREE $" + referralBonusUSD + " credit on " + sAppName + "! To claim your free gift, just download the app (see links below) and be sure to enter the referral code <strong>'" + sReferralCode + "'</strong> on the payment screen inside the app.<br /><br />iOS Download: " + iTunesAppStoreUrl + "<br />Android Download: " + androidPlayStoreUrl;
        // SMS invite message...
        smsInviteMessage = "Here is a FREE $" + referralBonusUSD + " credit on " + sAppName + "! Just enter my referral code '" + sReferralCode + "' on the payment screen inside the app to claim your award. The iOS download link is: " + iTunesAppStoreUrl + " and the Android download link is: " + androidPlayStoreUrl;
        // Facebook invite message...
        facebookInviteMessage = "Here is a FREE $" + referralBonusUSD + " credit on " + sAppName + "! Just enter my referral code '" + sReferralCode + "' on the payment screen inside the app to claim your award. The iOS download link is: " + iTunesAppStoreUrl + " and the Android download link is: " + androidPlayStoreUrl;
        // Twitter invite message...
        twitterInviteMessage = "Here is a FREE $" + referralBonusUSD + " credit on " + sAppName + "! Just enter '" + sReferralCode + "' as your referral code in iOS " + iTunesAppStoreUrl + " or Android " + androidPlayStoreUrl;
        // WhatsApp invite message...
        whatsAppInviteMessage = "Here is a FREE $" + referralBonusUSD + " credit on " + sAppName + "! Just enter '" + sReferralCode + "' as your referral code in iOS " + iTunesAppStoreUrl + " or Android " + androidPlayStoreUrl;
    }

    /**
     * "smsto:" with no number lets the user pick the recipient in the messaging app, and the
     * "sms_body" extra pre-fills the text. If no app resolves the intent, nothing is started.
     */
    private void sendSmsButtonPressed() {
        Log.i("INFO", "Send SMS Button Pressed");
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:"));
        smsIntent.putExtra("sms_body", smsInviteMessage);
        if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(smsIntent);
        }
    }

    /**
     * Holds the fragment so a matching broadcast can call its private refreshView. Broadcasts with
     * this action but a different source tag are ignored.
     */
    public class ReferralCodeFragmentReceiver extends BroadcastReceiver {

        private ReferralCodeFragment fragment=null;

        public ReferralCodeFragmentReceiver(ReferralCodeFragment fragment) {
            this.fragment=fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle extras = intent.getExtras();
                String strSource = extras.getString("com.albetec.SuperWash.SOURCE");
                if (strSource.equals("com.albetec.SuperWash.SOURCE_REFERRAL_CODE_REFRESH")) {
                    fragment.refreshView();
                }
            }
        }
    }
}
