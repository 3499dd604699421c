/*
 * Covers the rental list, a single rental's details, starting a rental from the locker list or
 * from a QR code, and the refusals. Tests set the customer, the position and the Bluetooth state,
 * show a screen and wait for its requests to fill its views. list() waits for a list's adapter and
 * lays out its rows so that child views and their texts can be read. One test serves its own
 * rental JSON and map image from a local HTTP server to control when the image arrives.
 */
package gr.cytaza.lockers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sun.net.httpserver.HttpServer;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

public class RentalsTest extends AppTestBase {

    private ListView list(int id) {
        waitUntil(() -> {
            // The view may not exist yet right after a screen change, so a null view counts as not
            // ready instead of failing.
            ListView list = screen().getView() == null ? null : screen().getView().findViewById(id);
            return list != null && list.getAdapter() != null;
        });
        ListView list = screen().getView().findViewById(id);
        // populateItems creates the row views, so getChildAt and texts() can see them.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void closedRentalsShowTheirDurationAndCostAndOpenTheirDetails() {
        prefs.edit().putString("UserID", "1").apply();
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_rentals);
        ListView list = list(R.id.rentals_list);
        // Customer 1 has two closed rentals.
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        // 45 minutes stays in minutes, while the first row's 65 minutes reads as "1 hour and 5
        // minutes".
        assertEquals("Duration: 45 minutes", text(second, R.id.duration));
        assertEquals("Cost: 2.00€", text(second, R.id.cost));
        assertEquals("To: 2026-11-20 18:45:00", text(second, R.id.to_date));
        assertEquals("Duration: 1 hour and 5 minutes", text(list.getAdapter().getView(0, null, list), R.id.duration));
        // With no open rental, the new-rental button is shown.
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.btn_rent).getVisibility());

        second.findViewById(R.id.details_icon).performClick();
        waitUntil(() -> screen() instanceof SingleRentalActivity && !text(screen().getView(), R.id.locker).isEmpty());
        View details = screen().getView();
        // The details' texts in layout order: start and end store, start and end time, duration,
        // cost, price rule, locker and the label of the back button.
        assertEquals(Arrays.asList("Kamara", "Aristotelous Square", "2026-11-20 18:00:00", "2026-11-20 18:45:00",
                "45 minutes", "2.00€", "2.00€ / 30 minutes", "C1", "Back"), texts(details));
        // The map image loads after the texts, so it is awaited separately.
        waitUntil(() -> ((SubsamplingScaleImageView) details.findViewById(R.id.mapImage)).hasImage());
        details.findViewById(R.id.btn_go_back).performClick();
        waitUntil(() -> screen() instanceof RentalsActivity);
    }

    @Test
    public void theDetailsShowWhileTheMapImageIsStillOnItsWay() throws Exception {
        launch();
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back to build the URL; the
        // loopback address keeps the server on this machine.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String url = "http://localhost:" + host.getAddress().getPort();
        // Rental info whose map_image points back at this server, so both requests come here.
        byte[] info = new JSONObject().put("count", "1").put("rental_info", new JSONObject().put("start_store", "Kamara")
                .put("end_store", "-").put("start_date", "2026-12-01 08:00:00").put("end_date", "-").put("duration", "5")
                .put("cost", "0").put("charge_value", "200").put("charge_step", "30").put("locker", "C1")
                .put("map_image", url + "/map.png")).toString().getBytes(StandardCharsets.UTF_8);
        byte[] image = Files.readAllBytes(Paths.get("stubs/server/images/map1.png"));
        host.createContext("/", exchange -> {
            // Only the image request is held: it waits on the latch for up to 5 s, while the info
            // request passes at once, because await with 0 seconds returns immediately.
            boolean map = exchange.getRequestURI().getPath().equals("/map.png");
            try {
                release.await(map ? 5 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // If the latch is not released in time, the image response is still sent after 5 s.
            exchange.sendResponseHeaders(200, (map ? image : info).length);
            exchange.getResponseBody().write(map ? image : info);
            exchange.close();
        });
        host.start();
        // Points the app's API base at this server before the details screen makes its requests.
        SecurePreferences.setValue(app, "api_url", url);
        View details = show(new SingleRentalActivity()).getView();
        waitUntil(() -> text(details, R.id.locker).equals("C1"));
        SubsamplingScaleImageView map = details.findViewById(R.id.mapImage);
        // The locker is already shown while the image is still held, so the texts do not wait for
        // the image.
        assertFalse(map.hasImage());
        // Releasing the latch lets the image response go out.
        release.countDown();
        waitUntil(map::hasImage);
        // stop(0) ends the server without waiting for open exchanges.
        host.stop(0);
    }

    @Test
    public void anOpenRentalHidesTheNewRentalControlsAndItsOwnEnd() {
        prefs.edit().putString("UserID", "3").apply();
        launch();
        RentalsActivity rentals = show(new RentalsActivity());
        ListView list = list(R.id.rentals_list);
        // Customer 3 has an open rental, so all four new-rental controls are gone.
        for (int id : new int[]{R.id.btn_rent, R.id.btn_scanqr, R.id.text_newrental, R.id.hr_line}) {
            assertEquals(View.GONE, rentals.getView().findViewById(id).getVisibility());
        }
        View open = list.getAdapter().getView(0, null, list);
        // The open row shows only the start time, the locker and its size, with no end, duration
        // or cost.
        assertEquals(Arrays.asList("From: 2026-12-01 08:00:00", "Locker: B1", "Type: small"), texts(open));
    }

    @Test
    public void durationsAreWrittenInWords() {
        launch();
        RentalsActivity rentals = show(new RentalsActivity());
        // Edge cases of the wording: singular at 1, whole hours at 60 and 120, and "and" only when
        // minutes remain.
        int[] minutes = {1, 45, 60, 61, 90, 120, 121, 185};
        String[] words = {"1 minute", "45 minutes", "1 hour", "1 hour and 1 minute", "1 hour and 30 minutes",
                "2 hours", "2 hours and 1 minute", "3 hours and 5 minutes"};
        List<Rentals> rows = new ArrayList<>();
        for (int m : minutes) {
            // The sixth argument is the duration in minutes, the only field that varies here.
            rows.add(new Rentals("1", "s", "e", "A", "B", String.valueOf(m), "100", "9", "L", "small"));
        }
        // The adapter is built directly, so the wording is tested without any request.
        RentalsAdapter adapter = new RentalsAdapter(rows, rentals);
        for (int i = 0; i < minutes.length; i++) {
            assertEquals("Duration: " + words[i], text(adapter.getView(i, null, new ListView(activity)), R.id.duration));
        }
    }

    @Test
    public void anUnknownRentalReturnsToTheListAfterTheFailureMessage() {
        launch();
        SingleRentalActivity details = new SingleRentalActivity();
        Bundle args = new Bundle();
        // Rental 99 is unknown, so the details request fails.
        args.putString("RentalID", "99");
        details.setArguments(args);
        show(details);
        waitForMessage(R.string.code_rental_info_failure_try_again);
        waitUntil(() -> screen() instanceof RentalsActivity);
    }

    @Test
    public void aLockerChosenFromTheListStartsARentalThatTheMapShows() {
        // Bluetooth on and a position near a store let the new-rental screen list that store's
        // free lockers.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs.edit().putString("UserID", "1").putString("latitude", "40.6266").putString("longitude", "22.948").apply();
        launch();
        show(new NewRentalActivity());
        ListView lockers = list(R.id.lockers_list);
        assertEquals("White Tower", text(screen().getView(), R.id.storename));
        assertEquals(Arrays.asList("B2"), texts(lockers));

        // Clicking the row starts rental 4 and opens the map.
        lockers.getChildAt(0).performClick();
        waitUntil(() -> screen() instanceof MapActivity);
        assertEquals("4", prefs.getString("TheRentalID", ""));
        View map = screen().getView();
        // The status bar is checked after 2.1 s of clock time, once it shows the new locker.
        advance(2100);
        waitUntil(() -> text(map, R.id.locker_number).equals("B2"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rental_status_bar).getVisibility());
    }

    @Test
    public void reopeningTheNewRentalScreenStartsNoMoreRequestThreads() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs.edit().putString("UserID", "1").putString("latitude", "40.6266").putString("longitude", "22.948").apply();
        launch();
        show(new NewRentalActivity());
        list(R.id.lockers_list);
        // Counts Volley's NetworkDispatcher threads, the workers a request queue starts; the same
        // count after reopening means no new queue was started.
        long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        show(new NewRentalActivity());
        list(R.id.lockers_list);
        assertEquals(threads, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void leavingAfterAFailedRentalKeepsTheNewScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs.edit().putString("UserID", "1").apply();
        launch();
        // Stopping the server makes the rental request fail with a network error.
        server.stop();
        show(new NewRentalActivity());
        waitForMessage(R.string.code_error_network);
        show(new LoginActivity());
        // Leaving for the login screen and letting 4 s pass must not bring the new-rental screen
        // back.
        advance(4000);
        assertTrue(screen() instanceof LoginActivity);
    }

    @Test
    public void aQrCodeInTheCameraStartsThatLockersRental() {
        // Camera permission is granted so that the scanner opens the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        prefs.edit().putString("UserID", "2").apply();
        launch();
        QrScanActivity scanner = show(new QrScanActivity());
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder)
                ((SurfaceView) scanner.getView().findViewById(R.id.camera_preview)).getHolder();
        // The surface callbacks are called directly over a copy, so a callback that changes the
        // holder's list cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Camera camera = scanner.camera;
        Camera.Parameters parameters = camera.getParameters();
        // A 320 × 240 preview; a frame of that size in the NV21 preview format takes 320 * 240 * 3
        // / 2 = 115200 bytes.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        // A blank frame has no code to read, so the scanner stays open.
        shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertTrue(screen() instanceof QrScanActivity);

        // A frame showing the code LCK-1001 starts rental 4, opens the map and releases the
        // camera.
        shadowOf(camera).invokePreviewCallback(qrFrame("LCK-1001", 320, 240));
        waitUntil(() -> screen() instanceof MapActivity);
        assertEquals("4", prefs.getString("TheRentalID", ""));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void eachRefusalShowsItsMessage() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        prefs.edit().putString("UserID", "1").putString("latitude", "40.6").putString("longitude", "22.9").apply();
        launch();
        show(new NewRentalActivity());
        // With Bluetooth off, the request is refused first with the Bluetooth message.
        waitForMessage(R.string.code_connect_to_bt);

        shadowOf(bluetooth).setEnabled(true);
        show(new NewRentalActivity());
        // With Bluetooth on, the position 40.6, 22.9 is refused as too far from a station.
        waitForMessage(R.string.code_move_to_nearest_sation);

        // Pairs of customer id and the message resource name for no money, an open rental and a
        // blocked account.
        String[][] statuses = {{"5", "code_no_money"}, {"3", "code_user_has_open_rental"}, {"4", "code_user_has_been_blocked"}};
        for (String[] status : statuses) {
            prefs.edit().putString("UserID", status[0]).apply();
            show(new NewRentalActivity());
            waitForMessage(app.getResources().getIdentifier(status[1], "string", app.getPackageName()));
        }
        // These runs leave UserDisability stored as "1".
        assertEquals("1", prefs.getString("UserDisability", ""));
    }
}
