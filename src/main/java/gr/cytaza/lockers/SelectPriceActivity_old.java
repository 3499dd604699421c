/*
 * Shows a group of fixed amount choices and, when one is checked, asks in a dialog that cannot be
 * dismissed by back or outside taps whether to go on with that amount. Continue writes the amount
 * in cents as a string under "PaymentAmount" in the default shared preferences and swaps the
 * content area to MyPaymentActivity. Cancel removes that key. The lifecycle overrides only pass
 * through to the superclass, and isNetworkAvailable reports whether an active network is
 * connected.
 */
package gr.cytaza.lockers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentTransaction;

public class SelectPriceActivity_old extends MyFragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_selectprice_old, container, false);
        RadioGroup rg = v.findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checkedId of -1 means no button is checked, as when the group is cleared. Any
                // real id leads to the confirm dialog.
                if (checkedId != -1) {
                    // getView() is the view returned from onCreateView, which already exists when
                    // the user can check a button, so the lookup finds the clicked RadioButton.
                    View radioButton = getView().findViewById(checkedId);
                    final String nameString = ((RadioButton) radioButton).getText().toString();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setPositiveButton(getResources().getString(R.string.code_continue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            // The label text is mapped to cents, for example "2 €" gives "200" and
                            // "50 €" gives "5000". A label that matches none of the six writes
                            // nothing, so any "PaymentAmount" stored earlier stays in place.
                            if(nameString.equals("2 \u20ac")) {
                                editor.putString("PaymentAmount", "200");
                            }
                            if(nameString.equals("3 \u20ac")) {
                                editor.putString("PaymentAmount", "300");
                            }
                            if(nameString.equals("5 \u20ac")) {
                                editor.putString("PaymentAmount", "500");
                            }
                            if(nameString.equals("10 \u20ac")) {
                                editor.putString("PaymentAmount", "1000");
                            }
                            if(nameString.equals("20 \u20ac")) {
                                editor.putString("PaymentAmount", "2000");
                            }
                            if(nameString.equals("50 \u20ac")) {
                                editor.putString("PaymentAmount", "5000");
                            }
                            // The editor's changes are applied before the transaction, so the new
                            // fragment reads the amount from the preferences' in-memory copy even
                            // if the disk write is still pending.
                            editor.apply();
                            hideMenuItems();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            transaction.replace(R.id.content_fragment, new MyPaymentActivity());
                            transaction.commit();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            // Cancel only clears the stored amount. The button stays checked, and
                            // RadioGroup fires again only when the checked id changes, so choosing
                            // the same amount again means picking another button first.
                            editor.remove("PaymentAmount");
                            editor.apply();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle(nameString);
                    alert.setMessage(getResources().getString(R.string.code_selected_amount)+nameString+getResources().getString(R.string.code_confirm_continue));
                    alert.setIcon(R.drawable.money);
                    // Not cancelable, so only the two buttons can close it and each one either
                    // writes or removes the amount.
                    alert.setCancelable(false);
                    alert.show();
                }
                else {
                    // Shown only when the checked id is -1; this dialog has no buttons.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_fail));
                    alertDialog.setMessage(getResources().getString(R.string.code_no_amount_selected));
                    alertDialog.setIcon(R.drawable.money);
                    alertDialog.setCancelable(false);
                    alertDialog.show();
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

    @Override
    public boolean isNetworkAvailable() {
        // Returns true only when there is an active network that reports itself connected. A null
        // active network, such as in airplane mode, gives false.
        ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
}
