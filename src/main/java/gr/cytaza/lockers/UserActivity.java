/*
 * Displays the current user's name, contact details, PIN, balance and avatar, all read from the
 * default shared preferences. It calls getCustomer both when the view is created and each time the
 * fragment resumes. On creation it also drops the cached rentals and payments tables and wires the
 * info button to overlay onBoardingFragment. Leaving that onboarding in either direction reopens
 * this screen for a stored user, or opens LoginActivity when UserID is still "0". The first visit,
 * tracked by the ViewedInfo flag, triggers the info button automatically.
 */
package gr.cytaza.lockers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.ramotion.paperonboarding.listeners.PaperOnboardingOnLeftOutListener;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class UserActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_user, container, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editPrefs = sp.edit();
        // Both tables are removed with commit, which writes synchronously, so the keys are gone
        // before getCustomer and the rest of this method run.
        editPrefs.remove("RentalsTable");
        editPrefs.remove("PaymentsTable");
        editPrefs.commit();

        // "0" is the fallback when no user is stored, and the onboarding listeners treat it as
        // logged out.
        String customerID = sp.getString("UserID", "0");
        // Load the customer data
        getCustomer(view,customerID);

        setUserData(view);

        // UserID is read again into a final local so the anonymous listeners can capture it. Its
        // value is fixed when the view is built, not when onboarding ends.
        final String LinkaUserID = sp.getString("UserID", "0");
        ImageButton infoButton = (ImageButton)view.findViewById(R.id.btn_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Start the paper_onboarding activity as a fragment
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // add, rather than replace, places the onboarding fragment on top of this one in
                // content_fragment.
                transaction.add(R.id.content_fragment, onBoardingFragment);
                transaction.commit();

                // The listeners are attached after commit. commit only schedules the transaction
                // on the main thread, so they are in place before the onboarding fragment runs.
                onBoardingFragment.setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
                    @Override
                    public void onRightOut() {
                        // A stored user ID reopens a new UserActivity, while "0" leads to
                        // LoginActivity. hideMenuItems runs first in both branches.
                        if (!LinkaUserID.equals("0")) {
                            hideMenuItems();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit,
                                    R.anim.pop_enter, R.anim.pop_exit);
                            transaction.replace(R.id.content_fragment, new UserActivity());
                            transaction.commit();
                        } else {
                            hideMenuItems();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit,
                            R.anim.pop_enter, R.anim.pop_exit);
                            transaction.replace(R.id.content_fragment, new LoginActivity());
                            transaction.commit();
                        }
                    }
                });
                // The left exit follows the same rule as the right one, so both swipe directions
                // end on the same screen.
                onBoardingFragment.setOnLeftOutListener(new PaperOnboardingOnLeftOutListener() {
                    @Override
                    public void onLeftOut() {
                        if (!LinkaUserID.equals("0")) {
                            hideMenuItems();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit,
                                    R.anim.pop_enter, R.anim.pop_exit);
                            transaction.replace(R.id.content_fragment, new UserActivity());
                            transaction.commit();
                        } else {
                            hideMenuItems();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit,
                                    R.anim.pop_enter, R.anim.pop_exit);
                            transaction.replace(R.id.content_fragment, new LoginActivity());
                            transaction.commit();
                        }
                    }
                });
            }
        });
        // ViewedInfo is set to "1" before performClick, which runs the click handler
        // synchronously, so the automatic onboarding happens only on the first visit. The editor
        // was already committed above, so this apply writes just ViewedInfo.
        if (sp.getString("ViewedInfo", "0").equals("0")) {
            // This is our first time in this activity. Let's run once the info button on create
            editPrefs.putString("ViewedInfo", "1");
            editPrefs.apply();
            infoButton.performClick();
        }
        return view;
    }

    public void setUserData(View view) {
        // Missing keys fall back to empty strings, so an unknown user shows a single space as the
        // name and 0.00€ as the balance.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        ((TextView) view.findViewById(R.id.user_fullname)).setText(
                sp.getString("UserFirstname", "") + " " +
                        sp.getString("UserLastname", ""));
        ((TextView) view.findViewById(R.id.user_email)).setText(sp.getString("UserEmail", ""));
        ((TextView) view.findViewById(R.id.user_mobile)).setText(sp.getString("UserMobile", ""));
        ((TextView) view.findViewById(R.id.my_pin)).setText(sp.getString("UserPIN", ""));
        ((TextView) view.findViewById(R.id.my_pin_label)).setText(getResources().getString(R.string.activity_my_pin));
        ((TextView) view.findViewById(R.id.user_balance)).setText(String.format("%.2f", sp.getFloat("UserBalance", 0) / 100) + "€");
        ImageView editAvatar = (ImageView) view.findViewById(R.id.edit_avatar);
        String avatar_url = sp.getString("UserAvatar","");

        // The avatar address is api_url from SecurePreferences, then "/images/", then the stored
        // UserAvatar name. For example, base B and avatar a.png give B/images/a.png.
        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        new UserActivity.DownloadImageTask(editAvatar).execute(api_url + "/images/" + avatar_url);

        ((TextView) view.findViewById(R.id.unlock_text)).setText(getResources().getString(R.string.activity_unlock_text));
    }

    @Override
    public void onResume() {
        // When we resume the activity, we have to refresh the customer data
        super.onResume();
        // onResume also runs right after onCreateView on first display, so getCustomer is called
        // twice then. getView returns the view inflated in onCreateView.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String customerID = sp.getString("UserID", "0");
        getCustomer(getView(),customerID);

    }

    /**
     * onPause, onDestroy and onLowMemory only call the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }
}
