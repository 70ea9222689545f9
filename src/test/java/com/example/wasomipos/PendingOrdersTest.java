/*
 * Checks the order-fetching service and the pending-orders screen against one paid farm-shop
 * order. orderAndFetch logs in business 5, pays for two products through PaymentTest's helpers,
 * starts OrderFetchService and waits until saved_orders appears in sharedData. The tests then read
 * that value through CardActivity and PendingOrders, or clear it to see whether the service writes
 * it again.
 */
package com.example.wasomipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PendingOrdersTest extends PosTest {

    /** An order of two products in the farm shop (business 5, whose orders stay pending), then the running service. */
    private ServiceController<OrderFetchService> orderAndFetch() throws Exception {
        loggedInVendor("5");
        ShopActivity shop = shopFor("Mary Guest", null).get();
        ShopActivityTest.scan(shop, "6005002");
        PaymentTest.complete(shop, PaymentTest.payFor(shop, "6005001", R.id.payment_mpesa, "QK12XY"));
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        ServiceController<OrderFetchService> service = Robolectric.buildService(OrderFetchService.class).create().startCommand(0, 1);
        // The first fetch is awaited here, so each test starts with saved_orders present.
        waitFor("the pending orders", () -> sharedData().getString("saved_orders", null) != null);
        return service;
    }

    @Test
    public void serviceFetchesPendingOrdersInTheForegroundUntilStopped() throws Exception {
        ServiceController<OrderFetchService> service = orderAndFetch();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        assertEquals("ORDERS - 2", text(card.findViewById(R.id.pendingOrders), R.id.pendingOrders));

        // Clearing the key and then advancing the paused main looper by one FETCH_INTERVAL_MS
        // shows a repeat fetch; waitFor alone would not reach it, because it only brings forward
        // tasks due within a second.
        sharedData().edit().remove("saved_orders").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OrderFetchService.FETCH_INTERVAL_MS));
        waitFor("the next fetch", () -> sharedData().getString("saved_orders", null) != null);

        service.destroy();
        sharedData().edit().remove("saved_orders").commit();
        // After destroy, three intervals, a short real sleep for background work and a final idle
        // must leave the key empty, so no polling outlives the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * OrderFetchService.FETCH_INTERVAL_MS));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sharedData().getString("saved_orders", null));
    }

    @Test
    public void pendingOrdersScreenListsOrdersWithTheirItems() throws Exception {
        orderAndFetch();
        CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        card.findViewById(R.id.viewPendingOrders).performClick();
        // Opening pending orders finishes CardActivity, and the intent it started builds the
        // PendingOrders screen.
        assertTrue(card.isFinishing());
        PendingOrders screen = Robolectric.buildActivity(PendingOrders.class, shadowOf(card).getNextStartedActivity()).setup().get();

        LinearLayout list = screen.findViewById(R.id.ordersList);
        // Each child of ordersList is a TextView; joining their texts with newlines gives one
        // string to match and to print on failure.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        assertTrue(shown.toString(), shown.toString().startsWith("Order #1001  "));
        // The total 520.00 is the sum of the two item lines, 450.00 + 70.00.
        assertTrue(shown.toString(), shown.toString().contains("Total: Ksh 520.00  Payment: Paid\n"));
        assertTrue(shown.toString(), shown.toString().contains("  Eggs tray x 1 = 450.00\n  Milk 1L x 1 = 70.00\n"));

        // Back from the list returns to CardActivity.
        screen.onBackPressed();
        CardActivityTest.assertOpened(CardActivity.class, screen);
    }
}
