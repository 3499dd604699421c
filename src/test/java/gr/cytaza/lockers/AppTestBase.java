/*
 * Shares setup and helpers for Robolectric tests of the app. Before each test an ApiServer is
 * started on a free port from the data file and the app's API address in SecurePreferences is set
 * to it, and after each test the server stops. The helpers launch MainActivity, replace and read
 * the fragment in its content area, run the main looper until a condition holds, wait for and
 * close dialogs, collect view texts, send swipes, and build camera frames that hold a QR code.
 */
package gr.cytaza.lockers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.adorsys.android.securestoragelibrary.SecurePreferences;
import gr.cytaza.lockers.stub.ApiServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app against the stand-in API server, started afresh from its data file for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    ApiServer server;
    Application app;
    SharedPreferences prefs;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(Paths.get("stubs/server/data.json"));
        // Port 0 lets the server choose a free port; start returns the one chosen, which the
        // address below uses.
        int port = server.start(0);
        app = RuntimeEnvironment.getApplication();
        // Set before any launch() so the app's requests go to this test's server; the port differs
        // between tests, so it is set every time.
        SecurePreferences.setValue(app, "api_url", "http://localhost:" + port);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app as its launcher does, with location allowed, and waits for the first screen. */
    MainActivity launch() {
        // Granted before the activity starts, so location checks pass without a permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // setup() takes the activity up to resumed, but the first fragment and its view may come
        // later, so the helper waits for both and then idles the looper once more for any work
        // they posted.
        waitUntil(() -> screen() != null && screen().getView() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** Replaces the screen, as the menu does, and waits for it to be shown. */
    <T extends Fragment> T show(T fragment) {
        // commitNow runs the transaction at once, so the fragment's view exists when show returns.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commitNow();
        return fragment;
    }

    /** Runs the main looper, where Volley's answers arrive, as time passes, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // A 15-second real-time limit; when it passes, the test fails with an AssertionError.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            // Each round moves the main looper's clock on 10 ms, running any tasks that fall due,
            // then sleeps 10 ms of real time so Volley's network threads can finish and post their
            // answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper's clock run on, for the screens' delayed work. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for a dialog with this message, and closes it. */
    void waitForMessage(int message) {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Compares the shown message with the resource's text; String.valueOf turns a missing
            // message into "null", which does not match.
            return dialog != null && dialog.isShowing() && app.getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // Dismissing makes a later waitForMessage need a new dialog, since a dismissed one no
        // longer counts as showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible texts under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE adds nothing, and neither do its children; TextViews with
        // empty text are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Walks depth-first, so a parent's own text comes before its children's, in child
                // order.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** A flick across the view, as a finger does it. */
    static void swipe(View view, boolean left) {
        // Moves across at mid-height between x = 40 and x = 280 in three events over 40 ms; left =
        // true goes from 280 to 40.
        float y = view.getHeight() / 2f, from = left ? 280 : 40, to = left ? 40 : 280;
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, to, y, 0));
    }

    static byte[] qrFrame(String text, int width, int height) {
        // An NV21 frame is width × height luminance bytes plus half as many chroma bytes, so 640 ×
        // 480 needs 307200 + 153600 = 460800. Every byte starts at 128, and only the luminance
        // part is overwritten below.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        try {
            // The code is a square of height × height, centred across the width, which assumes
            // width ≥ height. For 640 × 480 the offset is (640 − 480) / 2 = 80, so columns 80 to
            // 559 carry the code.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int mx = x - (width - height) / 2;
                    // Dark modules become luminance 0 and everything else 255, including the side
                    // margins outside the square.
                    frame[y * width + x] = (byte) (mx >= 0 && mx < height && matrix.get(mx, y) ? 0 : 255);
                }
            }
        } catch (Exception e) {
            // Any encoding failure is rethrown unchecked, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
        return frame;
    }
}
