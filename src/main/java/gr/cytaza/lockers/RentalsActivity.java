/*
 * Shows the customer's rental history. On view creation it posts the stored customer id and locale
 * to the rental endpoint and saves a non-empty JSON reply in default SharedPreferences under
 * RentalsTable. showRentals then reads that entry back, builds Rentals objects for a
 * RentalsAdapter list and deletes the entry. Both the success and the error callbacks call
 * showRentals last, so it always runs after any reply has been stored. If any rental has no end
 * store ("-"), the rent, scan and new-rental controls are hidden.
 */
package gr.cytaza.lockers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RentalsActivity extends MyFragment {

    /**
     * Holds the parsed RentalsTable reply while showRentals walks through it.
     */
    JSONObject rentals_json;

    /**
     * Filled by showRentals and passed by reference to RentalsAdapter. It is appended to and never
     * cleared here, so a second showRentals call on the same instance adds its rows after the
     * first call's rows.
     */
    List<Rentals> rentals = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_rentals, container, false);

        // Only a dialog is raised here; execution continues and getRentals below is still reached.
        if (!isNetworkAvailable()) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            // setCancelable(false) blocks the back key and outside taps, so this OK button is the
            // only way out; it replaces this fragment with UserActivity using the shared enter and
            // exit animations.
            dialogBuilder.setPositiveButton(getResources().getString(R.string.code_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            hideMenuItems();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            transaction.replace(R.id.content_fragment, new UserActivity());
                            transaction.commit();
                        }
                    });
            AlertDialog dialogConnection = dialogBuilder.create();
            dialogConnection.setTitle(getResources().getString(R.string.code_connection_error));
            dialogConnection.setMessage(getResources().getString(R.string.code_need_internet_to_see_rentals));
            dialogConnection.setIcon(R.drawable.nowifi);
            dialogConnection.setCancelable(false);
            dialogConnection.show();

        }

        // UserID is read from default preferences; when none is stored, "0" is used and sent as it
        // is.
        final String customer_id = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0");

        getRentals(rootView, customer_id);

        return rootView;

    }

    public void getRentals(final View v, final String customer_id) {

        // Both callbacks capture this dialog and dismiss it before anything else, so it closes on
        // success and on failure alike.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        // The base URL comes from secure storage; if it is absent, the empty default leaves only
        // the path "/api/rental".
        final String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "")+"/api/rental";

        JSONObject object = new JSONObject();

        // A failed put is only logged, so the request is still sent with whatever fields were
        // added.
        try {
            object.put("customer_id", customer_id);
            object.put("locale", sDefSystemLanguage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest jor = new JsonObjectRequest(
                Request.Method.POST,
                api_url,
                object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        progress.dismiss();
                        // The reply can arrive after the fragment has been detached. Returning
                        // here avoids touching preferences, resources and views that need the
                        // attached context.
                        if (!isAdded()) {
                            return;
                        }

                        try {
                            // With a count of "0" nothing is stored. showRentals then finds no
                            // RentalsTable, fails to parse the default "0" and shows no rows,
                            // while the new-rental controls stay visible. A reply missing "count"
                            // throws here and is only logged.
                            if (!(response.getString("count").equals("0"))) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                // The whole reply is stored as text; showRentals reads it back and
                                // deletes it after use.
                                editor.putString("RentalsTable", response.toString());
                                editor.apply();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        showRentals(v);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On failure the error is shown, and showRentals wires the buttons over
                        // an empty list.
                        progress.dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        showMessage(R.string.code_connection_error, R.string.code_error_network);
                        showRentals(v);

                        error.printStackTrace();

                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();

                // Credentials are read from secure storage on every request; when they are
                // missing, the value is just ":". NO_WRAP stops Base64 from appending a newline,
                // which would otherwise end up inside the header value.
                final String auth = SecurePreferences.getStringValue(getContext(), "api_username", "")+":"+SecurePreferences.getStringValue(getContext(), "api_password", "");
                String basic_auth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", basic_auth);

                return headers;

            }
        };

        // 20000 ms timeout with zero retries, so a slow reply fails once after 20 seconds instead
        // of being resent.
        jor.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding the request starts it asynchronously. getRentals returns at once, and the list is
        // filled only when one of the callbacks runs.
        RequestQueue queue = ApiHelper.queue(getContext());
        queue.add(jor);

    }

    /**
     * Wires the buttons, then rebuilds the list from the RentalsTable preference and deletes that
     * entry. Example: a reply with count "2" whose second rental has end_store_name "-" gives two
     * rows and sets complete_flag to "0". That hides the rent button, the scan button, the
     * new-rental text and the divider.
     */
    public void showRentals(View v) {

        Button rent = (Button)v.findViewById(R.id.btn_rent);
        Button scanqr = (Button)v.findViewById(R.id.btn_scanqr);
        TextView text_newrental = (TextView)v.findViewById(R.id.text_newrental);
        View hr1 = v.findViewById(R.id.hr_line);

        rent.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideMenuItems();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new NewRentalActivity());
                transaction.commit();
            }
        });

        scanqr.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // Without camera permission, the permission request is issued and the tap ends
                // there. Navigation to QrScanActivity happens only on a tap made while permission
                // is already granted.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] { Manifest.permission.CAMERA }, 12345);
                    return;
                }

                hideMenuItems();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new QrScanActivity());
                transaction.commit();

            }
        });

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The default "0" is not a JSON object, so an absent entry makes the constructor below
        // throw and jumps straight to the catch.
        String value = pref.getString("RentalsTable", "0");
        // Stays "1" unless at least one rental is still open.
        String complete_flag = "1";

        try {

            rentals_json = new JSONObject(value);

            // The loop trusts count rather than the array length. A count larger than the array
            // throws inside the loop: the rows already added stay in the field, but the adapter is
            // never set.
            for (int i=0; i<Integer.parseInt(rentals_json.getString("count")); i++) {

                String customer_id = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("customer_id");
                String start_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_date");
                String end_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_date");
                String start_store = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_store_name");
                String end_store = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_store_name");
                String duration = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("duration");
                String cost = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("cost");
                String rental_id = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("id");
                String locker_name = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("locker_name");
                String locker_type = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("locker_type");

                Rentals rentalsEntry = new Rentals(customer_id, start_date, end_date, start_store, end_store, duration, cost, rental_id, locker_name, locker_type);
                rentals.add(rentalsEntry);

                // An end store of "-" marks a rental that has not ended; one such rental is enough
                // to flip the flag.
                if (rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_store_name").equals("-")) {
                    complete_flag = "0";
                }

            }

            if (!complete_flag.equals("1")) {

                rent.setVisibility(View.GONE);
                scanqr.setVisibility(View.GONE);
                text_newrental.setVisibility(View.GONE);
                hr1.setVisibility(View.GONE);

            }

            ListView list_view = v.findViewById(R.id.rentals_list);
            list_view.setAdapter( new RentalsAdapter(rentals, this));

        } catch (Exception e) {

            // An exception can come after an open rental has already been seen, so the flag may be
            // "0" here and the controls are hidden in this path too.
            if (!complete_flag.equals("1")) {

                rent.setVisibility(View.GONE);
                scanqr.setVisibility(View.GONE);
                text_newrental.setVisibility(View.GONE);
                hr1.setVisibility(View.GONE);

            }

            e.printStackTrace();

        }

        // commit removes the cached reply synchronously, so the next showRentals sees only a
        // freshly stored reply.
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("RentalsTable");
        editor.commit();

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

    /**
     * getActiveNetworkInfo returns null when there is no default network, so both null and a
     * network that is not connected count as offline.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
