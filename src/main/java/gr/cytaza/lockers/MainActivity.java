/*
 * Hosts every screen in content_fragment, seeds the API settings and keeps the device's position
 * in the default preferences. onCreate stores the settings and the project coordinates, then
 * starts location updates or asks for permission, and on a fresh start loads the geofences.
 * loadGeofences goes on to loadStoresInfo whether it succeeds or fails, and loadStoresInfo shows
 * MapActivity either way, so the map appears even when both requests fail. The options menu swaps
 * screens through show, and its map item runs the whole chain again.
 */
package gr.cytaza.lockers;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.json.JSONObject;

/**
 * The app's only activity: it stores the API settings, follows the position, loads the map's
 * data and hosts every screen in content_fragment.
 */
public class MainActivity extends FragmentActivity implements LocationListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Stored only when missing, so that a run can point the app at its own server.
        storeSetting("api_url", R.string.api_url);
        storeSetting("api_username", R.string.api_username);
        storeSetting("api_password", R.string.api_password);
        storeSetting("api_project_payment_url_citylockers", R.string.api_payment_url);
        ApiHelper.setupContext(this);

        // The project coordinates are rewritten from resources on every create, unlike the API
        // settings.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("ProjectLat", getString(R.string.project_lat));
        editor.putString("ProjectLng", getString(R.string.project_lng));
        editor.apply();

        startLocationUpdates();
        // A restored activity keeps its fragments, so the chain that ends by showing the map runs
        // only on a fresh start.
        if (savedInstanceState == null) {
            loadGeofences();
        }
    }

    private void storeSetting(String key, int value) {
        // An empty stored value counts as missing, so the resource value is written in that case.
        if (SecurePreferences.getStringValue(this, key, "").isEmpty()) {
            SecurePreferences.setValue(this, key, getString(value));
        }
    }

    private void startLocationUpdates() {
        // Without fine location, both location permissions are requested with code 1, and updates
        // wait until onRequestPermissionsResult is called.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS updates come at most every 5000 ms and 5 metres and are delivered to
        // onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1 with a granted first result retries; a denial leaves the app without
        // position updates.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    /**
     * The position is kept as strings, which MapActivity and NewRentalActivity read.
     */
    @Override
    public void onLocationChanged(Location location) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("latitude", String.valueOf(location.getLatitude()));
        editor.putString("longitude", String.valueOf(location.getLongitude()));
        editor.apply();
    }

    /**
     * Caches the stores' polygons as "Geofences", then the stores as "StoresInfo", then shows the
     * map, which reads both. A failed request leaves the older cache in place.
     */
    private void loadGeofences() {
        ApiHelper.request(this, Request.Method.GET, "/api/geofences", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The whole response is stored as a JSON string.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("Geofences", response.toString()).apply();
                loadStoresInfo();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadStoresInfo();
            }
        });
    }

    private void loadStoresInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default "0" means no position yet. A real coordinate of exactly zero is stored by
        // String.valueOf as "0.0", so it does not match "0".
        String latitude = prefs.getString("latitude", "0");
        String longitude = prefs.getString("longitude", "0");
        // With a position the server also names the closest store.
        JSONObject position = null;
        // Both values must differ from "0"; otherwise position stays null and null is passed as
        // the request body.
        if (!latitude.equals("0") && !longitude.equals("0")) {
            position = new JSONObject();
            try {
                // Sent as the stored strings, not as numbers.
                position.put("lat", latitude);
                position.put("lng", longitude);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ApiHelper.request(this, Request.Method.POST, "/api/store/info/get_store_info", position, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("StoresInfo", response.toString()).apply();
                show(new MapActivity());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A failed request still shows the map, which then reads whatever StoresInfo was
                // cached before.
                show(new MapActivity());
            }
        });
    }

    private void show(Fragment screen) {
        // The options menu is closed before the screen changes.
        closeOptionsMenu();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.content_fragment, screen);
        // commitAllowingStateLoss lets the switch happen even when an answer arrives after the
        // activity has saved its state.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_map) {
            // The map's data is loaded again, with the position as it is now.
            loadGeofences();
        } else if (id == R.id.menu_profile) {
            show(new UserActivity());
        } else if (id == R.id.menu_rentals) {
            show(new RentalsActivity());
        } else if (id == R.id.menu_stores) {
            show(new StoresActivity());
        } else if (id == R.id.menu_top_up) {
            show(new SelectPriceActivity());
        } else if (id == R.id.menu_coupons) {
            show(new CouponActivity());
        } else if (id == R.id.menu_terms) {
            show(new TermsActivity());
        } else {
            // Ids not listed above go to the superclass, and its result is returned.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
