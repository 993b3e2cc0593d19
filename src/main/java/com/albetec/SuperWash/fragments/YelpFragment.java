/*
 * Shows a review screen with a Picasso-loaded, optionally blurred background, a toolbar title and
 * back arrow from the fragment arguments, and a continue message that hands control to a
 * YelpReviewManager. All setup happens in onViewCreated, which builds the manager from this
 * fragment and the context stored at attach time. The includeYelpReviewFilter style flag is read
 * when the continue message is tapped, not during setup. It picks between the manager's ratings
 * prompt and its review page.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;
import com.albetec.SuperWash.utilities.YelpReviewManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Yelp Fragment View
 */
public class YelpFragment extends Fragment {

    /**
     * Stored on attach and passed to the review manager in onViewCreated; onDetach sets it back to
     * null.
     */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside YelpFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both attach overloads store the host context, so it is set whichever overload the platform
     * version calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside YelpFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside YelpFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside YelpFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_yelp, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside YelpFragment onViewCreated...");

        try
        {
            // Retrieve return view background image through Picasso
            AppManager appManager = AppManager.getInstance();
            // getJSONObject and getString throw when styles or viewBackgroundImageUrl is missing.
            // The catch at the end then skips everything else, including the title, back arrow,
            // review manager and continue listener.
            JSONObject appStyles = appManager.appContent.getJSONObject("styles");
            String backgroundImageUrl = appStyles.getString("viewBackgroundImageUrl");
            // An off-screen Picasso target; only its drawable is used, copied into the frame
            // layout background.
            final ImageView imgBackground = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_yelp_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(imgBackground, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Get App Manager and retrieve app style for blur
                    AppManager appManager = AppManager.getInstance();
                    JSONObject appStyles = appManager.appContent.optJSONObject("styles");
                    String viewBackgroundImageBlur = appStyles.optString("viewBackgroundImageBlur");

                    // Blurs when the flag is missing or exactly Y; any other value keeps the sharp
                    // image.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y")))
                    {
                        Bitmap blurSource;
                        int blurSourceWidth;
                        int blurSourceHeight;

                        try
                        {
                            // Resize bitmap to one quarter of its original size
                            blurSource = ((BitmapDrawable)imgBackground.getDrawable()).getBitmap();
                            // Quarter-size blur then fourfold upscale: 800 by 600 becomes 200 by
                            // 150 and returns as 800 by 600. Odd sizes lose the truncated
                            // remainder; for example, 803 gives 200 and comes back as 800.
                            blurSourceWidth = (int)(blurSource.getWidth() * 0.25);
                            blurSourceHeight = (int)(blurSource.getHeight() * 0.25);
                            blurSource = Bitmap.createScaledBitmap(blurSource, blurSourceWidth, blurSourceHeight, false);

                            // Get blur bitmap result and then scale up by factor of four
                            // to restore original size of background image view
                            Bitmap blurredBitmap = appManager.blurImage(blurSource);
                            Bitmap scaledBlurredBitmap = Bitmap.createScaledBitmap(
                                    blurredBitmap,
                                    (int)(blurredBitmap.getWidth() * 4.0),
                                    (int)(blurredBitmap.getHeight() * 4.0),
                                    false);

                            // Set original image view equal to blurred view
                            imgBackground.setImageBitmap(scaledBlurredBitmap);

                            // Set the background image of the frame layout
                            frameLayout.setBackground(imgBackground.getDrawable());
                        }
                        catch (OutOfMemoryError outOfMemoryError)
                        {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");
                            // If an allocation fails, the Picasso drawable is still unblurred, so
                            // it becomes the background as is.
                            frameLayout.setBackground(imgBackground.getDrawable());
                        }
                    }
                    else
                    {
                        // Set the background image of the frame layout
                        frameLayout.setBackground(imgBackground.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set proper title in header
            TextView topToolbarTextView = (TextView)view.findViewById(R.id.top_toolbar_yelp_title);
            String yelpTitle = getArguments().getString("MENU_ITEM_TITLE");
            topToolbarTextView.setText(yelpTitle);

            // Set click handler for back arrow button if applicable
            ImageView backArrowImageView = (ImageView)view.findViewById(R.id.img_yelp_back_button);
            // A missing key reads as false, which hides the arrow. The listener is attached either
            // way and casts the host to TabsActivity.
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            backArrowImageView.setOnClickListener(new ImageView.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");

                    // Manually Play the Button Click Sound
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Display More Fragment (back)
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // Hide or Show Back Arrow Button
            if (includeBackButton)
            {
                backArrowImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                backArrowImageView.setVisibility(View.GONE);
            }

            // Create Yelp Review Manager
            final YelpReviewManager reviewManager = new YelpReviewManager(this, this.context);

            // Set click listener for Continue Button (Tap on action)
            TextView textYelpContinueMessage = (TextView)view.findViewById(R.id.text_yelp_continue_message);
            textYelpContinueMessage.setOnClickListener(new TextView.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Tapped on Yelp Continue Button!");

                    // Manually Play the Button Click Sound
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Perform Yelp Rating Prompt if applicable
                    AppManager appManager = AppManager.getInstance();
                    // The flag is read again on every tap, so the current app content decides the
                    // route. Only an exact Y shows the ratings prompt; anything else, including a
                    // missing key, goes straight to the review page.
                    String displayRatePrompt = appManager.appContent.optJSONObject("styles").optString("includeYelpReviewFilter");
                    if (displayRatePrompt.equals("Y"))
                    {
                        reviewManager.displayYelpRatingsPrompt();
                    }
                    else
                    {
                        reviewManager.displayYelpReviewPage();
                    }
                }
            });
        }
        catch (JSONException ex)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside YelpFragment onDetach...");
        super.onDetach();
        // Cleared after detach so the fragment no longer references its former host.
        this.context = null;
    }
}
