/*
 * Runs the point-of-sale entry screen, where the operator identifies a customer by tapping an NFC
 * card, typing an account number, or entering a walk-in name. A card tap reaches handleIntent
 * either through the launching intent in onCreate or through onNewIntent, which works while
 * foreground dispatch is enabled in onResume and disabled in onPause. The card UID is turned into
 * hex and posted as JSON through Volley to one of three endpoints, chosen by activity_id. Account
 * and session fields pass to ShopActivity through the "sharedData" SharedPreferences file.
 * OrderFetchService is started on load and stopped on logout.
 */
package com.example.wasomipos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardActivity extends AppCompatActivity {

    /**
     * Only NDEF messages of this MIME type match the NDEF filter built in setupForegroundDispatch;
     * NDEF tags of other types can still arrive through the TECH or TAG filters.
     */
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String TAG = "NfcDemo";

    /**
     * Null when the device has no NFC hardware. Each use is guarded by a null check in the calling
     * lifecycle method, which falls back to showing the nfcNull panel instead.
     */
    private NfcAdapter mNfcAdapter;
    /**
     * Created in onCreate and stopped in onDestroy, and all three request methods add to this one
     * queue. Volley delivers listener callbacks on the main thread, so those callbacks can update
     * views directly.
     */
    private com.android.volley.RequestQueue requestQueue;

    private TextView activityDesc;
    private TextView activityTitle;
    private ImageView backBtn;
    EditText accountNumber;
    ImageView searchAccountNumber;
    /**
     * nfcListener (waiting for a tap), nfcNull (no or disabled NFC) and responseBox (result
     * panels) share the screen. Every code path sets all three, so only one is visible at a time.
     * successResponse and errorResponse are the two halves of responseBox.
     */
    LinearLayout nfcNull, nfcListener,responseBox,successResponse,errorResponse;
    Button closeActivity,nextStudent;
    /**
     * walk_in_customer is a TextView used as a tappable link that opens the walk-in name dialog.
     */
    private TextView nullNfcMessage,tapCardMessage,successMessage,errorMessage,walk_in_customer;

    /**
     * Shown only while a request is in flight. Every success, failure and JSON-error branch hides
     * it again.
     */
    ProgressBar processingBar;


    /**
     * Selects what a card tap does in handleIntent and testLogActivity: 11 posts a meal
     * transaction, 18 looks up the account wallet, and any other value logs a plain activity.
     * onCreate sets it to 18.
     */
    int activity_id;
    String activity_desc;
    String business_id;
    String activity_title;
    String business_name;
    String user_id;
    String first_name;
    String last_name;
    String phone;
    String email;
    String meal_id;
    /**
     * The meal fields and stationId are read only by postTransaction, which copies them into its
     * request body. Nothing in this class assigns meal_id or meal_title, and JSONObject.put drops
     * a key whose value is null, so those two keys are left out of that body.
     */
    String meal_price ="0";
    String meal_title;
    int stationId =0;
    /**
     * Hex UID of the most recent card tap, written in handleIntent before the request is chosen.
     * Being public static, it keeps that value across instances of this activity.
     */
    public static String admnNumber="";


    private TextView pendingOrders;
    private ImageView viewPendingOrders;

    /**
     * Raw JSON array of saved orders, or null when none were stored. It is read once in onCreate
     * and is not refreshed while the screen is open.
     */
    String savedOrdersJson;

    /**
     * Named preferences file that carries the logged-in user's details in, and the chosen
     * customer's account details out to ShopActivity.
     */
    SharedPreferences sharedData;

    @SuppressLint({"MissingInflatedId", "WrongViewCast"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        requestQueue = Volley.newRequestQueue(this);

        // Missing keys fall back to defaults: user_id to "1", business_name to "Wasomi POS" (shown
        // as the screen title), and the rest to empty strings.
        sharedData = getSharedPreferences("sharedData", Context.MODE_PRIVATE);

        user_id = sharedData.getString("user_id", "1");
        phone = sharedData.getString("phone", "");
        email = sharedData.getString("email", "");
        first_name = sharedData.getString("first_name", "");
        last_name = sharedData.getString("last_name", "");
        business_id = sharedData.getString("business_id", "");
        business_name = sharedData.getString("business_name", "Wasomi POS");

        // Passing null as the default lets the check below skip parsing entirely when no orders
        // were ever saved.
        savedOrdersJson = sharedData.getString("saved_orders", null);

        pendingOrders = findViewById(R.id.pendingOrders);
        viewPendingOrders = findViewById(R.id.viewPendingOrders);

        // Counts items, not orders. With two saved orders holding 3 and 2 items, the label ends as
        // "ORDERS - 5". If no order has an item list, the label keeps whatever text the layout
        // gave it.
        int totalItemCount = 0;

        if (savedOrdersJson != null) {

            List<Order> savedOrders = parseOrders(savedOrdersJson);

            for (Order order : savedOrders) {
                if (order.items != null) {
                    totalItemCount += order.items.size();
                    pendingOrders.setText("ORDERS - " + totalItemCount);
                }
            }
        }


        viewPendingOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this screen with finish(), so pressing back in PendingOrders does not
                // return here.
                Intent intent = new Intent(CardActivity.this, PendingOrders.class);
                startActivity(intent);
                finish();
            }
        });


        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Initialize views
        activityDesc = findViewById(R.id.activityDesc);
        activityTitle = findViewById(R.id.activityTitle);
        backBtn = findViewById(R.id.backBtn);
        accountNumber = findViewById(R.id.accountNumber);
        searchAccountNumber = findViewById(R.id.searchAccountNumber);
        walk_in_customer = findViewById(R.id.walk_in_customer);
        nfcListener = findViewById(R.id.nfcListener);
        nfcNull = findViewById(R.id.nfcNull);
        responseBox = findViewById(R.id.responseBox);
        successResponse = findViewById(R.id.successResponse);
        errorResponse = findViewById(R.id.errorResponse);
        nullNfcMessage = findViewById(R.id.nullNfcMessage);
        tapCardMessage = findViewById(R.id.tapCardMessage);
        successMessage = findViewById(R.id.successMessage);
        errorMessage = findViewById(R.id.errorMessage);
        closeActivity = findViewById(R.id.closeActivity);
        nextStudent = findViewById(R.id.nextStudent);
        processingBar = findViewById(R.id.processingBar);

        // Hidden at start. getStudentAccount, postActivity and postTransaction show it when they
        // send a request.
        processingBar.setVisibility(View.GONE);

        // With this value, handleIntent and testLogActivity route to getStudentAccount, the wallet
        // lookup that leads to ShopActivity.
        activity_id = 18;

        activityTitle.setText(business_name);
        // The hint text is replaced on each tap by the card UID or by "PROCESSING..." in
        // tapCardMessage, but this description stays fixed.
        activityDesc.setText("Tap Card on POS to proceed or " +
                "search customer account by account number.");

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow and the system back button both offer logout. Only this one opens
                // Auth afterwards; onBackPressed just finishes.
                AlertDialog.Builder builder = new AlertDialog.Builder(CardActivity.this);
                builder.setTitle("Logout")
                        .setMessage("Are you sure, you want to exit?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Reset Shared Info
                                sharedData.edit().putString("user_id", "").apply();
                                sharedData.edit().putString("phone", "").apply();
                                sharedData.edit().putString("email", "").apply();
                                sharedData.edit().putString("first_name", "").apply();
                                sharedData.edit().putString("last_name", "").apply();

                                // Stop the OrderFetchService when logging out
                                Intent serviceIntent = new Intent(CardActivity.this, OrderFetchService.class);
                                stopService(serviceIntent);

                                startActivity(new Intent(CardActivity.this,  Auth.class));
                                // finish() after starting Auth removes this screen from the back
                                // stack, so back from the login screen cannot reopen the POS.
                                finish();

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

// Device Should Have an NFC
        if (mNfcAdapter == null) {
            nfcListener.setVisibility(View.GONE);
            responseBox.setVisibility(View.GONE);
            nfcNull.setVisibility(View.VISIBLE);
        } else {

            // NFC is Enabled?
            if (!mNfcAdapter.isEnabled()) {
                nfcListener.setVisibility(View.GONE);
                responseBox.setVisibility(View.GONE);
                nfcNull.setVisibility(View.VISIBLE);
                nullNfcMessage.setText("NFC is disabled.");
            } else {
                responseBox.setVisibility(View.GONE);
                nfcNull.setVisibility(View.GONE);
                nfcListener.setVisibility(View.VISIBLE);

                // Handles the case where the activity was launched by an NFC intent. For a normal
                // launch the action is not an NFC one, so handleIntent only resets the panels to
                // the listening state.
                handleIntent(getIntent());
            }
        }

        // Both result buttons only return the screen to listening for the next tap. No stored
        // preferences are cleared.
        closeActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                responseBox.setVisibility(View.GONE);
                nfcNull.setVisibility(View.GONE);
                nfcListener.setVisibility(View.VISIBLE);
            }
        });

        nextStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                responseBox.setVisibility(View.GONE);
                nfcNull.setVisibility(View.GONE);
                nfcListener.setVisibility(View.VISIBLE);
            }
        });

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            StringBuilder scannedData = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                scannedData.append(line).append("\n");
                Log.d(TAG, "Scanned: " + line);
            }

            if (scannedData.length() > 0) {
                nullNfcMessage.setText(scannedData.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "Error reading input", e);
        }

        // Only a completely empty field is rejected. The text is passed untrimmed, so "  42" is
        // sent with its spaces, and an all-space entry is sent too.
        searchAccountNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(accountNumber.getText().toString())){
                    Toast.makeText(CardActivity.this, "Enter account number...", Toast.LENGTH_SHORT).show();
                } else {
                    String account_number = accountNumber.getText().toString();
                    getStudentAccount(account_number );
                }
            }
        });


        // Lets a customer without a card shop by name alone. The name is stored in the same keys a
        // card lookup fills, so ShopActivity reads one set of fields either way.
        walk_in_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CardActivity.this);
                builder.setTitle("Enter Customer Name");

                final EditText input = new EditText(CardActivity.this);
                // Plain text that capitalises each word, so names are typed as "Jane Doe" without
                // extra shift presses.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                input.setHint("Customer Name");
                input.setPadding(50, 40, 50, 40);
                builder.setView(input);

                // AlertDialog closes after either button. An empty name only shows the toast, and
                // the operator must tap walk-in again to retry.
                builder.setPositiveButton("Continue", (dialog, which) -> {
                    String customerName = input.getText().toString().trim();
                    if (!customerName.isEmpty()) {
                        // Save values
                        sharedData.edit().putInt("acc_type", 0).apply();
                        sharedData.edit().putString("student_name", customerName).apply();
                        sharedData.edit().putString("student_class", "0").apply();
                        sharedData.edit().putString("student_acc", "0").apply();
                        sharedData.edit().putString("acc_balance", "0").apply();
                        sharedData.edit().putString("acc_status", "0").apply();
                        sharedData.edit().putString("acc_pin", "").apply();
                        sharedData.edit().putString("acc_pin", "").apply();
                        sharedData.edit().putString("dpt_id", "0").apply();
                        sharedData.edit().putString("dpt_name", "").apply();
                        sharedData.edit().putString("student_photo", "").apply();

                        // Go to next activity
                        startActivity(new Intent(CardActivity.this, ShopActivity.class));
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please enter a name", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        // The service is started only on Android 8.0 and above, where startForegroundService
        // exists. On older versions nothing is started here.
        Intent serviceIntent = new Intent(this, OrderFetchService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        }


    }

    /**
     * Turns the saved-orders JSON array into Order objects, each holding its OrderItem list. Every
     * field is read with getString or getJSONArray, which throw on a missing key. The catch below
     * then stops parsing and returns the orders completed so far. Example: with three orders where
     * the second lacks "message", the result holds only the first. Invalid or empty JSON returns
     * an empty list.
     */
    static List<Order> parseOrders(String jsonString) {
        List<Order> orders = new ArrayList<>();
        try {
            JSONArray dataArray = new JSONArray(jsonString);

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject orderObj = dataArray.getJSONObject(i);
                Order order = new Order();
                // getString converts numeric JSON values to their text form, so ids, totals and
                // quantities are all kept as strings.
                order.id = orderObj.getString("id");
                order.order_type = orderObj.getString("order_type");
                order.created_at = orderObj.getString("created_at");
                order.vendor_id = orderObj.getString("vendor_id");
                order.business_id = orderObj.getString("business_id");
                order.business_name = orderObj.getString("business_name");
                order.total = orderObj.getString("total");
                order.payment_status = orderObj.getString("payment_status");
                order.message = orderObj.getString("message");
                order.payment_method = orderObj.getString("payment_method");

                // An order without an "items" array throws here and ends parsing at that order.
                JSONArray itemsArray = orderObj.getJSONArray("items");
                List<OrderItem> orderItems = new ArrayList<>();
                for (int j = 0; j < itemsArray.length(); j++) {
                    JSONObject itemObj = itemsArray.getJSONObject(j);
                    OrderItem item = new OrderItem();
                    item.id = itemObj.getString("id");
                    item.order_id = itemObj.getString("order_id");
                    item.product_id = itemObj.getString("product_id");
                    item.product_variant_id = itemObj.getString("product_variant_id");
                    item.product_name = itemObj.getString("product_name");
                    item.quantity = itemObj.getString("quantity");
                    item.price = itemObj.getString("price");
                    item.sub_total = itemObj.getString("sub_total");
                    item.product_photo = itemObj.getString("product_photo");
                    item.variant_name = itemObj.getString("variant_name");
                    orderItems.add(item);
                }
                order.items = orderItems;
                // An order is appended only after all of its items parsed, so the list never holds
                // an order with a partial item list.
                orders.add(order);
            }
        } catch (JSONException e) {
            Log.e("CardActivity", "Error parsing order JSON", e);
        }
        return orders;
    }

    /**
     * Foreground dispatch must be re-enabled on each resume, because onPause disables it and NFC
     * intents only go to an activity in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mNfcAdapter == null) {
            nfcListener.setVisibility(View.GONE);
            responseBox.setVisibility(View.GONE);
            nfcNull.setVisibility(View.VISIBLE);

        } else {
            // Without this, taps would go to whichever app the system chooses instead of to
            // onNewIntent here.
            setupForegroundDispatch(this, mNfcAdapter);
        }

    }





    /**
     * Dispatch is disabled before super.onPause(), because the NFC adapter only allows foreground
     * dispatch to be changed while the activity is resumed.
     */
    @Override
    protected void onPause() {
        if (mNfcAdapter == null) {
            nfcListener.setVisibility(View.GONE);
            responseBox.setVisibility(View.GONE);
            nfcNull.setVisibility(View.VISIBLE);

        } else {
            mNfcAdapter.disableForegroundDispatch(this);
        }

        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatch threads. Requests still pending are not dispatched after
        // this.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        if (mNfcAdapter == null) {
            nfcListener.setVisibility(View.GONE);
            responseBox.setVisibility(View.GONE);
            nfcNull.setVisibility(View.VISIBLE);

        } else {
            handleIntent(intent);
        }

    }


    /**
     * Resets to the listening panel, then acts only on the three NFC discovery actions. Any other
     * action, such as the launcher's, returns after the reset. For a tag, the UID is converted to
     * hex, stored in admnNumber, shown in green, and sent to the request chosen by activity_id.
     * Only the UID is used; no tag contents are read.
     */
    private void handleIntent(Intent intent) {
        responseBox.setVisibility(View.GONE);
        nfcNull.setVisibility(View.GONE);
        nfcListener.setVisibility(View.VISIBLE);
        String action = intent.getAction();

        // Accepts all three actions because the dispatch filters register all three. Which one
        // arrives depends on what the tag offers.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (tag != null) {
                // getId returns the tag's anti-collision identifier bytes, so the value depends on
                // the card hardware and not on anything written to it.
                byte[] tagId = tag.getId();
                String cardUID = bytesToHex(tagId);

                admnNumber = cardUID;
                tapCardMessage.setText("Card UID: " + cardUID);
                tapCardMessage.setTextColor(Color.GREEN);


                // Same routing as testLogActivity, so a real tap and the test button reach the
                // same endpoint for a given activity_id.
                if(activity_id ==11){
                    postTransaction(admnNumber);
                } else if(activity_id == 18){
                    getStudentAccount(admnNumber);
                } else {
                    postActivity(admnNumber);
                }

            } else {
                tapCardMessage.setText("No NFC tag detected");
                tapCardMessage.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Builds the PendingIntent and filters that send NFC taps back to this activity while it is in
     * the foreground. Called from onResume only after the adapter was checked for null.
     */
    public static void setupForegroundDispatch(CardActivity context, NfcAdapter adapter) {
        Intent intent = new Intent(context.getApplicationContext(), context.getClass());
        // SINGLE_TOP makes the system deliver the tap to the running instance through onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_MUTABLE is needed because the NFC service fills the tag extras into this intent
        // when it fires. An immutable PendingIntent would arrive without EXTRA_TAG.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

        IntentFilter[] filters = new IntentFilter[3];
        // Within one inner array, a tag must support every listed technology to match
        // TECH_DISCOVERED, so here it must offer both NfcA and MifareClassic.
        String[][] techList = new String[][]{new String[]{NfcA.class.getName(), MifareClassic.class.getName()}};

        filters[0] = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filters[0].addDataType(MIME_TEXT_PLAIN);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME string is a fixed constant, so this path is reached only if that constant
            // is changed to a malformed type.
            throw new RuntimeException("Check your mime type.");
        }

        filters[1] = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        filters[1].addCategory(Intent.CATEGORY_DEFAULT);

        filters[2] = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[2].addCategory(Intent.CATEGORY_DEFAULT);

        // Passing filters and techList narrows which taps reach this activity. The TAG_DISCOVERED
        // filter acts as a catch-all for tags the other two do not match.
        adapter.enableForegroundDispatch(context, pendingIntent, filters, techList);
    }

    /**
     * Two uppercase hex digits per byte, with no separator. Formatter treats a negative byte as
     * unsigned, so {0x04, (byte) 0xA1} gives "04A1". An empty array gives "".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }


    /**
     * Looks up the wallet for a card UID or typed account number. On status 1 it copies the
     * account into sharedData and opens ShopActivity. Otherwise it shows the server's message in
     * the error panel. Network failures and malformed replies only show a toast and reset the
     * prompt.
     */
    private void getStudentAccount(String admNumber) {

        // Forces the listening panel so the "PROCESSING..." text and the progress bar are visible
        // even when called from the search button while a result panel is showing.
        responseBox.setVisibility(View.GONE);
        nfcNull.setVisibility(View.GONE);
        nfcListener.setVisibility(View.VISIBLE);
        tapCardMessage.setText("PROCESSING...");
        tapCardMessage.setTextColor(Color.GREEN);
        processingBar.setVisibility(View.VISIBLE);

        // The body is a one-element JSON array, for example
        // [{"activityId":18,"admNumber":"04A1","by":1}]. The other two request methods use the
        // same shape.
        final JSONObject activityData = new JSONObject();
        try {
            activityData.put("activityId", activity_id);
            activityData.put("admNumber", admNumber);
            activityData.put("by", 1);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Failed . Kindly try again.", Toast.LENGTH_LONG).show();
            tapCardMessage.setText("Tap Card on phone");
            tapCardMessage.setTextColor(Color.BLACK);
            processingBar.setVisibility(View.GONE);
        }

        String url_log_activity = "https://pos-api.example/api/index.php/getStudentWallet";
        final JSONArray jsonArray = new JSONArray();
        jsonArray.put(activityData);

        final String mRequestBody = jsonArray.toString();
        System.out.println("activityData" + mRequestBody);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_log_activity,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // equalsIgnoreCase(null) is false for every string, so only a null
                        // response takes the else branch. An empty string goes to the parser and
                        // ends in the JSONException catch.
                        if (response != null && !response.equalsIgnoreCase(null)) {


                            try {
                                JSONObject logResponse = new JSONObject(response);
                                // status arrives as a string and is parsed to an int. Any value
                                // other than 1 takes the error-panel branch.
                                if (Integer.parseInt(logResponse.getString("status")) == 1) {
                                    // acc_type 1 marks a card or account lookup, while the walk-in
                                    // path stores 0.
                                    sharedData.edit().putInt("acc_type", 1).apply();
                                    sharedData.edit().putString("acc_id", logResponse.getString("acc_id")).apply();
                                    // Stored keys do not match response keys one to one: acc_ref
                                    // receives the response's "acc_type", and user_ref receives
                                    // its "acc_ref". Code reading these keys must follow this
                                    // mapping.
                                    sharedData.edit().putString("acc_ref", logResponse.getString("acc_type")).apply();
                                    sharedData.edit().putString("user_ref", logResponse.getString("acc_ref")).apply();
                                    sharedData.edit().putString("student_name", logResponse.getString("student_name")).apply();
                                    sharedData.edit().putString("student_class", logResponse.getString("student_class")).apply();
                                    sharedData.edit().putString("student_acc", logResponse.getString("student_acc")).apply();
                                    sharedData.edit().putString("acc_balance", logResponse.getString("acc_balance")).apply();
                                    sharedData.edit().putString("acc_status", logResponse.getString("acc_status")).apply();
                                    sharedData.edit().putString("acc_pin", logResponse.getString("acc_pin")).apply();
                                    sharedData.edit().putString("dpt_id", logResponse.getString("dpt_id")).apply();
                                    sharedData.edit().putString("dpt_name", logResponse.getString("dpt_name")).apply();
                                    // Every getString here throws if the key is absent.
                                    // Preferences already written by earlier lines stay written,
                                    // and the catch below leaves the user on this screen.
                                    sharedData.edit().putString("dpt_card", logResponse.getString("cardNumber")).apply();

                                    sharedData.edit().putString("student_photo", logResponse.getString("photo")).apply();

                                    // finish() removes the card screen, so a new customer starts
                                    // from a fresh CardActivity.
                                    startActivity(new Intent(CardActivity.this, ShopActivity.class));
                                    finish();


                                } else {
                                    // Switches to the result panel in its error form. The close
                                    // and next buttons bring back the listening panel.
                                    nfcListener.setVisibility(View.GONE);
                                    nfcNull.setVisibility(View.GONE);
                                    successResponse.setVisibility(View.GONE);
                                    errorResponse.setVisibility(View.VISIBLE);
                                    responseBox.setVisibility(View.VISIBLE);
                                    errorMessage.setText(logResponse.getString("message"));
                                    tapCardMessage.setText("Tap Card on phone");
                                    tapCardMessage.setTextColor(Color.BLACK);
                                    processingBar.setVisibility(View.GONE);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again.", Toast.LENGTH_LONG).show();
                                tapCardMessage.setText("Tap Card on phone");
                                tapCardMessage.setTextColor(Color.BLACK);
                                processingBar.setVisibility(View.GONE);
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again later.", Toast.LENGTH_LONG).show();
                            tapCardMessage.setText("Tap Card on phone");
                            tapCardMessage.setTextColor(Color.BLACK);
                            processingBar.setVisibility(View.GONE);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Only two exact error strings get a specific toast. Other failures, such as
                // server error codes, show no message, but the prompt and progress bar are still
                // reset below.
                if (error != null) {
                    if (error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")) {
                        Toast.makeText(getApplicationContext(), "Sorry but the request failed. Kindly try again later.", Toast.LENGTH_LONG).show();

                    } else if (error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError: java.net.NoRouteToHostException: No route to host")) {
                        Toast.makeText(getApplicationContext(), "A connection to the server could not be established. Kindly confirm if you are connected to the internet and try again.", Toast.LENGTH_LONG).show();

                    }

                }

                tapCardMessage.setText("Tap Card on phone");
                tapCardMessage.setTextColor(Color.BLACK);
                processingBar.setVisibility(View.GONE);

            }
        }
        ) {
            // Overrides StringRequest's default form encoding so the server reads the body as
            // JSON.
            @Override
            public String getBodyContentType() {

                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {

                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        requestQueue.add(stringRequest);
    }


    /**
     * Logs a non-transaction activity for the card. Unlike getStudentAccount, both outcomes only
     * toast the server's message and return to the prompt, so the operator stays on this screen
     * for the next tap.
     */
    private void postActivity(String admNumber) {

        responseBox.setVisibility(View.GONE);
        nfcNull.setVisibility(View.GONE);
        nfcListener.setVisibility(View.VISIBLE);
        tapCardMessage.setText("PROCESSING...");
        processingBar.setVisibility(View.VISIBLE);
        tapCardMessage.setTextColor(Color.GREEN);
        processingBar.setVisibility(View.VISIBLE);

        final JSONObject activityData = new JSONObject();
        try {
            activityData.put("activityId", activity_id);
            activityData.put("admNumber", admNumber);
            activityData.put("by", 1);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Json Failed . Kindly try again.", Toast.LENGTH_LONG).show();
            tapCardMessage.setText("Tap Card on phone");
            tapCardMessage.setTextColor(Color.BLACK);
            processingBar.setVisibility(View.GONE);
        }

        // Same request shape and error handling as getStudentAccount; only the endpoint and the
        // success handling differ.
        String url_log_activity = "https://pos-api.example/api/index.php/logActivity";
        final JSONArray jsonArray = new JSONArray();
        jsonArray.put(activityData);

        final String mRequestBody = jsonArray.toString();
        System.out.println("activityData" + mRequestBody);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_log_activity,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        System.out.println("activityLog_Response:" + response);

                        if (response != null && !response.equalsIgnoreCase(null)) {


                            try {
                                JSONObject logResponse = new JSONObject(response);
                                if (Integer.parseInt(logResponse.getString("status")) == 1) {

                                    Toast.makeText(getApplicationContext(), logResponse.getString("message"), Toast.LENGTH_LONG).show();
                                    tapCardMessage.setText("Tap Card on phone");
                                    tapCardMessage.setTextColor(Color.BLACK);
                                    processingBar.setVisibility(View.GONE);

                                    // The confirmation sound plays only when activity_id is 11:
                                    // "good" on success and "repeat" otherwise.
                                    if(activity_id == 11){
                                        MediaPlayer mp = MediaPlayer.create(CardActivity.this, R.raw.good);
                                        mp.start();
                                    }


                                } else {
                                    Toast.makeText(getApplicationContext(), logResponse.getString("message"), Toast.LENGTH_LONG).show();
                                    tapCardMessage.setText("Tap Card on phone");
                                    tapCardMessage.setTextColor(Color.BLACK);
                                    processingBar.setVisibility(View.GONE);

                                    if(activity_id == 11){
                                        MediaPlayer mp = MediaPlayer.create(CardActivity.this, R.raw.repeat);
                                        mp.start();
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again.", Toast.LENGTH_LONG).show();
                                tapCardMessage.setText("Tap Card on phone");
                                tapCardMessage.setTextColor(Color.BLACK);
                                processingBar.setVisibility(View.GONE);
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again later.", Toast.LENGTH_LONG).show();
                            tapCardMessage.setText("Tap Card on phone");
                            tapCardMessage.setTextColor(Color.BLACK);
                            processingBar.setVisibility(View.GONE);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")) {
                        Toast.makeText(getApplicationContext(), "Sorry but the request failed. Kindly try again later.", Toast.LENGTH_LONG).show();

                    } else if (error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError: java.net.NoRouteToHostException: No route to host")) {
                        Toast.makeText(getApplicationContext(), "A connection to the server could not be established. Kindly confirm if you are connected to the internet and try again.", Toast.LENGTH_LONG).show();

                    }

                }

                tapCardMessage.setText("Tap Card on phone");
                tapCardMessage.setTextColor(Color.BLACK);
                processingBar.setVisibility(View.GONE);

            }
        }
        ) {
            @Override
            public String getBodyContentType() {

                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {

                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        requestQueue.add(stringRequest);
    }



    /**
     * Posts a meal transaction for the card with the meal fields and stationId added to the body.
     * The outcome is shown as a toast, with a sound when activity_id is 11, and the screen then
     * waits for the next tap.
     */
    private void postTransaction(String admNumber) {

        responseBox.setVisibility(View.GONE);
        nfcNull.setVisibility(View.GONE);
        nfcListener.setVisibility(View.VISIBLE);
        tapCardMessage.setText("PROCESSING...");
        processingBar.setVisibility(View.VISIBLE);
        tapCardMessage.setTextColor(Color.GREEN);
        processingBar.setVisibility(View.VISIBLE);

        final JSONObject activityData = new JSONObject();
        try {
            activityData.put("activityId", activity_id);
            activityData.put("admNumber", admNumber);
            // meal_id and meal_title are null unless assigned elsewhere, and a null value leaves
            // the key out of the JSON. mealPrice defaults to "0" and stationId to 0.
            activityData.put("mealId", meal_id);
            activityData.put("mealTitle", meal_title);
            activityData.put("mealPrice", meal_price);
            activityData.put("stationId", stationId);
            activityData.put("by", 1);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Json Failed . Kindly try again.", Toast.LENGTH_LONG).show();
            tapCardMessage.setText("Tap Card on phone");
            tapCardMessage.setTextColor(Color.BLACK);
            processingBar.setVisibility(View.GONE);
        }

        String url_log_activity = "https://pos-api.example/api/index.php/logTransaction";
        final JSONArray jsonArray = new JSONArray();
        jsonArray.put(activityData);

        final String mRequestBody = jsonArray.toString();
        System.out.println("activityData" + mRequestBody);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_log_activity,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        System.out.println("activityLog_Response:" + response);

                        if (response != null && !response.equalsIgnoreCase(null)) {


                            try {
                                JSONObject logResponse = new JSONObject(response);
                                if (Integer.parseInt(logResponse.getString("status")) == 1) {

                                    // The server's message is shown for both outcomes; only the
                                    // sound played for activity_id 11 tells success from a
                                    // refusal.
                                    Toast.makeText(getApplicationContext(), logResponse.getString("message"), Toast.LENGTH_LONG).show();
                                    tapCardMessage.setText("Tap Card on phone");
                                    tapCardMessage.setTextColor(Color.BLACK);
                                    processingBar.setVisibility(View.GONE);

                                    if(activity_id == 11){
                                        MediaPlayer mp = MediaPlayer.create(CardActivity.this, R.raw.good);
                                        mp.start();
                                    }

                                } else {
                                    Toast.makeText(getApplicationContext(), logResponse.getString("message"), Toast.LENGTH_LONG).show();
                                    tapCardMessage.setText("Tap Card on phone");
                                    tapCardMessage.setTextColor(Color.BLACK);
                                    processingBar.setVisibility(View.GONE);

                                    if(activity_id == 11){
                                        MediaPlayer mp = MediaPlayer.create(CardActivity.this, R.raw.repeat);
                                        mp.start();
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again.", Toast.LENGTH_LONG).show();
                                tapCardMessage.setText("Tap Card on phone");
                                tapCardMessage.setTextColor(Color.BLACK);
                                processingBar.setVisibility(View.GONE);
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again later.", Toast.LENGTH_LONG).show();
                            tapCardMessage.setText("Tap Card on phone");
                            tapCardMessage.setTextColor(Color.BLACK);
                            processingBar.setVisibility(View.GONE);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    if (error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")) {
                        Toast.makeText(getApplicationContext(), "Sorry but the request failed. Kindly try again later.", Toast.LENGTH_LONG).show();

                    } else if (error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError: java.net.NoRouteToHostException: No route to host")) {
                        Toast.makeText(getApplicationContext(), "A connection to the server could not be established. Kindly confirm if you are connected to the internet and try again.", Toast.LENGTH_LONG).show();

                    }

                }

                tapCardMessage.setText("Tap Card on phone");
                tapCardMessage.setTextColor(Color.BLACK);
                processingBar.setVisibility(View.GONE);

            }
        }
        ) {
            @Override
            public String getBodyContentType() {

                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {

                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        requestQueue.add(stringRequest);
    }


    /**
     * The public (View) signature is the form Android needs for a layout onClick handler. It
     * follows the same activity_id routing as handleIntent but skips the NFC read.
     */
    public void testLogActivity(View v){
        // Sends a request with a fixed test account number
        if(activity_id ==11){
            postTransaction("808080");
        } else if(activity_id == 18){
            getStudentAccount("808080");
        } else {
            postActivity("808080");
        }


    }


    /**
     * Replaces the default back behaviour with the logout confirmation, so back never leaves the
     * screen without it. setCancelable(false) stops the dialog from being dismissed by tapping
     * outside it.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Logout")
                .setMessage("Are you sure, you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Reset Shared Info
                        sharedData.edit().putString("user_id", "").apply();
                        sharedData.edit().putString("phone", "").apply();
                        sharedData.edit().putString("email", "").apply();
                        sharedData.edit().putString("first_name", "").apply();
                        sharedData.edit().putString("last_name", "").apply();

                        // Stop the OrderFetchService when logging out
                        Intent serviceIntent = new Intent(CardActivity.this, OrderFetchService.class);
                        stopService(serviceIntent);

                        // Unlike the back-arrow logout, this only finishes, so control goes to
                        // whatever activity is below this one in the task.
                        finish();

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

}
