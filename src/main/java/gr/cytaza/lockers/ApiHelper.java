package gr.cytaza.lockers;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiHelper {

    private static Context theContext;

    private static RequestQueue queue;

    /**
     * Must be called before getAPI_payment_url, which reads through this stored context.
     */
    public static void setupContext(Context context){
        theContext = context;
    }

    /**
     * Returns an empty string when no payment URL has been stored.
     */
    public static String getAPI_payment_url() {
        return SecurePreferences.getStringValue(theContext, "api_project_payment_url_citylockers", "");
    }

    /**
     * Sends one request to the API at api_url, as the screens do: JSON, Basic auth from the stored
     * credentials, a 20 s timeout and no retry. Answers arrive on the main thread.
     */
    public static void request(Context context, int method, String path, JSONObject body,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        final Context appContext = context.getApplicationContext();
        JsonObjectRequest request = new JsonObjectRequest(method, SecurePreferences.getStringValue(appContext, "api_url", "") + path, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String creds = SecurePreferences.getStringValue(appContext, "api_username", "") + ":" + SecurePreferences.getStringValue(appContext, "api_password", "");
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue(appContext).add(request);
    }

    /**
     * The app's one request queue, started on first use and kept for the app's life, so that its
     * cache and network threads are not started again for every request.
     */
    public static synchronized RequestQueue queue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

}
