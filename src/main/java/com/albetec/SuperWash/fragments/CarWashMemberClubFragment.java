/*
 * Shows the car wash membership invitation screen, or sends the user elsewhere when it should not
 * be shown. When the view is created, a logged-out user is redirected to the account overview,
 * along with enough of this screen's arguments to come back after login. A member whose cached
 * content already says "purchased" is redirected to the summary. Otherwise the logo, invitation
 * text and colours are applied, Continue is disabled and fresh app content is requested. A
 * receiver registered between onStart and onStop waits for that refresh, then checkPurchasedStatus
 * either moves to the summary or re-enables Continue.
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

public class CarWashMemberClubFragment extends Fragment {

	FrameLayout frameLayout;
	/**
	 * Assigned in onViewCreated only after the login and purchase checks pass;
	 * checkPurchasedStatus re-enables it once refreshed content shows no purchase.
	 */
	Button continueButton;  
	/**
	 * Held from attach until onDetach clears it; Picasso uses it to load the logo.
	 */
	Context context;

	/**
	 * A new receiver is created in every onStart and unregistered in onStop, so it only listens
	 * while the fragment is started.
	 */
	BroadcastReceiver broadcastReceiver;
	
	/**
	 * Both onAttach overloads feed the same helper, because newer platform versions call the
	 * Context form and older ones call the Activity form.
	 */
	public void onAttach( Context context ) {
		super.onAttach( context );
		Log.i( "INFO", "Inside CarWashMemberClubFragment onAttach(Context)..." );
		onAttachToContext( context );				
	}

	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		Log.i( "INFO", "Inside CarWashMemberClubFragment onAttach(Activity)..." );
		onAttachToContext( activity );				
	}
	
	private void onAttachToContext( Context context ) {
		this.context = context;
	}

	public void onStart() {
		super.onStart();
		Log.i( "INFO", "Inside CarWashMemberClubFragment onStart..." );

		// Only the content-received action is matched here; the receiver filters further by the
		// source extra.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( "com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED" );
	
		broadcastReceiver = new CarWashMemberClubFragmentReceiver( this );
		getActivity().registerReceiver( broadcastReceiver, intentFilter );

	}
	
    public void onStop() {
        super.onStop();
		Log.i("INFO","Inside CarWashMemberClubFragment onStop...");

		// Unregister the broadcast receiver that was registered during onStart()
		getActivity().unregisterReceiver( broadcastReceiver );

    }	
	
	 /**
	  * Keeps a reference to the fragment that created it, so a matching broadcast can call that
	  * fragment's private status check.
	  */
	 public class CarWashMemberClubFragmentReceiver extends BroadcastReceiver {
		 
	    	private CarWashMemberClubFragment fragment = null;
	 
	    	public CarWashMemberClubFragmentReceiver( CarWashMemberClubFragment fragment ) {
	         this.fragment = fragment;
	    	}
	       	 
	    	@Override
	    	public void onReceive( Context context, Intent intent ) {
	    		
	    		Log.i( "", "CarWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]" );
	    		
	    		String action = intent.getAction();
	    		if ( action.equals( "com.albetec.SuperWash.WEB_SERVICE_APP_CONTENT_RECEIVED" ) ) {
	    			// The source extra distinguishes this screen's refresh request from content
	    			// fetched for other screens.
	    			String source = intent.getExtras().getString( "com.albetec.SuperWash.SOURCE" );
	    			// Only the source string passed to getAppContent in onViewCreated triggers the
	    			// status check; broadcasts with any other source are ignored.
	    			if ( source.equals( "com.albetec.SuperWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH" ) ) {
	    				fragment.checkPurchasedStatus();
	    			}
	    		}
	    	}
	    
	  	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		Log.i( "INFO", "Inside CarWashMemberClubFragment onCreate..." );
		
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		Log.i( "INFO", "Inside CarWashMemberClubFragment onCreateView..." );

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate( R.layout.fragment_car_wash_member_club, container, false );
	}

	public void onViewCreated( View view, Bundle savedInstanceState ) {
		Log.i( "INFO", "Inside CarWashMemberClubFragment onViewCreated..." );
		
		// Determine if the user is already logged in
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences( "com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// Defaults to false when the key was never written, so a fresh install is treated as
		// logged out.
		boolean isUserLoggedIn = sharedPreferences.getBoolean( "com.albetec.SuperWash.KEY_USER_LOGGED_IN", false );
		
		// These arguments describe the screen the user came from; they are forwarded so the login
		// flow can return here.
		String previousFragmentId = getArguments().getString( "FRAGMENT_ID" );
		String previousMenuItemTitle = getArguments().getString( "MENU_ITEM_TITLE" );
		boolean includeNavigationBackButton = getArguments().getBoolean( "INCLUDE_BACK_BUTTON" );

		// If not, display the account overview page instead so the user can log in
		if ( ! isUserLoggedIn ) {
			HashMap<String, String> options = new HashMap<String, String>();
			options.put( "com.albetec.SuperWash.KEY_PRE_LOGIN_FRAGMENT_ID",  previousFragmentId );
			options.put( "com.albetec.SuperWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE",  previousMenuItemTitle );
			// The options map holds only strings, so the back-button flag is encoded as "Y" or
			// "N".
			options.put( "com.albetec.SuperWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON",  ( includeNavigationBackButton ? "Y" : "N" ) );
			options.put( "com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits" );
			options.put( "com.albetec.SuperWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience." );
			options.put( "com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up" );
			options.put( "com.albetec.SuperWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates." );
			options.put( "com.albetec.SuperWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks." );
			((TabsActivity) getActivity()).displayFragment( "AccountOverview", "Welcome", includeNavigationBackButton, options );
			return;
		}
		
    	continueButton = ( Button ) view.findViewById( R.id.button_car_wash_member_club_continue );  

		// optString yields an empty string when the key is absent, so missing data counts as not
		// purchased rather than throwing.
		final String sPurchasedCarWashMembership = AppManager.getInstance().appContent.optJSONObject( "carwashmembership" ).optString( "purchased" );
		Log.i( "INFO", "Car Wash Membership Purchased [" + sPurchasedCarWashMembership + "]" );
		
    	// An existing member skips the invitation entirely, and nothing below, including the
    	// refresh request, runs.
    	if ( sPurchasedCarWashMembership.equals( "Y" ) ) {
    		((TabsActivity) getActivity()).displayFragment( "CarWashMemberClubSummary", "", false, null );
    		return;
    	}
    
    	// Continue stays disabled until the refresh broadcast reaches checkPurchasedStatus, so a
    	// stale "not purchased" value cannot start a plan purchase.
    	continueButton.setEnabled( false );
    	
    	((BaseActivity) getActivity()).getAppContent( "com.albetec.SuperWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH" );
    	    	
    	String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject( "carwashmembership" ).optString( "carWashLogoImageUrl" );
	    
		ImageView imageView = ( ImageView ) view.findViewById( R.id.img_car_wash_member_club_app_logo );
		// Picasso loads the image asynchronously and places it in the view when it arrives.
		Picasso.with( context ).load( carWashLogoImageUrl ).into( imageView );		
		
		String carWashMemberClubInvitationText = AppManager.getInstance().appContent.optJSONObject( "carwashmembership" ).optString( "carWashMemberClubInvitationText" );
		TextView titleText = (TextView) view.findViewById( R.id.text_car_wash_member_club_overview );
		titleText.setText( carWashMemberClubInvitationText );

		// The listener captures the purchased value read when the view was created, not the
		// refreshed one.
		continueButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Log.i( "INFO", "Pressed CONTINUE..." );

				// Play UI Sound Effect
				v.playSoundEffect( SoundEffectConstants.CLICK );
				
	    		if ( sPurchasedCarWashMembership.equals( "Y" ) ) {
	        		((TabsActivity) getActivity()).displayFragment( "CarWashMemberClubSummary", "", false, null );
	    		}
	    		else {
		
					HashMap<String, String> options = new HashMap<String, String>();
					// Tells the plan selection screen which screen opened it, with discounted
					// plans set to "N".
					options.put( "com.albetec.SuperWash.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub" );
					options.put( "com.albetec.SuperWash.KEY_DISCOUNTED_PLANS", "N" );
		
					((TabsActivity) getActivity()).displayFragment( "CarWashMemberClubSelectPlan", "", false, options );
	    		}
			}
		});		

		// Get the styles
		String sCarWashMembershipTextColor =  AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "carWashMembershipTextColor" );
		// As above, a missing style key yields an empty string, and the checks below then leave
		// the layout colours alone.
		String sCarWashMembershipButtonColor =  AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "carWashMembershipButtonColor" );

        // Get the widgets
		TextView textTitle = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_title );
		// Uses the same view id as titleText above, so this is the widget already holding the
		// invitation text.
		TextView textOverview = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_overview );
	        
        // Set the appropriate car wash membership section text color
		if ( ! sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf( "rgb" ) >= 0 ) {
			int intColor = AppManager.getInstance().getColorWithRGB( sCarWashMembershipTextColor );
			textTitle.setTextColor( intColor );
			textOverview.setTextColor( intColor );
		}
        
		// Set the appropriate car wash membership button color
		if ( ! sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf( "rgb" ) >= 0 ) {
			int intColor = AppManager.getInstance().getColorWithRGB( sCarWashMembershipButtonColor );
			// Create a programmatic Rounded Rectangle Shape Background for the Button
        	GradientDrawable shape = new GradientDrawable();
        	// 8 dp is converted to pixels so the corner rounding looks the same at every screen
        	// density.
        	shape.setCornerRadius( AppManager.getInstance().getPixelValueFromDpValue( 8 ) );
        	shape.setShape( GradientDrawable.RECTANGLE );
        	shape.setColor( intColor );
        	// Replacing the background with this shape removes the button's default background
        	// drawable.
        	continueButton.setBackground( shape );
		}		
				
	}
	
	@Override
	public void onDetach() {
		Log.i( "INFO", "Inside CarWashMemberClubFragment onDetach..." );
		super.onDetach();
		// Cleared after the superclass detaches so the fragment holds no reference to the departed
		// activity.
		context = null;
	}
	
	
    /**
     * Called from the receiver after the refresh. Reads the purchased flag again from the shared
     * app content: "Y" moves to the summary, and any other value, including an empty one, enables
     * Continue.
     */
    private void checkPurchasedStatus() {
    	
		String purchased = AppManager.getInstance().appContent.optJSONObject( "carwashmembership" ).optString( "purchased" );
		Log.i( "INFO", "Check Purchased Status... Purchased [" + purchased + "]" );
		
    	if ( purchased.equals( "Y" ) ) {
    		((TabsActivity) getActivity()).displayFragment( "CarWashMemberClubSummary", "", false, null );
    	}
    	else {
    		continueButton.setEnabled( true );
    	}
		
    }
	
}
