/*
 * Opens a payment page in a WebView, passing the amount, customer details from default shared
 * preferences and the reference id as query parameters. It then watches each page start for two
 * callback paths on one fixed https host. The success path returns RESULT_OK with the query
 * parameters s, t, orderid and txId, plus the reference_id and payment_id it was given. The fail
 * path returns RESULT_CANCELED. Both paths finish the activity.
 */
package gr.cytaza.lockers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PaymentWVActivity extends Activity {

    /**
     * These three values come from the launching intent's extras. reference_id and payment_id are
     * echoed back on success.
     */
    String amount;
    String reference_id;
    String payment_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_wv);

        // Receiving the Data
        Bundle extras = getIntent().getExtras();
        amount = extras.getString("amount");
        reference_id = extras.getString("reference_id");
        payment_id = extras.getString("payment_id");

        openWebView();
    }

    public void openWebView(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String UserID = prefs.getString("UserID", "");
        String UserEmailV = prefs.getString("UserEmail", "");
        String UserMobile = prefs.getString("UserMobile", "");
        // The first and last names are joined with a space, so when both are missing the result is
        // a single space.
        String UserFullName = prefs.getString("UserFirstname", "") + " " + prefs.getString("UserLastname", "");

        WebView wv = (WebView) findViewById(R.id.wvBrowser);

        // amount, customer_id and reference_id are appended without encoding. Email, name and
        // phone go through Uri.encode so that spaces, "@" or "+" cannot break the query. For
        // example, "A B" becomes "A%20B".
        String vivaURL = ApiHelper.getAPI_payment_url() + "?amount=" + amount;
        vivaURL += "&customer_id=" + UserID;
        vivaURL += "&email=" + Uri.encode(UserEmailV);
        vivaURL += "&fullname=" + Uri.encode(UserFullName);
        vivaURL += "&phone=" + Uri.encode(UserMobile);
        vivaURL += "&address=-";
        vivaURL += "&reference_id=" + reference_id;

        Log.wtf("VivaURL", vivaURL);
        wv.loadUrl(vivaURL);

        //  Enable javascript in the webview
        WebSettings wvSettings = wv.getSettings();
        wvSettings.setJavaScriptEnabled(true);
        wvSettings.setAllowContentAccess(true);
        wvSettings.setDomStorageEnabled(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every navigation inside this WebView, so the callback pages pass through
                // onPageStarted.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view,String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.wtf("onPageStarted", url);

                if ( isPaymentCallback(url, "/pay/callback/success") ){

                    // getQueryParameter returns null for a parameter that is absent, so absent
                    // values are put into the result intent as null.
                    String viva_s = Uri.parse(url).getQueryParameter("s");
                    String viva_t = Uri.parse(url).getQueryParameter("t");
                    String cardlink_orderid = Uri.parse(url).getQueryParameter("orderid");
                    String cardlink_txId = Uri.parse(url).getQueryParameter("txId");

                    Log.wtf("PaymentWVActivity viva_s", viva_s);
                    Log.wtf("PaymentWVActivity viva_t", viva_t);
                    Log.wtf("PaymentWVActivity cardlink_orderid", cardlink_orderid);
                    Log.wtf("PaymentWVActivity cardlink_txId", cardlink_txId);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("viva_s",viva_s);
                    returnIntent.putExtra("viva_t",viva_t);
                    returnIntent.putExtra("cardlink_orderid", cardlink_orderid);
                    returnIntent.putExtra("cardlink_txId", cardlink_txId);
                    returnIntent.putExtra("reference_id",reference_id);
                    returnIntent.putExtra("payment_id",payment_id);

                    setResult( Activity.RESULT_OK, returnIntent );
                    finish();
                }

                // The two callbacks are checked separately; a path can equal only one of them.
                if ( isPaymentCallback(url, "/pay/callback/fail") ){
                    Intent returnIntent = new Intent();
                    setResult( Activity.RESULT_CANCELED, returnIntent );
                    finish();
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * Returns false for null. Otherwise it requires the https scheme, the expected host (compared
     * without case) and a path equal to the given one, with or without a trailing slash. The query
     * is ignored. For example, ".../pay/callback/fail/?x=1" matches "/pay/callback/fail", but an
     * http URL or ".../pay/callback/fail/x" does not.
     */
    private static boolean isPaymentCallback(String url, String path) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String uriPath = uri.getPath();
        return "https".equalsIgnoreCase(uri.getScheme())
                && "pay.lockers-pay.example".equalsIgnoreCase(uri.getHost())
                && uriPath != null
                && (uriPath.equals(path) || uriPath.equals(path + "/"));
    }
}
