/*
 * Shows the confirmation screen for an automatic wash order and leads to the QR code scanner. When
 * the view is created, it reads the order reference, program id and program name from the argument
 * map and writes them to shared preferences. It then loads a logo whose URL comes from the app
 * content JSON, shows the program name and starts the entry animations. The scan button passes the
 * same argument map to the scan screen, which clears the stored values after a successful
 * activation.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

import java.util.HashMap;

public class CarWashServicesQrCodeAutomaticFragment extends Fragment {
    /**
     * Set by either onAttach overload and set to null in onDetach, so it holds a usable context
     * only while attached, which covers onViewCreated and the animation loading there.
     */
    Context context;
    FrameLayout frameLayout;

    public CarWashServicesQrCodeAutomaticFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both overloads go through onAttachToContext; where the platform calls both, they store the
     * same host, so the field is set whichever one runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        // The arguments bundle must carry a HashMap under BUNDLE_PARAMETERS_MAP for the cast and
        // lookups to work, and a key absent from the map yields a null string.
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String orderReferenceId = parametersMap.get("com.albetec.SuperWash.KEY_ORDER_REFERENCE_ID");
        String selectedProgramId = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_ID");
        String selectedProgramName = parametersMap.get("com.albetec.SuperWash.KEY_SELECTED_PROGRAM_NAME");

        // Persisting the three values lets them outlive this screen's arguments; the scan screen
        // overwrites these same keys with empty strings once a wash is activated.
        SharedPreferences appPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
        appPreferencesEditor.putString("com.albetec.SuperWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", orderReferenceId);
        appPreferencesEditor.putString("com.albetec.SuperWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", selectedProgramId);
        appPreferencesEditor.putString("com.albetec.SuperWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", selectedProgramName);
        // commit writes synchronously, so the values are stored before onViewCreated returns and
        // before the user can tap through to the scanner.
        appPreferencesEditor.commit();

        // optString gives an empty string when carWashLogoImageUrl is absent from the
        // carwashservices object.
        String appLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        ImageView appLogo = view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(appLogoImageUrl).into(appLogo);

        TextView selectedProgram = view.findViewById(R.id.text_car_wash_services_program_name);
        selectedProgram.setText(selectedProgramName);

        Button buttonScanQrCode = view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        // The click hands the unchanged parameters map to the scan fragment, which reads the order
        // and program ids from it again when posting the purchase and when returning here.
        buttonScanQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        // Animations
        Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouText = view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView instructions = view.findViewById(R.id.text_car_wash_services_instructions);

        // Each view starts its own animation, and the three text views share the single
        // slideInLeft instance.
        appLogo.startAnimation(slideInTop);
        thankYouText.startAnimation(slideInLeft);
        selectedProgram.startAnimation(slideInLeft);
        instructions.startAnimation(slideInLeft);
        buttonScanQrCode.startAnimation(slideInBottom);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onDetach...");

        super.onDetach();

        // Dropping the reference after detaching keeps the fragment from holding on to its former
        // host.
        this.context = null;
    }

}
