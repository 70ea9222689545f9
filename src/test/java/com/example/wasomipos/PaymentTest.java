/*
 * Drives ShopActivity through checkout with each payment method: cash for a walk-in, wallet and
 * overdraft accounts with PIN checks, and a department account settled by an NFC tap, then the
 * three ways of leaving the shop for CardActivity. payFor and complete are shared with
 * PendingOrdersTest and ReceiptTest. payFor scans one product, opens payment, picks a method and
 * types the PIN, but does not submit. complete submits and waits for a view the caller names,
 * because success and refusal show different views. Each test first stores a logged-in vendor,
 * because shopFor and the server's answers depend on business_id.
 */
package com.example.wasomipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends PosTest {

    /**
     * Returns successBox without waiting on it, so a caller can still change the method, as the
     * overdraft switch does, or pass a different view to complete.
     */
    static View payFor(ShopActivity shop, String barcode, int method, String pin) throws InterruptedException {
        ShopActivityTest.scan(shop, barcode);
        shop.findViewById(R.id.payBill).performClick();
        shop.findViewById(method).performClick();
        ((EditText) shop.findViewById(R.id.accPin)).setText(pin);
        return shop.findViewById(R.id.successBox);
    }

    static void complete(ShopActivity shop, View until) throws InterruptedException {
        shop.findViewById(R.id.complete_transaction).performClick();
        // until is polled through PosTest.waitFor, which runs queued main-looper tasks so the
        // server's reply is handled; a view that never becomes visible fails the test after ten
        // seconds.
        waitFor("the payment", () -> until.getVisibility() == View.VISIBLE);
    }

    @Test
    public void walkInPaysCashOnceTheCartHasItems() throws Exception {
        loggedInVendor("3");
        ShopActivity shop = shopFor("Mary Guest", null).get();
        shop.findViewById(R.id.payBill).performClick();
        // With an empty cart, payBill only shows a toast and leaves the payment options hidden.
        assertEquals("Add items to cart!", lastToast());
        assertEquals(View.GONE, shop.findViewById(R.id.order_payment_options).getVisibility());

        View success = payFor(shop, "6001001", R.id.payment_cash, "");
        assertEquals(View.VISIBLE, shop.findViewById(R.id.order_payment_options).getVisibility());
        assertEquals("1", text(success.getRootView(), R.id.order_items_count));
        // One scan of 6001001 gives one item costing 20.0 for this walk-in.
        assertEquals("20.0", text(success.getRootView(), R.id.order_amount_to_pay));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.complete_transaction).getVisibility());
        complete(shop, success);
        // Completing the payment hides the payment options again.
        assertEquals(View.GONE, shop.findViewById(R.id.order_payment_options).getVisibility());
    }

    @Test
    public void walletPaymentsCheckThePinAndChargeTheAccount() throws Exception {
        loggedInVendor("3");
        ShopActivity shop = shopFor(null, "ADM1001").get();
        payFor(shop, "6001003", R.id.payment_wasomi, "0000");
        // Waits on pinError rather than successBox, since the wrong PIN 0000 leaves the success
        // box hidden.
        complete(shop, shop.findViewById(R.id.pinError));
        waitFor("the refusal", () -> text(shop.findViewById(R.id.pinError), R.id.pinError).startsWith("Wrong PIN"));
        assertEquals(View.GONE, shop.findViewById(R.id.successBox).getVisibility());
        // After a refusal the submit button is back and its waiting indicator is hidden, so the
        // cashier can retry.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.complete_transaction).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.complete_transaction_wait).getVisibility());

        // A fresh shop for the same account pays with PIN 1234, and the balance shown becomes
        // 445.00.
        ShopActivity second = shopFor(null, "ADM1001").get();
        complete(second, payFor(second, "6001003", R.id.payment_wasomi, "1234"));
        assertEquals("445.00", text(second.findViewById(R.id.accBalance), R.id.accBalance));

        // an overdraft account may go below zero, as far as its limit
        ShopActivity staff = shopFor(null, "STF2001").get();
        // The staff account is not offered the wallet method.
        assertEquals(View.GONE, staff.findViewById(R.id.payment_wasomi).getVisibility());
        // This scan and the one inside payFor put two units of 6001003 in the cart, and paying for
        // them leaves the overdraft account at -10.00.
        ShopActivityTest.scan(staff, "6001003");
        complete(staff, payFor(staff, "6001003", R.id.payment_overdraft, "4321"));
        assertEquals("-10.00", text(staff.findViewById(R.id.accBalance), R.id.accBalance));
    }

    @Test
    public void departmentAccountIsPaidByTappingTheDepartmentCard() throws Exception {
        loggedInVendor("3");
        CardActivityTest.enableNfc();
        ActivityController<ShopActivity> controller = shopFor(null, "STF2001");
        ShopActivity shop = controller.get();
        View success = payFor(shop, "6001002", R.id.payment_dpt, "");
        // Department payment has no PIN step; instead the prompt names the department and the
        // submit button is hidden.
        assertEquals("Tap department card for Kitchen to complete transaction.", text(success.getRootView(), R.id.tapCardMessage));
        assertEquals(View.GONE, shop.findViewById(R.id.complete_transaction).getVisibility());

        // A tag the app does not accept as the department card changes the prompt to the refusal
        // text.
        controller.newIntent(CardActivityTest.tap(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}));
        assertEquals("Invalid department card!", text(success.getRootView(), R.id.tapCardMessage));
        // the department card holds no text record: the screen's foreground dispatch must take a plain tag
        Intent departmentCard = CardActivityTest.tap(new byte[]{0x04, (byte) 0xCA, (byte) 0xFE, 0x01});
        // At least one of the screen's foreground-dispatch filters must match this card's intent,
        // or the card would not be delivered to the screen.
        assertTrue(Arrays.stream(shadowOf(NfcAdapter.getDefaultAdapter(shop)).getFilters())
                .anyMatch(filter -> filter.match(shop.getContentResolver(), departmentCard, false, "dispatch") >= 0));
        controller.newIntent(departmentCard);
        // The tap itself completes the payment, with no button press.
        waitFor("the payment", () -> success.getVisibility() == View.VISIBLE);

        // choosing the department and then the overdraft account charges the overdraft account
        ShopActivity switched = shopFor(null, "STF2001").get();
        payFor(switched, "6001002", R.id.payment_dpt, "4321");
        // Selecting overdraft after the department method makes the overdraft account the one
        // charged, leaving 75.00.
        switched.findViewById(R.id.payment_overdraft).performClick();
        complete(switched, switched.findViewById(R.id.successBox));
        assertEquals("75.00", text(switched.findViewById(R.id.accBalance), R.id.accBalance));
    }

    @Test
    public void nextCustomerCancelAndBackReturnToCardActivity() throws Exception {
        loggedInVendor("3");
        ShopActivity paid = shopFor("Mary Guest", null).get();
        complete(paid, payFor(paid, "6001001", R.id.payment_cash, ""));
        paid.findViewById(R.id.nextStudent).performClick();
        // Each exit asks for confirmation, and clicking the positive button starts CardActivity.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        CardActivityTest.assertOpened(CardActivity.class, paid);

        ShopActivity cancelled = shopFor("Mary Guest", null).get();
        cancelled.findViewById(R.id.cancelOrder).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        CardActivityTest.assertOpened(CardActivity.class, cancelled);

        ShopActivity back = shopFor("Mary Guest", null).get();
        back.onBackPressed();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        CardActivityTest.assertOpened(CardActivity.class, back);
        // Pressing back also finishes the shop, so it does not stay on the back stack.
        assertTrue(back.isFinishing());
    }
}
