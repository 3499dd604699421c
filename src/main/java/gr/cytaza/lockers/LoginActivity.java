package gr.cytaza.lockers;

import android.app.ProgressDialog;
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
 * Logs the customer in with email and password. On success the customer's id is stored as
 * "UserID" and the profile opens.
 */
public class LoginActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_login, container, false);
        final EditText inputEmail = (EditText) rootView.findViewById(R.id.input_email);
        final EditText inputPassword = (EditText) rootView.findViewById(R.id.input_password);

        Button btnLogin = (Button) rootView.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = inputEmail.getText().toString().trim();
                String password = inputPassword.getText().toString();
                if (email.isEmpty() || password.isEmpty()) {
                    showMessage(R.string.activity_login_fail, R.string.activity_login_empty);
                    return;
                }
                if (isNetworkAvailable()) {
                    login(email, password);
                }
            }
        });
        return rootView;
    }

    public void login(String email, String password) {
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        JSONObject data = new JSONObject();
        try {
            data.put("username", email);
            data.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiHelper.request(getContext(), Request.Method.POST, "/api/customer/login", data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                if (!isAdded()) {
                    return;
                }
                if (response.optString("count").equals("1")) {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("UserID", response.optString("customer_id")).apply();
                    showScreen(new UserActivity());
                } else {
                    showMessage(R.string.activity_login_fail, R.string.activity_login_wrong);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                showMessage(R.string.activity_login_fail, R.string.code_error_network);
                error.printStackTrace();
            }
        });
    }
}
