/*
 * Binds each Rentals entry to a rentals_adapter_item row for the list in RentalsActivity. Finished
 * rentals, whose end store is not "-", get an animated check icon, the end date, a formatted
 * duration and cost, and a details icon that opens SingleRentalActivity for that rental. Open
 * rentals hide all of those fields. Every row shows the start date, locker name and locker type,
 * and the complete-rent button is hidden in both cases.
 */
package gr.cytaza.lockers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class RentalsAdapter extends BaseAdapter {

    private List<Rentals> rentals = new ArrayList<>();

    /**
     * Used only to reach that fragment's manager when the details icon is tapped.
     */
    private RentalsActivity activity;

    public RentalsAdapter(List<Rentals> rentals, RentalsActivity activity) {
        this.rentals = rentals;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return rentals.size();
    }

    @Override
    public Object getItem(int position) {
        return rentals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id refers to a slot in the list, not to a rental.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        // A fresh row is inflated on every call; convertView is not reused.
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.rentals_adapter_item, parent, false);

        final Rentals item = rentals.get(position);

        // "-" as end store means the rental is still open; any other value is treated as finished.
        if (!item.getEndStore().equals("-")) {

            GifDrawable gifFromResource = null;

            try {
                // If the GIF fails to load, the drawable stays null and setBackground(null) leaves
                // the icon blank.
                gifFromResource = new GifDrawable( result.getContext().getResources(), R.drawable.check);
            } catch (IOException e) {
                e.printStackTrace();
            }
            result.findViewById(R.id.complete_icon).setBackground(gifFromResource);

            ((TextView)result.findViewById(R.id.to_date)).setText(result.getResources().getString(R.string.activity_to_date)+item.getEndDate());
            // Duration is in minutes and must parse as an integer, or getView throws. Examples: 1
            // gives the singular minute text, 45 gives 45 minutes, 60 gives one hour, 61 gives one
            // hour and 1 minute, and 135 gives 2 hours and 15 minutes.
            Integer duration = Integer.parseInt(item.getDuration());
            String duration_str = "";
            if (duration<60) {
                if (duration==1) {
                    duration_str = duration + result.getResources().getString(R.string.code_minute);
                } else {
                    duration_str = duration + result.getResources().getString(R.string.code_minutes);
                }
            } else if (duration<120) {
                if (duration%60==0) {
                    duration_str = result.getResources().getString(R.string.code_1_hour);
                } else if (duration%60==1) {
                    duration_str = result.getResources().getString(R.string.code_1_hour_and) + duration % 60 + result.getResources().getString(R.string.code_minute);
                } else {
                    duration_str = result.getResources().getString(R.string.code_1_hour_and) + duration % 60 + result.getResources().getString(R.string.code_minutes);
                }
            } else {
                if (duration%60==0) {
                    // For a positive duration, the floor of the quotient equals integer division;
                    // 135/60 gives 2.
                    double h = Math.floor((double)duration/60);
                    duration_str = (int)h + result.getResources().getString(R.string.code_hours);
                } else if (duration%60==1) {
                    double h = Math.floor((double)duration/60);
                    duration_str = (int)h + result.getResources().getString(R.string.code_hours_and) + duration % 60 + result.getResources().getString(R.string.code_minute);
                } else {
                    double h = Math.floor((double)duration/60);
                    duration_str = (int)h + result.getResources().getString(R.string.code_hours_and) + duration % 60 + result.getResources().getString(R.string.code_minutes);
                }
            }
            ((TextView)result.findViewById(R.id.duration)).setText(result.getResources().getString(R.string.code_duration)+duration_str);
            // Cost is in cents: "350" becomes 3.50. String.format uses the default locale, so the
            // decimal separator may be a comma.
            String cost_str = String.format("%.2f", Float.parseFloat(item.getCost()) / 100);
            ((TextView)result.findViewById(R.id.cost)).setText(result.getResources().getString(R.string.code_cost)+cost_str+"\u20ac");

            result.findViewById(R.id.btn_complete_rent).setVisibility(View.GONE);

            result.findViewById(R.id.details_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final String rental_id = item.getRentalID();

                    // The id is both saved as RentalID in default preferences and passed as a
                    // fragment argument, so SingleRentalActivity can read it from either place.
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(result.getContext()).edit();
                    editor.putString("RentalID", rental_id);
                    editor.apply();
                    // Replaces content_fragment through the hosting fragment's manager, with the
                    // same animations RentalsActivity uses for its buttons.
                    FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    SingleRentalActivity secondFragment = new SingleRentalActivity();
                    Bundle args = new Bundle();
                    args.putString("RentalID", rental_id);
                    secondFragment.setArguments(args);
                    transaction.replace(R.id.content_fragment, secondFragment);
                    transaction.commit();

                }
            });

        } else {
            // An open rental has no end data yet, so the end store, end date, duration, cost and
            // details link are all hidden.
            result.findViewById(R.id.to_store).setVisibility(View.GONE);
            result.findViewById(R.id.to_date).setVisibility(View.GONE);
            result.findViewById(R.id.duration).setVisibility(View.GONE);
            result.findViewById(R.id.cost).setVisibility(View.GONE);
            result.findViewById(R.id.details_icon).setVisibility(View.GONE);
            result.findViewById(R.id.btn_complete_rent).setVisibility(View.GONE);
        }

        ((TextView)result.findViewById(R.id.from_date)).setText(result.getResources().getString(R.string.activity_from_date)+item.getStartDate());

        ((TextView)result.findViewById(R.id.locker_name)).setText(result.getResources().getString(R.string.code_locker_name)+item.getLockName());
        ((TextView)result.findViewById(R.id.locker_type)).setText(result.getResources().getString(R.string.code_locker_type)+item.getLockType());

        return result;

    }
}
