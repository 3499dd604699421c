/*
 * Turns a list of Stores into list rows that show each store's label and how many lockers it has
 * free. getView inflates each row, picks the locker text from the count string and binds a click
 * handler. The handler saves the tapped store's coordinates to the default shared preferences and
 * then swaps a new UserActivity fragment into content_fragment, so the next screen can read those
 * coordinates.
 */
package gr.cytaza.lockers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class StoresAdapter extends BaseAdapter {
    private List<Stores> stores = new ArrayList<Stores>();
    private StoresActivity activity;

    public StoresAdapter(List<Stores> stores, StoresActivity activity) {
        this.stores = stores;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return stores.size();
    }

    @Override
    public Object getItem(int i) {
        return stores.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is the row position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call, so no text or listener carries over from another
        // row.
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stores_adapter_item, viewGroup, false);
        final Stores item = stores.get(i);

        String availableText = view.getResources().getString(R.string.code_available_lockers);
        // The count is compared as a string and must not be null. "1" picks the singular suffix,
        // "0" is replaced below by the no-lockers message, and any other value, such as "3", shows
        // "3" followed by the plural suffix.
        if (item.getStoreAvailableLockers().equals("1")) {
               availableText = view.getResources().getString(R.string.code_available_locker);
        }
        ((TextView) view.findViewById(R.id.storelabel)).setText(item.getStoreLabel());
        if (item.getStoreAvailableLockers().equals("0")) {
            ((TextView) view.findViewById(R.id.availablelockers)).setText(view.getResources().getString(R.string.code_no_available_lockers));
        } else {
            ((TextView) view.findViewById(R.id.availablelockers)).setText(item.getStoreAvailableLockers() + availableText);
        }
        view.findViewById(R.id.thestore).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getContext()).edit();
                   editPrefs.putString("StoreLat", item.getStoreLat());
                   editPrefs.putString("StoreLng", item.getStoreLng());
                   // apply updates the in-memory preferences at once, so UserActivity can read
                   // StoreLat and StoreLng even before the disk write finishes.
                   editPrefs.apply();
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit,
                        R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new UserActivity());
                transaction.commit();
               }
        });

        return view;
    }
}
