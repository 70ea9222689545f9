/*
 * Keeps a foreground notification up and, from the first start until destruction, runs one
 * repeating task on the main-thread Handler that asks the server for the logged-in business's
 * pending orders. Each successful answer replaces "saved_orders" in "sharedData" with the
 * response's data array as a JSON string. onStartCommand sets up the channel, the notification,
 * the queue and the loop. onDestroy removes the loop and stops the queue.
 */
package com.example.wasomipos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs in the foreground while a vendor is logged in and fetches the business's pending orders
 * at a steady interval into "saved_orders" in "sharedData", where CardActivity counts them.
 */
public class OrderFetchService extends Service {

    static final String CHANNEL_ID = "order_fetch";
    /**
     * Gap between one scheduling and the next fetch. The request runs asynchronously, so a slow
     * answer does not delay the next tick.
     */
    static final long FETCH_INTERVAL_MS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RequestQueue requestQueue;
    private boolean running = false;

    /**
     * Fetches and then reposts itself, so the loop runs until removeCallbacks in onDestroy. The
     * first run is posted without delay from onStartCommand.
     */
    private final Runnable fetchRunnable = new Runnable() {
        @Override
        public void run() {
            fetchPendingOrders();
            handler.postDelayed(this, FETCH_INTERVAL_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist from Android 8.0 on. Creating a channel again with the same
        // id does not duplicate it, so repeated starts do no harm here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Pending orders", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Wasomi POS")
                .setContentText("Checking for pending orders")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        // From Android 10 on, the foreground type is passed explicitly as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }

        // onStartCommand can run many times for one instance. The flag keeps a single queue and a
        // single fetch loop no matter how often the service is started.
        if (!running) {
            running = true;
            requestQueue = Volley.newRequestQueue(this);
            handler.post(fetchRunnable);
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void fetchPendingOrders() {
        SharedPreferences sharedData = getSharedPreferences("sharedData", Context.MODE_PRIVATE);
        String business_id = sharedData.getString("business_id", "");
        // With no vendor logged in, this round is skipped. The runnable still reschedules, so
        // fetching resumes once business_id is saved.
        if (business_id.isEmpty()) {
            return;
        }
        String url = "https://pos-server.example/pos/pending_orders/" + business_id;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // An answer with error true leaves the previously saved orders in place.
                if (!jsonResponse.getBoolean("error")) {
                    sharedData.edit().putString("saved_orders", jsonResponse.getJSONArray("data").toString()).apply();
                }
            } catch (JSONException e) {
                Log.e("OrderFetchService", "Error parsing pending orders", e);
            }
        }, error -> Log.e("OrderFetchService", "Fetching pending orders failed: " + error));
        requestQueue.add(stringRequest);
    }

    @Override
    public void onDestroy() {
        running = false;
        // Removes the pending repost so no fetch runs after destruction. stop() then halts the
        // queue's threads.
        handler.removeCallbacks(fetchRunnable);
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started and stopped.
        return null;
    }
}
