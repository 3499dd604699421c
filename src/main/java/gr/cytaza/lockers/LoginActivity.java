/*
 * Shows the login form. When both fields hold text and a network is present, it posts the email as
 * username, together with the password, to /api/customer/login through MyFragment.post. An
 * accepted answer stores its customer_id as UserID in the default preferences and replaces the
 * screen with UserActivity; a refused or failed request shows a message through post.
 */
package gr.cytaza.lockers;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;


import com.android.volley.Response;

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
                // Only the email is trimmed; the password is sent exactly as typed, spaces
                // included.
                String email = inputEmail.getText().toString().trim();
                String password = inputPassword.getText().toString();
                if (email.isEmpty() || password.isEmpty()) {
                    showMessage(R.string.activity_login_fail, R.string.activity_login_empty);
                    return;
                }
                // Without a network the tap does nothing and shows no message.
                if (isNetworkAvailable()) {
                    login(email, password);
                }
            }
        });
        return rootView;
    }

    public void login(String email, String password) {
        JSONObject data = new JSONObject();
        try {
            data.put("username", email);
            data.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post("/api/customer/login", data, R.string.activity_login_fail, R.string.activity_login_wrong, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The answer can arrive after this screen has been replaced; in that case nothing
                // is stored and no screen is shown.
                if (!isAdded()) {
                    return;
                }
                // optString gives an empty string when customer_id is absent, and that empty
                // string is what gets stored.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("UserID", response.optString("customer_id")).apply();
                showScreen(new UserActivity());
            }
        });
    }
}
