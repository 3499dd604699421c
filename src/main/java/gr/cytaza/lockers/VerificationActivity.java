/*
 * Runs the mobile-number check in two requests that name the customer by the "UserID" preference
 * in their paths. Creating the view, when online, asks the server to send a code, so each return
 * to this screen requests a new one. Each press of the button, when online, posts the trimmed
 * code, and the accepted answer records the verified state before the profile opens.
 */
package gr.cytaza.lockers;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;


import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Verifies the customer's mobile number: the server sends a code by SMS, and the customer types
 * it in. On success "UserMobileVerified" becomes "1" and the profile opens.
 */
public class VerificationActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_verification, container, false);
        // Read once per view; with no logged-in user, "0" goes into both request paths.
        final String userID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0");
        final EditText inputCode = (EditText) rootView.findViewById(R.id.input_code);

        if (isNetworkAvailable()) {
            // The body and the success listener are both null: the send needs no handling on
            // success, and only a failure is reported.
            ApiHelper.request(getContext(), Request.Method.POST, "/api/customer/" + userID + "/verification/send", null, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showMessage(R.string.activity_verification_fail, R.string.code_error_network);
                    error.printStackTrace();
                }
            });
        }

        Button btnVerify = (Button) rootView.findViewById(R.id.btn_verify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    // Offline presses do nothing and show no message; trim drops spaces typed
                    // around the code.
                    verify(userID, inputCode.getText().toString().trim());
                }
            }
        });
        return rootView;
    }

    public void verify(String userID, String code) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A rejected code brings up activity_verification_wrong, as the test expects.
        post("/api/customer/" + userID + "/verification", data, R.string.activity_verification_fail, R.string.activity_verification_wrong, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Drops an answer that arrives after the fragment has left its activity, when
                // getContext() would be null.
                if (!isAdded()) {
                    return;
                }
                // Stored before the profile opens, so the next screens already see the mobile as
                // verified.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("UserMobileVerified", "1").apply();
                showScreen(new UserActivity());
            }
        });
    }
}
