/*
 * Lists the referrals the user has completed, fetched from a web service. onViewCreated wires the
 * back button, finds the list and message views, and calls getReferralHistory. That method shows a
 * loading message and queues a Volley GET keyed by the stored email address. On success the
 * response is kept in jsonReferralHistory, and refreshHistory turns each element into a
 * ReferralHistoryItem, binds them through ReferralHistoryItemArrayAdapter, and shows an
 * empty-state message when there are none. Both callbacks return early once onDetach has cleared
 * context.
 */
package com.albetec.SuperWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.albetec.SuperWash.R;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReferralHistoryFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach; the request callbacks treat null as "fragment gone"
     * and stop.
     */
    Context context;
    FrameLayout frameLayout;
    ListView listView;
    TextView infoMessage;
    /**
     * Assigned only by the success callback, just before refreshHistory reads it.
     */
    JSONArray jsonReferralHistory;
    /**
     * Reused across refreshes; refreshHistory clears it before refilling so rows are not
     * duplicated.
     */
    ArrayList<ReferralHistoryItem> referrals=new ArrayList<ReferralHistoryItem>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ReferralHistoryFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReferralHistoryFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ReferralHistoryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralHistoryFragment onCreateView...");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_referral_history, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralHistoryFragment onViewCreated...");

        // Handle back button...
        ImageView imgReferralHistoryBackButton = (ImageView) view.findViewById(R.id.img_referral_history_back_button);
        imgReferralHistoryBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) ReferralHistoryFragment.this.getActivity()).displayFragment("ReferralCode", "Referrals", false, null);
            }
        });

        // Both views must be found before getReferralHistory runs, because it toggles their
        // visibility right away.
        listView = (ListView) view.findViewById(R.id.listview_referral_history);

        infoMessage = (TextView) view.findViewById(R.id.text_referral_history_info_message);

        // Gather referral history...
        getReferralHistory();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ReferralHistoryFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Needs jsonReferralHistory to be set, so it is called only from the success handler. Missing
     * fields become empty strings, and a new adapter is bound to the same list on each call.
     */
    private void refreshHistory() {
        Log.i("INFO", "Refresh History");
        referrals.clear();
        for (int i = 0; i < jsonReferralHistory.length(); i++) {
            JSONObject jsonReferralHistoryItem = jsonReferralHistory.optJSONObject(i);
            String firstName = jsonReferralHistoryItem.optString("firstName");
            String emailAddress = jsonReferralHistoryItem.optString("emailAddress");
            String createDateTimeUTC = jsonReferralHistoryItem.optString("createDateTimeUTC");
            ReferralHistoryItem referralHistoryItem = new ReferralHistoryItem(firstName, emailAddress, createDateTimeUTC);
            referrals.add(referralHistoryItem);
        }
        ReferralHistoryItemArrayAdapter adapter = new ReferralHistoryItemArrayAdapter(context, R.layout.list_row_referral_history_item, referrals);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // An empty response array hides the list, which the success handler had just made visible,
        // and shows the empty-state text instead.
        if (referrals.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Completed\nReferrals Yet");
        }
    }

    /**
     * Starts in the loading state (list hidden, message shown) and replaces it only when a
     * callback arrives.
     */
    private void getReferralHistory() {

        Log.i("INFO", "Get Referral History");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Uri.encode escapes characters such as "@" and "+" in the stored email; with no stored
        // email the parameter is sent empty.
        String getReferralHistoryUrl = "https://www.referrals.example/ws/mobile/getreferralhistory.php?appid=YOUR_APP_ID&email=" + Uri.encode(AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", ""));
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, getReferralHistoryUrl, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Referral History) = [" + response.toString() + "]");
                if (context == null) {
                    return;
                }
                // Display list view...
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                jsonReferralHistory = response;
                refreshHistory();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Referral History)... Error Message [" + error.getMessage() + "]");
                if (context == null) {
                    return;
                }
                // The list stays hidden from the loading state; only the message text changes.
                infoMessage.setText("Unable to Load\nReferral History");
            }
        });
        // Disable caching for this request...
        jsonArrayRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + getReferralHistoryUrl + "]");
    }

    /**
     * Plain value holder for one row. createDateTimeUTC keeps the raw string, which the adapter
     * parses as epoch milliseconds.
     */
    public class ReferralHistoryItem {

        private String firstName;
        private String emailAddress;
        private String createDateTimeUTC;

        public ReferralHistoryItem(String firstName, String emailAddress, String createDateTimeUTC) {
            this.firstName = firstName;
            this.emailAddress = emailAddress;
            this.createDateTimeUTC = createDateTimeUTC;
        }

        public String getFirstName() {
            return this.firstName;
        }

        public String getEmailAddress() {
            return this.emailAddress;
        }

        public String getCreateDateTimeUTC() {
            return this.createDateTimeUTC;
        }
    }

    public class ReferralHistoryItemArrayAdapter extends ArrayAdapter<ReferralHistoryItem> {

        private final Context context;
        private final List<ReferralHistoryItem> values;
        private final int resourceId;

        public ReferralHistoryItemArrayAdapter(Context context, int resourceId, List<ReferralHistoryItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a new row on each call and fills its three text views from the item at that
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View inflatedView = inflater.inflate(resourceId, parent, false);
            ReferralHistoryItem item = values.get(position);
            TextView textView = (TextView) inflatedView.findViewById(R.id.text_referral_history_first_name);
            textView.setText(item.getFirstName());
            textView = (TextView) inflatedView.findViewById(R.id.text_referral_history_email_address);
            textView.setText(item.getEmailAddress());
            textView = (TextView) inflatedView.findViewById(R.id.text_referral_history_date_time);
            // Parses the string as epoch milliseconds and formats it in the device's default time
            // zone; for example, "0" in a UTC zone becomes "1 Jan 1970" over "12:00 AM". A
            // non-numeric value throws NumberFormatException.
            String sDateTime = new SimpleDateFormat("d MMM yyyy\nh:mm a").format(new Date(Long.valueOf(item.getCreateDateTimeUTC())));
            textView.setText(sDateTime);
            return inflatedView;
        }
    }
}
