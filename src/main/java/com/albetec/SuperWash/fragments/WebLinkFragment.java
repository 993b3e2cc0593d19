/*
 * Shows a configured web address either inside an embedded WebView or, on tap, in an external
 * browser app, choosing between the two from the shared app content JSON held by AppManager.
 * onViewCreated does all the setup. In the in-app path it wires the back and forward buttons to
 * the WebView and calls refreshView after each navigation and each finished page load, so the
 * button colors and enabled states follow the WebView history. In the external path it loads a
 * background image with Picasso, optionally blurs it, and waits for a tap on the continue message
 * before firing a view intent. Both paths then set the toolbar title and back arrow from the
 * fragment arguments.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for Loading a Web Address
 */
public class WebLinkFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach; nothing else in this class reads it.
     */
    Context context;
    /**
     * These are fields because the click listeners and refreshView read them after onViewCreated
     * returns. They are assigned in both display modes but only drive navigation in the in-app
     * mode.
     */
    WebView webView;
    Button backButtonWebView;
    Button forwardButtonWebView;
    /**
     * Assigned only in the external-browser branch; the Picasso callback sets its background once
     * the image arrives.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside WebLinkFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads route to onAttachToContext, so the context is stored whichever one
     * the platform version calls. If both run, the second call stores the same host again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside WebLinkFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside WebLinkFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside WebLinkFragment onCreateView...");
        // The false flag keeps the view out of the container, because the fragment machinery adds
        // the returned view itself.
        View view = inflater.inflate(R.layout.fragment_web_link, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside WebLinkFragment onViewCreated...");

        try
        {
            TextView textContinueMessage = (TextView)view.findViewById(R.id.text_weblink_continue_message);
            RelativeLayout loadingOverlay = (RelativeLayout)view.findViewById(R.id.loading_overlay_weblink);

            // Get references to views
            webView = (WebView)view.findViewById(R.id.webview_weblink);
            backButtonWebView = (Button)view.findViewById(R.id.back_button_webview_weblink);
            forwardButtonWebView = (Button)view.findViewById(R.id.forward_button_webview_weblink);

            // Check whether we are loading in-app (WebView) or spawning a new App (Browser)
            String webLinkLaunchInternal = AppManager.getInstance().appContent.optJSONObject("styles").optString("webLinkLaunchInternal");
            // Only the exact value Y selects the embedded WebView. A missing key yields an empty
            // string from optString and, like N or a lowercase y, falls through to the
            // external-browser branch.
            if (!webLinkLaunchInternal.isEmpty() && webLinkLaunchInternal.equals("Y"))
            {
                textContinueMessage.setVisibility(View.GONE);
                // The overlay stays up until onPageFinished hides it, covering the WebView while
                // the first page loads.
                loadingOverlay.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                backButtonWebView.setVisibility(View.VISIBLE);
                forwardButtonWebView.setVisibility(View.VISIBLE);

                // Back and forward both call refreshView right after navigating, so the button
                // colors and enabled flags are recomputed for the new history position.
                backButtonWebView.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed BACK!");

                        // Manually Play the Button Click Sound
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        webView.goBack();
                        refreshView();
                    }
                });

                forwardButtonWebView.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed FORWARD!");

                        // Manually Play the Button Click Sound
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        webView.goForward();
                        refreshView();
                    }
                });

                // Get URL from App JSON and prepend "http://" if needed
                JSONObject webLinkObject = AppManager.getInstance().appContent.optJSONObject("weblink");
                String webLinkUrl = webLinkObject.optString("webLinkUrl");
                if (!webLinkUrl.startsWith("http"))
                {
                    webLinkUrl = "http://" + webLinkUrl;
                }

                // Load the web address into the WebView
                WebSettings webSettings = webView.getSettings();
                // JavaScript is enabled for the loaded pages, and the on-screen zoom controls are
                // hidden.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDisplayZoomControls(false);
                // With a WebViewClient set, link taps load inside this WebView instead of going to
                // a browser. Its onPageFinished hides the overlay and refreshes the buttons after
                // every page load, including pages reached through links.
                webView.setWebViewClient(new WebViewClient(){

                    @Override
                    public void onPageFinished(WebView view,String url) {
                        Log.i("INFO", "Web Page Finished Loading");
                        loadingOverlay.setVisibility(View.GONE);
                        refreshView();
                    }
                });

                webView.loadUrl(webLinkUrl);
            }
            else
            {
                // External mode shows only the continue message; the WebView and its navigation
                // buttons stay hidden and unused.
                textContinueMessage.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.GONE);
                backButtonWebView.setVisibility(View.GONE);
                forwardButtonWebView.setVisibility(View.GONE);

                // Retrieve return view background image through Picasso
                AppManager appManager = AppManager.getInstance();
                // Unlike the opt calls elsewhere, getJSONObject and getString throw JSONException
                // when a key is missing. That jumps to the catch at the end and skips the title
                // and back-arrow setup below.
                JSONObject appStyles = appManager.appContent.getJSONObject("styles");
                String backgroundImageUrl = appStyles.getString("viewBackgroundImageUrl");
                // This ImageView is never added to the layout; it only serves as a Picasso target
                // whose drawable is copied into the frame layout background.
                final ImageView imgBackground = new ImageView(view.getContext());
                frameLayout = (FrameLayout)view.findViewById(R.id.fragment_weblink_container);
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(imgBackground, new Callback() {

                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Get App Manager and retrieve app style for blur
                        AppManager appManager = AppManager.getInstance();
                        JSONObject appStyles = appManager.appContent.optJSONObject("styles");
                        String viewBackgroundImageBlur = appStyles.optString("viewBackgroundImageBlur");

                        // Blur runs when the setting is empty or exactly Y. A missing key
                        // therefore defaults to blurring, and only another value such as N keeps
                        // the sharp image.
                        if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y")))
                        {
                            Bitmap blurSource;
                            int blurSourceWidth;
                            int blurSourceHeight;

                            try
                            {
                                // Resize bitmap to one quarter of its original size
                                blurSource = ((BitmapDrawable)imgBackground.getDrawable()).getBitmap();
                                // Blurring a quarter-size copy and scaling it back by four reduces
                                // the work. A 1080 by 1920 bitmap becomes 270 by 480 and returns
                                // as 1080 by 1920; a width of 1081 truncates to 270 and comes back
                                // as 1080.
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
                                // If an allocation fails before setImageBitmap, the ImageView
                                // still holds the unblurred Picasso drawable, so that drawable is
                                // used as the background.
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
                        // On failure the frame layout keeps whatever background the layout file
                        // gives it.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                // Set click handler for continue button
                textContinueMessage.setOnClickListener(new TextView.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Tapped on Continue!");

                        // Manually Play the Button Click Sound
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // The browser opens only on this tap, never automatically when the
                        // fragment appears.
                        openWebAddressExternally();
                    }
                });
            }

            // Set proper title in header
            TextView topToolbarTextView = (TextView)view.findViewById(R.id.top_toolbar_weblink_title);
            // The title and back-button flag come from the arguments bundle supplied by whoever
            // creates this fragment.
            String weblinkTitle = getArguments().getString("MENU_ITEM_TITLE");
            topToolbarTextView.setText(weblinkTitle);

            // Set click handler for back arrow button if applicable
            ImageView backArrowImageView = (ImageView)view.findViewById(R.id.img_weblink_back_button);
            // A missing INCLUDE_BACK_BUTTON key reads as false, which hides the arrow.
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // The listener is attached even when the arrow is hidden. It casts the host to
            // TabsActivity to show the More screen, so this fragment must be hosted by that
            // activity.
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
        }
        catch (JSONException ex)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside WebLinkFragment onDetach...");
        super.onDetach();
        // Dropping the reference after detach stops the fragment from holding on to its old host.
        this.context = null;
    }

    /**
     * Open web address externally using Android Web Browser App
     */
    private void openWebAddressExternally()
    {
        // Open the web address
        Log.i("INFO", "Open Web Address...");
        // Reads the same weblink object and applies the same http prefix rule as the in-app path,
        // then hands the address to whichever app handles ACTION_VIEW for it.
        JSONObject webLinkObject = AppManager.getInstance().appContent.optJSONObject("weblink");
        String webLinkUrl = webLinkObject.optString("webLinkUrl");
        if (!webLinkUrl.startsWith("http"))
        {
            webLinkUrl = "http://" + webLinkUrl;
        }
        Log.i("INFO", "Open Browser to Web Address [" + webLinkUrl + "]");
        Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW);
        webBrowserIntent.setData(Uri.parse(webLinkUrl));
        startActivity(webBrowserIntent);
    }

    /**
     * Refresh the View for updated back and forward button status
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");
        // Active buttons get blue text and inactive ones grey. Color and enabled flag both come
        // from canGoBack and canGoForward, so the two never disagree.
        Integer activeButtonColor = Color.rgb(0, 122, 255);
        Integer inactiveButtonColor = Color.rgb(150, 150, 150);
        Integer backButtonColor = webView.canGoBack() ? activeButtonColor : inactiveButtonColor;
        Integer forwardButtonColor = webView.canGoForward() ? activeButtonColor : inactiveButtonColor;

        backButtonWebView.setTextColor(backButtonColor);
        forwardButtonWebView.setTextColor(forwardButtonColor);

        backButtonWebView.setEnabled(webView.canGoBack());
        forwardButtonWebView.setEnabled(webView.canGoForward());
    }
}
