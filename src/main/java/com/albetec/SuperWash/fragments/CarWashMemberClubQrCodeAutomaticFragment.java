/*
 * Shows the selected program's name and logo with entry animations, and offers a scan button that
 * opens the QR scan screen. The arguments map read in onViewCreated is passed on unchanged to
 * TabsActivity.displayFragment, so the scan screen gets the same keys this screen received. The
 * context stored on attach feeds Picasso and the animation loader and is cleared on detach.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.io.Serializable;
import java.util.HashMap;

public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {

    FrameLayout frameLayout;
    /**
     * Set by either onAttach overload and nulled in onDetach; it is only valid between those
     * calls.
     */
    Context context;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");
        onAttachToContext(context);

    }

    /**
     * Either overload may be the one the platform calls; both store the host as context.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");

        View layoutView = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false);

        return layoutView;

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");

        // Declared final so the click listener below can forward this same map to the scan screen.
        final HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedProgramName = (String) parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");

        // Relies on appContent holding a "carwashmembership" object; without it optJSONObject
        // returns null and the chained call fails.
        String appLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);

        Picasso.with(context).load(appLogoUrl).into(appLogoImageView);

        TextView titleTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);

        titleTextView.setText(selectedProgramName);

        Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);

        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed SCAN QR CODE...");

                // The next step swaps in the scan screen through the host, which must be a
                // TabsActivity for the cast to succeed.
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, parametersMap);

            }
        });

        // Animations load from context, so this must run while attached.
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        appLogoImageView.startAnimation(slideInTopFadeIn);
        thankYouTextView.startAnimation(slideInLeftFadeIn);
        // The thank-you text, title and instructions share one Animation instance, so they slide
        // in together from the left.
        titleTextView.startAnimation(slideInLeftFadeIn);
        instructionsTextView.startAnimation(slideInLeftFadeIn);
        scanQrCodeButton.startAnimation(slideInBottomFadeIn);

    }

    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");

        super.onStart();

    }

    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");

        super.onStop();

    }

    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");

        super.onDetach();

        // Dropped so the fragment holds no reference to the host after detaching.
        context = null;

    }

}
