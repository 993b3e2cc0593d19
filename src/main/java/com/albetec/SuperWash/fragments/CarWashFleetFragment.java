/*
 * Decides whether to show the fleet car-wash invitation page or send the user to another screen.
 * The decision uses the stored login flag, a stored fleet wash code and the fleet membership flag
 * in the shared app content. onViewCreated routes signed-out users to sign-in with enough
 * arguments to come back here, resumes a pending wash code, and sends active members to check-in
 * or QR scanning. Otherwise it requests an app-content refresh and builds the page. While the
 * fragment is started, its receiver waits for that refresh so checkActiveFleetMemberStatus can
 * redirect a member who has just become active.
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
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;

public class CarWashFleetFragment extends Fragment {

    /**
     * Created fresh in each onStart and unregistered in onStop, so broadcasts arrive only while
     * the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Set by either onAttach overload and cleared in onDetach; used to load the logo and the
     * animations.
     */
    Context context;

    /**
     * Assigned in onViewCreated before Picasso is started, so the load callback can always reach
     * it.
     */
    FrameLayout frameLayout;
    Button contactUsButton;

    /**
     * Both onAttach overloads funnel into onAttachToContext, so the context is captured whichever
     * overload the platform invokes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashFleetFragment onStart...");

        IntentFilter intentFilter = new IntentFilter();
        // Only this action is filtered here; the receiver narrows further by the source extra.
        intentFilter.addAction("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new CarWashFleetFragmentReceiver(this);

        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashFleetFragment onStop...");

        // Pairs with the registration in onStart so the activity does not keep delivering to a
        // stopped fragment.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetFragment onCreateView...");

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_car_wash_fleet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetFragment onViewCreated...");

        try {
            // The login flag defaults to false, so a missing preference counts as signed out.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            boolean userLoggedIn = sharedPreferences.getBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", false);

            // Precondition: the fragment must be created with arguments. These values are handed
            // to sign-in so it can reopen this same screen afterwards.
            String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            if(!userLoggedIn) {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                params.put("com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                // The params map holds only strings, so the boolean travels as "Y" or "N".
                params.put("com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");
                params.put("com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");

                ((TabsActivity) getActivity()).displayFragment("AccountSignIn", "Sign In", false, params);
                // Returning here skips all view setup; the inflated layout stays unpopulated.
                return;

            }

            // A stored fleet wash code means a fleet check-in is in progress, so resume at the Wash Code screen.
            String fleetWashCode = sharedPreferences.getString("com.albetec.SuperWash.KEY_WASH_CODE_FLEET", "");

            // The empty default means no code is stored and routing continues.
            if(!fleetWashCode.isEmpty()) {

                ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, null);
                return;

            }

            // getJSONObject throws if "carwashfleet" is missing, which jumps to the catch at the
            // end. optString gives "" for a missing key, so only an exact "Y" counts as active.
            String carWashMembershipStatusActive = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("activeMember");
            Log.i("INFO", "Car Wash Active Fleet Member [" + carWashMembershipStatusActive + "]");

            if(carWashMembershipStatusActive.equals("Y")) {

                // Attendant mode is read from the "carwashmembership" section. When the key is
                // absent the value becomes "N", which leads to CarWashFleetCheckIn.
                String carWashAttendantMode = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashAttendantMode");
                if(carWashAttendantMode.isEmpty()) {
                    carWashAttendantMode = "N";
                }

                if(carWashAttendantMode.equals("Y")) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
                } else {
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                }

                return;

            }

            ((BaseActivity) getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_CAR_WASH_FLEET_REFRESH");

            // Not yet active: the refresh requested just above is tagged with this fragment's
            // source so its broadcast reaches CarWashFleetFragmentReceiver. Meanwhile the page is
            // built from the current content.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This ImageView is never added to the layout; it only serves as Picasso's target, so
            // its drawable can become the container's background.
            final ImageView backgroundImageView = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImageView, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur applies when the flag is absent or "Y"; any other value, such as "N",
                    // uses the image unchanged.
                    if(blurBackgroundImage.isEmpty() || (!blurBackgroundImage.isEmpty() && blurBackgroundImage.equals("Y"))) {

                        try {

                            Bitmap bitmap = ((BitmapDrawable) backgroundImageView.getDrawable()).getBitmap();

                            // Blurring a quarter-size copy works on one sixteenth of the pixels.
                            // For example, 1080x1920 becomes 270x480, is blurred, then is scaled
                            // back by 4 to 1080x1920. Truncation can shrink odd sizes: a width of
                            // 1081 becomes 270 and then 1080.
                            int scaledWidth = (int) (bitmap.getWidth() * 0.25);
                            int scaledHeight = (int) (bitmap.getHeight() * 0.25);

                            // Filtering is off, so scaling uses nearest-neighbour sampling.
                            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            scaledWidth = (int) (bitmap.getWidth() * 4.0);
                            scaledHeight = (int) (bitmap.getHeight() * 4.0);

                            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

                            // Replacing the bitmap makes getDrawable return the blurred version
                            // for the next line.
                            backgroundImageView.setImageBitmap(bitmap);

                            frameLayout.setBackground(backgroundImageView.getDrawable());

                        } catch (OutOfMemoryError oome) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                            // Falls back to whatever drawable the image view holds, which is the
                            // unblurred original unless setImageBitmap had already run.
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }

                    } else {
                        frameLayout.setBackground(backgroundImageView.getDrawable());
                    }

                }

                @Override
                public void onError() {
                    // On failure no background is set and the container keeps its layout default.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");

                }

            });

            // A missing logo URL or invitation text throws here and skips the rest of the setup,
            // including the button listener.
            String appLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");

            ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
            // Uses the context captured on attach rather than the view's context.
            Picasso.with(context).load(appLogoImageUrl).into(logoImageView);

            String carWashFleetInvitationText = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashFleetInvitationText");

            TextView invitationTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_invitation);
            invitationTextView.setText(carWashFleetInvitationText);

            contactUsButton = (Button) view.findViewById(R.id.button_car_wash_fleet_contact_us);
            contactUsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CONTACT US...");

                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse("tel:555-555-0100"));

                    startActivity(dialIntent);
                }
            });

            // Both style colours are optional; an empty value leaves the layout's colours in
            // place.
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            TextView titleTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_title);

            int rgbColor = 0;

            // Only strings containing "rgb" are passed to getColorWithRGB; other formats such as
            // hex are ignored.
            if(!carWashMembershipTextColor.isEmpty() && (carWashMembershipTextColor.indexOf("rgb") >= 0)) {
                rgbColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                titleTextView.setTextColor(rgbColor);
                invitationTextView.setTextColor(rgbColor);
            }

            if(!carWashMembershipButtonColor.isEmpty() && (carWashMembershipButtonColor.indexOf("rgb") >= 0)) {
                rgbColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable gd = new GradientDrawable();
                // The 8dp corner radius is converted to pixels for the current screen density.
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(rgbColor);

                contactUsButton.setBackground(gd);
            }

            // Load animations
            Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // The title and the invitation share this one animation, so they slide in together.
            Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            logoImageView.startAnimation(slideInTopFadeIn);
            titleTextView.startAnimation(slideInLeftFadeIn);
            invitationTextView.startAnimation(slideInLeftFadeIn);
            contactUsButton.startAnimation(slideInBottomFadeIn);

        } catch (JSONException jsone) {
            // Any missing required JSON key lands here, leaving the view partly set up as far as
            // the steps before the failure.
            Log.e("ERROR", "Exception [" + jsone.getClass().getSimpleName() + "] Occurred... Message [" + jsone.getMessage() + "]");
        }

    }

    /**
     * Holds an explicit reference to the fragment that registered it, so the callback can call
     * back into that instance.
     */
    public class CarWashFleetFragmentReceiver extends BroadcastReceiver {

        private CarWashFleetFragment fragment = null;

        public CarWashFleetFragmentReceiver(CarWashFleetFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashFleetFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Receive broadcast once app content has been retrieved from server.
            if (intent.getAction().equals("com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                // The source extra must be present; it tells this screen's refresh apart from
                // other app-content broadcasts.
                String source = bundle.getString("com.albetec.SuperWash.SOURCE");

                // Only react to the refresh requested by this fragment: re-check the fleet membership status.
                if(source.equals("com.albetec.SuperWash.SOURCE_CAR_WASH_FLEET_REFRESH")) {
                    fragment.checkActiveFleetMemberStatus();
                }

            }


        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetFragment onDetach...");

        super.onDetach();
        // Clearing the context stops the fragment from holding the activity after detaching.
        context = null;
    }


    /**
     * Repeats the active-member routing from onViewCreated using optJSONObject, so no
     * JSONException can arise. When the member is still not active it does nothing and the
     * invitation page stays on screen.
     */
    private void checkActiveFleetMemberStatus() {
        String carWashMembershipStatusActive = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("activeMember");
        Log.i("INFO", "Car Wash Active Fleet Member [" + carWashMembershipStatusActive + "]");

        if (carWashMembershipStatusActive.equals("Y")) {

            String carWashAttendantMode = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashAttendantMode");
            if (carWashAttendantMode.isEmpty()) {
                carWashAttendantMode = "N";
            }

            if (carWashAttendantMode.equals("Y")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
            }
        }

    }

}
