/*
 * Lets the user build a top-up amount in whole euros from fixed 4, 7 and 12 buttons and shows the
 * running total. On pay, it stores the amount in cents as PaymentAmount and opens
 * MyPaymentActivity. selected_amount is the state shared by all the button listeners: clear resets
 * it to 0, and pay refuses 0 with a briefly shown dialog. On creation it also fetches locker
 * availability and, when the reply's count is "1", fills the small, medium and large availability
 * labels.
 */
package gr.cytaza.lockers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SelectPriceActivity extends MyFragment {

    /**
     * Running total in euros; only the constructor and the button listeners change it.
     */
    Integer selected_amount;

    /**
     * Starts at 0, so pay is refused until a button adds something. The field is not part of saved
     * state, so a recreated fragment starts again from 0.
     */
    public SelectPriceActivity() {
        selected_amount = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_selectprice, container, false);

        // Starts the availability request before the listeners are wired. The labels fill in
        // later, and nothing is requested when offline.
        getAvailabilies(rootView);

        // Coupons
        View view = rootView.findViewById(R.id.link_coupons);
        // The coupons link leaves this screen for CouponActivity; the current total is not stored
        // first.
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideMenuItems();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new CouponActivity());
                transaction.commit();
            }
        });

        final TextView selected_amount_text = (TextView)rootView.findViewById(R.id.amount);

        Button euro_4 = (Button)rootView.findViewById(R.id.euro_4);
        euro_4.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each tap adds to the total: tapping 4 and then 7 gives 11 and shows "11 €".
                selected_amount = selected_amount + 4;
                selected_amount_text.setText(selected_amount+" \u20ac");
            }
        });

        Button euro_7 = (Button)rootView.findViewById(R.id.euro_7);
        euro_7.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selected_amount = selected_amount + 7;
                selected_amount_text.setText(selected_amount+" \u20ac");
            }
        });

        Button euro_12 = (Button)rootView.findViewById(R.id.euro_12);
        euro_12.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selected_amount = selected_amount + 12;
                selected_amount_text.setText(selected_amount+" \u20ac");
            }
        });

        // Clear only zeroes the total and refreshes the text; nothing in preferences is touched.
        TextView clear = (TextView)rootView.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selected_amount = 0;
                selected_amount_text.setText(selected_amount+" \u20ac");
            }
        });

        Button pay = (Button)rootView.findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // An empty selection shows a non-cancelable dialog with no button, so a Handler
                // closes it after 5000 ms.
                if (selected_amount==0) {
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.setTitle(getResources().getString(R.string.activity_select_price_fail));
                    dialog.setMessage(getResources().getString(R.string.activity_select_price_fail_info));
                    dialog.setIcon(R.drawable.renew);
                    dialog.setCancelable(false);
                    dialog.show();
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 5000);
                } else {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    // Stored in cents as a string: 11 € becomes "1100".
                    editor.putString("PaymentAmount", String.valueOf(selected_amount*100));
                    editor.apply();
                    hideMenuItems();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new MyPaymentActivity());
                    transaction.commit();
                }
            }
        });

        return rootView;

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

    }

    public void getAvailabilies(final View view) {

        // Offline, no request is made and the availability labels keep their layout text.
        if (isNetworkAvailable()) {

            final String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/lockers/availability";

            // GET with a null body; the Content-Type header below is still sent.
            JsonObjectRequest jor = new JsonObjectRequest(
                    Request.Method.GET,
                    api_url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // A reply arriving after the fragment has detached reaches
                            // getResources inside this try, so any exception there is caught and
                            // only logged.
                            try {

                                // Only a count of exactly "1" updates the labels; any other count,
                                // or a missing key, leaves them unchanged.
                                if (  response.getString("count").equals("1") ) {

                                    Log.wtf("RESPONSE", response.toString());

                                    final String small = response.getString("small_lockers_available");
                                    final String medium = response.getString("medium_lockers_available");
                                    final String large = response.getString("large_lockers_available");

                                    TextView avail_small = view.findViewById(R.id.small_availability);
                                    // The singular string is used only for exactly "1"; "0" and
                                    // larger counts take the plural string. The counts are shown
                                    // as the server's strings without parsing.
                                    if (small.equals("1")) {
                                        avail_small.setText(small+" "+getResources().getString(R.string.activity_available_1));
                                    } else {
                                        avail_small.setText(small+" "+getResources().getString(R.string.activity_available));
                                    }

                                    TextView avail_medium = view.findViewById(R.id.medium_availability);
                                    if (medium.equals("1")) {
                                        avail_medium.setText(medium+" "+getResources().getString(R.string.activity_available_1));
                                    } else {
                                        avail_medium.setText(medium+" "+getResources().getString(R.string.activity_available));
                                    }

                                    TextView avail_large = view.findViewById(R.id.large_availability);
                                    if (large.equals("1")) {
                                        avail_large.setText(large+" "+getResources().getString(R.string.activity_available_1));
                                    } else {
                                        avail_large.setText(large+" "+getResources().getString(R.string.activity_available));
                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failures are only logged, and the labels stay as they were.
                            error.printStackTrace();
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> headers = new HashMap<>();

                    // Same Basic credentials as the rental request; NO_WRAP keeps a newline out of
                    // the header.
                    final String auth = SecurePreferences.getStringValue(getContext(), "api_username", "")+":"+SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String basic_auth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", basic_auth);

                    return headers;

                }
            };

            // 20000 ms timeout with no retries, so a failed request is not resent.
            jor.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            RequestQueue queue = ApiHelper.queue(getContext());
            queue.add(jor);

        }

    }

    /**
     * A null active network or one that is not connected counts as offline, which skips the
     * availability request.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
