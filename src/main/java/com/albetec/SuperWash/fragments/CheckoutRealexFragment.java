/*
 * Shows a checkout screen for the shared shopping cart held by AppManager. It lists the cart rows,
 * totals them, splits the total between the stored account balance and a card charge, and routes
 * the pay button to match. refreshView is the central step: it recomputes every amount field from
 * the cart and the balance, and the pay, referral and row buttons either read those fields or call
 * it again after changing state. When a card charge remains, the amounts are added to the bundle
 * map and a hosted payment page fragment takes over. When the balance covers everything, the order
 * is posted to a web service, the balance and loyalty data are refreshed, and the cart is cleared
 * here. Network calls go through the shared Volley queue and report back through alert dialogs
 * built on the attached context.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.BaseActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.ShoppingCartItem;
import com.albetec.SuperWash.utilities.ShoppingCartItemOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class uses the Realex payment service to process purchase transactions
 * from shopping carts.
 * 
 */
public class CheckoutRealexFragment extends Fragment {

	/**
	 * Host context, set on attach and cleared in onDetach; every AlertDialog and the row adapter
	 * are built from it.
	 */
	Context context;
	FrameLayout frameLayout;
	ListView listView;
	/**
	 * Rebuilt on each refreshView over AppManager's live cart list, so row buttons that edit that
	 * list show their effect on the next refresh.
	 */
	ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;
	TextView pickupLocationText;
	TextView informationMessage;
	TextView totalAmount;
	Button payButton;
	
	/**
	 * Balance parsed from the app content's "balance" section in refreshView; empty text counts as
	 * 0.
	 */
	double accountBalanceDollars;
	/**
	 * Balance left after this order, computed in refreshView; when it equals accountBalanceDollars
	 * no balance is applied, and both the pay flow and the total label branch on that comparison.
	 */
	double accountBalanceDollarsUpdated;
	/**
	 * Cart total in dollars, derived from a whole-penny sum in refreshView so it carries two
	 * decimal places of intended value.
	 */
	double shoppingCartTotalAmountDollars;
	/**
	 * Amount left for the card after the balance; refreshView leaves it either 0 or at least the
	 * minimum charge, and the pay button treats any value above 0 as needing card payment.
	 */
	double creditCardChargeAmountDollars;

	/**
	 * Set only after the server accepts a code in validateReferralCode; null means no code, sent
	 * as an empty string to the payment page, and a non-null value triggers
	 * processReferralCodePurchase after a balance-only purchase.
	 */
	String referralCodeValue = null;
	TextView referralCode;
	ImageView enterReferralCodeButton;
	
	/**
	 * This overload and the Activity overload below both store the host through onAttachToContext,
	 * so context is set whichever attach callback the platform delivers.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Log.i("INFO", "Inside CheckoutRealexFragment onAttach(Context)...");

		onAttachToContext(context);
	}
	
	/**
	 * Platform versions that predate onAttach(Context) deliver only this overload, so it stores
	 * the host as well.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.i("INFO", "Inside CheckoutRealexFragment onAttach(Activity)...");
		
		onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("INFO", "Inside CheckoutRealexFragment onCreate...");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CheckoutRealexFragment onCreateView...");

		// Inflated without attaching to the parent, because the fragment manager adds the returned
		// view itself.
		final View viewHierarchy = inflater.inflate(R.layout.fragment_checkout_realex, parent, false);

		return viewHierarchy;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CheckoutRealexFragment onViewCreated...");

		// Only the styles lookup just below can throw JSONException, and when it does every step
		// after it is skipped, including the click listeners and refreshView.
		try {
			
			String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
			
			final ImageView backgroundImage = new ImageView(view.getContext());
			
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_checkout_realex_container);
            
            // Picasso loads asynchronously into an ImageView that is never added to the layout; it
            // serves only as a holder for the drawable that becomes the container background once
            // the callback fires.
            Picasso
            .with(view.getContext())
            .load(backgroundImageUrl)
            .into(backgroundImage, new com.squareup.picasso.Callback() {
                   
                   @Override
                   public void onSuccess() {

                	   Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                	   // optJSONObject and optString give an empty string when the key is absent,
                	   // so a missing setting behaves like "Y".
                	   String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                	   
                		// Blur is applied when the setting is empty or exactly "Y"; any other
                		// value uses the loaded image as it is.
                		if(viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                     
                    		try {

                    	    	// Scale the image to be blurred 75% smaller to help with memory consumption.   
                    	    	Bitmap sourceBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

                    	    	// Blurring a quarter-size copy cuts the pixel count by sixteen; a
                    	    	// 1000x600 image becomes 250x150 before blurImage runs.
                    	    	int scaledWidth = (int) (sourceBitmap.getWidth() * 0.25);
                    	    	int scaledHeight = (int) (sourceBitmap.getHeight() * 0.25);

                    	    	Bitmap scaledSourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, false);

                    	    	// Apply the blur effect.
                    	    	Bitmap scaledBlurredBitmap = AppManager.getInstance().blurImage(scaledSourceBitmap);

                    	    	// Scale the blurred image back up to the original size.
                    	    	int blurredWidth = (int) (scaledBlurredBitmap.getWidth() * 4.0);
                    	    	// Scaling back by 4 restores the original size only when both
                    	    	// sides divide by 4; a 1001-pixel width becomes 250 and then 1000.
                    	    	int blurredHeight = (int) (scaledBlurredBitmap.getHeight() * 4.0);

                    	    	Bitmap newBlurredBitmap = Bitmap.createScaledBitmap(scaledBlurredBitmap, blurredWidth, blurredHeight, false);

                    	    	backgroundImage.setImageBitmap(newBlurredBitmap);
                    	    	
                    	    	// The ImageView now holds the blurred bitmap, so its drawable is
                    	    	// what the container shows.
                    	    	frameLayout.setBackground(backgroundImage.getDrawable());
                    	    	
                    		} catch(OutOfMemoryError e) {
                    			
                    			// On memory exhaustion the background falls back to whatever
                    			// drawable the ImageView holds at that moment, normally the
                    			// unblurred image.
                    			Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                    			
                    			frameLayout.setBackground(backgroundImage.getDrawable());
                    		}
                            
                		} else {

                			frameLayout.setBackground(backgroundImage.getDrawable());
                		}
                   }
                   
                   // A failed load leaves the container with its layout-defined background.
                   @Override
                   public void onError() {

                	   Log.i("INFO", "Failed to Load Background Image with Picasso...");
                   }
            });
            
			TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_checkout_title);
			// Arguments must include MENU_ITEM_TITLE, INCLUDE_BACK_BUTTON and
			// BUNDLE_PARAMETERS_MAP; a fragment created without arguments throws here.
			topToolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

			// This map carries checkout state between fragments, such as the requested pickup time
			// read in saveOrderDetails, and is handed back unchanged when the user goes back.
			final HashMap bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
			
			ImageView backButton = (ImageView) view.findViewById(R.id.img_checkout_back_button);

			backButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.i("INFO", "Pressed BACK");

					v.playSoundEffect(SoundEffectConstants.CLICK);

		        	// A missing flag yields an empty string and counts as pickup time enabled;
		        	// only the exact value "Y" sends the user back to the basket instead of the
		        	// pickup time screen.
		        	String pickupTimeDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("pickupTimeDisabled");
		    		boolean isPickupTimeDisabled = (pickupTimeDisabled != null && "Y".equals(pickupTimeDisabled)) ? true : false;
		    		
		    		if (isPickupTimeDisabled) {
		    			
		                ((TabsActivity)getActivity()).displayFragment("ShoppingCart", "My Basket", true, bundleParametersMap);	
		    		} else {
		    		
		    			((TabsActivity)getActivity()).displayFragment("PickupTime", "Set Pickup Time", true, bundleParametersMap);
		    		}
				}
			});
			
			backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

			RelativeLayout pickupLocationButton = (RelativeLayout) view.findViewById(R.id.button_pickup_location);
			pickupLocationText = (TextView) view.findViewById(R.id.text_pickup_location);

			// Captured as finals so the location listener can tell the ConfirmLocation screen how
			// to rebuild this one when it returns.
			final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
			
			pickupLocationButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View pickupClick) {

					Log.i("INFO", "Pressed PICKUP LOCATION");

					pickupClick.playSoundEffect(SoundEffectConstants.CLICK);

					HashMap parametersMap = new HashMap();
					// These three keys name this fragment, its title and its back button state as
					// "Y" or "N", which is what the location screen needs to navigate back here.
					parametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "CheckoutRealex");
					parametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
					parametersMap.put("com.albetec.SuperWash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");
					
					((TabsActivity)getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, parametersMap);
				}
			});
			
			informationMessage = (TextView) view.findViewById(R.id.text_checkout_information_message);
			
			referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
			
			// The referral code label and the icon beside it open the same entry dialog.
			referralCode.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View enterReferralCodeButton) {
	            	
	            	enterReferralCodeButton.playSoundEffect(SoundEffectConstants.CLICK);
	            	
	                enterReferralCodeButtonPressed();
	            }
	        });

			enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            // Tints the icon white whatever its source colors.
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
			
			enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View enterReferralCodeButton) {
	            	
	            	enterReferralCodeButton.playSoundEffect(SoundEffectConstants.CLICK);
	            	
	                enterReferralCodeButtonPressed();
	            }
	        });
			
			listView = (ListView) view.findViewById(R.id.listview_shopping_cart_items);

			totalAmount = (TextView) view.findViewById(R.id.text_checkout_total_amount);

			payButton = (Button) view.findViewById(R.id.button_pay);

			payButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View payClick) {

					Log.i("INFO", "Pressed PAY");

					payClick.playSoundEffect(SoundEffectConstants.CLICK);

					// The currency symbol is a plain prefix on every amount; a missing "app"
					// section makes optJSONObject return null and this line throw.
					final String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
					
					// Three outcomes follow from the amounts refreshView left: a card charge with
					// balance applied (explain, then pay), a card charge with no balance applied
					// (pay at once), and no card charge (the balance covers all and the order is
					// saved directly).
					if(creditCardChargeAmountDollars > 0) {
						
						if(accountBalanceDollars != accountBalanceDollarsUpdated) {
						
							// Example: balance 9.50, total 10.00 and minimum 1.00 leave an updated
							// balance of 0.50, so the dialog reports 9.00 applied and 1.00
							// remaining.
							double balanceApplied = accountBalanceDollars - accountBalanceDollarsUpdated;
							
				        	AlertDialog alertDialog = new AlertDialog.Builder(context).create();			 

				    		alertDialog.setTitle("Congratulations!"); 
				    		alertDialog.setMessage("We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", balanceApplied) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");

				    		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				    			
				    			public void onClick(DialogInterface dialog, int which) { 
	
				    				dialog.dismiss();

				    				// Proceed with credit card payment.
				    				executeCreditCardPayment();
				    			}
				    		}); 
	
				    		// Card payment starts only from this dialog's OK button.
				    		alertDialog.show();
						} else {
							
							executeCreditCardPayment();
						}
							
					} else {
						
			        	// Reached whenever creditCardChargeAmountDollars is 0, which refreshView
			        	// also produces for an empty cart, though the button is disabled then.
			        	AlertDialog alertDialog = new AlertDialog.Builder(context).create();			 

			    		alertDialog.setTitle("Congratulations!"); 
			    		alertDialog.setMessage("Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");

			    		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			    			
			    			public void onClick(DialogInterface dialog, int which) { 

			    				dialog.dismiss();
			    				
			    				// Saving the order, updating the balance and clearing the cart all
			    				// wait for OK.
			    				processSuccessfulPayment();
			    			}
			    		}); 

			    		alertDialog.show();						
					}
				}
			});

			// Computes the amounts and button state now, so the pay listener above has values to
			// read on the first press.
			refreshView();

		} catch (JSONException e) {

			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
		}
	}

	@Override
	public void onStart() {
		
		Log.i("INFO", "Inside CheckoutRealexFragment onStart...");
		
		super.onStart();

	}

	@Override
	public void onStop() {

		Log.i("INFO", "Inside CheckoutRealexFragment onStop...");
		
		super.onStop();
		
	}

	@Override
	public void onDetach() {

		Log.i("INFO", "Inside CheckoutRealexFragment onDetach...");

		super.onDetach();
		
	    // Releases the host reference so the fragment does not keep it after detach.
	    context = null;
	}

	/**
	 * Recomputes all display and amount state from AppManager's cart and app content. It runs at
	 * setup, after a referral code is accepted, after each row add or remove, and after a
	 * balance-only purchase, and it overwrites every amount field each time, so repeated calls
	 * with the same cart give the same result.
	 */
	private void refreshView() {
		
		Log.i("INFO", "Refresh View...");

		final String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

		// The information message is shown only for an empty cart.
		int informationMessageVisibility = View.VISIBLE;
		
		if(AppManager.getInstance().shoppingCartItems.isEmpty()) {

			informationMessageVisibility = View.VISIBLE;
		
		} else {
			
			informationMessageVisibility = View.GONE;
		}

		informationMessage.setVisibility(informationMessageVisibility);
		
		String favoriteLocationName = AppManager.getInstance().getFavoriteLocationName();
		// An empty favorite location name shows "[...]" in place of a name.
		String pickupLocationText = (favoriteLocationName.equals("")) ? "[...]" : favoriteLocationName;

		this.pickupLocationText.setText(pickupLocationText);

		// Saves the first visible row and its pixel offset so that replacing the adapter does not
		// jump the list back to the top; row 3 scrolled 40 px past the padding gives index 3 and
		// top -40.
		int index = listView.getFirstVisiblePosition();

		View view = listView.getChildAt(0);

		int top = (view == null) ? 0 : (view.getTop() - listView.getPaddingTop());

		// A new adapter over the same shared list picks up items added or removed since the last
		// refresh.
		shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(context, R.layout.list_row_shopping_cart_item, AppManager.getInstance().shoppingCartItems);

		listView.setAdapter(shoppingCartItemArrayAdapter);
		shoppingCartItemArrayAdapter.notifyDataSetChanged();

		listView.setSelectionFromTop(index, top);
		
		String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
		
		// Double.valueOf throws NumberFormatException on non-numeric text, and nothing in this
		// method catches it.
		accountBalanceDollars = balanceAmount.isEmpty() ? 0 : Double.valueOf(balanceAmount);

		// Summing whole pennies keeps floating-point error from building up across items.
		int subtotalAmountPennies = 0;
		
		for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {

			double itemAmount = Double.parseDouble(shoppingCartItem.getPrice());
				
			for(ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
				
				itemAmount = itemAmount + Double.parseDouble(optionValue.getPrice());
			}
			
			// Each item's unit price plus its option prices, times quantity, is rounded to pennies
			// once; quantity 3, price "1.10" and one option at "0.25" give 3 x 1.35 x 100 = 405
			// pennies, a total of 4.05.
			subtotalAmountPennies = subtotalAmountPennies + (int)Math.round((((double)shoppingCartItem.getItemQuantity() * itemAmount) * 100));
		}
		
		// Takes care of potential precision flaws in local float arithmetic.
		shoppingCartTotalAmountDollars = (subtotalAmountPennies / (double)100);
		
		// No card charge between 0 and this minimum is ever requested; smaller remainders are
		// raised to it below.
		double minimumChargeAmountDollars = AppManager.getInstance().getMinimumChargeAmount();
		
		// Zero or negative when the balance covers the whole total.
		creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
		
		// With a total of 10.00 and a minimum of 1.00: balance 3.00 gives a charge of 7.00 and a
		// new balance of 0; balance 9.50 gives a charge raised to 1.00 and a new balance of 0.50;
		// balance 12.00 gives no charge and a new balance of 2.00.
		if(creditCardChargeAmountDollars >= minimumChargeAmountDollars) {
			
			creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
			accountBalanceDollarsUpdated = 0;
			
		} else if (creditCardChargeAmountDollars < minimumChargeAmountDollars && creditCardChargeAmountDollars > 0) {
			
			// Charging the minimum instead of the smaller remainder means the balance pays only
			// the total minus the minimum, so part of it is kept.
			creditCardChargeAmountDollars = minimumChargeAmountDollars;
			accountBalanceDollarsUpdated = accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumChargeAmountDollars);
			
		} else {
			
			creditCardChargeAmountDollars = 0;
			// A remainder of exactly 0 also lands here when the minimum is above 0; balance 10.00
			// against total 10.00 leaves a new balance of 0.
			accountBalanceDollarsUpdated = accountBalanceDollars - shoppingCartTotalAmountDollars;
		}
		
		// With balance applied the label shows the total and the applied part, such as "$10.00
		// (Use $9.00 Balance)"; otherwise only the total appears.
		if(accountBalanceDollars != accountBalanceDollarsUpdated) {
		
			totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " (Use " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars - accountBalanceDollarsUpdated) + " Balance)");
		} else {
			
			totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
		}

		Log.i("INFO", "Account Balance [" + accountBalanceDollars + "], Account Balance Updated [" + accountBalanceDollarsUpdated + "], Order Total [" + shoppingCartTotalAmountDollars + "], Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

		// The label becomes "Buy Using Balance" only when the cart has items and nothing is left
		// for the card.
		String buttonText = "Select Payment Method";
		
		if (!AppManager.getInstance().shoppingCartItems.isEmpty() && creditCardChargeAmountDollars == 0) {
			
			buttonText = "Buy Using Balance";
		}
		
		Drawable payButtonBackground;
		
        // The two-argument getDrawable, which takes a theme, exists from Lollipop on; older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	
        	payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        	
        } else {
        	
        	payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }    
		
        // The enabled style replaces the disabled default only for a non-empty cart, matching
        // setEnabled below.
        if(!AppManager.getInstance().shoppingCartItems.isEmpty()) {
			
        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				
				payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
			} else {
				
				payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
			}
        }
				
        payButton.setText(buttonText);
		payButton.setEnabled(!AppManager.getInstance().shoppingCartItems.isEmpty());
		payButton.setBackground(payButtonBackground);
	}

    /**
     * Fired when the enter referral code button is pressed.
     */
    private void enterReferralCodeButtonPressed() {

    	// Only Done with non-blank text reaches validateReferralCode; the input is trimmed, so
    	// whitespace alone shows the missing-code alert instead.
    	Log.i("INFO", "Enter Referral Code Pressed");

    	getView().playSoundEffect(SoundEffectConstants.CLICK);
    	
    	final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

    	// Inflated with a null parent because the dialog supplies its own container.
    	final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
    	
    	alertDialog.setView(dialogView);
    	
		Button dialogCancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);

		dialogCancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View cancelClick) {

				Log.i("INFO", "Pressed Cancel");

				cancelClick.playSoundEffect(SoundEffectConstants.CLICK);
				
				alertDialog.dismiss();
			}
		});
		
		Button dialogDoneButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);

		dialogDoneButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View doneClick) {

		    	EditText inputReferralCode = (EditText) dialogView.findViewById(R.id.input_referral_code);
		    	
		    	String referralCode = inputReferralCode.getText().toString().trim();
		    	
				Log.i("INFO", "Pressed Done... Referral Code [" + referralCode +  "]");

				doneClick.playSoundEffect(SoundEffectConstants.CLICK);
				
				alertDialog.dismiss();
				
				// The dialog closes before validation, and the server's answer arrives later
				// through validateReferralCode's listeners.
				if(referralCode.isEmpty()) {

					displayMissingReferralCodeAlert();
				} else {
					
					validateReferralCode(referralCode);
				}
			}
		});

		alertDialog.show();	
    }
	
	/**
	 * Continue to the hosted payment page with the payment details.
	 */
	private void executeCreditCardPayment() {

		// The amounts are added to the arguments' map as two-decimal strings in the US locale, so
		// the decimal separator is always a dot whatever the device locale; the payment page
		// fragment reads them under these keys.
		Log.i("INFO", "Execute Credit Card Payment");
		
		HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		parametersMap.put("com.albetec.SuperWash.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
		parametersMap.put("com.albetec.SuperWash.KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS", String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
		parametersMap.put("com.albetec.SuperWash.KEY_ACCOUNT_BALANCE_DOLLARS", String.format(Locale.US, "%.2f", accountBalanceDollars));
		parametersMap.put("com.albetec.SuperWash.KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED", String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
		parametersMap.put("com.albetec.SuperWash.KEY_REFERRAL_CODE_VALUE", referralCodeValue != null ? referralCodeValue : "");
		
		((TabsActivity)getActivity()).displayFragment("CheckoutRealexHostedPaymentPage", "Payment Details", true, parametersMap);	
	}	

	/**
	 * Performed when the entire order was completely covered by balance such
	 * that no credit card payment was necessary.
	 */
	private void processSuccessfulPayment() {
		
		Log.i("INFO", "Process Successful Payment...");
		
		final String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
		
		// A 10-character uppercase hex string taken from a random UUID with its dashes removed; it
		// is made on the device and sent as the order id.
		final String orderReferenceId = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
		
		List<String> itemDescriptions = new ArrayList<String>();
		
		for(ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {

			List<String> optionValueTitles = new ArrayList<String>();
			for(ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
				
				optionValueTitles.add(optionValue.getTitle());
			}
			
			// Quantity 2 of "Shirt" with options "Starch" and "Fold" becomes "2 x Shirt (Starch,
			// Fold)"; an item without options gets no parentheses.
			String optionsDescription = optionValueTitles.isEmpty() ? "" : " (" + TextUtils.join(", ", optionValueTitles) + ")";
			
			String itemDescription = shoppingCartItem.getItemQuantity() + " x " + shoppingCartItem.getTitle() + optionsDescription;;
			itemDescriptions.add(itemDescription);
		}
		
		// Every "&" becomes "and", so "Wash & Fold" is sent as "Wash and Fold".
		String orderDescription = TextUtils.join(", ", itemDescriptions).replace("&", "and");

		int itemCount = AppManager.getInstance().shoppingCartItems.size();
    		
    	// saveOrderDetails reads the cart synchronously to build its request body, so it must run
    	// before the cart is cleared below; only its reply comes later.
    	saveOrderDetails(orderReferenceId, itemCount, orderDescription);
    	
    	// The balance update and the referral report are sent right away and do not wait for the
    	// save-order response.
    	if(accountBalanceDollars != accountBalanceDollarsUpdated) {
    	
    		// Account balance has been updated.
    		((BaseActivity) getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
    	}
    	
    	if(referralCodeValue != null) {
    	
    		processReferralCodePurchase(referralCodeValue);
    	}
    	
    	// Cause the loyalty points balance to be refreshed.
    	((BaseActivity)getActivity()).getAppContent("com.albetec.SuperWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");
    	
		// Clear the shopping cart so it will be empty the next time the 
		// customer makes a purchase.
		AppManager.getInstance().shoppingCartItems.clear();

		// Refresh the view so it is updated to reflect the emptied shopping 
		// cart.
		refreshView();
	}
	
	/**
	 * Display an alert to notify the customer that the order has been completed.
	 *
	 * @param orderReferenceId A reference ID used to identify the order.
	 */
	private void displayOrderCompleteAlert(final String orderReferenceId) {
		
		// Reached only from a save-order response whose error flag is false.
		Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
		
    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();			 

		alertDialog.setTitle("Order Complete!"); 
		alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) { 

				dialog.dismiss();

			    ((TabsActivity)getActivity()).displayFragment("Menu", "Menu", false, null);
			}
		}); 
		
		alertDialog.show();		
	}

	/**
	 * Display an error message related to charge processing.
	 *
	 * @param errorMessage A description of the error.
	 */
	private void displayChargeProcessingError(final String errorMessage) {
		
		// Used for server-reported errors and for transport or parse failures when saving the
		// order; by then processSuccessfulPayment has already cleared the cart.
		Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
		
    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();			 

		alertDialog.setTitle("Error"); 
		alertDialog.setMessage(errorMessage);

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) { 

				dialog.dismiss();
			}
		});	 
		
		alertDialog.show();	
	}
	
	/**
	 * Displays a message to the customer explaining that a referral code error
	 * occurred.
	 * 
	 * @param errorMessage A description of the error.
	 */
	private void displayReferralCodeErrorAlert(final String errorMessage) {
		
		// Shows either the server's own message or a generic connection message from
		// validateReferralCode.
		Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");
		
    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();			 

		alertDialog.setTitle("Error");
		alertDialog.setMessage(errorMessage);

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) { 

				dialog.dismiss();
			}
		}); 
		
		alertDialog.show();		
	}
	
	/**
	 * Displays a message to notify the customer that a referral code must be
	 * entered.
	 */
	private void displayMissingReferralCodeAlert() {

		// Shown when Done is pressed with an empty or all-whitespace code.
		Log.i("INFO", "Display Missing Referral Code Alert");
		
    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();			 

		alertDialog.setTitle("Oops!"); 
		alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) { 

				dialog.dismiss();
			}
		}); 
		
		alertDialog.show();		
	}

	/**
	 * Save the order details remotely.
	 *
	 * @param orderReferenceId A reference ID used to identify the order.
	 * @param itemCount The number of order items.
	 * @param orderDescription A description of the order items.
	 */
	private void saveOrderDetails(final String orderReferenceId, final int itemCount, final String orderDescription) {
		
		// Email and location come from shared preferences and are sent as empty strings if never
		// stored.
		Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
		String selectedLocationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
		
		// Every value is a string; Volley's JsonObjectRequest sends a POST when given a non-null
		// body, so this map travels as one JSON object.
		Map postParameters = new HashMap();

		postParameters.put("appid", "YOUR_APP_ID");
		postParameters.put("email", emailAddress);
		postParameters.put("orderid", orderReferenceId);
		postParameters.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
		postParameters.put("orderamount", String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
		postParameters.put("itemcount", String.valueOf(itemCount));
		postParameters.put("description", orderDescription);
		postParameters.put("locationid", selectedLocationId);

		// The requested pickup time comes from the bundle map and is sent as an empty string when
		// absent.
		String pickupTimeUtc = "";
		HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		if (parametersMap.get("com.albetec.SuperWash.KEY_REQUESTED_PICKUP_TIME_UTC") != null) {

			pickupTimeUtc = (String) parametersMap.get("com.albetec.SuperWash.KEY_REQUESTED_PICKUP_TIME_UTC");
		}
		postParameters.put("pickuptimeutc", pickupTimeUtc);
		
		// Each cart entry becomes one JSON object of string fields; the array is serialized and
		// nested under "orderitems", so the server receives it as text inside the outer object.
		JSONArray orderItemsArray = new JSONArray();
		for(ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {

			Map orderItemMap = new HashMap();
			orderItemMap.put("itemimageurl", shoppingCartItem.getImageUrl());
			orderItemMap.put("itemquantity", String.valueOf(shoppingCartItem.getItemQuantity()));
			orderItemMap.put("itemtitle", shoppingCartItem.getTitle());
			orderItemMap.put("itemcomments", shoppingCartItem.getComments());

			List<String> optionValueTitles = new ArrayList<String>();
			for(ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
				
				optionValueTitles.add(optionValue.getTitle());
			}
			
			orderItemMap.put("itemoptions", TextUtils.join(", ", optionValueTitles));

			JSONObject orderItemObject = new JSONObject(orderItemMap);
			
			orderItemsArray.put(orderItemObject);
		}
		
		postParameters.put("orderitems", orderItemsArray.toString());
		
		Listener<JSONObject> successListener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject responseObject) {

					Log.i("INFO", "Web Service Response (Save Order Details) = [" + responseObject.toString() + "]");
					
					try {
														
						// getBoolean throws JSONException when "error" is missing or not a
						// boolean, which leads to the generic message below with the order id.
						boolean error = responseObject.getBoolean("error");
						
						if(error) {

							String errorMessage = responseObject.getString("errorMessage");
							
							displayChargeProcessingError(errorMessage);
							
						} else {

							// Only a response with error false shows the completion alert.
							displayOrderCompleteAlert(orderReferenceId);							
						}

					} catch (JSONException e) {

						Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + e.getMessage() +"]");
						
						String errorMessage = "An unexpected error occurred when processing your payment. Please contact us at support@orders-service.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
						
						displayChargeProcessingError(errorMessage);
					}
				}
		    };

		// Network failures and error responses land here, with the order id included so the order
		// can be traced.
		Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					
					Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
					
					String errorMessage = "An unexpected error occurred when processing your payment. Please contact our support to resolve this issue and mention order reference ID " + orderReferenceId + ".";
					
					displayChargeProcessingError(errorMessage);
				}
		    };
		    
		JsonObjectRequest objectRequest = new JsonObjectRequest("https://www.orders-service.example/ws/mobile/saveorderdetails.php", new JSONObject(postParameters), successListener, errorListener);
		// Caching is off so each call reaches the server.
		objectRequest.setShouldCache(false);
		
		AppManager.getInstance().httpRequestQueue.add(objectRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [https://www.orders-service.example/ws/mobile/saveorderdetails.php], Post Parameters [" + postParameters.toString() +"]");
	}
	
	/**
	 * Validate that the specified referral code exists and is valid.
	 * 
	 * @param referralCode The referral code to be validated.
	 */
	private void validateReferralCode(final String referralCode) {

		// A null request body below makes Volley send a GET, so the email and code travel only in
		// the encoded query string.
		Log.i("INFO", "Validate Referral Code [" + referralCode + "]");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
		
		// Query values are encoded so that characters such as '&' or '+' reach the server intact.
		String webServiceUrl = "https://www.orders-service.example/ws/mobile/validatereferralcode.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCode);
		
		// Only an error value of false stores the code and reruns refreshView; every other outcome
		// shows an alert and leaves referralCodeValue as it was.
		Listener<JSONObject> successListener = new Listener<JSONObject>() {
			
	        @Override
	        public void onResponse(JSONObject responseObject) {
	        	
	        	Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + responseObject.toString() + "]");

				try {
					
					boolean error = responseObject.getBoolean("error");
					
					if(error) {
						
						String errorMessage = responseObject.getString("errorMessage");
						
						displayReferralCodeErrorAlert(errorMessage);
							
					} else {
						
						// Stored as entered after trimming, not as any value the server returns.
						referralCodeValue = referralCode;
						
						refreshView();
					}
					
				} catch (JSONException e) {
					
					Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
					
					String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";

					displayReferralCodeErrorAlert(errorMessage);
				}
	        }
	    };

	    Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
				Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
				
				String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";

				displayReferralCodeErrorAlert(errorMessage);
			}
	    };
	    
		JsonObjectRequest objectRequest = new JsonObjectRequest(webServiceUrl, null, successListener, errorListener);
		// Caching is off so each validation reaches the server.
		objectRequest.setShouldCache(false);
		
		AppManager.getInstance().httpRequestQueue.add(objectRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
	}

	/**
	 * Report a purchase made with a referral code.
	 * 
	 * @param referralCode The referral code used in this purchase.
	 */
	private void processReferralCodePurchase(final String referralCode) {

		// Fire-and-forget: both listeners below only log, so a failed report is neither shown to
		// the user nor retried.
		Log.i("INFO", "Process Referral Code Purchase [" + referralCode + "]");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String locationId = sharedPreferences.getString("com.albetec.SuperWash.KEY_LOCATION_ID", "");
		String emailAddress = sharedPreferences.getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", "");
		
		// Query values are encoded so that characters such as '&' or '+' reach the server intact.
		String webServiceUrl = "https://www.orders-service.example/ws/mobile/processreferralcodepurchase.php?appid=YOUR_APP_ID&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCode);
		
		Listener<JSONObject> successListener = new Listener<JSONObject>() {
			
	        @Override
	        public void onResponse(JSONObject responseObject) {
	        	
	        	Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + responseObject.toString() + "]");

			}
	    };

	    Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
				Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)... Error Message [" + error.getMessage() + "]");
			}
	    };

		JsonObjectRequest objectRequest = new JsonObjectRequest(webServiceUrl, null, successListener, errorListener);
		objectRequest.setShouldCache(false);
		
		AppManager.getInstance().httpRequestQueue.add(objectRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
	}
	
	/**
	 * Binds each cart entry to a row layout. Its buttons edit AppManager's shared cart list and
	 * call the enclosing fragment's refreshView, which needs this to be an inner class with access
	 * to the fragment.
	 */
	public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {

		/**
		 * Kept alongside ArrayAdapter's own fields for the inflater and Picasso calls in getView.
		 */
		private final Context context;
		private final int resourceId;
		private final List<ShoppingCartItem> values;

		public ShoppingCartItemArrayAdapter(Context context, int resourceId, List<ShoppingCartItem> values) {
			
			super(context, resourceId, values);
			
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Each call inflates a fresh row and does not reuse convertView.
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final View viewHierarchy = layoutInflater.inflate(resourceId, parent, false);

			final ShoppingCartItem shoppingCartItem = values.get(position);
			
			TextView titleText = (TextView) viewHierarchy.findViewById(R.id.text_shopping_cart_item_title);
			titleText.setText(shoppingCartItem.getTitle());

			final ImageView shoppingCartItemImage = (ImageView) viewHierarchy.findViewById(R.id.img_shopping_cart_item_icon);
			shoppingCartItemImage.setScaleType(ScaleType.CENTER_CROP);

			// Rounds the item image's corners by 5 dp without making it oval.
			Transformation rounderCornerTransformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(5f)
                .oval(false)
                .build();
			
			Picasso.with(context)
	        .load(shoppingCartItem.getImageUrl())
	        .transform(rounderCornerTransformation)
	        .into(shoppingCartItemImage);
			
			TextView priceText = (TextView) viewHierarchy.findViewById(R.id.text_shopping_cart_item_price);

			String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
			
			// The row total excludes option prices; quantity 2 at "3.50" shows "$7.00 (2 x
			// $3.50)", while quantity 1 shows the stored price text as is.
			String totalItemPriceText = String.format(Locale.US, "%.2f", (double)shoppingCartItem.getItemQuantity() * Double.valueOf(shoppingCartItem.getPrice()));
			
	        priceText.setText((shoppingCartItem.getItemQuantity() > 1) ? currencySymbol + totalItemPriceText + " (" + shoppingCartItem.getItemQuantity() + " x " + currencySymbol + shoppingCartItem.getPrice() + ")" : currencySymbol + shoppingCartItem.getPrice());
			// A price of zero hides the label entirely.
			priceText.setVisibility(Double.valueOf(shoppingCartItem.getPrice()) > 0.0 ? View.VISIBLE : View.GONE);
			
			TextView optionsText = (TextView) viewHierarchy.findViewById(R.id.text_shopping_cart_item_options);

			List<String> optionTexts = new ArrayList<String>();
			for(ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
				
				Log.i("INFO", "Option Value Title [" + optionValue.getTitle() + "]");
				
				// Each option is listed as a bullet line such as "• Starch - $0.25", using the
				// stored price text.
				optionTexts.add("\u2022 " + optionValue.getTitle() + " - " + currencySymbol + optionValue.getPrice());
			}
			
			if(optionTexts.isEmpty()) {
				
				optionsText.setVisibility(View.GONE);
			} else {
			
				optionsText.setVisibility(View.VISIBLE);
				optionsText.setText(TextUtils.join("\n", optionTexts));
			}
			
			TextView commentsText = (TextView) viewHierarchy.findViewById(R.id.text_shopping_cart_item_comments);
			commentsText.setText(shoppingCartItem.getComments());
			// Comments must be non-null, since isEmpty is called on them.
			commentsText.setVisibility(shoppingCartItem.getComments().isEmpty() ? View.GONE : View.VISIBLE);

			RelativeLayout incrementButton = (RelativeLayout) viewHierarchy.findViewById(R.id.button_increment_quantity);
			ImageView incrementImage = (ImageView) viewHierarchy.findViewById(R.id.img_increment_quantity);
            incrementImage.setColorFilter(Color.rgb(255, 255, 255));

			incrementButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View incrementClick) {
					
					Log.i("INFO", "Pressed ADD Quantity!");

					incrementClick.playSoundEffect(SoundEffectConstants.CLICK);

					// Builds a copy of the item from new String copies of its fields and its
					// option values, so the new entry shares no objects with the original.
					ArrayList<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = new ArrayList<ShoppingCartItemOptionValue>();
					for(ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
						
						shoppingCartItemOptionValues.add(new ShoppingCartItemOptionValue(new String(optionValue.getTitle()), new String(optionValue.getPrice())));
					}
					
					ShoppingCartItem newShoppingCartItem = new ShoppingCartItem(new String(shoppingCartItem.getImageUrl()), new String(shoppingCartItem.getTitle()), new String(shoppingCartItem.getDescription()), new String(shoppingCartItem.getPrice()), new String(shoppingCartItem.getComments()), shoppingCartItemOptionValues);
					
					// The copy is appended as a separate entry, and refreshView then rebuilds the
					// adapter and totals.
					AppManager.getInstance().shoppingCartItems.add(newShoppingCartItem);

					refreshView();
				}	
			});

			RelativeLayout decrementButton = (RelativeLayout) viewHierarchy.findViewById(R.id.button_decrement_quantity);
			ImageView decrementImage = (ImageView) viewHierarchy.findViewById(R.id.img_decrement_quantity);
            decrementImage.setColorFilter(Color.rgb(255, 255, 255));

			decrementButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View decrementClick) {
					
					Log.i("INFO", "Pressed REMOVE Quantity!");

					decrementClick.playSoundEffect(SoundEffectConstants.CLICK);

					// List.remove(Object) removes the first element equal to this item, and
					// refreshView recomputes the totals.
					AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);

					refreshView();
				}	
			});
			
			// Size the item image once the row has been laid out and its width is known.
			viewHierarchy.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {

					// Runs once the row has a measured width; the image becomes a square a quarter
					// of that width, so a 1080 px row gives a 270 px image.
					if(shoppingCartItemImage.getVisibility() == View.VISIBLE) {
				
						int newDimension = (int) (viewHierarchy.getWidth() * 0.25d);
			
						Log.i("INFO", "Setting Image Dimensions... Width [" + newDimension + "], Height [" + newDimension + "]... Parent Width [" + viewHierarchy.getWidth() + "], Height [" + viewHierarchy.getHeight() + "]");
			
						shoppingCartItemImage.getLayoutParams().width = newDimension;
						shoppingCartItemImage.getLayoutParams().height = newDimension;	
					}
					
					// Removed after the first pass so later layout passes do not resize the image
					// again.
					viewHierarchy.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
			
			return viewHierarchy;
		}
	} 
}
