/*
 * Exercises the top-up, card payment and coupon flows: each test sets the customer in preferences,
 * presses buttons on the shown screen and waits for a message, a screen change or a balance on the
 * profile screen. pay() opens the payment screen for a customer and an amount and presses pay;
 * payOnPage() then plays the card page that press starts and hands its result back, so the two are
 * called in that order. waitForBalance() waits for an exact balance string.
 */
package gr.cytaza.lockers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MoneyTest extends AppTestBase {

    /** Plays the card page: it reaches the URL, and its result goes back to the app. */
    private void payOnPage(String url) {
        // The pay press starts the card page asynchronously, so the intent is awaited before it is
        // taken off the queue.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent names either the Viva page or the plain card page; the page is built
        // from that same intent so it gets the extras the app put in it.
        Class<? extends Activity> page = started.getComponent().getClassName().equals(PaymentVivaWVActivity.class.getName())
                ? PaymentVivaWVActivity.class : PaymentWVActivity.class;
        Activity card = Robolectric.buildActivity(page, started).setup().get();
        WebView web = card.findViewById(R.id.wvBrowser);
        // Calling onPageStarted with the callback URL is enough for the page to judge the outcome
        // and finish, without loading anything.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertTrue(card.isFinishing());
        // receiveResult delivers the page's result code and intent to the activity that started
        // it, as the system would on return.
        shadowOf(activity).receiveResult(started, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
    }

    private MyPaymentActivity pay(String customer, String amount) {
        // The amount is in cents: "1100" shows as 11.00€, since 1100 / 100f = 11.0 and "%.2f€"
        // gives "11.00€".
        prefs.edit().putString("UserID", customer).putString("PaymentAmount", amount).putString("ViewedInfo", "1").apply();
        launch();
        MyPaymentActivity payment = show(new MyPaymentActivity());
        assertEquals(String.format("%.2f€", Integer.parseInt(amount) / 100f), text(payment.getView(), R.id.payment_amount));
        payment.getView().findViewById(R.id.btn_pay).performClick();
        return payment;
    }

    private void waitForBalance(String balance) {
        // Matches only once the profile screen is current and its balance text equals the string
        // exactly, such as "16.00€".
        waitUntil(() -> screen() instanceof UserActivity && text(screen().getView(), R.id.user_balance).equals(balance));
    }

    @Test
    public void theAmountAddsUpClearsAndIsPaidOnlyWhenChosen() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_top_up);
        // The availability texts arrive after the screen opens, so they are awaited before being
        // read.
        waitUntil(() -> screen() instanceof SelectPriceActivity && !text(screen().getView(), R.id.small_availability).isEmpty());
        View root = screen().getView();
        // The text is singular for one locker and plural for two.
        assertEquals(Arrays.asList("1 locker available", "2 lockers available", "1 locker available"),
                Arrays.asList(text(root, R.id.small_availability), text(root, R.id.medium_availability), text(root, R.id.large_availability)));
        // Amount buttons add up: 4 and then 7 give 11 €, and clear resets to 0 €.
        root.findViewById(R.id.euro_4).performClick();
        root.findViewById(R.id.euro_7).performClick();
        assertEquals("11 €", text(root, R.id.amount));
        root.findViewById(R.id.clear).performClick();
        assertEquals("0 €", text(root, R.id.amount));
        // Paying at 0 € only shows the fail message; the buttons are then pressed again on the
        // same view.
        root.findViewById(R.id.pay).performClick();
        waitForMessage(R.string.activity_select_price_fail_info);

        root.findViewById(R.id.euro_4).performClick();
        root.findViewById(R.id.euro_7).performClick();
        root.findViewById(R.id.pay).performClick();
        waitUntil(() -> screen() instanceof MyPaymentActivity);
        // The chosen 11 € is stored as "1100", the cents form that pay() also uses.
        assertEquals("1100", prefs.getString("PaymentAmount", ""));
    }

    @Test
    public void aCardPaymentRaisesTheBalanceAndShowsInTheList() {
        pay("2", "1100");
        // A success callback that carries the transaction id T-777, which later ends the payment
        // row.
        payOnPage("https://pay.lockers-pay.example/pay/callback/success?s=S1&t=T-777&orderid=O1&txId=X1");
        // Customer 2's balance stays at 5.00€ when a payment fails, as the next test shows, so
        // 11.00€ more gives 16.00€.
        waitForBalance("16.00€");

        ListView payments = show(new MyPaymentActivity()).getView().findViewById(R.id.payments_list);
        waitUntil(() -> payments.getAdapter() != null);
        // One row for the one payment made in this test.
        assertEquals(1, payments.getAdapter().getCount());
        String row = (String) payments.getAdapter().getItem(0);
        assertTrue(row, row.endsWith("11.00€   T-777"));
    }

    @Test
    public void aFailedPageLeavesTheBalanceAsItWas() {
        pay("2", "1100");
        // A fail callback leaves the app on the payment screen with the fail message.
        payOnPage("https://pay.lockers-pay.example/pay/callback/fail");
        waitForMessage(R.string.activity_payment_fail_info);
        assertTrue(screen() instanceof MyPaymentActivity);
        // The profile is shown directly to check that the balance is unchanged.
        UserActivity profile = show(new UserActivity());
        waitUntil(() -> text(profile.getView(), R.id.user_balance).equals("5.00€"));
    }

    @Test
    public void aSavedCardGoesThroughThe3DSecureForm() {
        pay("1", "1100");
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // For customer 1 the started page carries a 3-D Secure form whose target includes
        // viva_success, the action that the page URL below answers with.
        assertTrue(shadowOf(activity).peekNextStartedActivity().getStringExtra("redirectToACSForm").contains("viva_success"));
        payOnPage("http://www.lockers-vendor.example/?action=viva_success");
        // 23.50€ is the balance after the 11.00€ top-up.
        waitForBalance("23.50€");
    }

    @Test
    public void payWithoutAnAmountOpensTheAmountScreen() {
        // An amount of "0" sends the customer to choose an amount instead of to a card page.
        pay("1", "0");
        waitUntil(() -> screen() instanceof SelectPriceActivity);
    }

    @Test
    public void theOldAmountScreenStoresTheChosenAmountInCents() {
        launch();
        SelectPriceActivity_old old = show(new SelectPriceActivity_old());
        ((RadioGroup) old.getView().findViewById(R.id.rg)).check(R.id.amount_20);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen() instanceof MyPaymentActivity);
        assertEquals("2000", prefs.getString("PaymentAmount", ""));
    }

    @Test
    public void aCouponGetsItsDashesAndIsRedeemedOnce() {
        // Customer 1 with a verified phone may redeem; the refusals for other customers are
        // covered by the last test.
        prefs.edit().putString("UserID", "1").putString("UserMobileVerified", "1").putString("ViewedInfo", "1").apply();
        launch();
        CouponActivity coupon = show(new CouponActivity());
        EditText input = coupon.getView().findViewById(R.id.input_coupon);
        // Characters are appended one at a time so the dash formatting runs after each keystroke,
        // as it does with typing.
        for (char c : "WELCOME52026".toCharArray()) {
            input.append(String.valueOf(c));
        }
        // A dash follows each of the first two groups of four, so 12 characters become 14.
        assertEquals("WELC-OME5-2026", input.getText().toString());
        coupon.getView().findViewById(R.id.btn_get_coupon).performClick();
        waitForMessage(R.string.code_correct_coupon_code);
        // The redeemed coupon raises customer 1's balance to 17.50€.
        waitForBalance("17.50€");

        // A second redeem of the same code and a code that does not exist each get their own
        // message.
        for (String code : new String[]{"WELC-OME5-2026", "MADE-UPCO-DE00"}) {
            CouponActivity again = show(new CouponActivity());
            ((EditText) again.getView().findViewById(R.id.input_coupon)).setText(code);
            again.getView().findViewById(R.id.btn_get_coupon).performClick();
            waitForMessage(code.startsWith("W") ? R.string.code_coupon_already_used : R.string.code_insert_correct_coupon_code);
        }
    }

    @Test
    public void aRedeemLeadsToTheProfileUnlessTheUserLeftMeanwhile() {
        prefs.edit().putString("UserID", "1").putString("UserMobileVerified", "1").putString("ViewedInfo", "1").apply();
        launch();
        for (String code : new String[]{"WELC-OME5-2026", "SPRI-NG10-2026"}) {
            CouponActivity coupon = show(new CouponActivity());
            ((EditText) coupon.getView().findViewById(R.id.input_coupon)).setText(code);
            coupon.getView().findViewById(R.id.btn_get_coupon).performClick();
            waitForMessage(R.string.code_correct_coupon_code);
            // After the first redeem the user moves to the login screen within the 2 s, and the
            // screen must stay there rather than jump to the profile.
            if (code.startsWith("W")) {
                show(new LoginActivity());
                advance(2000);
                assertTrue(screen() instanceof LoginActivity);
            } else {
                // For the second code the activity is in the background while the 2 s pass; once
                // it resumes, the profile is shown.
                controller.pause().stop();
                advance(2000);
                controller.start().resume();
                waitUntil(() -> screen() instanceof UserActivity);
            }
        }
    }

    @Test
    public void deletingADashAlsoDropsTheCharacterBeforeIt() {
        prefs.edit().putString("UserID", "1").putString("UserMobileVerified", "1").apply();
        launch();
        EditText input = show(new CouponActivity()).getView().findViewById(R.id.input_coupon);
        for (char c : "ABCD".toCharArray()) {
            input.append(String.valueOf(c));
        }
        // A dash is added as soon as the fourth character arrives.
        assertEquals("ABCD-", input.getText().toString());
        // Deleting the dash at index 4 also removes the D before it, leaving "ABC".
        input.getText().delete(4, 5);
        assertEquals("ABC", input.getText().toString());
    }

    @Test
    public void theCouponScreenSendsTheLoggedOutToLogInAndTheUnverifiedToVerify() {
        launch();
        // UserID "0" means logged out; "2" with UserMobileVerified "0" means logged in but
        // unverified.
        String[][] cases = {{"0", "0"}, {"2", "0"}};
        for (String[] c : cases) {
            prefs.edit().putString("UserID", c[0]).putString("UserMobileVerified", c[1]).apply();
            show(new CouponActivity());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's positive button leads to login or to verification, depending on the
            // case.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> screen() instanceof LoginActivity || screen() instanceof VerificationActivity);
            assertEquals(c[0].equals("0") ? LoginActivity.class : VerificationActivity.class, screen().getClass());
        }
    }
}
