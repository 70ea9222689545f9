package com.example.wasomipos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import posstub.PosServer;

/** Starts the POS server stub for each test and points the app's HTTPS (and plain HTTP, which it refuses) at it. */
public abstract class PosTest {

    protected PosServer server;
    private InputStream stdin;

    @Before
    public void startServer() throws Exception {
        server = new PosServer(0);
        System.setProperty("javax.net.ssl.trustStore", PosServer.keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PosServer.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
        }
        stdin = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0]));
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        System.setIn(stdin);
        server.stop();
    }

    /** Runs the main looper one task at a time until the condition holds; fails after ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // delayed tasks are brought forward up to a second; later ones (a service's polling) wait
            Duration next = looper.getNextScheduledTaskTime();
            if (!looper.isIdle() || (!next.isZero() && next.toMillis() - SystemClock.uptimeMillis() < 1000)) {
                looper.runOneTask();
            } else {
                Thread.sleep(5);
            }
        }
    }

    /** Clicks a button of the newest dialog and runs what the click posts. */
    protected static void clickDialog(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static SharedPreferences sharedData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sharedData", Context.MODE_PRIVATE);
    }

    /** The keys that login saves, for the canteen (3) or the farm shop (5). */
    protected static void loggedInVendor(String businessId) {
        boolean farm = businessId.equals("5");
        sharedData().edit().putString("user_id", farm ? "8" : "7").putString("business_id", businessId)
                .putString("business_name", farm ? "Farm Shop" : "School Canteen").commit();
    }

    /** The catalogue's first list (every product), before the first category replaces it. */
    protected RecyclerView.Adapter<?> allProducts;

    /** Identifies the customer on CardActivity (walk-in name, or account number) and opens the shop it starts. */
    protected ActivityController<ShopActivity> shopFor(String walkInName, String accountNumber) throws InterruptedException {
        CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        if (walkInName != null) {
            card.findViewById(R.id.walk_in_customer).performClick();
            ((EditText) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(walkInName);
            clickDialog(android.app.AlertDialog.BUTTON_POSITIVE);
        } else {
            ((EditText) card.findViewById(R.id.accountNumber)).setText(accountNumber);
            card.findViewById(R.id.searchAccountNumber).performClick();
            waitFor("the account", card::isFinishing);
        }
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(card).getNextStartedActivity())
                .create().start().postCreate(null).resume();
        RecyclerView products = shop.get().findViewById(R.id.catalogue_products);
        waitFor("the stock", () -> products.getAdapter() != null);
        allProducts = products.getAdapter();
        return shop.visible();
    }

    /** The bound row at position, once the list has laid it out. */
    protected static View row(RecyclerView list, int position) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
