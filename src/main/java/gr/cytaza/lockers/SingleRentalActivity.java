/*
 * Displays the details of one rental. The rental id comes from the fragment arguments and is used
 * in a GET to "/api/rental/info/<id>" that carries Basic auth headers. A good answer fills the
 * text views, turns cent amounts into euro strings and minute counts into hour and minute text,
 * and starts a background thread that loads the map image. A count of "0", any parse error or a
 * network error shows a failure dialog for 2.5 seconds and then returns to RentalsActivity, which
 * is also where the back button leads.
 */
package gr.cytaza.lockers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SingleRentalActivity extends MyFragment {
    /**
     * Stays "" when the fragment has no arguments, and becomes "0" when the arguments lack the
     * key; either value is put into the request URL as it is.
     */
    String RentalID = "";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_single_rental, container, false);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String userID = sharedPrefs.getString("UserID", "0");
        String UserPaymentVerified = sharedPrefs.getString("UserPaymentVerified", "0");
        Bundle args = getArguments();
        if (args != null) {
            RentalID = args.getString("RentalID", "0");
        }
        // The request starts before the view is returned; its listener fills the same view through
        // the captured reference once the response comes back.
        getRentalInfo(RentalID, v);
        Button btn_go_back = (Button) v.findViewById(R.id.btn_go_back);
        btn_go_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideMenuItems();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new RentalsActivity());
                transaction.commit();
            }
        });
        return v;
    }

    public void getRentalInfo(String rental_id, View view) {
        // When offline no request is made and no message is shown, so the layout's own placeholder
        // texts stay.
        if (!isNetworkAvailable()) {
        } else {
            // Both listeners dismiss this progress dialog as their first step, whatever the
            // outcome.
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/rental/info/" + rental_id;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonResponse) {
                            progress.dismiss();
                            // The response can come back after the fragment has been detached.
                            // getResources() and getActivity() would fail or return null then, so
                            // the rest is skipped.
                            if (!isAdded()) {
                                return;
                            }
                            // Everything in the try, including JSONException from a missing key
                            // and NumberFormatException from the numeric parses, ends in the
                            // failure dialog below.
                            try {
                                String count = jsonResponse.getString("count");
                                // A count of "0" (no such rental) fails like a bad answer.
                                if (count.equals("0")) {
                                    throw new IllegalStateException("No rental " + rental_id);
                                } else {
                                    // Each field is read with getString, so a missing
                                    // "rental_info" object or any missing field throws and the
                                    // screen is left for the rentals list.
                                    String start_store = jsonResponse.getJSONObject("rental_info").getString("start_store");
                                    String end_store = jsonResponse.getJSONObject("rental_info").getString("end_store");
                                    String start_date = jsonResponse.getJSONObject("rental_info").getString("start_date");
                                    String end_date = jsonResponse.getJSONObject("rental_info").getString("end_date");
                                    String duration = jsonResponse.getJSONObject("rental_info").getString("duration");
                                    String cost = jsonResponse.getJSONObject("rental_info").getString("cost");
                                    String charge_value = jsonResponse.getJSONObject("rental_info").getString("charge_value");
                                    String charge_step = jsonResponse.getJSONObject("rental_info").getString("charge_step");
                                    String locker = jsonResponse.getJSONObject("rental_info").getString("locker");
                                    String map_image = jsonResponse.getJSONObject("rental_info").getString("map_image");

                                    TextView tvStartStore = view.findViewById(R.id.start_store);
                                    tvStartStore.setText(start_store);
                                    TextView tvEndStore = view.findViewById(R.id.end_store);
                                    tvEndStore.setText(end_store);
                                    TextView tvStartDate = view.findViewById(R.id.start_date);
                                    tvStartDate.setText(start_date);
                                    TextView tvEndDate = view.findViewById(R.id.end_date);
                                    tvEndDate.setText(end_date);

                                    // Minutes become text in three ranges. 1 gives "1"+code_minute
                                    // and 45 gives "45"+code_minutes. From 60 to 119 the text is
                                    // based on code_1_hour: 60 gives code_1_hour, 61 gives
                                    // code_1_hour_and+"1"+code_minute and 90 gives
                                    // code_1_hour_and+"30"+code_minutes. From 120 up, 120 gives
                                    // "2"+code_hours and 150 gives
                                    // "2"+code_hours_and+"30"+code_minutes.
                                    Integer intgr_charge_step = Integer.parseInt(charge_step);
                                    String charge_text = "";
                                    // Zero or negative values also fall here, so 0 gives
                                    // "0"+code_minutes.
                                    if (intgr_charge_step < 60) {
                                        if (intgr_charge_step == 1) {
                                            charge_text = charge_step + getResources().getString(R.string.code_minute);
                                        }
                                        else {
                                            charge_text = charge_step + getResources().getString(R.string.code_minutes);
                                        }
                                    }
                                    else
                                    if (intgr_charge_step < 120) {
                                        if (intgr_charge_step % 60 == 0) {
                                            charge_text = getResources().getString(R.string.code_1_hour);
                                        }
                                        else
                                        if (intgr_charge_step % 60 == 1) {
                                            charge_text = getResources().getString(R.string.code_1_hour_and) + intgr_charge_step % 60 + getResources().getString(R.string.code_minute);
                                        }
                                        else {
                                            charge_text = getResources().getString(R.string.code_1_hour_and) + intgr_charge_step % 60 + getResources().getString(R.string.code_minutes);
                                        }
                                    }
                                    else {
                                        if (intgr_charge_step % 60 == 0) {
                                            // Integer division drops the remainder, so 150 / 60
                                            // is 2.
                                            charge_text = intgr_charge_step / 60 + getResources().getString(R.string.code_hours);
                                        }
                                        else
                                        if (intgr_charge_step % 60 == 1) {
                                            charge_text = intgr_charge_step / 60 + getResources().getString(R.string.code_hours_and) + intgr_charge_step % 60 + getResources().getString(R.string.code_minute);
                                        }
                                        else {
                                            charge_text = intgr_charge_step / 60 + getResources().getString(R.string.code_hours_and) + intgr_charge_step % 60 + getResources().getString(R.string.code_minutes);
                                        }
                                    }
                                    // charge_value is in cents: "150" gives 1.5, which is
                                    // formatted as "1.50". String.format uses the default locale,
                                    // so the separator may be a comma, as in "1,50".
                                    Float float_charge_value = Float.parseFloat(charge_value);
                                    String charge_value_text = String.format("%.2f", (float_charge_value / 100.0F));
                                    charge_value_text = charge_value_text + "\u20ac";
                                    // The combined text looks like "1.50€ / " followed by the step
                                    // text, for example "1.50€ / 30"+code_minutes.
                                    charge_text = charge_value_text + " / " + charge_text;

                                    // The duration in minutes uses the same three ranges as
                                    // charge_step above, so a duration of 125 gives
                                    // "2"+code_hours_and+"5"+code_minutes.
                                    Integer intgr_duration = Integer.parseInt(duration);
                                    String duration_text = "";
                                    if (intgr_duration < 60) {
                                        if (intgr_duration == 1) {
                                            duration_text = intgr_duration + getResources().getString(R.string.code_minute);
                                        }
                                        else {
                                            duration_text = intgr_duration + getResources().getString(R.string.code_minutes);
                                        }
                                    }
                                    else
                                    if (intgr_duration < 120) {
                                        if (intgr_duration % 60 == 0) {
                                            duration_text = getResources().getString(R.string.code_1_hour);
                                        }
                                        else
                                        if (intgr_duration % 60 == 1) {
                                            duration_text = getResources().getString(R.string.code_1_hour_and) + intgr_duration % 60 + getResources().getString(R.string.code_minute);
                                        }
                                        else {
                                            duration_text = getResources().getString(R.string.code_1_hour_and) + intgr_duration % 60 + getResources().getString(R.string.code_minutes);
                                        }
                                    }
                                    else {
                                        if (intgr_duration % 60 == 0) {
                                            duration_text = intgr_duration / 60 + getResources().getString(R.string.code_hours);
                                        }
                                        else
                                        if (intgr_duration % 60 == 1) {
                                            duration_text = intgr_duration / 60 + getResources().getString(R.string.code_hours_and) + intgr_duration % 60 + getResources().getString(R.string.code_minute);
                                        }
                                        else {
                                            duration_text = intgr_duration / 60 + getResources().getString(R.string.code_hours_and) + intgr_duration % 60 + getResources().getString(R.string.code_minutes);
                                        }
                                    }

                                    TextView tvDuration = view.findViewById(R.id.duration);
                                    tvDuration.setText(duration_text);

                                    // Cost is in cents like charge_value, so "1234" shows as
                                    // "12.34€".
                                    Float float_cost = Float.parseFloat(cost);
                                    String cost_text = String.format("%.2f", (float_cost / 100.0F));
                                    TextView tvCost = view.findViewById(R.id.cost);
                                    tvCost.setText(cost_text + "\u20ac");
                                    TextView tvCharge = view.findViewById(R.id.charge);
                                    tvCharge.setText(charge_text);
                                    TextView tvLocker = view.findViewById(R.id.locker);
                                    tvLocker.setText(locker);
                                    // final so the download thread and the posted Runnable below
                                    // can reach it.
                                    final SubsamplingScaleImageView imageView = view.findViewById(R.id.mapImage);
                                    // The map is downloaded on its own thread and shown when it
                                    // arrives. An IOException only logs a warning, and an answer
                                    // that is no image is not shown: the image stays unset, while
                                    // the text fields stay filled.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            HttpURLConnection connection = null;
                                            try {
                                                // map_image must be an absolute URL. A malformed one
                                                // throws MalformedURLException, which is an
                                                // IOException, so it is only logged.
                                                URL url = new URL(map_image);
                                                connection = (HttpURLConnection) url.openConnection();
                                                connection.setDoInput(true);
                                                connection.connect();
                                                // try-with-resources closes the stream, and the
                                                // finally below closes the connection, even when
                                                // decoding fails.
                                                try (InputStream input = connection.getInputStream()) {
                                                    final Bitmap b = BitmapFactory.decodeStream(input);
                                                    if (b != null) {
                                                        // The bitmap is decoded on the worker thread, but
                                                        // the view may only be changed on the main thread,
                                                        // so the update is posted to it.
                                                        imageView.post(new Runnable() {
                                                            public void run() {
                                                                imageView.setImage(ImageSource.bitmap(b));
                                                            }
                                                        });
                                                    }
                                                }
                                            } catch (IOException e) {
                                                Log.w(SingleRentalActivity.class.toString(), e);
                                            } finally {
                                                if (connection != null) {
                                                    connection.disconnect();
                                                }
                                            }
                                        }
                                    }).start();
                                }
                            } catch (Exception e) {
                                // The dialog has no buttons and is not cancelable; only the
                                // delayed Runnable below dismisses it.
                                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setTitle(getResources().getString(R.string.code_rental_info_failure));
                                alertDialog.setMessage(getResources().getString(R.string.code_rental_info_failure_try_again));
                                alertDialog.setIcon(R.drawable.detailsicon);
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                                // Volley delivers responses on the main thread, so this Handler
                                // runs its Runnable there after 2500 ms.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        alertDialog.dismiss();
                                        // The fragment may have been removed during the 2.5 s
                                        // wait, and then there is nothing left to replace from it.
                                        if (!isAdded()) {
                                            return;
                                        }
                                        hideMenuItems();
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        transaction.replace(R.id.content_fragment, new RentalsActivity());
                                        // commitAllowingStateLoss because the delayed run can come
                                        // after the activity has saved its state, when plain
                                        // commit() throws IllegalStateException.
                                        transaction.commitAllowingStateLoss();
                                    }
                                }, 2500);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures, timeouts and HTTP error codes come here. They get the same
                    // 2.5 s dialog and return to RentalsActivity as a bad answer, with the network
                    // error message.
                    progress.dismiss();
                    if (!isAdded()) {
                        return;
                    }
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_rental_info_failure));
                    alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                    alertDialog.setIcon(R.drawable.detailsicon);
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            alertDialog.dismiss();
                            if (!isAdded()) {
                                return;
                            }
                            hideMenuItems();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            transaction.replace(R.id.content_fragment, new RentalsActivity());
                            transaction.commitAllowingStateLoss();
                        }
                    }, 2500);
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    String creds = String.format("%s:%s", SecurePreferences.getStringValue(getContext(), "api_username", ""), SecurePreferences.getStringValue(getContext(), "api_password", ""));
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    params.put("Content-Type", "application/json");
                    params.put("Authorization", auth);
                    return params;
                }
            };
            // 20 000 ms timeout and 0 retries, so the request is tried once; the backoff
            // multiplier has no effect without a retry.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Sent through the app's one request queue.
            ApiHelper.queue(getContext()).add(jsonObjectRequest);
        }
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

    @Override
    public boolean isNetworkAvailable() {
        // True only when an active network exists and is connected. getRentalInfo uses it to
        // decide whether to send the request.
        ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
}
