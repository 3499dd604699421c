/*
 * Checks start-up and the terms screen: launching lands on the map with API settings taken from
 * string resources, and the terms text lists its sections in order with a working link.
 */
package gr.cytaza.lockers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void appStartsOnTheMapScreenWithTheStoredApiSettings() {
        launch();
        assertTrue(screen() instanceof MapActivity);
        // The username is read back from secure storage, which start-up has filled.
        assertEquals(app.getString(R.string.api_username), de.adorsys.android.securestoragelibrary.SecurePreferences.getStringValue(app, "api_username", ""));
        assertEquals(app.getString(R.string.api_payment_url), ApiHelper.getAPI_payment_url());
    }

    @Test
    public void termsShowThePrivacyPartsThenTheTermsInOrderWithALiveLink() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_terms);
        waitUntil(() -> screen() instanceof TermsActivity && screen().getView() != null);
        TextView terms = screen().getView().findViewById(R.id.termsText);
        String shown = terms.getText().toString();
        // Each part must be found after the previous one; a missing part gives -1, which is never
        // above last, so it fails as well.
        int last = -1;
        for (String part : new String[]{"Privacy", "Card details", "Read more", "Terms of use", "1. A rental", "10. Lockers", "19. Questions", "20. Greek law"}) {
            assertTrue(part, shown.indexOf(part) > last);
            last = shown.indexOf(part);
        }
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, shown.length(), URLSpan.class);
        assertEquals("https://lockers.example/privacy", links[0].getURL());
        // LinkMovementMethod is what makes the link spans respond to taps.
        assertTrue(terms.getMovementMethod() instanceof LinkMovementMethod);
    }
}
