/*
 * Lists the stores returned by the API. getStores POSTs to "/api/store/info/get_store_info" with
 * Basic auth. When the answer's count is not "0", the raw JSON is saved under "StoresTable" in the
 * default shared preferences, and showStores then reads it back, builds a Stores object for each
 * entry and hands the list to StoresAdapter. The "StoresTable" key only passes data between the
 * two methods: showStores removes it after each read, whether parsing worked or not. When offline,
 * a dialog offers to go back to UserActivity, yet the request is still sent.
 */
package gr.cytaza.lockers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StoresActivity extends MyFragment {
    /**
     * showStores appends to this list and nothing here clears it, so entries build up for as long
     * as this fragment instance lives.
     */
    List<Stores> stores = new ArrayList<Stores>();
    /**
     * Set to the parsed response on each successful parse in showStores.
     */
    JSONObject stores_json;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_stores, container, false);
        // This check only shows the dialog and does not return early, so getStores below runs
        // either way.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    hideMenuItems();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new UserActivity());
                    transaction.commit();
                }
            });
            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.code_connection_error));
            alert.setMessage(getResources().getString(R.string.code_need_internet_to_see_stores));
            alert.setIcon(R.drawable.nowifi);
            alert.setCancelable(false);
            alert.show();
        }
        getStores(v);
        return v;
    }

    public void getStores(final View view) {
        // Dismissed by both listeners, so it never outlasts the request.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/store/info/get_store_info";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        progress.dismiss();
                        // Nothing is shown once the user has left the screen.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            String count = jsonResponse.getString("count");
                            // A count of "0" saves nothing, so showStores then reads the default
                            // "0". new JSONObject("0") throws because the text does not start with
                            // '{', and the list gets no adapter.
                            if (!count.equals("0")) {
                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putString("StoresTable", jsonResponse.toString());
                                editor.apply();
                            }
                        } catch (Exception e) {
                            // A missing "count" is only logged; showStores still runs on whatever
                            // "StoresTable" holds.
                            e.printStackTrace();
                        }
                        // Runs after the isAdded check, so the view and context are still
                        // attached.
                        showStores(view);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error only the progress dialog is closed. No message is shown and showStores
                // is not called, so the list stays empty.
                progress.dismiss();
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
        // 20 000 ms timeout and no retries, the same as the other API calls.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ApiHelper.queue(getContext()).add(jsonObjectRequest);
    }

    public void showStores(View view) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // "0" when nothing was saved, which fails in the parse below and leaves the list without
        // an adapter.
        String StoresTable = sharedPrefs.getString("StoresTable", "0");
        try {
            JSONObject jsonObj = new JSONObject(StoresTable);
            stores_json = jsonObj;
            // Each key of the "stores" object is one store; the key itself is not used beyond the
            // lookup.
            Iterator<String> it = jsonObj.getJSONObject("stores").keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject jsonStore = jsonObj.getJSONObject("stores").getJSONObject(key);
                // optString returns "" for a missing field, so a store with missing fields is
                // still added. An entry that is not a JSON object throws from getJSONObject
                // instead, which stops the loop, and the adapter is never set.
                String store_id = jsonStore.optString("store_id");
                String store_label = jsonStore.optString("store_label");
                String available_lockers = jsonStore.optString("available_lockers");
                String lat = jsonStore.optString("lat");
                String lng = jsonStore.optString("lng");
                Stores store = new Stores(store_id, store_label, available_lockers, lat, lng);
                stores.add(store);
            }
            ListView lvStores = view.findViewById(R.id.stores_list);
            // The adapter is given the whole accumulated list and this fragment.
            StoresAdapter adapter = new StoresAdapter(stores, StoresActivity.this);
            lvStores.setAdapter(adapter);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // Runs after the try, on success or failure, so one stored response is never shown twice.
        // commit() writes synchronously, unlike the apply() in getStores.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove("StoresTable");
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

    @Override
    public boolean isNetworkAvailable() {
        // True only when an active network exists and reports itself connected; onCreateView shows
        // the offline dialog when this is false.
        ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
}
