/*
 * Runs MainActivity under Robolectric against a local ApiServer and drives it from lines read on
 * standard input, printing the visible screen after each line. main runs the run test through
 * JUnitCore. run starts the server, writes its port into the stored api_url, builds MainActivity
 * and then loops over input lines. For each line, command turns the verb into a simulated tap,
 * keystroke, menu choice, permission grant, location fix, swipe, Bluetooth state, QR frame or page
 * load, and print lists the texts that show. settle advances the main looper after each action; it
 * builds any card page activity the app starts, and hands that page's result back to MainActivity
 * once the page finishes. The fields main, page, pageIntent and dialogsPrinted carry this state
 * from one command to the next.
 */
package gr.cytaza.lockers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.adorsys.android.securestoragelibrary.SecurePreferences;
import gr.cytaza.lockers.stub.ApiServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app in Robolectric, its host here, against the stand-in API server, and prints what
 * the screen shows. It does the host's part and no more: it passes on the user's taps and typing,
 * the device's position, Bluetooth and camera frames, starts the activities the app asks for, and
 * plays the card payment page, which is not rebuilt. Not a test: the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Printed once at startup and again for any verb that command does not know; its words are the
     * verbs command accepts.
     */
    private static final String HELP = "Commands: tap TEXT | type HINT TEXT | menu TITLE | allow (location and camera) | "
            + "position LAT LNG | swipe left|right | bluetooth on|off | qr TAG | page URL | wait SECONDS | show | quit";

    /**
     * Runs the run test through JUnitCore so that the Robolectric runner sets up the Android
     * environment; each failure's trace is printed, and the exit code is 0 only when the run
     * succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The activity built in run; every screen lives in its content_fragment, and command, settle
     * and print all act on it.
     */
    private MainActivity main;
    /** How many dialogs had opened at the last print. */
    private int dialogsPrinted;
    /**
     * The card page activity that settle builds when the app starts one, or null; while it is set,
     * root and print read its window instead of main's.
     */
    private ActivityController<? extends Activity> page;
    /**
     * The intent that started page; it is handed back with page's result to main when page
     * finishes.
     */
    private Intent pageIntent;

    @Test
    public void run() throws Exception {
        ApiServer server = new ApiServer(Paths.get("stubs/server/data.json"));
        // Port 0 lets the server pick a free port, which start returns and which then goes into
        // api_url.
        int port = server.start(0);
        Context app = RuntimeEnvironment.getApplication();
        // Set before MainActivity is built: its onCreate writes the default api_url only when the
        // stored one is empty, so this value wins.
        SecurePreferences.setValue(app, "api_url", "http://localhost:" + port);
        System.out.println("Stand-in API server on http://localhost:" + port + "\n" + HELP);
        // setup() takes MainActivity through create, start and resume, so its permission request
        // and its geofence request both happen here.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds of looper time give the geofence and store requests time to answer and the
        // map time to show before the first print.
        settle(3000);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input or until a line that is exactly quit once trimmed; "type Email
        // abc" splits into the verb type and the rest "Email abc".
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            // A failing command, such as a tap on text that nothing shows, is printed after "! "
            // and the loop goes on; the screen is printed either way.
            try {
                command(words[0], rest);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            print();
        }
        server.stop();
    }

    private void command(String verb, String rest) {
        switch (verb) {
            case "tap":
                // Matches the text or content description, ignoring case, in whatever root
                // returns: the open dialog first, then the card page, then main.
                View view = find(root(), rest, false);
                if (view == null) {
                    throw new IllegalArgumentException("Nothing shows " + rest);
                }
                // A touch reaches the nearest enclosing view that takes clicks.
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                (target.isClickable() ? target : view).performClick();
                // Three seconds of looper time let requests and delayed work started by the click
                // run before the print.
                settle(3000);
                break;
            case "type":
                // The first word is the hint and the rest is the text, so "type Email abc" puts
                // abc into the field whose hint is Email.
                String[] parts = rest.split(" ", 2);
                EditText field = (EditText) find(root(), parts[0], true);
                // Cleared first so that the typed text replaces the field's content instead of
                // adding to it.
                field.setText("");
                // One character at a time, as a keyboard enters them.
                for (char c : (parts.length > 1 ? parts[1] : "").toCharArray()) {
                    field.append(String.valueOf(c));
                }
                // settle(0) runs only what is already due, without moving the looper clock
                // forward.
                settle(0);
                break;
            case "menu":
                // Clicks each of the seven items whose title string equals the rest, ignoring
                // case; when no title matches, nothing is clicked.
                for (int id : new int[]{R.id.menu_map, R.id.menu_profile, R.id.menu_rentals, R.id.menu_stores, R.id.menu_top_up, R.id.menu_coupons, R.id.menu_terms}) {
                    if (main.getString(menuTitle(id)).equalsIgnoreCase(rest)) {
                        shadowOf(main).clickMenuItem(id);
                    }
                }
                settle(3000);
                break;
            case "allow":
                // Grants both location permissions and the camera, then replays the answer
                // MainActivity waits for: request code 1 with a first result of 0 (granted), which
                // makes it start location updates.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
                main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
                settle(0);
                break;
            case "position":
                // "position 37.9 23.7" gives latitude 37.9 and longitude 23.7.
                String[] latLng = rest.split(" ");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(latLng[0]));
                location.setLongitude(Double.parseDouble(latLng[1]));
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                // The fix reaches listeners registered with the LocationManager, so MainActivity
                // hears it only after location updates have started.
                shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                settle(0);
                break;
            case "swipe":
                // Any word other than left passes false to the swipe.
                AppTestBase.swipe(screen().getView(), rest.equals("left"));
                settle(1000);
                break;
            case "bluetooth":
                // Only "on" enables the default adapter; any other word disables it. No settle
                // follows this command.
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(rest.equals("on"));
                break;
            case "qr":
                qr(rest);
                break;
            case "page":
                // The card page answers with the URL it reached: its WebViewClient's onPageStarted
                // is called with that URL, as a load would call it. page must be set, which settle
                // does when the app opens a card page.
                WebView web = (WebView) page.get().findViewById(R.id.wvBrowser);
                shadowOf(web).getWebViewClient().onPageStarted(web, rest, null);
                settle(0);
                break;
            case "wait":
                // "wait 5" advances the looper clock by 5000 ms.
                settle(Long.parseLong(rest) * 1000);
                break;
            // Does nothing here, because the loop prints after every command.
            case "show":
                break;
            default:
                System.out.println(HELP);
        }
    }

    /**
     * Maps a menu item id to its title string; any id not matched earlier, menu_terms included,
     * gets menu_terms.
     */
    private static int menuTitle(int id) {
        return id == R.id.menu_map ? R.string.menu_map : id == R.id.menu_profile ? R.string.menu_profile
                : id == R.id.menu_rentals ? R.string.menu_rentals : id == R.id.menu_stores ? R.string.menu_stores
                : id == R.id.menu_top_up ? R.string.menu_top_up : id == R.id.menu_coupons ? R.string.menu_coupons : R.string.menu_terms;
    }

    /** The camera sees a QR code that holds this text, as NV21 preview frames. */
    private void qr(String text) {
        Fragment screen = screen();
        // Works only while the content fragment is the QrScanActivity screen.
        if (!(screen instanceof QrScanActivity)) {
            throw new IllegalStateException("The scanner is not open");
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder)
                ((android.view.SurfaceView) screen.getView().findViewById(R.id.camera_preview)).getHolder();
        // If the scanner has no camera yet, each holder callback is told that the surface was
        // created; the callbacks are copied into a new list so that one changing the holder's list
        // does not break the iteration.
        if (((QrScanActivity) screen).camera == null) {
            for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        android.hardware.Camera camera = ((QrScanActivity) screen).camera;
        android.hardware.Camera.Parameters parameters = camera.getParameters();
        // The same 320 by 240 size is set on the camera and used to build the frame from the text,
        // so the two agree.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(AppTestBase.qrFrame(text, 320, 240));
        settle(3000);
    }

    /** Runs the main looper for this long, and starts any activity the app asked for. */
    private void settle(long millis) {
        // For 1.5 seconds of wall time, the looper runs whatever is due, pausing 20 ms each round,
        // so server answers posted back from Volley's threads get handled.
        long deadline = System.currentTimeMillis() + 1500;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        } while (System.currentTimeMillis() < deadline);
        // The looper clock then moves ahead by millis and runs the delayed tasks that fall due
        // within that time.
        if (millis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
        // One started intent is taken each time settle runs.
        Intent started = shadowOf(main).getNextStartedActivity();
        // Only the card pages are activities of the app's; the rest (the permission request) is the host's.
        if (started != null && started.getComponent() != null) {
            pageIntent = started;
            // The intent's class name picks which of the two card page activities is built; any
            // other component becomes PaymentWVActivity.
            Class<? extends Activity> pageClass = started.getComponent().getClassName().equals(PaymentVivaWVActivity.class.getName())
                    ? PaymentVivaWVActivity.class : PaymentWVActivity.class;
            page = Robolectric.buildActivity(pageClass, started).setup();
            System.out.println("(card page opened: answer with page URL)");
        }
        // When the card page finishes, its result code and intent reach MainActivity as the result
        // for pageIntent, and page is cleared so that root and print go back to main. settle then
        // runs again so the screen can react to the result; the recursion stops because page is
        // now null.
        if (page != null && page.get().isFinishing()) {
            shadowOf(main).receiveResult(pageIntent, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
            page = null;
            shadowOf(Looper.getMainLooper()).idle();
            settle(1000);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    private Fragment screen() {
        // Returns whichever fragment content_fragment holds, or null before the first screen is
        // shown.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    private View root() {
        // Taps and typing go to the latest dialog while it shows; otherwise they go to the card
        // page, and otherwise to main.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return page != null ? page.get().getWindow().getDecorView() : main.getWindow().getDecorView();
    }

    /**
     * The visible view that shows this text (or hint, for typing), or has it as description; "TEXT #2"
     * picks the second such view.
     */
    private static View find(View root, String text, boolean hint) {
        // A trailing " #n" picks the nth match: "OK #2" looks for OK and returns the second view
        // found. Without the suffix the first match is returned, and too few matches give null.
        Matcher nth = Pattern.compile("(.*) #(\\d+)").matcher(text);
        List<View> found = new ArrayList<>();
        matches(root, nth.matches() ? nth.group(1) : text, hint, found);
        int index = nth.matches() ? Integer.parseInt(nth.group(2)) - 1 : 0;
        return index < found.size() ? found.get(index) : null;
    }

    private static void matches(View view, String text, boolean hint, List<View> found) {
        // Depth-first, so matches come in layout order with a parent before its children; an
        // invisible view and everything under it are skipped. With hint set, only hints are
        // compared and descriptions are ignored.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence shown = view instanceof TextView ? (hint ? ((TextView) view).getHint() : ((TextView) view).getText()) : null;
        if ((shown != null && shown.toString().equalsIgnoreCase(text))
                || (!hint && view.getContentDescription() != null && view.getContentDescription().toString().equalsIgnoreCase(text))) {
            found.add(view);
        }
        for (View child : children(view)) {
            matches(child, text, hint, found);
        }
    }

    /** A list's rows are all of its items, as scrolling shows them. */
    private static List<View> children(View view) {
        List<View> children = new ArrayList<>();
        // Each adapter row is built through getView with no view to reuse, so rows that are off
        // screen are found and printed too.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                children.add(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                children.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return children;
    }

    private void print() {
        Fragment screen = screen();
        // The heading is the card page's class, else the screen fragment's class, else
        // "(loading)".
        System.out.println("== " + (page != null ? page.get().getClass().getSimpleName() : screen == null ? "(loading)" : screen.getClass().getSimpleName()));
        List<String> lines = new ArrayList<>();
        collect(page != null ? page.get().getWindow().getDecorView() : main.getWindow().getDecorView(), lines);
        // For the map screen, adds the polygon count (labelled as stores), the camera's target and
        // zoom, and each marker's position.
        if (screen instanceof MapActivity && ((MapActivity) screen).googleMap != null) {
            GoogleMap map = ((MapActivity) screen).googleMap;
            lines.add("[map: " + map.getPolygons().size() + " stores, camera at " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom + "]");
            for (Marker marker : map.getMarkers()) {
                lines.add("[marker at " + marker.getPosition() + "]");
            }
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs shown since the last print that are already closed get printed as "closed
        // since", so a message that opened and closed between prints is not lost. dialogsPrinted
        // then moves to the end of the list.
        for (Dialog opened : shown.subList(dialogsPrinted, shown.size())) {
            if (!opened.isShowing()) {
                lines.add("-- dialog (closed since):");
                collect(opened.getWindow().getDecorView(), lines);
            }
        }
        dialogsPrinted = shown.size();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            lines.add("-- dialog:");
            collect(dialog.getWindow().getDecorView(), lines);
        }
        for (String line : lines) {
            System.out.println("  " + line);
        }
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty text shows its hint in parentheses. Fields print in brackets and clickable
        // texts in angle brackets, so a clickable OK button prints <OK> and an empty field with
        // hint Email prints [(Email)].
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            if (shown.isEmpty() && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (!shown.isEmpty()) {
                lines.add(view instanceof EditText ? "[" + shown + "]" : view.isClickable() ? "<" + shown + ">" : shown);
            }
        } else if (view.isClickable() && view.getContentDescription() != null) {
            lines.add("<" + view.getContentDescription() + ">");
        }
        for (View child : children(view)) {
            collect(child, lines);
        }
    }
}
