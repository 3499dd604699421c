/*
 * Drives the map screen through the shared test base: each test writes shared preferences
 * (position, customer id, verification flags, balance, rental id) before launching or showing a
 * screen, waits for asynchronous work, then reads the GoogleMap's recorded polygons, markers and
 * camera, or the visibility and text of views. Tests that read the map get it through map(), which
 * first waits for the activity's googleMap field to be set.
 */
package gr.cytaza.lockers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class MapTest extends AppTestBase {

    /**
     * Casts the current screen to MapActivity and blocks until its googleMap is non-null, so
     * callers never read polygons or the camera before the map exists.
     */
    private MapActivity map() {
        MapActivity map = (MapActivity) screen();
        waitUntil(() -> map.googleMap != null);
        return map;
    }

    @Test
    public void mapDrawsEachStoreAndCentresOnTheClosestOne() {
        // The position 40.6266, 22.948 lies next to the second store's centre (40.6265, 22.94825),
        // the one expected after the store button is pressed.
        prefs.edit().putString("latitude", "40.6266").putString("longitude", "22.948").apply();
        launch();
        GoogleMap googleMap = map().googleMap;

        // The geofence points are grouped into one polygon a store, the last one included.
        assertEquals(3, googleMap.getPolygons().size());
        // The third polygon keeps its points in order; its box spans latitude 40.6312 to 40.6328
        // and longitude 22.951 to 22.953, so its marker's centre below is (40.632, 22.952).
        assertEquals(Arrays.asList(new LatLng(40.6312, 22.951), new LatLng(40.6312, 22.953), new LatLng(40.6328, 22.952)),
                googleMap.getPolygons().get(2).getPoints());
        // The first store has four points where the third has three, so the point count differs by
        // store.
        assertEquals(4, googleMap.getPolygons().get(0).getPoints().size());
        // Each marker sits at the centre of its store's box.
        double[][] centres = {{40.6325, 22.941}, {40.6265, 22.94825}, {40.632, 22.952}};
        for (int i = 0; i < 3; i++) {
            // The 1e-9 tolerance absorbs floating-point error in the computed centres.
            assertEquals(centres[i][0], googleMap.getMarkers().get(i).getPosition().latitude, 1e-9);
            assertEquals(centres[i][1], googleMap.getMarkers().get(i).getPosition().longitude, 1e-9);
        }
        // Before any button is pressed, the camera sits on the user's own position rather than on
        // a store.
        assertEquals(new LatLng(40.6266, 22.948), googleMap.getCameraPosition().target);

        // GoogleMap.animateCamera moves the camera at once, so the target and zoom can be read
        // right after the click.
        screen().getView().findViewById(R.id.btn_store).performClick();
        assertEquals(new LatLng(40.6265, 22.94825), googleMap.getCameraPosition().target);
        assertEquals(16, googleMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void theTopLabelShowsTheFirstMissingStepAndOpensItsScreen() {
        launch();
        // Columns are UserID, UserMobileVerified, UserPaymentVerified, UserBalance and the string
        // resource name expected on the label, with an empty name meaning hidden. Each row clears
        // one more step, so the label names the first unmet one; a balance of 199 still shows the
        // no-money text while 200 hides the label.
        String[][] cases = {
                {"0", "0", "0", "0", "activity_not_logged_in"},
                {"2", "0", "0", "500", "activity_no_phone_verification"},
                {"2", "1", "0", "500", "activity_no_bank_account"},
                {"5", "1", "1", "199", "activity_no_money_left"},
                {"1", "1", "1", "200", ""},
        };
        for (String[] c : cases) {
            prefs.edit().putString("UserID", c[0]).putString("UserMobileVerified", c[1])
                    .putString("UserPaymentVerified", c[2]).putFloat("UserBalance", Float.parseFloat(c[3])).apply();
            // A fresh MapActivity is shown each round so the label is built from the new
            // preferences.
            View label = show(new MapActivity()).getView().findViewById(R.id.topLabel);
            if (c[4].isEmpty()) {
                assertEquals(View.GONE, label.getVisibility());
            } else {
                // The resource is looked up by name at run time, so the table can hold names
                // rather than ids.
                assertEquals(app.getString(app.getResources().getIdentifier(c[4], "string", app.getPackageName())), text(label, R.id.topLabel));
            }
        }
        prefs.edit().putString("UserID", "0").apply();
        // With no customer (UserID "0"), a click on the label leads to the login screen.
        show(new MapActivity()).getView().findViewById(R.id.topLabel).performClick();
        waitUntil(() -> screen() instanceof LoginActivity);
    }

    @Test
    public void theButtonsFollowTheRentalOfTheLoggedInCustomer() {
        launch();
        // Pairs of UserID and the TheRentalID value the screen must store: "-1" with nobody logged
        // in, "0" for a customer without an open rental, otherwise the open rental's id.
        String[][] cases = {{"0", "-1"}, {"1", "0"}, {"3", "3"}};
        for (String[] c : cases) {
            // Removing TheRentalID first lets the wait below tell that this round's lookup has
            // written it.
            prefs.edit().putString("UserID", c[0]).remove("TheRentalID").apply();
            show(new MapActivity());
            waitUntil(() -> prefs.contains("TheRentalID"));
            assertEquals(c[1], prefs.getString("TheRentalID", ""));
            // The buttons are read only after 2.1 s of clock time, so the checks cover their state
            // after that delay.
            advance(2100);
            // Only a real rental id counts as open; "-1" and "0" do not.
            boolean open = !c[1].equals("-1") && !c[1].equals("0");
            assertEquals(c[1].equals("0") ? View.VISIBLE : View.GONE, activity.findViewById(R.id.btn_rental_new).getVisibility());
            assertEquals(open ? View.VISIBLE : View.GONE, activity.findViewById(R.id.rental_status_bar).getVisibility());
            assertEquals(open ? View.GONE : View.VISIBLE, activity.findViewById(R.id.btn_store).getVisibility());
        }
    }

    @Test
    public void theMapFollowsThePositionOnlyWhileItIsShown() {
        prefs.edit().putString("UserID", "3").putString("TheRentalID", "3").putString("latitude", "40.6266").putString("longitude", "22.948").apply();
        launch();
        GoogleMap googleMap = map().googleMap;
        advance(2200);
        // The position changes after 2.2 s; within the next 7 s the camera must have followed it
        // to 40.632, 22.952.
        prefs.edit().putString("latitude", "40.632").putString("longitude", "22.952").apply();
        advance(7000);
        assertEquals(new LatLng(40.632, 22.952), googleMap.getCameraPosition().target);

        // Once another screen replaces the map, a later position change must leave the kept map's
        // camera where it was.
        show(new LoginActivity());
        prefs.edit().putString("latitude", "40.6325").putString("longitude", "22.941").apply();
        advance(7000);
        assertEquals(new LatLng(40.632, 22.952), googleMap.getCameraPosition().target);
    }

    @Test
    public void theStatusBarShowsTheOpenRentalWithItsFee() throws Exception {
        prefs.edit().putString("UserID", "3").putString("TheRentalID", "3").apply();
        launch();
        View root = screen().getView();
        // The fee text fills in asynchronously, so the test waits for it before reading any field
        // of the bar.
        waitUntil(() -> !text(root, R.id.current_fee_value).isEmpty());
        assertEquals("1.50€ / 15 minutes", text(root, R.id.charging_price_value));
        assertEquals("B1", text(root, R.id.locker_number));
        assertEquals("77%", text(root, R.id.battery_level));
        // Whole 15-minute steps after the 10 free minutes, each 1.50€.
        long minutes = (new Date().getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 08:00:00").getTime()) / 60000;
        String fee = text(root, R.id.current_fee_value);
        // Integer division keeps only whole 15-minute steps: at 100 minutes, (100 - 10) / 15 = 6
        // steps, so 9.00€. The alternative one minute earlier covers a minute boundary passing
        // between the screen's computation and this one.
        assertTrue(fee, fee.equals(String.format("%.2f€", (minutes - 10) / 15 * 1.5))
                || fee.equals(String.format("%.2f€", (minutes - 11) / 15 * 1.5)));
        String riding = text(root, R.id.riding_time_value);
        // Hours are whole minutes divided by 60, with the same one-minute allowance.
        assertTrue(riding, riding.startsWith(minutes / 60 + " hours") || riding.startsWith((minutes - 1) / 60 + " hours"));
    }
}
