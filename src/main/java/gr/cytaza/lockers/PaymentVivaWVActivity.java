/*
 * Shows HTML markup received in the intent extra "redirectToACSForm" in a JavaScript-enabled
 * WebView and keeps every navigation inside that WebView. When a page starts loading at one fixed
 * success address, the activity returns RESULT_OK with an empty intent and finishes. Any other
 * page leaves the activity open.
 */
package gr.cytaza.lockers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class PaymentVivaWVActivity extends Activity {

    /**
     * The markup itself, not an address. It is loaded as page data.
     */
    String redirectToACSForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_viva_wv);

        // Receiving the Data
        Bundle extras = getIntent().getExtras();
        // getExtras() must not be null here, so the launching intent has to carry extras.
        redirectToACSForm = extras.getString("redirectToACSForm");

        openWebView();
    }

    public void openWebView(){
        WebView wv = (WebView) findViewById(R.id.wvBrowser);
        WebSettings wvSettings = wv.getSettings();
        wvSettings.setJavaScriptEnabled(true);
        wv.loadDataWithBaseURL("", redirectToACSForm, "text/html", "UTF-8", "");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads each link inside this WebView instead of an external browser. Returning
                // true tells the WebView the app has handled the navigation.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view,String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                SecurePreferences.getStringValue(getBaseContext(),"api_url","");

                // This is an exact string comparison, so any difference in scheme, host, path,
                // query or trailing slash fails to match.
                if ( url.equals("http://www.lockers-vendor.example/?action=viva_success") ){
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }
}
