/*
 * Tests CardActivity under Robolectric: NFC taps for an unknown and a known card, account-number
 * search, walk-in customers, and the screens shown when NFC is absent or switched off. Static
 * helpers set up NFC, build tap intents and check which activity was started, and HomeTest reuses
 * assertOpened. Lookups are asynchronous, so the tests wait for a visible box or for the screen to
 * finish before asserting. The first test also counts Volley threads to check that the screen uses
 * one request queue and stops it on destroy.
 */
package com.example.wasomipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CardActivityTest extends PosTest {

    /**
     * Makes NFC hardware exist, declares it as a system feature and switches it on. All three are
     * set before the activity is built, because the tests below find nfcListener or nfcNull
     * already chosen right after setup.
     */
    static void enableNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    static ActivityController<CardActivity> withNfc() {
        enableNfc();
        return Robolectric.buildActivity(CardActivity.class).setup();
    }

    /**
     * Builds a Tag with the given id and no technologies, wrapped in an ACTION_TAG_DISCOVERED
     * intent that controller.newIntent hands to the running activity.
     */
    static Intent tap(byte[] uid) {
        Tag tag = Tag.createMockTag(uid, new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    static void assertOpened(Class<?> screen, android.app.Activity from) {
        // Consumes the next recorded start, so calls must follow the order in which screens were
        // opened. With nothing recorded, next is null and the following line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    /** Volley's network threads started since before. */
    static List<Thread> newDispatchers(Set<Thread> before) {
        // NetworkDispatcher is a Thread subclass. Filtering against the earlier snapshot leaves
        // only the threads created during the test.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher && !before.contains(t)).collect(Collectors.toList());
    }

    @Test
    public void cardTapFindsAccountOrShowsErrorForUnknownCard() throws Exception {
        loggedInVendor("3");
        // The snapshot is taken before the activity exists, so none of its queue's threads are in
        // it.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<CardActivity> controller = withNfc();
        CardActivity card = controller.get();
        assertEquals(View.VISIBLE, card.findViewById(R.id.nfcListener).getVisibility());

        // For an unknown card, the error box shows the tag id as uppercase hex: the bytes 0x0B,
        // 0x0B give "0B0B".
        controller.newIntent(tap(new byte[]{0x0B, 0x0B}));
        waitFor("the error box", () -> card.findViewById(R.id.responseBox).getVisibility() == View.VISIBLE);
        assertEquals("No account for card or number 0B0B", text(card.findViewById(R.id.responseBox), R.id.errorMessage));
        // Closing the error box must return the screen to listening for another tap.
        card.findViewById(R.id.closeActivity).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.nfcListener).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.responseBox).getVisibility());

        // For a known card, the account fields checked below must be stored before ShopActivity
        // opens.
        controller.newIntent(tap(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}));
        waitFor("ShopActivity", card::isFinishing);
        assertOpened(ShopActivity.class, card);
        assertEquals("ADM1001", sharedData().getString("student_acc", ""));
        assertEquals("WAL1001", sharedData().getString("user_ref", ""));
        // acc_type is 1 here, against 0 for the walk-in guest in the test below.
        assertEquals(1, sharedData().getInt("acc_type", 0));

        // both lookups share one queue, whose threads end with the screen
        List<Thread> dispatchers = newDispatchers(before);
        // Volley starts four network dispatchers per queue by default, so four new threads mean
        // one queue; a second queue would add four more.
        assertEquals(4, dispatchers.size());
        controller.pause().stop().destroy();
        // The test waits until none of the four threads is alive after the screen is destroyed.
        waitFor("the queue to stop", () -> dispatchers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void accountNumberSearchNeedsANumberAndOpensShop() throws Exception {
        loggedInVendor("3");
        CardActivity card = withNfc().get();
        // With an empty account field, the search only shows a toast and starts nothing.
        card.findViewById(R.id.searchAccountNumber).performClick();
        assertEquals("Enter account number...", lastToast());
        assertNull(shadowOf(card).getNextStartedActivity());

        ((EditText) card.findViewById(R.id.accountNumber)).setText("STF2001");
        card.findViewById(R.id.searchAccountNumber).performClick();
        waitFor("ShopActivity", card::isFinishing);
        assertOpened(ShopActivity.class, card);
        assertEquals("Peter Kamau", sharedData().getString("student_name", ""));
        // The number search stores the same kind of fields as a card tap, dpt_card included.
        assertEquals("04CAFE01", sharedData().getString("dpt_card", ""));
    }

    @Test
    public void walkInCustomerNeedsANameAndIsSavedAsGuest() {
        loggedInVendor("3");
        CardActivity card = withNfc().get();
        card.findViewById(R.id.walk_in_customer).performClick();
        // Confirming with no name shows the toast and opens nothing.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please enter a name", lastToast());

        card.findViewById(R.id.walk_in_customer).performClick();
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("Mary Guest");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertOpened(ShopActivity.class, card);
        // The default of -1 tells a stored 0 apart from a missing key.
        assertEquals(0, sharedData().getInt("acc_type", -1));
        assertEquals("Mary Guest", sharedData().getString("student_name", ""));
    }

    @Test
    public void withoutNfcTheNoNfcBoxShows() {
        loggedInVendor("3");
        // NFC is not enabled in this test, so the no-NFC box shows instead of the listener.
        CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        assertEquals(View.VISIBLE, card.findViewById(R.id.nfcNull).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.nfcListener).getVisibility());
    }

    @Test
    public void nfcSwitchedOffKeepsItsNotice() {
        loggedInVendor("3");
        enableNfc();
        // The hardware exists but the adapter is switched off. nfcNull still shows, with its own
        // message.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        CardActivity switchedOff = Robolectric.buildActivity(CardActivity.class).setup().get();
        assertEquals(View.VISIBLE, switchedOff.findViewById(R.id.nfcNull).getVisibility());
        assertEquals(View.GONE, switchedOff.findViewById(R.id.nfcListener).getVisibility());
        assertEquals("NFC is disabled.", text(switchedOff.findViewById(R.id.nfcNull), R.id.nullNfcMessage));
    }
}
