/*
 * Drives the account screens end to end under Robolectric, against the local API server set up by
 * AppTestBase: login, onboarding, mobile verification, the stores list, and the stores adapter's
 * wording. Each test sets preferences first, then launches MainActivity, replaces screens with
 * show(), and waits on the main looper for the server's answers. Expected names, ids, balances and
 * store texts come from the server's data file, so changing that file means changing these
 * assertions.
 */
package gr.cytaza.lockers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.ramotion.paperonboarding.PaperOnboardingFragment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {

    /**
     * Acts on whatever screen is shown, so the caller must have shown LoginActivity first, or the
     * view lookups return null.
     */
    private void logIn(String email, String password) {
        View root = screen().getView();
        ((EditText) root.findViewById(R.id.input_email)).setText(email);
        ((EditText) root.findViewById(R.id.input_password)).setText(password);
        root.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPasswordThenOpensTheProfile() {
        // "ViewedInfo" set to "1" before launch skips the onboarding that the next test expects on
        // a first visit.
        prefs.edit().putString("ViewedInfo", "1").apply();
        launch();
        show(new LoginActivity());
        // An empty password and a wrong one each bring up their own message, and UserID stays at
        // its default.
        logIn("maria@example.com", "");
        waitForMessage(R.string.activity_login_empty);
        logIn("maria@example.com", "wrong");
        waitForMessage(R.string.activity_login_wrong);
        assertTrue(screen() instanceof LoginActivity);
        assertEquals("0", prefs.getString("UserID", "0"));

        logIn("maria@example.com", "maria123");
        // A successful login stores the account's id, "1" in the data file, and replaces the
        // screen with the profile.
        waitUntil(() -> screen() instanceof UserActivity);
        assertEquals("1", prefs.getString("UserID", ""));
        View profile = screen().getView();
        waitUntil(() -> text(profile, R.id.user_fullname).equals("Maria Papadopoulou"));
        assertEquals("maria@example.com", text(profile, R.id.user_email));
        assertEquals("+306900000001", text(profile, R.id.user_mobile));
        assertEquals("4821", text(profile, R.id.my_pin));
        // The balance is kept in cents as a float, 1250, and shown as 12.50€.
        assertEquals("12.50€", text(profile, R.id.user_balance));
        assertEquals(1250f, prefs.getFloat("UserBalance", 0), 0);
        // The avatar arrives later than the texts, so the test waits for its drawable instead of
        // asserting at once.
        waitUntil(() -> ((ImageView) profile.findViewById(R.id.edit_avatar)).getDrawable() != null);
    }

    @Test
    public void onboardingShowsOnTheFirstVisitAndLeavesByEitherEnd() {
        // With no "ViewedInfo" the profile turns to onboarding; a right swipe on its first page
        // leads back to the profile.
        prefs.edit().putString("UserID", "1").apply();
        launch();
        show(new UserActivity());
        waitUntil(() -> screen() instanceof PaperOnboardingFragment);
        swipe(screen().getView(), false);
        waitUntil(() -> screen() instanceof UserActivity);
        assertFalse(screen().getView().findViewById(R.id.btn_info) == null);

        // Logged out, the info button reopens onboarding, and three left swipes, each followed by
        // 1000 ms of looper time for the page change, lead past the last page to the login screen.
        prefs.edit().putString("UserID", "0").apply();
        show(new UserActivity()).getView().findViewById(R.id.btn_info).performClick();
        waitUntil(() -> screen() instanceof PaperOnboardingFragment);
        for (int page = 0; page < 3; page++) {
            swipe(screen().getView(), true);
            advance(1000);
        }
        waitUntil(() -> screen() instanceof LoginActivity);
    }

    @Test
    public void theMobileIsVerifiedWithTheCodeTheServerSent() {
        prefs.edit().putString("UserID", "2").putString("ViewedInfo", "1").apply();
        launch();
        // The sent code is read from standard output, where it appears as "verification code" and
        // four digits; finally restores System.out even if the wait times out.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        // The matcher starts on "" and is reset to the whole captured log on each poll, so find()
        // also sees text written since the last poll.
        Matcher sms = Pattern.compile("verification code (\\d{4})").matcher("");
        try {
            show(new VerificationActivity());
            waitUntil(() -> sms.reset(log.toString()).find());
        } finally {
            System.setOut(out);
        }
        View root = screen().getView();
        ((EditText) root.findViewById(R.id.input_code)).setText(sms.group(1).equals("0000") ? "1111" : "0000");
        root.findViewById(R.id.btn_verify).performClick();
        waitForMessage(R.string.activity_verification_wrong);

        ((EditText) root.findViewById(R.id.input_code)).setText(sms.group(1));
        root.findViewById(R.id.btn_verify).performClick();
        waitUntil(() -> screen() instanceof UserActivity);
        assertEquals("1", prefs.getString("UserMobileVerified", ""));
        // With the mobile verified, the map's top label asks for a bank account next.
        View map = show(new MapActivity()).getView();
        assertEquals(app.getString(R.string.activity_no_bank_account), text(map, R.id.topLabel));
    }

    @Test
    public void theStoresListShowsEachStoreAndTheChosenOneCentresTheMap() {
        prefs.edit().putString("ViewedInfo", "1").apply();
        launch();
        // Opens the stores list through the navigation menu; the wait also needs the adapter,
        // which appears only after the server answers.
        shadowOf(activity).clickMenuItem(R.id.menu_stores);
        waitUntil(() -> screen() instanceof StoresActivity && ((ListView) screen().getView().findViewById(R.id.stores_list)).getAdapter() != null);
        ListView list = screen().getView().findViewById(R.id.stores_list);
        // populateItems lays out the rows so texts() can read each store's name followed by its
        // availability line.
        shadowOf(list).populateItems();
        assertEquals(Arrays.asList("Aristotelous Square", "2 available lockers", "White Tower", "1 available locker", "Kamara", "1 available locker"), texts(list));

        // Picks the second store; its coordinates are stored and the profile returns.
        list.getChildAt(1).performClick();
        waitUntil(() -> screen() instanceof UserActivity);
        assertEquals("40.6265", prefs.getString("StoreLat", ""));
        MapActivity map = show(new MapActivity());
        waitUntil(() -> map.googleMap != null);
        assertEquals(new LatLng(40.6265, 22.94825), map.googleMap.getCameraPosition().target);
    }

    @Test
    public void leavingTheStoresListBeforeItsAnswerKeepsTheNewScreen() {
        launch();
        show(new StoresActivity());
        // Holds the progress dialog that StoresActivity shows while its request runs, before the
        // screen is replaced.
        Dialog progress = ShadowDialog.getLatestDialog();
        show(new LoginActivity());
        // The answer then arrives after the fragment has gone; once the dialog closes, 100 ms more
        // lets any delayed work run before the check that LoginActivity is still shown.
        waitUntil(() -> !progress.isShowing());
        advance(100);
        assertTrue(screen() instanceof LoginActivity);
    }

    @Test
    public void theAvailabilityTextHasItsThreeCases() {
        launch();
        StoresActivity stores = show(new StoresActivity());
        // The third strings "0", "1" and "3" pick, in turn, the no-lockers text, the singular form
        // and the plural form.
        StoresAdapter adapter = new StoresAdapter(Arrays.asList(new Stores("1", "A", "0", "0", "0"),
                new Stores("2", "B", "1", "0", "0"), new Stores("3", "C", "3", "0", "0")), stores);
        // A bare ListView serves as the parent that getView inflates each row against.
        ListView parent = new ListView(activity);
        String[] expected = {app.getString(R.string.code_no_available_lockers), "1 available locker", "3 available lockers"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], text(adapter.getView(i, null, parent), R.id.availablelockers));
        }
    }
}
