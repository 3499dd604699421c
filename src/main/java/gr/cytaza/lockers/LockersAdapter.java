/*
 * Lists the free lockers it is given as rows of a list, each row inflated from
 * lockers_adapter_item and showing the locker's label. Clicking a row calls startRental on the
 * given NewRentalActivity with that locker's tag.
 */
package gr.cytaza.lockers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per free locker, showing its label. Choosing a row starts the rental of that locker.
 */
public class LockersAdapter extends BaseAdapter {
    /**
     * The constructor replaces this empty list with the one handed in, which is kept as given and
     * not copied.
     */
    private List<Lockers> lockers = new ArrayList<Lockers>();
    private NewRentalActivity activity;

    public LockersAdapter(List<Lockers> lockers, NewRentalActivity activity) {
        this.lockers = lockers;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return lockers.size();
    }

    @Override
    public Object getItem(int i) {
        return lockers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // A row's id is its position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the view passed in for reuse is ignored.
        TextView row = (TextView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lockers_adapter_item, viewGroup, false);
        final Lockers item = lockers.get(i);
        row.setText(item.getLockerLabel());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startRental(item.getLockerTag());
            }
        });
        return row;
    }
}
