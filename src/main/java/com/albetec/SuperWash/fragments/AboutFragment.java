/*
 * Shows the About screen inside TabsActivity. Once the layout is inflated, onViewCreated reads the
 * shared AppManager appContent JSON to fill in a title, a body and an image. It also loads a
 * background image, optionally blurs it, and sets it on the container. Fragment arguments supply
 * the toolbar title and whether a back button shows, and the back button asks the host
 * TabsActivity to switch to the More fragment. The host context is kept from attach until detach
 * and is used for one of the image loads, so appContent must already be populated before the view
 * is created.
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

import org.json.JSONException;

public class AboutFragment extends Fragment {

    //---------------
    // Instance Vars
    //---------------
    Context context;
    /**
     * Assigned before the background load starts, so the asynchronous Picasso callback, which runs
     * later, can apply the decoded image to this container.
     */
    FrameLayout frameLayout;

    //--------------------
    // Overridden Methods
    //--------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AboutFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * On newer platforms the framework's onAttach(Context) also calls this overload for an
     * activity host, so the context may be stored twice; each call just overwrites the same
     * reference.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside AboutFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context newContext) {
        this.context = newContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AboutFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AboutFragment onCreateView...");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AboutFragment onViewCreated...");
        // Set up the about view
        try {
            // Set up the view's background image
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it only receives the decoded image so
            // the callback can reuse its drawable as the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_about_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    // Log the Success
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Check if Background Blur is specified
                    String backgroundImageViewBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if (!backgroundImageViewBlur.isEmpty() && (backgroundImageViewBlur.isEmpty() || !backgroundImageViewBlur.equals("Y"))) {
                        // Set the View Background Image without Blur
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } else {
                        // The bitmap is shrunk to a quarter per side, blurred, then enlarged four
                        // times. A 1000x600 image is blurred at 250x150 and comes back at
                        // 1000x600, while truncation can drop a few pixels, so a width of 1001
                        // becomes 250 and then 1000.
                        try {
                            // Get the Original Bitmap
                            Bitmap originalBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

                            // Scale the Original Bitmap
                            int scaledBitmapWidth = (int)((double)originalBitmap.getWidth() * 0.25d);
                            int scaledBitmapHeight = (int)((double)originalBitmap.getHeight() * 0.25d);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledBitmapWidth, scaledBitmapHeight, false);

                            // Blur the Scaled Bitmap
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);

                            // Scale the blurred bitmap back up
                            int finalBitmapWidth = (int)((double)blurredBitmap.getWidth() * 4.0d);
                            int finalBitmapHeight = (int)((double)blurredBitmap.getHeight() * 4.0d);
                            Bitmap finalBitmap = Bitmap.createScaledBitmap(blurredBitmap, finalBitmapWidth, finalBitmapHeight, false);
                            // The drawable is replaced only after both scalings and the blur
                            // succeed, so an OutOfMemoryError in any of them leaves the original
                            // decoded drawable in place, and the catch block then uses that as the
                            // background.
                            backgroundImage.setImageBitmap(finalBitmap);

                            // Set the View Background Image
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            // Log the OutOfMemoryError
                            String errorMessage = "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]";
                            Log.e("ERROR", errorMessage);

                            // Set the regular background image drawable
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                // A failed load only logs, so the container keeps its existing background.
                @Override
                public void onError() {
                    // Log the Failure
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set the toolbar title
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_about_title);
            toolbarTitle.setText(menuItemTitle);

            // Set up the back button
            ImageView backButton = (ImageView)view.findViewById(R.id.img_about_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns to the More screen with no back button and no parameter map;
                    // getActivity() must be a TabsActivity or the cast fails.
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // Determine if the back button is visible
            boolean isBackButtonVisible = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // getBoolean returns false when the argument is absent, so the back button stays
            // hidden unless the caller asks for it.
            backButton.setVisibility((isBackButtonVisible ? View.VISIBLE : View.GONE));

            // Load the about image
            String imageUrl = AppManager.getInstance().appContent.getJSONObject("about").getString("imageUrl");
            ImageView image = (ImageView)view.findViewById(R.id.img_about_image);
            // Uses the context field stored in onAttach rather than the view's context; it is
            // non-null here because onViewCreated runs between attach and detach.
            Picasso.with(context).load(imageUrl).into(image);

            // Load the about title
            String title = AppManager.getInstance().appContent.getJSONObject("about").getString("title");
            TextView aboutTitle = (TextView)view.findViewById(R.id.text_about_title);
            aboutTitle.setText(title);

            // Load the about body
            String body = AppManager.getInstance().appContent.getJSONObject("about").getString("body");
            TextView aboutContent = (TextView)view.findViewById(R.id.text_about_body);
            aboutContent.setText(body);
        } catch (JSONException jsonException) {
            // Log the json exception message
            String errorMessage = "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]";
            // Any JSONException from a missing styles or about object or field lands here and
            // skips every setup step after the failing getter. For example, a missing
            // viewBackgroundImageUrl leaves the toolbar title, back button and about text unset.
            Log.e("ERROR", errorMessage);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AboutFragment onDetach...");
        super.onDetach();
        // Cleared after detaching so the fragment no longer holds the host once it is gone.
        this.context = null;
    }
}
