/*
 * Pays a chosen amount and lists the customer's past payments. On creation it shows the amount
 * held in cents in the "PaymentAmount" preference and, when online, starts getPayments, whose
 * answer is stored in the "PaymentsTable" preference for showPayments to read and then remove.
 * pay() asks the server for a new payment, keeps the returned payment and reference ids in fields,
 * and opens a card page for a result. onActivityResult sends those ids, with any ids the page
 * returned, to complete the payment, and opens the profile only when the server answers with a
 * count of "1".
 */
package gr.cytaza.lockers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;


import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Pays the amount in "PaymentAmount" (cents) by card and lists the customer's paid payments.
 * The card page runs in PaymentWVActivity, or in PaymentVivaWVActivity when the server answers
 * with a saved card's 3-D Secure form.
 */
public class MyPaymentActivity extends MyFragment {

    /**
     * Set from pay()'s answer and read later by onActivityResult, so they must outlive the card
     * page; they stay "" until a payment is created, and optString also gives "" for a missing
     * key.
     */
    String payment_id = "";
    String reference_id = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_mypayment, container, false);
        // The amount is a string of cents: "1250" becomes 1250 / 100 = 12.5 and shows as "12.50€",
        // while the default "0" shows "0.00€".
        String amount = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("PaymentAmount", "0");
        ((TextView) rootView.findViewById(R.id.payment_amount)).setText(String.format("%.2f", Float.parseFloat(amount) / 100) + "\u20ac");

        Button btnPay = (Button) rootView.findViewById(R.id.btn_pay);
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });

        // Offline, no request is made and the list stays empty.
        if (isNetworkAvailable()) {
            getPayments(rootView);
        }
        return rootView;
    }

    /**
     * The answer reaches showPayments through the "PaymentsTable" preference, as the rentals do.
     */
    public void getPayments(final View view) {
        JSONObject data = new JSONObject();
        try {
            // With no logged-in user the id sent is the default "0".
            data.put("customer_id", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiHelper.request(getContext(), Request.Method.POST, "/api/payment", data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A Volley answer can arrive after the fragment has left its activity, when
                // getContext() returns null, so a late answer is dropped.
                if (!isAdded()) {
                    return;
                }
                // A count of "0" stores nothing, so showPayments finds no table and shows an empty
                // list; a missing count gives "", which is not "0", so that answer is stored.
                if (!response.optString("count").equals("0")) {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("PaymentsTable", response.toString()).apply();
                }
                showPayments(view);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    public void showPayments(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        List<String> rows = new ArrayList<>();
        try {
            // With no stored table the default "0" is not a JSON object, so the constructor throws
            // and the catch leaves rows empty.
            JSONObject payments_json = new JSONObject(prefs.getString("PaymentsTable", "0"));
            // The loop trusts "count"; if it exceeds the length of "payments", getJSONObject
            // throws and only the rows built so far are shown.
            for (int i = 0; i < Integer.parseInt(payments_json.getString("count")); i++) {
                JSONObject payment = payments_json.getJSONArray("payments").getJSONObject(i);
                Payments entry = new Payments(payment.getString("id"), payment.getString("date"), payment.getString("order"), payment.getString("amount"), payment.getString("transaction"));
                // Each row is the date, the amount converted from cents and the transaction,
                // separated by three spaces; an amount of "500" shows as "5.00€".
                rows.add(entry.getPaymentDate() + "   " + String.format("%.2f", Float.parseFloat(entry.getPaymentAmount()) / 100) + "\u20ac   " + entry.getPaymentTransaction());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((ListView) view.findViewById(R.id.payments_list)).setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));
        // commit() removes the table synchronously after every display, so a later call without a
        // fresh answer cannot show stale rows.
        prefs.edit().remove("PaymentsTable").commit();
    }

    /**
     * Without a chosen amount the amount screen opens instead.
     */
    public void pay() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String amount = prefs.getString("PaymentAmount", "0");
        // "0" is also the value read when no amount was ever stored, so both cases open the amount
        // screen.
        if (amount.equals("0")) {
            showScreen(new SelectPriceActivity());
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("customer_id", prefs.getString("UserID", "0"));
            data.put("amount", amount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post("/api/payment/new", data, R.string.activity_payment_fail, R.string.activity_payment_fail_info, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!isAdded()) {
                    return;
                }
                // Kept in fields because the 3-D Secure intent carries neither id, yet
                // onActivityResult needs both on either path.
                payment_id = response.optString("payment_id");
                reference_id = response.optString("reference_id");
                Intent intent;
                // Only the key's presence chooses the page: the form page gets just the form,
                // while the card page gets the amount and both ids.
                if (response.has("redirectToACSForm")) {
                    intent = new Intent(getContext(), PaymentVivaWVActivity.class);
                    intent.putExtra("redirectToACSForm", response.optString("redirectToACSForm"));
                } else {
                    intent = new Intent(getContext(), PaymentWVActivity.class);
                    intent.putExtra("amount", amount);
                    intent.putExtra("reference_id", reference_id);
                    intent.putExtra("payment_id", payment_id);
                }
                // onActivityResult does not check this request code and judges the result only by
                // its result code.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Any result other than RESULT_OK, including backing out of the page (RESULT_CANCELED),
        // shows the failure message and sends nothing to the server.
        if (resultCode != Activity.RESULT_OK) {
            showMessage(R.string.activity_payment_fail, R.string.activity_payment_fail_info);
            return;
        }
        // The card page returns its transaction's ids; the 3-D Secure form returns none.
        JSONObject data = new JSONObject();
        try {
            data.put("payment_id", payment_id);
            data.put("reference_id", reference_id);
            // With no result intent only the two ids are sent; a missing extra gives null from
            // getStringExtra, and org.json's put with null leaves that key out.
            if (result != null) {
                for (String key : new String[]{"viva_s", "viva_t", "cardlink_orderid", "cardlink_txId"}) {
                    data.put(key, result.getStringExtra(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiHelper.request(getContext(), Request.Method.POST, "/api/payment/complete", data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a count of exactly "1" counts as success; a missing count reads as "" and
                // also shows the failure.
                if (!response.optString("count").equals("1")) {
                    showMessage(R.string.activity_payment_fail, R.string.activity_payment_fail_info);
                    return;
                }
                // The profile fetches the customer again, with the new balance.
                showScreen(new UserActivity());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows the network message instead of the payment failure
                // details.
                showMessage(R.string.activity_payment_fail, R.string.code_error_network);
                error.printStackTrace();
            }
        });
    }
}
