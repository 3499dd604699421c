/*
 * Fragment screen that starts a new locker rental by chaining three authenticated HTTP calls. When
 * the view is created it first requires an enabled Bluetooth adapter, then asks the server for the
 * customer's rental status. Only a status of "1" leads to a geofence lookup of the stored latitude
 * and longitude, and a store found there leads to a locker query. That locker response is parked
 * in default shared preferences under "LockersTable", and showLockers reads it back into the list
 * adapter. Most failure paths show a non-cancelable dialog and then replace the content fragment
 * with UserActivity or RentalsActivity. All three requests use Volley with a 20-second timeout, no
 * retries and Basic credentials from secure storage.
 */
package gr.cytaza.lockers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the last parsed locker response and the list that backs the adapter, both for the life of
 * the fragment instance.
 */
public class NewRentalActivity extends MyFragment{

    /**
     * Assigned in showLockers from the JSON string stored under "LockersTable".
     */
    JSONObject lockers_json;

    /**
     * showLockers appends one entry per locker to this list and hands the same list to
     * LockersAdapter.
     */
    List<Lockers> lockers = new ArrayList<Lockers>();

    /**
     * The fragment framework re-creates fragments through a public no-argument constructor, so
     * this one has to stay.
     */
    public NewRentalActivity(){}

    /**
     * Returns the inflated view right away while the requests run. The later callbacks find views
     * through getView(), which only works once this view has been returned.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_newrental, container, false);

        //Check that Bluetooth is enabled
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, so a missing adapter and a
        // switched-off adapter lead to the same dialog.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The OK button is the way off this screen: it hides the menu items and swaps
            // content_fragment to UserActivity.
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    hideMenuItems();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.content_fragment, new UserActivity());
                    fragmentTransaction.commit();
                }
            });

            AlertDialog ErrDialog = builder.create();
            ErrDialog.setTitle(getResources().getString(R.string.code_rental_fail));
            ErrDialog.setMessage(getResources().getString(R.string.code_connect_to_bt));
            ErrDialog.setIcon(R.drawable.bluetooth);
            // Because the dialog is non-cancelable, back or an outside tap cannot dismiss it, and
            // the user always goes through the navigation in the OK handler.
            ErrDialog.setCancelable(false);
            ErrDialog.show();

        } else {
            // The request chain starts only when Bluetooth is on.
            getCustomerStatus();
        }

        return rootView;
    }

    /**
     * POSTs store_id with the fixed filters status "1" and lock_type "blue". A non-zero count
     * stores the response and renders it through showLockers. A count of "0" leaves the list empty
     * and shows no message.
     */
    public void getLockers(String store_id, String store_label){

        // Both callbacks dismiss this dialog before anything else, so it never outlives the
        // request.
        final ProgressDialog pdialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait) );

        String api_url = SecurePreferences.getStringValue(getContext(),"api_url","");
        String url = api_url + "/api/locker";

        JSONObject data = new JSONObject();
        // JSONObject.put declares a checked JSONException, so it has to sit in a try block even
        // with constant keys.
        try {
            data.put("store_id", store_id);
            data.put("status", "1");
            data.put("lock_type", "blue");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pdialog.dismiss();
                        // The fragment may be detached by the time the response arrives, and
                        // getContext() or getResources() would then fail, so the callback stops
                        // here.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            // count is compared as text, so only the exact string "0" counts as
                            // empty. Any other value goes on to showLockers, where a non-numeric
                            // count fails in parseInt and is caught there.
                            String LockersCount = response.getString("count");
                            if ( !LockersCount.equals("0") ) {

                                // The response is handed over through shared preferences instead
                                // of as an argument. showLockers reads it and then removes the
                                // key.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                editor.putString("LockersTable", String.valueOf(response) );
                                editor.apply();

                                showLockers();

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pdialog.dismiss();
                // A network error is only reported through showMessage, and the user stays on this
                // screen.
                showMessage(R.string.code_rental_fail, R.string.code_error_network);
                error.printStackTrace();
            }
        }){
            /** Passing some request headers* */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();

                String basic_auth_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String basic_auth_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                String basic_authorization = basic_auth_username + ":" + basic_auth_password;
                String basic_auth_header = "Basic " + Base64.encodeToString(basic_authorization.getBytes(), Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", basic_auth_header);
                return headers;
            }
        };
        // A 20000 ms timeout with 0 retries means the POST is never sent twice on a timeout. With
        // no retries, the backoff multiplier has no effect.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue requestQueue = ApiHelper.queue(getContext());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Parses the stored JSON and builds one Lockers item from the id, tag and label of each of the
     * first count entries, then binds the list to lockers_list. Any exception is logged and the
     * adapter is left unset.
     */
    public void showLockers(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default "0" is not a JSON object, so when the key is missing the constructor throws
        // and nothing is shown.
        String Lockers = prefs.getString("LockersTable", "0");

        try {
            lockers_json = new JSONObject(Lockers);
            // The loop bound comes from "count", not from the array length. For example, count "2"
            // reads array entries 0 and 1.
            int loop_count = Integer.parseInt( lockers_json.getString("count") );

            for (int i = 0; i<loop_count; i++){
                String id = lockers_json.getJSONArray("lockers").getJSONObject(i).getString("id");
                String tag = lockers_json.getJSONArray("lockers").getJSONObject(i).getString("tag");
                String label = lockers_json.getJSONArray("lockers").getJSONObject(i).getString("label");

                Lockers locker = new Lockers(id, tag, label);
                lockers.add(locker);
            }

            // getView() is non-null here because this runs from a response callback after the
            // isAdded check, after onCreateView has returned.
            ListView listview = (ListView) getView().findViewById(R.id.lockers_list);
            LockersAdapter adapter = new LockersAdapter(lockers, NewRentalActivity.this);

            listview.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The key is removed whether parsing succeeded or not, so an old response is never shown
        // again. commit() writes synchronously, unlike the apply() calls elsewhere.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("LockersTable");
        editor.commit();

    }

    /**
     * Runs only when a network is available; otherwise nothing happens and no message is shown.
     * POSTs the stored coordinates to the geofence endpoint. A non-zero count saves StoreID, shows
     * the store label and calls getLockers. A count of "0" asks the user to move to the nearest
     * station.
     */
    public void getStore(){

        if ( isNetworkAvailable() ) {

            final ProgressDialog pdialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_searching_store), getResources().getString(R.string.code_please_wait));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The coordinates are read as strings and sent as they are, including the empty
            // defaults.
            String latitude = prefs.getString("latitude", "");
            String longitude = prefs.getString("longitude", "");

            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = api_url + "/api/position/in_geofence";

            JSONObject data = new JSONObject();
            try {
                data.put("lat", latitude);
                data.put("lng", longitude);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            pdialog.dismiss();
                            if (!isAdded()) {
                                return;
                            }

                            try {
                                String storeCount = response.getString("count");
                                if (!storeCount.equals("0")) {

                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                    // The store id is written under "StoreID" before the locker
                                    // query uses the same id.
                                    editor.putString("StoreID", response.getJSONObject("store").getString("id"));
                                    editor.apply();

                                    TextView storeTV = (TextView) getView().findViewById(R.id.storename);
                                    storeTV.setText(response.getJSONObject("store").getString("label"));

                                    getLockers(response.getJSONObject("store").getString("id"), response.getJSONObject("store").getString("label"));

                                } else {

                                    // The OK button leads to UserActivity, as in the Bluetooth
                                    // dialog.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            hideMenuItems();
                                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                            fragmentTransaction.replace(R.id.content_fragment, new UserActivity());
                                            fragmentTransaction.commit();
                                        }
                                    });

                                    AlertDialog ErrDialog = builder.create();
                                    ErrDialog.setTitle(getResources().getString(R.string.code_rental_fail));
                                    ErrDialog.setMessage(getResources().getString(R.string.code_move_to_nearest_sation));
                                    ErrDialog.setIcon(R.drawable.map);
                                    ErrDialog.setCancelable(false);
                                    ErrDialog.show();
                                }
                            } catch (Exception e) {
                                // Any parsing error, such as a missing "store" object, is reported
                                // through showMessage and the user stays on this screen.
                                showMessage(R.string.code_rental_fail, R.string.code_please_try_again);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    pdialog.dismiss();
                    if (!isAdded()) {
                        return;
                    }

                    // On a network error the dialog shows for 3000 ms, and then the screen moves
                    // to RentalsActivity without user input.
                    AlertDialog ErrDialog = new AlertDialog.Builder(getActivity()).create();
                    ErrDialog.setTitle(getResources().getString(R.string.code_rental_fail));
                    ErrDialog.setMessage(getResources().getString(R.string.code_error_network));
                    ErrDialog.setIcon(R.drawable.user_not_found);
                    ErrDialog.setCancelable(false);
                    ErrDialog.show();

                    // new Handler() binds to the current thread's looper. Volley delivers
                    // callbacks on the main thread, so the Runnable also runs on the UI thread.
                    final Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            ErrDialog.dismiss();
                            // isAdded is checked again because the fragment may have been detached
                            // during the delay.
                            if (!isAdded()) {
                                return;
                            }
                            hideMenuItems();
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            fragmentTransaction.replace(R.id.content_fragment, new RentalsActivity());
                            // commitAllowingStateLoss keeps a delayed commit from throwing if the
                            // activity has already saved its state.
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    };
                    handler.postDelayed(r, 3000);

                    error.printStackTrace();
                }
            }) {
                /** Passing some request headers* */
                @Override
                public Map getHeaders() throws AuthFailureError {
                    HashMap headers = new HashMap();

                    String basic_auth_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String basic_auth_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String basic_authorization = basic_auth_username + ":" + basic_auth_password;
                    String basic_auth_header = "Basic " + Base64.encodeToString(basic_authorization.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", basic_auth_header);
                    return headers;
                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            RequestQueue requestQueue = ApiHelper.queue(getContext());
            requestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Sends a GET to /api/customer/{UserID}/status. A responseValue of "1" continues to getStore.
     * The values "2", "3" and "4" each pick a message, and "4" also records "UserDisability" =
     * "1". Any other value shows the dialog with only its title and icon.
     */
    public void getCustomerStatus(){

        if ( isNetworkAvailable() ) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // UserID goes into the URL path without encoding.
            String UserID = prefs.getString("UserID", "");

            final ProgressDialog pdialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = api_url + "/api/customer/" + UserID + "/status";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            pdialog.dismiss();
                            if (!isAdded()) {
                                return;
                            }
                            try {
                                // getString throws when "responseValue" is missing, which sends
                                // control to the catch block below.
                                String RentalStatus = response.getString("responseValue");

                                if ( RentalStatus.equals("1") ){

                                    getStore();

                                }else{

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            hideMenuItems();
                                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                            fragmentTransaction.replace(R.id.content_fragment, new UserActivity());
                                            fragmentTransaction.commit();
                                        }
                                    });

                                    AlertDialog ErrDialog = builder.create();
                                    ErrDialog.setTitle(getResources().getString(R.string.code_rental_fail));

                                    // These checks are independent, but a single value can match
                                    // at most one of them.
                                    if ( response.getString("responseValue").equals("2") ) {
                                        ErrDialog.setMessage(getResources().getString(R.string.code_no_money));
                                    }
                                    if ( response.getString("responseValue").equals("3") ) {
                                        ErrDialog.setMessage(getResources().getString(R.string.code_user_has_open_rental));
                                    }
                                    if ( response.getString("responseValue").equals("4") ) {
                                        ErrDialog.setMessage(getResources().getString(R.string.code_user_has_been_blocked));
                                        // The block flag is kept in default shared preferences
                                        // after the dialog closes.
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                        editor.putString("UserDisability", "1");
                                        editor.apply();
                                    }
                                    ErrDialog.setIcon(R.drawable.user_not_found);
                                    ErrDialog.setCancelable(false);
                                    ErrDialog.show();

                                }
                            } catch (Exception e) {

                                // If the response cannot be read, a dialog shows for 4000 ms and
                                // the screen then moves to RentalsActivity, the same way as on a
                                // network error.
                                AlertDialog ErrDialog = new AlertDialog.Builder(getActivity()).create();
                                ErrDialog.setTitle(getResources().getString(R.string.code_rental_fail));
                                ErrDialog.setMessage(getResources().getString(R.string.code_please_try_again));
                                ErrDialog.setIcon(R.drawable.user_not_found);
                                ErrDialog.setCancelable(false);
                                ErrDialog.show();

                                final Handler handler = new Handler();
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        ErrDialog.dismiss();
                                        if (!isAdded()) {
                                            return;
                                        }
                                        hideMenuItems();
                                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        fragmentTransaction.replace(R.id.content_fragment, new RentalsActivity());
                                        fragmentTransaction.commitAllowingStateLoss();
                                    }
                                };
                                handler.postDelayed(r, 4000);

                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    pdialog.dismiss();
                    if (!isAdded()) {
                        return;
                    }

                    // The network error here waits 4000 ms before navigating, while getStore waits
                    // 3000 ms.
                    AlertDialog ErrDialog = new AlertDialog.Builder(getActivity()).create();
                    ErrDialog.setTitle(getResources().getString(R.string.code_rental_fail));
                    ErrDialog.setMessage(getResources().getString(R.string.code_error_network));
                    ErrDialog.setIcon(R.drawable.user_not_found);
                    ErrDialog.setCancelable(false);
                    ErrDialog.show();

                    final Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            ErrDialog.dismiss();
                            if (!isAdded()) {
                                return;
                            }
                            hideMenuItems();
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            fragmentTransaction.replace(R.id.content_fragment, new RentalsActivity());
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    };
                    handler.postDelayed(r, 4000);


                    error.printStackTrace();
                }
            }) {
                /** Passing some request headers* */
                @Override
                public Map getHeaders() throws AuthFailureError {
                    HashMap headers = new HashMap();

                    String basic_auth_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String basic_auth_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String basic_authorization = basic_auth_username + ":" + basic_auth_password;
                    String basic_auth_header = "Basic " + Base64.encodeToString(basic_authorization.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", basic_auth_header);
                    return headers;
                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            RequestQueue requestQueue = ApiHelper.queue(getContext());
            requestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * These lifecycle overrides only pass through to the superclass.
     */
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
     * Overrides MyFragment's check. It returns true only when an active network exists and reports
     * it is connected. A false result silently skips the request in getStore and
     * getCustomerStatus.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
