/*
 * Reads the "saved_orders" JSON from "sharedData" once in onCreate and turns it into Order objects
 * through CardActivity.parseOrders. It then adds one TextView per line to ordersList: a bold
 * header with the id and time, a total and payment line, and an indented line for each item. When
 * nothing is saved it shows a single "No pending orders" line.
 */
package com.example.wasomipos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the orders that OrderFetchService saved under "saved_orders", each with its items.
 */
public class PendingOrders extends AppCompatActivity {

    LinearLayout ordersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_orders);
        ordersList = findViewById(R.id.ordersList);

        String savedOrdersJson = getSharedPreferences("sharedData", Context.MODE_PRIVATE).getString("saved_orders", null);
        // A missing key counts as no orders, so parseOrders is called only with saved text.
        List<Order> orders = savedOrdersJson == null ? new ArrayList<>() : CardActivity.parseOrders(savedOrdersJson);
        if (orders.isEmpty()) {
            addLine("No pending orders", false);
        }
        for (Order order : orders) {
            addLine("Order #" + order.id + "  " + order.created_at, true);
            addLine("Total: Ksh " + order.total + "  Payment: " + order.payment_status, false);
            for (OrderItem item : order.items) {
                addLine("  " + item.product_name + " x " + item.quantity + " = " + item.sub_total, false);
            }
        }
    }

    private void addLine(String text, boolean bold) {
        TextView line = new TextView(this);
        line.setText(text);
        // Headers get 16 px of top padding to set orders apart; other lines get 4 px.
        line.setPadding(0, bold ? 16 : 4, 0, 4);
        if (bold) {
            line.setTypeface(null, Typeface.BOLD);
        }
        ordersList.addView(line);
    }

    @Override
    public void onBackPressed() {
        // Starts CardActivity explicitly and finishes, so Back always lands on the card screen,
        // whatever screen opened this one.
        startActivity(new Intent(PendingOrders.this, CardActivity.class));
        finish();
    }
}
