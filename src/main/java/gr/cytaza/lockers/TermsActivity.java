/*
 * Shows the privacy notice and the terms of use in a single text view with tappable links.
 * onCreateView joins four privacy resources and twenty terms resources in order, parses the result
 * once as HTML and enables link handling. The lifecycle overrides only pass through to the
 * superclass. isNetworkAvailable reports whether a connected active network exists.
 */
package gr.cytaza.lockers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TermsActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_terms, container, false);
        TextView termstext = (TextView) view.findViewById(R.id.termsText);
        // The parts are joined before parsing, so markup opened in one resource and closed in a
        // later one still pairs up. Changing the order of this list changes the order of the
        // displayed text.
        termstext.setText(Html.fromHtml(getResources().getString(R.string.privacy1) +
                getResources().getString(R.string.privacy2) +
                getResources().getString(R.string.privacy3) +
                getResources().getString(R.string.privacy4) +
                getResources().getString(R.string.terms1) +
                getResources().getString(R.string.terms2) +
                getResources().getString(R.string.terms3) +
                getResources().getString(R.string.terms4) +
                getResources().getString(R.string.terms5) +
                getResources().getString(R.string.terms6) +
                getResources().getString(R.string.terms7) +
                getResources().getString(R.string.terms8) +
                getResources().getString(R.string.terms9) +
                getResources().getString(R.string.terms10) +
                getResources().getString(R.string.terms11) +
                getResources().getString(R.string.terms12) +
                getResources().getString(R.string.terms13) +
                getResources().getString(R.string.terms14) +
                getResources().getString(R.string.terms15) +
                getResources().getString(R.string.terms16) +
                getResources().getString(R.string.terms17) +
                getResources().getString(R.string.terms18) +
                getResources().getString(R.string.terms19) +
                getResources().getString(R.string.terms20)));
        // Without LinkMovementMethod, links produced by Html.fromHtml are drawn but do not respond
        // to taps.
        termstext.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    /**
     * onResume, onPause and onDestroy add nothing beyond the superclass call.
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

    /**
     * This still overrides the Fragment method even without the annotation, and it only delegates.
     */
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come before isConnected. A network that is present but still connecting yields
        // false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
