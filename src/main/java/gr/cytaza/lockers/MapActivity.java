/*
 * Shows the locker map screen. It centres a Google map on a stored store position, else the last
 * stored user position, else a project centre, and draws polygons and blank markers from a
 * geofences JSON string kept in shared preferences. onCreateView drives everything: it sets a top
 * banner from the stored login, verification and balance state, and 2 s later switches the rental
 * buttons and status bar by the stored TheRentalID. An active rental starts two self-reposting
 * Handler loops, myRentalInfo (status bar every minute) and updateMyPosition (camera every 7 s),
 * which stop once the fragment is no longer added. googleMap is set only in the map-ready
 * callback.
 */
package gr.cytaza.lockers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.ui.IconGenerator;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends MyFragment and hosts a MapView from the layout; the lifecycle overrides at the end of
 * the class forward resume, pause and destroy to it.
 */
public class MapActivity extends MyFragment {

    /**
     * Bound in onCreateView; the lifecycle overrides dereference it, so they assume onCreateView
     * has already run.
     */
    MapView mMapView;
    /**
     * Assigned only in onMapReady and read by both delayed runnables, the nearest-locker click
     * listener and updateMyPosition; it is null until the map is ready.
     */
    GoogleMap googleMap;
    GoogleMap map;
    /**
     * Parsed from the Geofences preference: a string count plus a geofences array whose objects
     * carry store_id, lat and lng as strings, with the rows of one store next to each other.
     */
    JSONObject geofences_json;
    /**
     * Parsed from the StoresInfo preference; the nearest-locker listener reads this field at click
     * time, using retunsClosest and closest.store_lat/store_lng.
     */
    JSONObject stores_info_json;
    /**
     * Zoom level for every camera move in this class; 16 lies inside the 14 to 18 range set on the
     * map.
     */
    int zoom = 16;

    /**
     * Returns a new empty list on every call; it is the only input to the onboarding fragment
     * built in onCreateView.
     */
    private ArrayList<PaperOnboardingPage> getDataForOnboarding() {
        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        return elements;
    }

    /**
     * Inflates the layout, calls checkUserRentals, schedules the rental-state switch for 2 s
     * later, sets the banner and stores button, and starts loading the map asynchronously.
     * rootView is returned before the delayed work or onMapReady has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_map, container, false);

        // The rental state is not read here; the delayed block below reads TheRentalID from
        // preferences 2 s later.
        checkUserRentals();

        // The Handler binds to the thread running onCreateView, the main thread, so the runnable
        // may touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {

                    // Read inside the runnable, so the value used is whatever is stored when the 2
                    // s delay ends, not at creation.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Three states: "-1" (also the default when the key is absent) means no
                    // rental, "0" shows the new-rental buttons, and any other value is taken as
                    // the active rental id passed to myRentalInfo.
                    String my_rental_id = prefs.getString("TheRentalID", "-1");

                    // No-rental state: only the store and info buttons are visible, and every
                    // rental control and the status bar are hidden.
                    if (my_rental_id.equals("-1")) {

                        // Looked up through getActivity(), not rootView; if the fragment is
                        // detached by now, getActivity() returns null and the exception lands in
                        // the catch at the end of run().
                        ImageButton btnStore = (ImageButton) getActivity().findViewById(R.id.btn_store);
                        btnStore.setVisibility(View.VISIBLE);

                        ImageButton btnInfo = (ImageButton) getActivity().findViewById(R.id.btn_info);
                        btnInfo.setVisibility(View.VISIBLE);

                        Button btnRentalComplete = (Button) getActivity().findViewById(R.id.btn_rental_complete);
                        btnRentalComplete.setVisibility(View.GONE);

                        Button btnRentalNew = (Button) getActivity().findViewById(R.id.btn_rental_new);
                        btnRentalNew.setVisibility(View.GONE);

                        ImageButton btnRentalNewQR = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
                        btnRentalNewQR.setVisibility(View.GONE);

                        LinearLayout rental_status_bar = (LinearLayout) getActivity().findViewById(R.id.rental_status_bar);
                        rental_status_bar.setVisibility(View.GONE);

                    } else if (my_rental_id.equals("0")) {

                        // State "0": the store and info buttons stay visible, and both new-rental
                        // entries, the form button and the QR button, are shown; the status bar
                        // stays hidden.
                        ImageButton btnStore = (ImageButton) getActivity().findViewById(R.id.btn_store);
                        btnStore.setVisibility(View.VISIBLE);

                        ImageButton btnInfo = (ImageButton) getActivity().findViewById(R.id.btn_info);
                        btnInfo.setVisibility(View.VISIBLE);

                        Button btnRentalComplete = (Button) getActivity().findViewById(R.id.btn_rental_complete);
                        btnRentalComplete.setVisibility(View.GONE);

                        Button btnRentalNew = (Button) getActivity().findViewById(R.id.btn_rental_new);
                        btnRentalNew.setVisibility(View.VISIBLE);

                        ImageButton btnRentalNewQR = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
                        btnRentalNewQR.setVisibility(View.VISIBLE);

                        LinearLayout rental_status_bar = (LinearLayout) getActivity().findViewById(R.id.rental_status_bar);
                        rental_status_bar.setVisibility(View.GONE);

                    } else {

                        // Active-rental state: the store, info and new-rental buttons are hidden,
                        // and the complete button and status bar are shown.
                        ImageButton btnStore = (ImageButton) getActivity().findViewById(R.id.btn_store);
                        btnStore.setVisibility(View.GONE);

                        ImageButton btnInfo = (ImageButton) getActivity().findViewById(R.id.btn_info);
                        btnInfo.setVisibility(View.GONE);

                        Button btnRentalComplete = (Button) getActivity().findViewById(R.id.btn_rental_complete);
                        btnRentalComplete.setVisibility(View.VISIBLE);

                        Button btnRentalNew = (Button) getActivity().findViewById(R.id.btn_rental_new);
                        btnRentalNew.setVisibility(View.GONE);

                        ImageButton btnRentalNewQR = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
                        btnRentalNewQR.setVisibility(View.GONE);

                        LinearLayout rental_status_bar = (LinearLayout) getActivity().findViewById(R.id.rental_status_bar);
                        rental_status_bar.setVisibility(View.VISIBLE);

                        // Starts the 7 s camera-follow loop; only this branch starts it, so the
                        // camera follows the user only while a rental is active.
                        updateMyPosition(getContext());
                        // Fetches the rental once and, on success, starts the per-minute refresh
                        // of rootView's status-bar fields.
                        myRentalInfo(my_rental_id, rootView);
                    }

                    // Listeners are attached whichever branch ran above; a hidden button cannot be
                    // clicked, so attaching them in every state is harmless.
                    ImageButton btnRentalNewQR = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
                    btnRentalNewQR.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Without camera permission this click only requests it, with request
                            // code 12345, and returns; the QR screen opens only on a click made
                            // while the permission is held.
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 12345);
                                return;
                            }
                            // Navigation pattern repeated throughout: hideMenuItems, then replace
                            // content_fragment with custom enter, exit and pop animations and
                            // commit, without calling addToBackStack.
                            hideMenuItems();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            transaction.replace(R.id.content_fragment, new QrScanActivity());
                            transaction.commit();
                        }
                    });

                    // Opens the manual new-rental form instead of the scanner; this path asks for
                    // no permission.
                    Button btnRentalNew = (Button) getActivity().findViewById(R.id.btn_rental_new);
                    btnRentalNew.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            hideMenuItems();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            transaction.replace(R.id.content_fragment, new NewRentalActivity());
                            transaction.commit();
                        }
                    });

                } catch (Exception e) {
                    // Any failure in the delayed switch, such as a missing view or a detached
                    // fragment, is only printed; the buttons stay as far as the switch got.
                    e.printStackTrace();
                }
            }
        }, 2000);

        PaperOnboardingFragment onBoardingFragment = PaperOnboardingFragment.newInstance(getDataForOnboarding());

        // Read once at creation; all string defaults are "0" and the balance default is 0, which
        // the checks below treat as unset.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String ProjectLat = prefs.getString("ProjectLat", "0");
        final String ProjectLng = prefs.getString("ProjectLng", "0");
        final String StoredLat = prefs.getString("latitude", "0");
        final String StoredLng = prefs.getString("longitude", "0");
        final String StoreLat = prefs.getString("StoreLat", "0");
        final String StoreLng = prefs.getString("StoreLng", "0");

        final String UserID = prefs.getString("UserID", "0");
        final String UserMobileVerified = prefs.getString("UserMobileVerified", "0");
        final String UserPaymentVerified = prefs.getString("UserPaymentVerified", "0");
        // The balance is stored as a float and compared after intValue(), which truncates toward
        // zero.
        Float UserBalance = prefs.getFloat("UserBalance", 0);

        final TextView topLabel = (TextView) rootView.findViewById(R.id.topLabel);

        // The first matching condition wins: login, then mobile verification, then payment
        // verification, then balance. Each sets the banner text and its click target; when none
        // match, the banner is hidden.
        if (UserID.equals("0")) {
            topLabel.setText(getResources().getString(R.string.activity_not_logged_in));
            topLabel.setVisibility(View.VISIBLE);
            topLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    hideMenuItems();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new LoginActivity());
                    transaction.commit();
                }
            });
        } else if (UserMobileVerified.equals("0")) {
            topLabel.setText(getResources().getString(R.string.activity_no_phone_verification));
            topLabel.setVisibility(View.VISIBLE);
            topLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    hideMenuItems();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new VerificationActivity());
                    transaction.commit();
                }
            });
        } else if (UserPaymentVerified.equals("0")) {
            topLabel.setText(getResources().getString(R.string.activity_no_bank_account));
            topLabel.setVisibility(View.VISIBLE);
            topLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    hideMenuItems();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new MyPaymentActivity());
                    transaction.commit();
                }
            });
        } else if (UserBalance.intValue() < Integer.parseInt(getResources().getString(R.string.min_amount))) {
            // Reached only when all three flags are set. With a min_amount of 5, a balance of 4.99
            // truncates to 4 and shows this banner, while 5.00 does not. min_amount must parse as
            // an int, or onCreateView throws NumberFormatException.
            topLabel.setText(getResources().getString(R.string.activity_no_money_left));
            topLabel.setVisibility(View.VISIBLE);
            topLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    hideMenuItems();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new SelectPriceActivity());
                    transaction.commit();
                }
            });
        } else {
            // A fully set-up user with enough balance gets no banner, and no click listener is
            // attached.
            topLabel.setVisibility(View.GONE);
        }

        // Unlike the rental buttons, the stores-list button is found in rootView and wired
        // straight away at creation.
        ImageButton buttonStores = (ImageButton) rootView.findViewById(R.id.btn_stores);
        buttonStores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hideMenuItems();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new StoresActivity());
                transaction.commit();
            }
        });


        // Initial map center: selected store, else last known position, else project center
        final LatLng project_center = !StoreLat.equals("0") && !StoreLng.equals("0")
                ? new LatLng(Double.parseDouble(StoreLat), Double.parseDouble(StoreLng))
                : !StoredLat.equals("0") && !StoredLng.equals("0")
                ? new LatLng(Double.parseDouble(StoredLat), Double.parseDouble(StoredLng))
                : new LatLng(Double.parseDouble(ProjectLat), Double.parseDouble(ProjectLng));

        // MapView needs onCreate with the saved state before getMapAsync; later lifecycle events
        // reach it through the overrides at the end of the class.
        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume(); // needed to get the map to display immediately

        try {
            // An initialisation failure is only printed; getMapAsync still runs below.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onMapReady runs later on the main thread; everything that draws on the map or moves the
        // camera waits for it.
        mMapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap mMap) {
                // From here on googleMap is non-null for the delayed runnable, the nearest-locker
                // button and updateMyPosition.
                googleMap = mMap;

                // Takes the parent of the view with id 1 inside the map view, then that parent's
                // child with id 2. The child's RelativeLayout params drop the top and right
                // alignment for bottom and left, with 20 px margins on every side.
                View googleMapView = (View)mMapView.findViewById(Integer.parseInt("1")).getParent();
                final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)
                        googleMapView.findViewById(Integer.parseInt("2")).getLayoutParams();
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rlp.setMargins(20, 20, 20, 20);


                // Needs either fine or coarse location permission. Returning here also skips the
                // camera move, map style, nearest-locker listener and all geofence drawing below.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without location permission the map is left unconfigured
                    return;
                }

                // setMyLocationEnabled requires a location permission, which is why it is called
                // only after the check above.
                googleMap.setMyLocationEnabled(true);
                // Zoom is limited to 14 to 18, which contains the fixed zoom of 16 used by every
                // camera move here.
                googleMap.setMaxZoomPreference(18);
                googleMap.setMinZoomPreference(14);
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));

                // Animates over 2000 ms to project_center, fixed at creation. With StoreLat "0"
                // and a stored position of 35.1/33.3 it targets (35.1, 33.3); with all six values
                // "0" it targets (0, 0).
                CameraPosition cameraPosition = new CameraPosition.Builder().target(project_center).zoom(zoom).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                // SharedPreference για τα Geofences
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Both strings default to "0", which is not a JSON object. With no stored data,
                // the JSONObject constructors below throw and are caught, leaving no
                // nearest-locker listener and no polygons.
                final String Geofences = prefs.getString("Geofences", "0");
                final String StoresInfo = prefs.getString("StoresInfo", "0");

                // A second camera pass 3 s after the map is ready, which is after the 2000 ms
                // first animation has finished.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                LatLng position = new LatLng(0, 0);

                                // The user position is read again here, so a location stored
                                // during the last 3 s is used; StoreLat and StoreLng are the
                                // values captured in onCreateView.
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                String StoredLat = prefs.getString("latitude", "0");
                                String StoredLng = prefs.getString("longitude", "0");

                                // A stored store position wins. The camera already targets it, so
                                // no animation is made here, and the store keys are reset to "0"
                                // so the next creation falls back to the user's position.
                                if ((!StoreLat.equals("0")) && (!StoreLng.equals("0"))) {
                                    position = new LatLng(Double.parseDouble(StoreLat), Double.parseDouble(StoreLng));

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("StoreLat", "0");
                                    editor.putString("StoreLng", "0");
                                    // apply() updates the in-memory preferences at once and writes
                                    // to disk in the background.
                                    editor.apply();

                                } else if ((!StoredLat.equals("0")) && (!StoredLng.equals("0"))) {
                                    // Otherwise the camera moves to the latest stored user
                                    // position; when that is also "0", the camera stays on
                                    // project_center.
                                    position = new LatLng(Double.parseDouble(StoredLat), Double.parseDouble(StoredLng));

                                    CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(zoom).build();
                                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                                }

                            } catch (Exception e) {
                                // Malformed coordinate strings throw NumberFormatException here
                                // and leave the camera where it is.
                                e.printStackTrace();
                            }
                        }
                    }, 3000);

                    try {
                        // The click listener below reads this field on each click rather than
                        // holding its own copy.
                        stores_info_json = new JSONObject(StoresInfo);
                        // The listener is attached only when retunsClosest is "1"; otherwise this
                        // code gives the btn_store button no handler.
                        if (stores_info_json.getString("retunsClosest").equals("1")) {
                            ImageButton btnOpenNearestLocker = (ImageButton) rootView.findViewById(R.id.btn_store);
                            btnOpenNearestLocker.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    try {
                                        // The closest store's coordinates are strings parsed to
                                        // doubles; a missing key or bad number is printed, and the
                                        // camera stays.
                                        String store_lat = stores_info_json.getJSONObject("closest").getString("store_lat");
                                        String store_lng = stores_info_json.getJSONObject("closest").getString("store_lng");

                                        LatLng position = new LatLng(Double.parseDouble(store_lat), Double.parseDouble(store_lng));
                                        CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(zoom).build();
                                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Draw one polygon and marker per store geofence
                        geofences_json = new JSONObject(Geofences);

                        // A group is closed whenever store_id changes or the last row is reached.
                        // next_round is the first row of the open group, and counting_store,
                        // incremented at the end of each pass, equals i at the check. Example:
                        // count 5 with ids A,A,A,B,B. At i=3, rows 0-2 become A's polygon and
                        // next_round becomes 3; at i=4, the last row, rows 3-4 become B's polygon.
                        // The last row is always added to the group being closed, so rows must
                        // come sorted by store.
                        String last_store = "";
                        int next_round = 0;
                        int counting_store = 0;

                        // The bounding box starts with the minimums at 99.9 and the maximums at
                        // 0.0, and is reset for each group. Group latitudes 35.10 and 35.20 give
                        // minLat 35.10, maxLat 35.20 and a marker latitude of 35.15.
                        Double minLat = 99.9, minLng = 99.9, maxLat = 0.0, maxLng = 0.0;
                        // count is parsed again on every pass and must not exceed the array
                        // length; a count of 0 draws nothing.
                        for (int i = 0; i < Integer.parseInt(geofences_json.getString("count")); i++) {
                            String store_id = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("store_id");
                            String lat = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("lat");
                            String lng = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("lng");
                            // The first row seeds last_store, so row 0 closes a group only when it
                            // is also the last row; with count 1 that gives a one-point polygon.
                            if (last_store.equals("")) {
                                last_store = store_id;
                            }
                            if (!store_id.equals(last_store) || i == (Integer.parseInt(geofences_json.getString("count")) - 1)) {

                                minLat = 99.9;
                                minLng = 99.9;
                                maxLat = 0.0;
                                maxLng = 0.0;

                                // Holds rows next_round to i-1. On the last row, one extra slot
                                // holds row i itself: next_round 3 and i 4 give 2 slots.
                                LatLng[] polygon1 = new LatLng[counting_store - next_round];
                                if (i == (Integer.parseInt(geofences_json.getString("count")) - 1)) {
                                    polygon1 = new LatLng[counting_store - next_round + 1];
                                }

                                for (int j = next_round; j < counting_store; j++) {

                                    String lat1 = geofences_json.getJSONArray("geofences").getJSONObject(j).getString("lat");
                                    String lng1 = geofences_json.getJSONArray("geofences").getJSONObject(j).getString("lng");

                                    if (Double.parseDouble(lat1) < minLat) {
                                        minLat = Double.parseDouble(lat1);
                                    }
                                    if (Double.parseDouble(lng1) < minLng) {
                                        minLng = Double.parseDouble(lng1);
                                    }
                                    if (Double.parseDouble(lat1) > maxLat) {
                                        maxLat = Double.parseDouble(lat1);
                                    }
                                    if (Double.parseDouble(lng1) > maxLng) {
                                        maxLng = Double.parseDouble(lng1);
                                    }

                                    // Offset by next_round so that the group's first row lands at
                                    // index 0.
                                    polygon1[j - next_round] = new LatLng(Double.parseDouble(lat1), Double.parseDouble(lng1));
                                }

                                // On the last row counting_store equals i, so this adds the
                                // current row to both the polygon and the bounding box.
                                if (i == (Integer.parseInt(geofences_json.getString("count")) - 1)) {

                                    String lat1 = geofences_json.getJSONArray("geofences").getJSONObject(counting_store).getString("lat");
                                    String lng1 = geofences_json.getJSONArray("geofences").getJSONObject(counting_store).getString("lng");

                                    if (Double.parseDouble(lat1) < minLat) {
                                        minLat = Double.parseDouble(lat1);
                                    }
                                    if (Double.parseDouble(lng1) < minLng) {
                                        minLng = Double.parseDouble(lng1);
                                    }
                                    if (Double.parseDouble(lat1) > maxLat) {
                                        maxLat = Double.parseDouble(lat1);
                                    }
                                    if (Double.parseDouble(lng1) > maxLng) {
                                        maxLng = Double.parseDouble(lng1);
                                    }

                                    polygon1[counting_store - next_round] = new LatLng(Double.parseDouble(lat1), Double.parseDouble(lng1));
                                }

                                // One filled polygon per closed group, with fixed stroke and fill
                                // colours and a stroke width of 5.
                                googleMap.addPolygon(new PolygonOptions()
                                        .add(polygon1)
                                        .strokeColor(0xFF35C613)
                                        .strokeWidth(5)
                                        .fillColor(0x302ADF17));

                                // The marker sits at the centre of the group's bounding box, which
                                // can differ from the polygon's centroid.
                                Double MarkerLat = (minLat + maxLat) / 2;
                                Double MarkerLng = (minLng + maxLng) / 2;

                                IconGenerator generator = new IconGenerator(getContext());
                                generator.setColor(getContext().getResources().getColor(R.color.appMainColor));
                                generator.setTextAppearance(R.style.iconGenText);

                                try {
                                    String stores_count = stores_info_json.getString("count");
                                    if (!stores_count.equals("0")) {
                                        String available_lockers = stores_info_json.getJSONObject("stores").getJSONObject(last_store).getString("available_lockers");
                                        String store_label = stores_info_json.getJSONObject("stores").getJSONObject(last_store).getString("store_label");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The marker uses the blank drawable as its icon and has no title
                                // or snippet.
                                MarkerOptions markerOptions1 = new MarkerOptions().position(new LatLng(MarkerLat, MarkerLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.blank));
                                googleMap.addMarker(markerOptions1);

                                // The row that triggered the close becomes the first row of the
                                // next group.
                                next_round = counting_store;
                                last_store = store_id;
                            }
                            counting_store++;
                        }
                    } catch (Exception e) {
                        // A malformed row stops drawing at that point; groups closed before it
                        // stay on the map.
                        e.printStackTrace();
                    }
            }
        });

        // Returned at once; map drawing and the rental switch happen later through callbacks.
        return rootView;
    }

    /**
     * Ανάκτηση των στοιχείων της τρέχουσας ενοικίασης και ανανέωση
     * της μπάρας κατάστασης κάθε λεπτό
     **/
    public void myRentalInfo(String RentalID, final View rootView) {

        // With no network nothing is requested and no dialog appears, so the status-bar fields
        // keep their layout texts.
        if (isNetworkAvailable()) {
            // Εμφάνιση προγράμματος φόρτωσης
            final ProgressDialog loading = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

            // The URL joins the api_url held in secure storage, the rental-info path and RentalID.
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/rental/info/" + RentalID;

            // A GET with no body. Volley delivers both listeners on the main thread, and each
            // first dismisses the progress dialog.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    loading.dismiss();

                    try {
                        // A count of "0" means no rental data: the dialog is dismissed, but no
                        // fields are filled and no refresh loop starts.
                        if (!response.getString("count").equals("0")) {

                            final String start_date = response.getJSONObject("rental_info").getString("start_date");
                            final String charge_value = response.getJSONObject("rental_info").getString("charge_value");
                            final String charge_step = response.getJSONObject("rental_info").getString("charge_step");
                            final String charge_free = response.getJSONObject("rental_info").getString("charge_free");
                            final String locker = response.getJSONObject("rental_info").getString("locker");
                            final String locker_battery = response.getJSONObject("rental_info").getString("locker_battery");

                            // infoHandler is kept in a field so that the runnable can repost
                            // itself through it.
                            infoHandler = new Handler();
                            infoHandler.postDelayed(new Runnable() {
                                public void run() {
                                    // The loop ends once the fragment is no longer added, because
                                    // the repost below sits inside this check.
                                    if (isAdded()) {
                                        // charge_step is in minutes. 90 gives code_1_hour_and, 30
                                        // and code_minutes; 120 gives 2 and code_hours; 1 gives
                                        // the singular code_minute.
                                        Integer step = Integer.parseInt(charge_step);
                                        String step_text = (step < 60 ? (step != 1 ? charge_step + getResources().getString(R.string.code_minutes) : charge_step + getResources().getString(R.string.code_minute)) :
                                                (step < 120 ? (step % 60 != 0 ? (step % 60 != 1 ? getResources().getString(R.string.code_1_hour_and) + (step % 60) + getResources().getString(R.string.code_minutes) : getResources().getString(R.string.code_1_hour_and) + (step % 60) + getResources().getString(R.string.code_minute)) : getResources().getString(R.string.code_1_hour)) : (step % 60 != 0 ? (step % 60 != 1 ? step / 60 + getResources().getString(R.string.code_hours_and) + (step % 60) + getResources().getString(R.string.code_minutes) : step / 60 + getResources().getString(R.string.code_hours_and) + (step % 60) + getResources().getString(R.string.code_minute)) : step / 60 + getResources().getString(R.string.code_hours))));
                                        // charge_value is in cents, so "250" shows as 2.50
                                        // followed by the euro sign; String.format follows the
                                        // default locale, so the decimal separator may be a comma.
                                        String charge_value_text = String.format("%.2f", (Float.parseFloat(charge_value)) / 100) + "€";
                                        String pricingText = charge_value_text + " / " + step_text;
                                        ((TextView) rootView.findViewById(R.id.charging_price_value)).setText(pricingText);
                                        ((TextView) rootView.findViewById(R.id.locker_number)).setText(locker);
                                        ((TextView) rootView.findViewById(R.id.battery_level)).setText(locker_battery);

                                        // start_date must match yyyy-MM-dd HH:mm:ss and is read in
                                        // the device's default time zone; a ParseException skips
                                        // the time and fee fields, but the loop still reposts.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date startDateFormatted = new Date();
                                        try {
                                            startDateFormatted = simpleDateFormat.parse(start_date);
                                            System.out.println(startDateFormatted);

                                            Date today = new Date();

                                            // Elapsed whole minutes, truncated: 119 s gives 1,
                                            // which then takes the singular code_minute.
                                            long diff = today.getTime() - startDateFormatted.getTime();
                                            long minutes = diff / 60 / 1000;

                                            // A start time in the future leaves the riding time
                                            // and fee fields untouched this tick.
                                            if (startDateFormatted.before(today)) {
                                                String ridingTimeText = (minutes < 60 ? (minutes != 1 ? minutes + getResources().getString(R.string.code_minutes) : minutes + getResources().getString(R.string.code_minute)) :
                                                        (minutes < 120 ? (minutes % 60 != 0 ? (minutes % 60 != 1 ? getResources().getString(R.string.code_1_hour_and) + (minutes % 60) + getResources().getString(R.string.code_minutes) : getResources().getString(R.string.code_1_hour_and) + (minutes % 60) + getResources().getString(R.string.code_minute)) : getResources().getString(R.string.code_1_hour)) : (minutes % 60 != 0 ? (minutes % 60 != 1 ? minutes / 60 + getResources().getString(R.string.code_hours_and) + (minutes % 60) + getResources().getString(R.string.code_minutes) : minutes / 60 + getResources().getString(R.string.code_hours_and) + (minutes % 60) + getResources().getString(R.string.code_minute)) : minutes / 60 + getResources().getString(R.string.code_hours))));
                                                ((TextView) rootView.findViewById(R.id.riding_time_value)).setText(ridingTimeText);

                                                // Only full steps after the free minutes are
                                                // charged. 47 minutes with charge_free 15, step 10
                                                // and value 50 gives 32 chargeable, 2 left over, 30
                                                // counted, 3 steps and 150 cents, shown as 1.50€. A
                                                // charge_step of 0 throws ArithmeticException, which
                                                // the ParseException catch does not cover.
                                                int chargeable_minutes = (int) minutes - Integer.parseInt(charge_free);
                                                if (chargeable_minutes > 0) {

                                                    int chargeable_minutes_left = chargeable_minutes % Integer.parseInt(charge_step);
                                                    int total_chargeable_minutes = chargeable_minutes - chargeable_minutes_left;
                                                    int chargeable_steps = total_chargeable_minutes / Integer.parseInt(charge_step);
                                                    int total_ride_fee = chargeable_steps * Integer.parseInt(charge_value);
                                                    String ridingFee = String.format("%.2f", (float) total_ride_fee / 100) + "€";

                                                    ((TextView) rootView.findViewById(R.id.current_fee_value)).setText(ridingFee);
                                                } else {
                                                    ((TextView) rootView.findViewById(R.id.current_fee_value)).setText("0.00€");
                                                }
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        // The next refresh is in 60 s; the first ran 100 ms after
                                        // the response arrived.
                                        infoHandler.postDelayed(this, 60000);
                                    }
                                }
                            }, 100);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Dismissed before the isAdded check so the progress dialog never outlives the
                    // request.
                    loading.dismiss();
                    if (!isAdded()) {
                        return;
                    }

                    // A non-cancelable alert that closes by itself after 2.5 s; no retry is
                    // scheduled, so the status bar stays unfilled.
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

                    dialog.setTitle(getResources().getString(R.string.code_rental_info_failure));
                    dialog.setMessage(getResources().getString(R.string.code_error_network));
                    dialog.setIcon(R.drawable.detailsicon);
                    dialog.setCancelable(false);

                    dialog.show();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 2500);

                    error.printStackTrace();
                }
            }) {

                // Every request carries Basic auth built from api_username:api_password in secure
                // storage, Base64-encoded with NO_WRAP so the header has no line break.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    String basic_auth = "Basic " + Base64.encodeToString((SecurePreferences.getStringValue(getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(getContext(), "api_password", "")).getBytes(), Base64.NO_WRAP);
                    params.put("Content-Type", "application/json");
                    params.put("Authorization", basic_auth);
                    return params;
                }

            };

            // A single 20 s attempt: with 0 retries, a timeout goes straight to the error
            // listener.
            int socketTimeout = 20000; // 20 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjReq.setRetryPolicy(policy);

            // Sent through the app's one request queue.
            RequestQueue requestQueue = ApiHelper.queue(getContext());
            requestQueue.add(jsonObjReq);
        }
    }

    /**
     * Μετακίνηση του χάρτη στην αποθηκευμένη θέση του χρήστη
     * κάθε 7 δευτερόλεπτα
     **/
    public void updateMyPosition(final Context context) {

        // Re-centres the camera on the stored user position, first after 100 ms and then every 7
        // s, for as long as the map screen is shown.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The loop ends once the screen is gone.
                if (!isAdded()) {
                    return;
                }
                try {

                    // Reads from the context passed in rather than getContext(); a "0" in either
                    // coordinate skips the move for this tick.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String StoredLat = prefs.getString("latitude", "0");
                    String StoredLng = prefs.getString("longitude", "0");

                    if ((!StoredLat.equals("0")) && (!StoredLng.equals("0"))) {
                        LatLng position_now = new LatLng(Double.parseDouble(StoredLat), Double.parseDouble(StoredLng));
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(position_now).zoom(zoom).build();
                        // googleMap is null until onMapReady, so an early tick throws, is printed,
                        // and the loop carries on.
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The repost is outside the try, so the loop continues after a caught exception.
                handler.postDelayed(this, 7000);
            }
        }, 100);
    }

    /**
     * MapView has to receive the host's lifecycle events; these overrides assume mMapView was set
     * in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        // The fragment is destroyed first, then the map view's resources are released.
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
