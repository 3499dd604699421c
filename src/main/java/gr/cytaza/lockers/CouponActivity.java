/*
 * A coupon-redemption screen shown as a fragment inside the activity's content_fragment container.
 * While building its view, it reads the login and mobile-verification flags from the default
 * shared preferences and, when either is still "0", puts up a non-cancelable dialog whose OK
 * button replaces this screen with the login or verification screen. The coupon field inserts
 * dashes as the user types. The button posts the customer ID and code to the API's set_used path,
 * using Basic-auth credentials from secure storage and the app's shared request queue, then shows
 * a result dialog that closes itself; on success it moves to the user screen.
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment whose whole behaviour is set up in onCreateView; the lifecycle overrides below only
 * call through to the superclass.
 */
@SuppressWarnings("ALL")
public class CouponActivity extends MyFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_coupon, container,
				false);

		// Both flags are strings, and "0" (also the default when a key is absent) means not logged
		// in or not verified; the login check comes first, so a user who is neither sees only the
		// login dialog.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		//getPref
		String userID = mPrefs.getString("UserID","0");
		mPrefs.getString("UserPaymentVerified","0");
		String userMobileVerified = mPrefs.getString("UserMobileVerified","0");


		//Check if user is connected
		if ( userID.equals("0") ) {

			// The dialog is not cancelable, so OK is its only exit, and OK swaps this fragment for
			// LoginActivity; the coupon form below is still built and wired up either way.
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
			alertDialog.setPositiveButton(getContext().getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					dialog.dismiss();
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.enter,
							R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
					transaction.replace(R.id.content_fragment,
							new LoginActivity());
					transaction.commit();
				}
			});

			final AlertDialog loginDialog = alertDialog.create();
			loginDialog.setTitle(getResources().getString(R.string.code_not_connected));
			loginDialog.setMessage(getResources().getString(R.string.code_not_connected_coupon));
			loginDialog.setIcon(R.drawable.couponred);
			loginDialog.setCancelable(false);
			loginDialog.show();
		// Mobile verification not completed
		}else if( userMobileVerified.equals("0") ){

			// Same pattern as the login dialog, but OK leads to VerificationActivity.
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setPositiveButton(getResources().getString(R.string.code_ok),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(final DialogInterface dialog, int which) {
	                    	dialog.dismiss();
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.anim.enter,
									R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
							transaction.replace(R.id.content_fragment,
									new VerificationActivity());
							transaction.commit();
	                    }
	                });

			final AlertDialog verificationDialog = alertDialog.create();
			verificationDialog.setTitle(getResources().getString(R.string.code_no_payment_verification));
			verificationDialog.setMessage(getResources().getString(R.string.code_no_payment_verification_coupon));
			verificationDialog.setIcon(R.drawable.couponred);
			verificationDialog.setCancelable(false);
			verificationDialog.show();


		}
		//END check if user is connected

		// Insert a dash after the 4th and 8th character of the coupon code
		final int[] countOfChar = {0};
		// countOfChar holds the field length after the previous edit, in a one-element array so
		// the anonymous watcher can change it; comparing it with the new length tells typing from
		// deleting.
		final EditText input_coupon = (EditText) v.findViewById(R.id.input_coupon);
		input_coupon.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Typing: going from "ABC" (count 3) to "ABCD" (length 4) appends "-", giving
				// "ABCD-" and the cursor at 5. setText re-enters this method; that nested call
				// sees length 5, matches neither branch and only sets the count to 5. A dash is
				// added only when the length lands exactly on 4 or 9, so a paste that jumps past
				// them gets none.
				if ( countOfChar[0] <= input_coupon.getText().toString().length() && ( input_coupon.getText().toString().length()==4 || input_coupon.getText().toString().length()==9 ) ) {
					input_coupon.setText(input_coupon.getText().toString() + "-");
					int pos = input_coupon.getText().length();
					input_coupon.setSelection(pos);
				}else if( countOfChar[0] >= input_coupon.getText().toString().length() && ( input_coupon.getText().toString().length()==4 || input_coupon.getText().toString().length()==9 ) ){
					// Deleting: removing the dash from "ABCD-" (count 5, length 4) also drops the
					// character before it, leaving "ABC". A dash is never left trailing after a
					// backspace.
					input_coupon.setText(input_coupon.getText().toString().substring(0, input_coupon.getText().toString().length()-1));
					int pos = input_coupon.getText().length();
					input_coupon.setSelection(pos);
				}
				// This runs after any nested call, so the count always ends as the final length of
				// the field.
				countOfChar[0] = input_coupon.getText().toString().length();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		final Button btnGetCoupon = (Button) v.findViewById(R.id.btn_get_coupon);
		btnGetCoupon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//CHECK FOR INTERNET
				if ( isNetworkAvailable() ) {
					// The ID is read again at click time rather than reused from onCreateView.
					final String userID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID","0");

					// Both the success and error listeners dismiss this spinner before their
					// isAdded check, so it never outlives the request.
					final ProgressDialog dialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

					//USE COUPON_CODE

					String url = SecurePreferences.getStringValue(getContext(), "api_url", "") +"/api/coupon/set_used";
					// If a put fails, the trace is printed and the request is still sent with
					// whatever fields were set.
					JSONObject jsonData = new JSONObject();
					try {
						jsonData.put("customer_id", userID );
						jsonData.put("code", input_coupon.getText().toString() );
					} catch (Exception e) {
						e.printStackTrace();
					}
					JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonData, new Response.Listener<JSONObject>() {


						@Override
						public void onResponse(final JSONObject response) {
							dialog.dismiss();
							// Responses can arrive after the user has left the screen;
							// getResources and getFragmentManager need an attached fragment, so
							// nothing else runs when it is detached.
							if (!isAdded()) {
								return;
							}
							try {


								// The server's "count" is compared as a string: "1" is success,
								// "2" means the coupon was already used, and any other value
								// counts as a wrong code. A missing "count" field throws and falls
								// into the catch below, which shows the same wrong-code message.
								if ( response.getString("count").equals("1") ) {

									final AlertDialog alertSuccess = new AlertDialog.Builder(getActivity()).create();
									alertSuccess.setTitle(CouponActivity.this.getResources().getString(R.string.code_coupon_use_success));
									alertSuccess.setMessage(CouponActivity.this.getResources().getString(R.string.code_correct_coupon_code));
									alertSuccess.setIcon(R.drawable.couponred);
									alertSuccess.setCancelable(false);
									alertSuccess.show();

									// Handler() binds to the calling thread's looper. Volley
									// delivers responses on the main thread, so the fragment
									// switch runs there after 2 seconds, unless the user has left
									// the screen by then.
									new Handler().postDelayed(new Runnable() {
										public void run() {
											alertSuccess.dismiss();
											if (!isAdded()) {
												return;
											}
											FragmentTransaction transaction = getFragmentManager().beginTransaction();
											transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
											transaction.replace(R.id.content_fragment, new UserActivity());
											// The switch happens 2 s after the response, possibly
											// after the activity has saved its state, where a
											// plain commit would throw.
											transaction.commitAllowingStateLoss();
										}
									}, 2000);

								}else if ( response.getString("count").equals("2") ) {

									final AlertDialog alertError = new AlertDialog.Builder(getActivity()).create();
									alertError.setTitle(CouponActivity.this.getResources().getString(R.string.code_coupon_use_failure));
									alertError.setMessage(CouponActivity.this.getResources().getString(R.string.code_coupon_already_used));
									alertError.setIcon(R.drawable.couponred);
									alertError.setCancelable(false);
									alertError.show();

									// The failure dialogs are not cancelable and have no buttons,
									// so this delayed dismiss is the only way they close.
									new Handler().postDelayed(new Runnable() {
										public void run() {
											alertError.dismiss();
										}
									}, 2000);


								}else {

									final AlertDialog alertError = new AlertDialog.Builder(getActivity()).create();
									alertError.setTitle(CouponActivity.this.getResources().getString(R.string.code_coupon_use_failure));
									alertError.setMessage(CouponActivity.this.getResources().getString(R.string.code_insert_correct_coupon_code));
									alertError.setIcon(R.drawable.couponred);
									alertError.setCancelable(false);
									alertError.show();

									new Handler().postDelayed(new Runnable() {
										public void run() {
											alertError.dismiss();
										}
									}, 2000);

								}

							} catch (Exception e) {
								// Reached on a malformed or incomplete response body; the user
								// sees the wrong-code message rather than a network error.
								final AlertDialog alertError = new AlertDialog.Builder(getActivity()).create();
								alertError.setTitle(CouponActivity.this.getResources().getString(R.string.code_coupon_use_failure));
								alertError.setMessage(CouponActivity.this.getResources().getString(R.string.code_insert_correct_coupon_code));
								alertError.setIcon(R.drawable.couponred);
								alertError.setCancelable(false);
								alertError.show();

								new Handler().postDelayed(new Runnable() {
									public void run() {
										alertError.dismiss();
									}
								}, 2000);
								e.printStackTrace();
							}

						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dialog.dismiss();
							if (!isAdded()) {
								return;
							}
							// Covers timeouts, connection failures and non-2xx replies alike, all
							// shown as a network error for 3 s, a second longer than the other
							// dialogs.
							final AlertDialog alertError = new AlertDialog.Builder(getActivity()).create();
							alertError.setTitle(CouponActivity.this.getResources().getString(R.string.code_coupon_use_failure));
							alertError.setMessage(CouponActivity.this.getResources().getString(R.string.code_error_network));
							alertError.setIcon(R.drawable.couponred);
							alertError.setCancelable(false);
							alertError.show();

							new Handler().postDelayed(new Runnable() {
								public void run() {
									alertError.dismiss();
								}
							}, 3000);
							error.printStackTrace();
						}
					}){
						@Override
						public Map<String, String> getHeaders() throws AuthFailureError {
							// Credentials are fetched from secure storage each time Volley asks
							// for headers; an empty username and password still produce a header
							// that encodes just ":". The headers match what ApiHelper.request
							// sends.
							HashMap<String, String> headers = new HashMap<String, String>();

							String creds = String.format("%s:%s",SecurePreferences.getStringValue(getContext(), "api_username", ""),SecurePreferences.getStringValue(getContext(), "api_password", ""));
							String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
							headers.put("Content-Type", "application/json");
							headers.put("Authorization", auth);
							return headers;
						}
					};
					//Ανθεκτικότητα μετά από 20 δεύτερα
					jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
							DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
					// The policy above sends the set_used POST once with a 20-second timeout and
					// no retries, through the app's one request queue.
					RequestQueue requestQueue = ApiHelper.queue(getContext());
					// Queued on the shared queue from ApiHelper, whose first use creates it from
					// the application context; the listeners run on the main thread.
					requestQueue.add(jsonRequest);


				}

			}
		});

		return v;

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

	//CHECK FOR INTERNET
	@Override
	public boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// offline; the click handler then does nothing and shows no message.
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
