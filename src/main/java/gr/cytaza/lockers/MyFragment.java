package gr.cytaza.lockers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base of every screen: the network check, the menu, the customer's cached data and the
 * onboarding pages.
 */
public class MyFragment extends Fragment {

    /**
     * The device's language code, sent as the locale of the rentals list.
     */
    public String sDefSystemLanguage = Locale.getDefault().getLanguage();

    /**
     * Runs the status bar's refresh on the map screen.
     */
    public Handler infoHandler;

    public PaperOnboardingFragment onBoardingFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<PaperOnboardingPage> pages = new ArrayList<>();
        pages.add(new PaperOnboardingPage(getString(R.string.activity_onboarding_title_1), getString(R.string.activity_onboarding_text_1), Color.parseColor("#C8E6C9"), R.drawable.map, R.drawable.ic_nearest));
        pages.add(new PaperOnboardingPage(getString(R.string.activity_onboarding_title_2), getString(R.string.activity_onboarding_text_2), Color.parseColor("#BBDEFB"), R.drawable.ic_qr, R.drawable.ic_info));
        pages.add(new PaperOnboardingPage(getString(R.string.activity_onboarding_title_3), getString(R.string.activity_onboarding_text_3), Color.parseColor("#FFF9C4"), R.drawable.money, R.drawable.couponred));
        onBoardingFragment = PaperOnboardingFragment.newInstance(pages);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Closes the main activity's options menu before another screen is shown.
     */
    public void hideMenuItems() {
        if (getActivity() != null) {
            getActivity().closeOptionsMenu();
        }
    }

    /**
     * Closes the menu and shows another screen in this one's place, also while the app is in the
     * background. Does nothing once this screen is gone.
     */
    public void showScreen(Fragment screen) {
        if (!isAdded()) {
            return;
        }
        hideMenuItems();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.content_fragment, screen);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Refreshes the screen's customer data from the cached preferences. Screens that show the
     * customer override it.
     */
    public void setUserData(View view) {
    }

    /**
     * Fetches the customer and caches it under the preferences the screens read, then refreshes
     * the given view through setUserData. Nothing is asked without a network or a logged-in user.
     */
    public void getCustomer(final View view, String customerID) {
        if (!isNetworkAvailable() || customerID.equals("0")) {
            return;
        }
        final Context context = getContext();
        ApiHelper.request(context, Request.Method.GET, "/api/customer/" + customerID, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("count").equals("1")) {
                        JSONObject customer = response.getJSONObject("customer");
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putString("UserFirstname", customer.getString("firstname"));
                        editor.putString("UserLastname", customer.getString("lastname"));
                        editor.putString("UserEmail", customer.getString("email"));
                        editor.putString("UserMobile", customer.getString("mobile"));
                        editor.putString("UserPIN", customer.getString("pin"));
                        // The balance is in cents.
                        editor.putFloat("UserBalance", Float.parseFloat(customer.getString("balance")));
                        editor.putString("UserAvatar", customer.getString("avatar"));
                        editor.putString("UserMobileVerified", customer.getString("mobile_verified"));
                        editor.putString("UserPaymentVerified", customer.getString("payment_verified"));
                        editor.apply();
                        if (view != null && isAdded()) {
                            setUserData(view);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Sets "TheRentalID", which picks the map's buttons: "-1" when nobody is logged in, the id of
     * the customer's open rental, else "0".
     */
    public void checkUserRentals() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String userID = prefs.getString("UserID", "0");
        if (userID.equals("0")) {
            prefs.edit().putString("TheRentalID", "-1").apply();
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("customer_id", userID);
            data.put("locale", sDefSystemLanguage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiHelper.request(getContext(), Request.Method.POST, "/api/rental", data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String rentalID = "0";
                JSONArray rentals = response.optJSONArray("rentals");
                for (int i = 0; rentals != null && i < rentals.length(); i++) {
                    if (rentals.optJSONObject(i).optString("end_store_name").equals("-")) {
                        rentalID = rentals.optJSONObject(i).optString("id");
                    }
                }
                prefs.edit().putString("TheRentalID", rentalID).apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Starts the rental of the locker with this tag. On success the rental's id becomes
     * "TheRentalID" and the map shows it.
     */
    public void startRental(String tag) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        JSONObject data = new JSONObject();
        try {
            data.put("customer_id", prefs.getString("UserID", "0"));
            data.put("tag", tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post("/api/rental/new", data, R.string.code_rental_fail, R.string.code_please_try_again, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                prefs.edit().putString("TheRentalID", response.optString("rental_id")).apply();
                showScreen(new MapActivity());
            }
        });
    }

    /**
     * Posts data to the API behind a progress dialog. An answer whose count is "1" goes on to
     * onAccepted. Any other answer shows failTitle with the refusal message, and a failed request
     * shows failTitle with the network message.
     */
    public void post(String path, JSONObject data, final int failTitle, final int refusal, final Response.Listener<JSONObject> onAccepted) {
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        ApiHelper.request(getContext(), Request.Method.POST, path, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                if (response.optString("count").equals("1")) {
                    onAccepted.onResponse(response);
                } else {
                    showMessage(failTitle, refusal);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                showMessage(failTitle, R.string.code_error_network);
                error.printStackTrace();
            }
        });
    }

    /**
     * Shows a message that the OK button closes, unless this screen is gone.
     */
    public void showMessage(int title, int message) {
        if (!isAdded()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.code_ok, null)
                .create();
        dialog.show();
    }

    /**
     * Downloads an image off the main thread and shows it in the given view.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView imageView;

        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try (InputStream in = new URL(urls[0]).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
