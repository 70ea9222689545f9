/*
 * Runs a point-of-sale shopping screen. The cashier builds a cart from barcode-scanner keystrokes
 * or from a catalogue fetched over HTTP with Volley, picks a payment method and submits the order.
 * Customer and session details are read once from the "sharedData" preferences in onCreate. Cart
 * state lives in two JSON arrays: selectedProductsArray holds scanned items, and cartProductsArray
 * is what the cart adapter shows and what submit_order sends. Submitting an order can lead into
 * billStudent for an account payment, and a department payment waits for a matching NFC card tap.
 * After a sale, the receipt is downloaded as a PDF and handed to the print framework before the
 * screen returns to CardActivity.
 */
package com.example.wasomipos;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.wasomipos.helper.PdfDocumentAdapter;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that owns all cart, payment, NFC and receipt state; every network callback runs
 * back on the main thread and writes these fields and views directly.
 */
public class ShopActivity extends AppCompatActivity {

    /**
     * MIME type added to the NDEF filter in setupForegroundDispatch, so NDEF tags carrying plain
     * text are delivered to this activity while it is in front.
     */
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String TAG = "NfcDemo";
    private StringBuilder barcodeData = new StringBuilder();

    /**
     * Opened in onCreate with the file name "sharedData"; the next-customer button also writes
     * activity fields back into it before leaving this screen.
     */
    SharedPreferences sharedData;
    TextView studentName, guestName, admNo, studentClass, accBalance, tapCardMessage, popUpStudentName, popUpStudentAdmn,
            popUpStudentClass, order_date, order_shop, order_number, order_amt, postError;
    EditText shoppingAmt, accPin;
    TextView successMessage, transaction_note, amtError, pinError, order_amount_to_pay, order_items_count;
    Button nextStudent, billAgain, payBill, printReceipt, complete_transaction;
    CircleImageView student_photo;
    /**
     * Customer and order strings copied from preferences in onCreate; student_photo_url is a
     * relative path that is appended to the server base only when it is non-empty.
     */
    String user_id, student_acc, student_name, student_class, student_photo_url = "", totalPrice, selectedItems = "0", input_pin = "";
    LinearLayout successBox, billBox, orderDetails, processingBox, customer_account;
    /**
     * acc_type 0 marks a guest: onCreate hides the account panel and all account payment options,
     * and submit_order shows success without billing; acc_type 1 prices items with the discounted
     * price. receiptPrinted turns 1 once a print job is handed over, which lets the next-customer
     * button skip its confirmation.
     */
    int acc_type, receiptPrinted = 0, stationId = 0;
    /**
     * dpt_id "0" hides the department option, and dpt_card is the hex UID that a tapped NFC card
     * must equal for handleIntent to submit the order.
     */
    String acc_id, acc_balance, acc_status, acc_pin, dpt_id, dpt_name, dpt_card, business_id, business_name, phone, email, first_name, last_name, user_ref;
    /**
     * order_id is overwritten by the id the server returns from submit_order, and billStudent and
     * printReceipt both read it afterwards; bill_amt is filled only by getUnpaidOrder and read by
     * postOrderPayment.
     */
    String bill_amt, order_id;
    ImageView largeStudentPhoto, closeLargeImage, close_payment_pop_up;
    RelativeLayout largeImageViewer, order_payment_options;
    TableLayout order_items_table;

    /**
     * Idle gap after the last scanned character before the buffer is taken as a whole code, so a
     * scanner that sends no Enter still completes a scan.
     */
    private static final long SCAN_TIMEOUT_MS = 500; // Adjust based on scanner speed
    /**
     * Letters and digits gathered from key events until Enter arrives or the timeout expires.
     */
    private StringBuilder barcodeBuffer = new StringBuilder();
    /**
     * Bound to the main looper so the delayed finalizeScan runs on the UI thread, where
     * processScannedData touches views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnable;
    private LinearLayout scrollView;
    /**
     * Removed and posted again on every character, so it fires only once no new character has
     * arrived for SCAN_TIMEOUT_MS.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            finalizeScan();
        }
    };

    /**
     * Takes the buffered text as one barcode and passes it on. Enter does not cancel the pending
     * scanRunnable, so that runnable can fire later with an empty buffer; the emptiness check
     * turns that second call into a no-op.
     */
    private void finalizeScan() {
        String scannedCode = barcodeBuffer.toString().trim();
        if (!scannedCode.isEmpty()) {
            // Handle the scanned barcode
            Log.d("Barcode", "Scanned: " + scannedCode);
            processScannedData(scannedCode);
            // Cleared only after processScannedData has taken its own copy of the string, so the
            // next scan starts from an empty buffer.
            barcodeBuffer.setLength(0); // Clear buffer
        }
    }

    // Intercept key events to handle barcode input
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is examined, so each key press is counted once. Because this runs at
        // activity level before any view sees the event, letter and digit keys from a hardware
        // source go into the barcode buffer rather than into a focused field.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Enter is consumed here, so it never reaches focused widgets such as the PIN field.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Barcode scanners usually send "Enter" at the end
                finalizeScan();
                return true; // Prevent normal input
            }
            // getUnicodeChar returns 0 for keys with no printable character, and (char) 0 is
            // neither a letter nor a digit, so such keys fall through to normal handling. Scanning
            // "A12" appends 'A', '1' and '2' in turn.
            char inputChar = (char) event.getUnicodeChar();
            if (Character.isLetterOrDigit(inputChar)) {
                barcodeBuffer.append(inputChar);
                // Debounce example: with characters at 0, 30 and 60 ms, each one cancels the
                // pending run, so finalizeScan fires once at 560 ms unless Enter arrives first.
                handler.removeCallbacks(scanRunnable);
                handler.postDelayed(scanRunnable, SCAN_TIMEOUT_MS); // Reset timeout
                return true; // Intercept the key event
            }
        }

        // Key-up events and keys such as Back or Delete keep their usual behaviour.
        return super.dispatchKeyEvent(event);
    }

    //    NFC Variables
    private NfcAdapter mNfcAdapter;
    /**
     * Created in onCreate and stopped in onDestroy; every HTTP call in this class adds its request
     * to this queue.
     */
    private RequestQueue requestQueue;
    /**
     * Receiver for the receipt download now in progress, or null when there is none; printReceipt,
     * the receiver itself and onDestroy each unregister it only while it is set.
     */
    private BroadcastReceiver receiptDownloadReceiver;
    /**
     * Static, so it outlives this activity and is shared by every instance; handleIntent stores
     * the hex UID of the last tapped tag here.
     */
    public static String admnNumber = "";

    // Products Variables
    RecyclerView cart_items_list, catalogue_categories, catalogue_products;
    private RecyclerView.LayoutManager layoutManager;
    RelativeLayout cart_box;
    ImageView add_to_cart, cancelOrder, searchProduct, cart_product_photo, deduct_product_stock, add_product_stock, close_car_box;
    ImageView catalogue_switcher;
    LinearLayout catalogue_view;
    private TextView product_price;
    TextView cart_product_name;
    EditText cart_product_qty;
    ProgressBar processingBar, complete_transaction_wait;
    private ShopCategoryAdapter shopcategoriesAdapter;

    // Payment Options Variables
    private RadioGroup radioGroup1, radioGroup2;
    /**
     * Shows cartProductsArray. updateCart pushes a new array into it, and its update callback
     * sends edits back; its totals fill the summary labels.
     */
    private ShopCartAdapter shopCartAdapter;
    /**
     * Static flag set by the catalogue switcher and by setAllowFocus; only setAllowFocus also
     * changes the cart list's descendant focusability.
     */
    public static boolean allowFocus = false;
    RadioButton payment_wasomi, payment_overdraft, payment_dpt;
    LinearLayout wasomi_pay_pin;
    /**
     * Holds the label text of the chosen radio button, and submit_order sends it unchanged as the
     * payment method.
     */
    String payment_method = "";
    /**
     * Empty means submit_order finishes without calling billStudent; the account branches of the
     * radio listener set it to user_ref or dpt_id.
     */
    String payment_acc = "";
    /**
     * Account kind sent to billStudent: "1" for the virtual account, "2" for overdraft and "3" for
     * the department account; "3" also skips the balance update on success.
     */
    String payment_acc_type = "1";
    /**
     * Loaded from the "acc_ref" preference; onCreate uses it to decide which account options are
     * visible, and billStudent sends it with the payment.
     */
    String payment_acc_ref = "";

    /**
     * Running totals recomputed from scratch by the pay button and by updateOrderTable; totalCost
     * is sent as amount_paid by submit_order and as bill_amt by billStudent.
     */
    int products = 0;
    double totalCost = 0;
    /**
     * Scanned items only, one object per bar_code carrying name, price and quantity; the cart
     * adapter's callback keeps its quantities in step with edits made in the cart.
     */
    JSONArray selectedProductsArray = new JSONArray();
    /**
     * Rows shown in the cart and sent as the order's products. Both scanned rows, rebuilt by
     * updateOrderTable, and catalogue rows added by tapping are kept here.
     */
    JSONArray cartProductsArray = new JSONArray();

    /**
     * Shared by both radio groups, so the most recent change in either group decides the payment
     * settings even though each group keeps its own checked button.
     */
    private final RadioGroup.OnCheckedChangeListener radioCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A group reports -1 when it is cleared. Branches are chosen by the button's display
            // text, so renaming a label in the layout disables its branch; the department label is
            // built in onCreate with the same prefix so that it matches here.
            if (checkedId != -1) {  // Check if a RadioButton is actually selected
                // Get the selected RadioButton
                RadioButton selectedRadioButton = findViewById(checkedId);

                // Get the text from the selected RadioButton
                String selectedValue = selectedRadioButton.getText().toString();

                // Perform actions based on the text value
                if (selectedValue.equals("CASH")) {
                    // Pay with cash
                    payment_acc = "";
                    // The cash, mobile-money and bank branches clear payment_acc so that
                    // submit_order treats the sale as paid without an account debit.
                    transaction_note.setText("Enter amount paid and complete transaction.");
                    tapCardMessage.setVisibility(View.GONE);
                    complete_transaction.setVisibility(View.VISIBLE);
                } else if (selectedValue.equals("M-Pesa")) {
                    payment_acc = "";
                    transaction_note.setText("Enter M-Pesa payment code and complete transaction.");
                    tapCardMessage.setVisibility(View.GONE);
                    complete_transaction.setVisibility(View.VISIBLE);
                } else if (selectedValue.equals("BANK")) {
                    payment_acc = "";
                    transaction_note.setText("Enter bank payment code and complete transaction.");
                    tapCardMessage.setVisibility(View.GONE);
                    complete_transaction.setVisibility(View.VISIBLE);
                } else if (selectedValue.equals("Virtual Account")) {
                    System.out.print("Pay Using Virtual Card" + acc_id);
                    // Virtual and overdraft payments both bill the logged-in user_ref and differ
                    // only in payment_acc_type.
                    payment_acc = user_ref;
                    payment_acc_type = "1";
                    transaction_note.setText("Enter Wallet PIN and complete transaction.");
                    tapCardMessage.setVisibility(View.GONE);
                    complete_transaction.setVisibility(View.VISIBLE);
                } else if (selectedValue.equals("Overdraft Account")) {
                    System.out.print("Pay Using Overdraft Card" + acc_id);
                    payment_acc = user_ref;
                    payment_acc_type = "2";
                    transaction_note.setText("Enter Wallet PIN and complete transaction.");
                    tapCardMessage.setVisibility(View.GONE);
                    complete_transaction.setVisibility(View.VISIBLE);
                } else if (selectedValue.equals("Department Account - " + dpt_name)) {
                    System.out.print("Pay Using Department Account - " + dpt_name + " - " + dpt_id);
                    // Department payments bill dpt_id. The complete button is hidden, so the order
                    // is submitted from handleIntent when a card matching dpt_card is tapped.
                    payment_acc = dpt_id;
                    payment_acc_type = "3";
                    transaction_note.setText("Enter Wallet PIN and complete transaction.");
                    tapCardMessage.setVisibility(View.VISIBLE);
                    tapCardMessage.setText("Tap department card for " + dpt_name + " to complete transaction.");
                    complete_transaction.setVisibility(View.GONE);
                }

                // Recorded for every label, including labels that match no branch; in that case
                // payment_acc and payment_acc_type keep their earlier values.
                payment_method = selectedValue;
                // Show a toast message with the selected text
                Toast.makeText(ShopActivity.this, "Selected: " + selectedValue, Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Binds views, loads the session from preferences, sets which payment options appear,
     * registers listeners and finally starts the catalogue fetch. The cart adapter is created
     * before the fetch because the catalogue's add-to-cart listeners call shopCartAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        // Created before any request can be added; fetchShopVendorStockItems at the end of
        // onCreate is the first user.
        requestQueue = Volley.newRequestQueue(this);

//        Initialize text view variables
        studentName = findViewById(R.id.studentName);
        guestName = findViewById(R.id.guestName);
        admNo = findViewById(R.id.admNo);
        studentClass = findViewById(R.id.studentClass);
        accBalance = findViewById(R.id.accBalance);
        student_photo = findViewById(R.id.bill_student_photo);
        shoppingAmt = findViewById(R.id.shoppingAmt);
        accPin = findViewById(R.id.accPin);
        amtError = findViewById(R.id.amtError);
        pinError = findViewById(R.id.pinError);
        postError = findViewById(R.id.postError);
        payBill = findViewById(R.id.payBill);
        cancelOrder = findViewById(R.id.cancelOrder);
        largeStudentPhoto = findViewById(R.id.zoomedStudentPhoto);
        closeLargeImage = findViewById(R.id.closeZoomedImage);
        largeImageViewer = findViewById(R.id.zoomedImageViewer);
        popUpStudentName = findViewById(R.id.zoomedStudentName);
        popUpStudentAdmn = findViewById(R.id.zoomedStudentAdmn);
        popUpStudentClass = findViewById(R.id.zoomedStudentClass);
        cart_box = findViewById(R.id.cart_box);
        order_payment_options = findViewById(R.id.order_payment_options);

        // Find Products View Elements
        product_price = findViewById(R.id.product_price);
        close_car_box = findViewById(R.id.close_car_box);
        cart_product_photo = findViewById(R.id.cart_product_photo);
        cart_product_name = findViewById(R.id.cart_product_name);
        deduct_product_stock = findViewById(R.id.deduct_product_stock);
        cart_product_qty = findViewById(R.id.cart_product_qty);
        add_product_stock = findViewById(R.id.add_product_stock);
        add_to_cart = findViewById(R.id.add_to_cart);

        order_items_count = findViewById(R.id.order_items_count);
        order_amount_to_pay = findViewById(R.id.order_amount_to_pay);
        close_payment_pop_up = findViewById(R.id.close_payment_pop_up);

        transaction_note = findViewById(R.id.transaction_note);
        complete_transaction = findViewById(R.id.complete_transaction);
        complete_transaction_wait = findViewById(R.id.complete_transaction_wait);
        payment_wasomi = findViewById(R.id.payment_wasomi);
        payment_overdraft = findViewById(R.id.payment_overdraft);
        payment_dpt = findViewById(R.id.payment_dpt);
        wasomi_pay_pin = findViewById(R.id.wasomi_pay_pin);
        processingBar = findViewById(R.id.processingBar);
        tapCardMessage = findViewById(R.id.tapCardMessage);
        // Null on devices without NFC hardware; onResume, onPause and onNewIntent each check for
        // null before using it.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        catalogue_switcher = findViewById(R.id.catalogue_switcher);
        catalogue_view = findViewById(R.id.catalogue_view);
        catalogue_categories = findViewById(R.id.catalogue_categories);
        catalogue_products = findViewById(R.id.catalogue_products);

        // Stays hidden until fetchShopVendorStockItems gets a response, then shows it and sets the
        // basket icon.
        catalogue_view.setVisibility(View.GONE);

        // Swaps between the catalogue and the cart with its pay button. allowFocus is written
        // directly rather than through setAllowFocus, so the cart list's focusability stays as set
        // at the end of onCreate.
        catalogue_switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (catalogue_view.getVisibility() == View.VISIBLE) {
                    allowFocus = true;
                    catalogue_view.setVisibility(View.GONE);
                    cart_items_list.setVisibility(View.VISIBLE);
                    payBill.setVisibility(View.VISIBLE);
                    catalogue_switcher.setImageResource(R.drawable.ic_menu);
                } else {
                    allowFocus = false;
                    catalogue_view.setVisibility(View.VISIBLE);
                    cart_items_list.setVisibility(View.GONE);
                    payBill.setVisibility(View.GONE);
                    catalogue_switcher.setImageResource(R.drawable.basket);
                }
            }
        });

        complete_transaction_wait.setVisibility(View.GONE);
        largeImageViewer.setVisibility(View.GONE);
        orderDetails = findViewById(R.id.order_details);
        successBox = findViewById(R.id.successBox);
        billBox = findViewById(R.id.billBox);
        processingBox = findViewById(R.id.processingBox);
        customer_account = findViewById(R.id.customer_account);
        successMessage = findViewById(R.id.successMessage);
        billAgain = findViewById(R.id.billAgain);
        nextStudent = findViewById(R.id.nextStudent);
        printReceipt = findViewById(R.id.printReceipt);
        order_number = findViewById(R.id.order_number);
        order_amt = findViewById(R.id.order_amt);

        radioGroup1 = findViewById(R.id.radioGroup1);
        radioGroup2 = findViewById(R.id.radioGroup2);
        // Set listeners for both radio groups
        radioGroup1.setOnCheckedChangeListener(radioCheckedChangeListener);
        // One listener object serves both groups, so a change in either group updates the same
        // payment fields.
        radioGroup2.setOnCheckedChangeListener(radioCheckedChangeListener);

        postError.setVisibility(View.GONE);

        orderDetails.setVisibility(View.GONE);
        successBox.setVisibility(View.GONE);
        processingBox.setVisibility(View.GONE);
        billBox.setVisibility(View.GONE);

        cart_box.setVisibility(View.GONE);
        order_payment_options.setVisibility(View.GONE);

//        Initialize shared preferences variable
        sharedData = getSharedPreferences("sharedData", Context.MODE_PRIVATE);
//        Retrieve shared stored data
        user_id = sharedData.getString("user_id", "1");
        phone = sharedData.getString("phone", "");
        email = sharedData.getString("email", "");
        first_name = sharedData.getString("first_name", "");
        last_name = sharedData.getString("last_name", "");
        business_id = sharedData.getString("business_id", "");
        business_name = sharedData.getString("business_name", "Wasomi POS");
        // With no stored value acc_type is 0, so the screen opens in guest mode.
        acc_type = sharedData.getInt("acc_type", 0);
        acc_id = sharedData.getString("acc_id", "0");
        user_ref = sharedData.getString("user_ref", "0");
        // The "acc_ref" preference lands in payment_acc_ref rather than in a field of its own.
        payment_acc_ref = sharedData.getString("acc_ref", "0");
        student_acc = sharedData.getString("student_acc", "0");
        acc_balance = sharedData.getString("acc_balance", "");
        acc_status = sharedData.getString("acc_status", "");
        acc_pin = sharedData.getString("acc_pin", "");
        dpt_id = sharedData.getString("dpt_id", "0");
        dpt_name = sharedData.getString("dpt_name", "");
        dpt_card = sharedData.getString("dpt_card", "");
        student_name = sharedData.getString("student_name", "");
        student_class = sharedData.getString("student_class", "");
        student_photo_url = sharedData.getString("student_photo", "");
        totalPrice = sharedData.getString("totalPrice", "");
        selectedItems = sharedData.getString("selected_items", "");
        // stationId is read from preferences with 0 as its default.
        stationId = sharedData.getInt("stationId", 0);

        tapCardMessage.setVisibility(View.GONE);
        complete_transaction.setVisibility(View.GONE);

        // dpt_id "0" hides the department option; otherwise its label is built to match the
        // department branch of the radio listener.
        if (dpt_id.equals("0")) {
            payment_dpt.setVisibility(View.GONE);
        } else {
            // Handling payment_dpt
            payment_dpt.setText("Department Account - " + dpt_name);
        }

        // Decides the account options, overriding the department visibility chosen just above.
        // acc_ref "1" shows virtual and overdraft and hides department; "2" shows overdraft and
        // department and hides virtual; any other value hides overdraft.
        if (payment_acc_ref.equals("1")) {
            // Handling payment_overdraft
            payment_overdraft.setVisibility(View.VISIBLE);
            payment_wasomi.setVisibility(View.VISIBLE);
            payment_dpt.setVisibility(View.GONE);
        } else if (payment_acc_ref.equals("2")) {
            // Handling payment_wasomi
            payment_overdraft.setVisibility(View.VISIBLE);
            payment_dpt.setVisibility(View.VISIBLE);
            payment_wasomi.setVisibility(View.GONE);
        } else {
            // Hide the overdraft option
            payment_overdraft.setVisibility(View.GONE);
        }

//        Display students information
        if (acc_type == 0) {
            // For a guest, all three account options are hidden after the acc_ref block, leaving
            // only the non-account methods, and the guest name is shown in place of the account
            // panel.
            payment_wasomi.setVisibility(View.GONE);
            payment_overdraft.setVisibility(View.GONE);
            payment_dpt.setVisibility(View.GONE);
            customer_account.setVisibility(View.GONE);

            orderDetails.setVisibility(View.VISIBLE);
            guestName.setText(student_name);
            guestName.setVisibility(View.VISIBLE);

        } else {
            customer_account.setVisibility(View.VISIBLE);
            orderDetails.setVisibility(View.VISIBLE);
            guestName.setVisibility(View.GONE);
        }

        studentName.setText(student_name);
        popUpStudentName.setText(student_name);
        admNo.setText(student_acc);
        popUpStudentAdmn.setText(student_acc);
        studentClass.setText(student_class);
        popUpStudentClass.setText(student_class);
        accBalance.setText(acc_balance);

//        If student photo exists display it in the student photo placeholder
        if (!student_photo_url.isEmpty()) {
            // Tapping the thumbnail loads the same image into the large viewer; both listeners are
            // attached only when a photo path exists.
            Picasso.get().load("https://pos-server.example/" + student_photo_url).into(student_photo);
            student_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Picasso.get().load("https://pos-server.example/" + student_photo_url).into(largeStudentPhoto);
                    largeImageViewer.setVisibility(View.VISIBLE);
                }
            });

            closeLargeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    largeImageViewer.setVisibility(View.GONE);
                }
            });
        }

        // Prefilled with the "totalPrice" preference.
        shoppingAmt.setText(totalPrice);

        // Computes the order total from cartProductsArray and opens the payment pop-up. With an
        // empty cart it only shows a toast.
        payBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinError.setVisibility(View.GONE);
                pinError.setText("");


                System.out.print(cartProductsArray);
                System.out.print(selectedProductsArray);

                // Both fields accumulate, so without this reset a second tap would double the
                // totals.
                totalCost = 0; // Reset total
                products = 0; // Reset total items count

                if (cartProductsArray.length() > 0) {

                    System.out.println("Order Total Cost: " + totalCost);
                    try {
                        for (int i = 0; i < cartProductsArray.length(); i++) {
                            JSONObject product = cartProductsArray.getJSONObject(i);

                            // optDouble also parses numeric strings such as "50", which is how
                            // catalogue prices are stored; a missing price counts as 0.
                            double price = product.optDouble("price", 0);
                            double selected = product.optInt("quantity", 0);

                            double subTotal = price * selected;
                            totalCost += subTotal;
                            // Compound assignment narrows the double back to the int field.
                            // Example: rows of price 50 × 2 and price 30 × 1 give totalCost 130.0
                            // and products 3.
                            products += selected;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ShopActivity.this, "Error calculating total.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    System.out.println("Order Total Cost: " + totalCost);

                    order_items_count.setText(String.valueOf(products));
                    // String.valueOf prints 130.0 here, whereas the cart-update paths format the
                    // same label with two decimals, "130.00".
                    order_amount_to_pay.setText(String.valueOf(totalCost));

                    // Opening the pop-up leaves the earlier radio choice and its payment fields in
                    // place.
                    order_payment_options.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(ShopActivity.this, "Add items to cart!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Swaps the button for a spinner before submit_order, so it cannot be tapped again until a
        // response or error handler makes it visible once more.
        complete_transaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinError.setVisibility(View.VISIBLE);
                pinError.setText("Processing...");

                complete_transaction.setVisibility(View.GONE);
                complete_transaction_wait.setVisibility(View.VISIBLE);

                submit_order();
            }
        });

        close_payment_pop_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                order_payment_options.setVisibility(View.GONE);
            }
        });

        // Returns from the success panel to the bill panel without resetting any cart or payment
        // state.
        billAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successBox.setVisibility(View.GONE);
                billBox.setVisibility(View.VISIBLE);
            }
        });

        // The label reads "Wait..." until startPrintJob sets it back to "RECEIPT" after the
        // download completes.
        printReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                printReceipt.setText("Wait...");
                printReceipt();
            }
        });

        // Goes to CardActivity, after writing the canteen activity id, title and description into
        // preferences.
        nextStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once a receipt has been sent to print, no confirmation is asked; otherwise the
                // dialog below asks first.
                if (receiptPrinted > 0) {
                    sharedData.edit().putInt("activity_id", 12).apply();
                    sharedData.edit().putString("activity_title", "CANTEEN").apply();
                    sharedData.edit().putString("activity_desc", "Shopping at the canteen").apply();
                    startActivity(new Intent(ShopActivity.this, CardActivity.class));
                    finish();
                } else {
                    new AlertDialog.Builder(ShopActivity.this)
                            .setTitle("Close Transaction")
                            .setMessage("Are you sure you want to close transaction without printing receipt?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sharedData.edit().putInt("activity_id", 12).apply();
                                    sharedData.edit().putString("activity_title", "CANTEEN").apply();
                                    sharedData.edit().putString("activity_desc", "Shopping at the canteen").apply();
                                    startActivity(new Intent(ShopActivity.this, CardActivity.class));
                                    finish();
                                }
                            })
                            .setNegativeButton("No", null)
                            .setCancelable(true)
                            .show();
                }
            }
        });

        // Products List
        cart_items_list = findViewById(R.id.cart_items_list);
        // Rows are stacked vertically in a single column.
        cart_items_list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter starts on the same array object. The field is later replaced by new arrays,
        // so each writer calls updateCart to hand the adapter the current one.
        shopCartAdapter = new ShopCartAdapter(cartProductsArray);
        cart_items_list.setAdapter(shopCartAdapter);

        // Leaves for CardActivity after confirmation, without writing the activity fields that the
        // next-customer button stores.
        cancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ShopActivity.this)
                        .setTitle("Cancel Order")
                        .setMessage("Are you sure you want to cancel this order?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(ShopActivity.this, CardActivity.class));
                                finish();
                            }
                        })
                        .setNegativeButton("No", null)
                        .setCancelable(true)
                        .show();
            }
        });

        // Runs when the cart adapter changes the cart. The adapter's array becomes
        // cartProductsArray, then each scanned item copies its quantity from the cart row with the
        // same bar_code, and scanned items with no such row are dropped.
        shopCartAdapter.setOnCartUpdateListener(() -> {
            try {

                // The field now points at the adapter's array, so later updates write into the
                // list that is on screen.
                JSONArray updatedCart = shopCartAdapter.getCartItems();
                cartProductsArray = updatedCart;
                Log.d("CartDataUpdate", updatedCart.toString());

                // Example: scanned [A qty 2, B qty 1] against cart [A qty 5] leaves scanned [A qty
                // 5]; B is removed so the next updateOrderTable does not add it back.
                for (int i = 0; i < selectedProductsArray.length(); i++) {
                    try {
                        JSONObject selectedItem = selectedProductsArray.getJSONObject(i);
                        String selectedBarcode = selectedItem.getString("bar_code");
                        boolean itemFoundInUpdatedCart = false;

                        for (int j = 0; j < updatedCart.length(); j++) {
                            JSONObject updatedItem = updatedCart.getJSONObject(j);
                            String updatedBarcode = updatedItem.getString("bar_code");

                            // Matching stops at the first cart row with this bar_code.
                            if (selectedBarcode.equals(updatedBarcode)) {
                                itemFoundInUpdatedCart = true;
                                selectedItem.put("quantity", updatedItem.getInt("quantity"));
                                break;
                            }
                        }

                        if (!itemFoundInUpdatedCart) {
                            // JSONArray.remove shifts later items left, so i is stepped back to
                            // avoid skipping the item that moves into this slot.
                            selectedProductsArray.remove(i);
                            i--;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The totals come from the adapter rather than from products and totalCost, which
                // stay as last computed until the pay button recomputes them.
                int totalItems = shopCartAdapter.getTotalItemCount();
                double totalAmount = shopCartAdapter.getTotalAmount();

                order_number.setText(String.valueOf(totalItems));
                order_amt.setText("Ksh " + String.format("%.2f", totalAmount));

                order_items_count.setText(String.valueOf(totalItems));
                order_amount_to_pay.setText(String.format("%.2f", totalAmount));

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Cart rows start with their children unable to take focus; setAllowFocus is what switches
        // this.
        cart_items_list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);


        // Started last, once shopCartAdapter and the views its callbacks use exist.
        fetchShopVendorStockItems();

    }

    /**
     * Foreground dispatch may only be enabled while the activity is resumed, so it is set up again
     * on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            setupForegroundDispatch(this, mNfcAdapter);
        }
    }

    /**
     * Disabled before super.onPause, as the platform requires, so tags stop reaching this activity
     * while it is paused.
     */
    @Override
    protected void onPause() {
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    /**
     * Stops the request queue and drops a receiver left by an unfinished receipt download, so the
     * broadcast does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // Stops this activity's request queue before teardown continues.
        requestQueue.stop();
        if (receiptDownloadReceiver != null) {
            unregisterReceiver(receiptDownloadReceiver);
        }
        super.onDestroy();
    }

    /**
     * Because the dispatch intent uses SINGLE_TOP, a tap on a tag arrives here on the running
     * instance instead of starting a new one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (mNfcAdapter != null) {
            handleIntent(intent);
        }
    }

    /**
     * Compares the tapped tag's UID with the department card and submits the order on a match; a
     * matching tap submits whatever payment option is currently selected.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // All three NFC discovery actions are accepted; other intents delivered here are ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            // Tags from actions other than NDEF and tag discovery carry no tag and are reported as
            // "No NFC tag detected".
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                // Get the card information
                byte[] tagId = tag.getId();
                // Example: id bytes {0x04, 0xA1, 0x3F} become "04A13F", which must equal dpt_card
                // exactly, uppercase included.
                String cardUID = bytesToHex(tagId);

                // Set cardUID to admn_number
                admnNumber = cardUID;

                // With no department card stored, every tap is reported as invalid.
                if (dpt_card.isEmpty()) {
                    tapCardMessage.setText("Invalid department card!");
                    tapCardMessage.setTextColor(Color.RED);
                } else {
                    // If card UID matches the department card UID then process
                    if (dpt_card.equals(cardUID)) {
                        // Follows the same button-to-spinner swap as the complete button before
                        // submitting, so a failure handler in submit_order can bring the button
                        // back.
                        tapCardMessage.setText("Department card verified, processing transaction");
                        tapCardMessage.setTextColor(Color.GREEN);

                        complete_transaction.setVisibility(View.GONE);
                        complete_transaction_wait.setVisibility(View.VISIBLE);

                        submit_order();
                    } else {
                        tapCardMessage.setText("Invalid department card!");
                        tapCardMessage.setTextColor(Color.RED);
                    }
                }
            } else {
                tapCardMessage.setText("No NFC tag detected");
                tapCardMessage.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Routes tags to this activity while it is in front, taking priority over other apps' intent
     * filters.
     */
    public static void setupForegroundDispatch(final ShopActivity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        // SINGLE_TOP reuses the running instance, so the tag arrives through onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_MUTABLE lets the NFC service add the tag extras to this intent when it fires; an
        // immutable intent would reach the activity without EXTRA_TAG.
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0,
                intent, PendingIntent.FLAG_MUTABLE);

        // The first filter is filled in below for NDEF plain text; the second catches any tag
        // discovery.
        final IntentFilter[] filters = {new IntentFilter(), new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
        final String[][] techList = new String[][]{};

        // NDEF discovery takes the default category and, below, the plain-text MIME type.
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filters[0].addDataType(MIME_TEXT_PLAIN);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // Only a malformed MIME type reaches this branch, and it ends the app with an
            // unchecked exception.
            throw new RuntimeException("Check your mime type.");
        }

        // The empty tech list passes no technology lists, so only the filters above decide which
        // tags are delivered.
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    /**
     * Builds an uppercase hex string, two digits per byte; an empty id gives "".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X of a Byte prints its unsigned value, so -1 becomes "FF" and 10 becomes "0A".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Sets the static flag and lets cart row children take focus (true) or blocks them (false).
     */
    public void setAllowFocus(boolean allow) {
        allowFocus = allow;
        Log.d("FocusDebug", "onResume triggered. allowFocus = " + allowFocus);

        if (allowFocus) {
            cart_items_list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        } else {
            cart_items_list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    /**
     * Loads an unpaid order for an account number. It fills the summary labels and the item table
     * and keeps order_id and bill_amt for postOrderPayment.
     */
    private void getUnpaidOrder(String admNumber) {
        processingBox.setVisibility(View.VISIBLE);

        // The account number is appended to the path as is, with no encoding.
        String url = "https://pos-server.example/pos/shop_unpaid_order/" + admNumber;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("activityLog_Response: " + response);

                // The body can be the literal text "null", which is handled like an empty
                // response.
                if (response != null && !response.equalsIgnoreCase("null")) {
                    try {
                        // Parse the JSON response
                        JSONObject jsonResponse = new JSONObject(response);
                        // A body without an "error" key throws JSONException and ends in the
                        // generic error toast.
                        boolean error = jsonResponse.getBoolean("error");

                        if (!error) {
                            // Get the "data" object from the response
                            JSONObject data = jsonResponse.getJSONObject("data");

                            // Get the "order" object from the response
                            JSONObject order = data.getJSONObject("order");

                            order_number.setText("#" + order.getString("id"));
                            order_date.setText(order.getString("created_at"));
                            order_shop.setText(order.getString("warehouse_name"));
                            order_amt.setText("Ksh " + order.getString("final_total"));

                            bill_amt = order.getString("final_total");
                            // bill_amt and order_id are kept as strings for postOrderPayment to
                            // send.
                            order_id = order.getString("id");

                            // Process Order Items
                            order_items_table.removeAllViews();

                            // Create a table header row
                            TableRow headerRow = new TableRow(getApplicationContext());

                            // Add header columns
                            TextView headerProductName = new TextView(getApplicationContext());
                            headerProductName.setText("Product Name");
                            headerProductName.setTypeface(null, Typeface.BOLD);
                            headerProductName.setPadding(10, 10, 10, 10);
                            // Every cell gets its own drawable from getBorderDrawable rather than
                            // sharing one instance.
                            headerProductName.setBackground(getBorderDrawable());

                            TextView headerQty = new TextView(getApplicationContext());
                            headerQty.setText("Quantity");
                            headerQty.setTypeface(null, Typeface.BOLD);
                            headerQty.setPadding(10, 10, 10, 10);
                            headerQty.setBackground(getBorderDrawable());

                            TextView headerTotal = new TextView(getApplicationContext());
                            headerTotal.setText("Total");
                            headerTotal.setTypeface(null, Typeface.BOLD);
                            headerTotal.setPadding(10, 10, 10, 10);
                            headerTotal.setBackground(getBorderDrawable());

                            // Add headers to the row
                            headerRow.addView(headerProductName);
                            headerRow.addView(headerQty);
                            headerRow.addView(headerTotal);

                            // Add the header row to the table
                            order_items_table.addView(headerRow);

                            // Get the "items" array from the response
                            JSONArray items = data.getJSONArray("items");

                            // Iterate over each order item
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);

                                String productName = item.getString("product_name");
                                String quantity = item.getString("quantity");
                                String price = item.getString("price");
                                String subTotal = item.getString("sub_total");

                                // Create a new table row
                                TableRow row = new TableRow(getApplicationContext());

                                // Create TextViews for the product name, quantity, and subtotal
                                TextView productNameTextView = new TextView(getApplicationContext());
                                productNameTextView.setText(productName + " [" + price + "]");
                                productNameTextView.setPadding(10, 10, 10, 10);
                                productNameTextView.setBackground(getBorderDrawable());

                                TextView qtyTextView = new TextView(getApplicationContext());
                                qtyTextView.setText(String.valueOf(quantity));
                                qtyTextView.setPadding(10, 10, 10, 10);
                                qtyTextView.setBackground(getBorderDrawable());

                                TextView totalTextView = new TextView(getApplicationContext());
                                totalTextView.setText(subTotal);
                                totalTextView.setPadding(10, 10, 10, 10);
                                totalTextView.setBackground(getBorderDrawable());

                                // Add the TextViews to the row
                                row.addView(productNameTextView);
                                row.addView(qtyTextView);
                                row.addView(totalTextView);

                                // Add the row to the table
                                order_items_table.addView(row);
                            }

                            // The processing overlay is hidden on every path: success, no order,
                            // bad JSON, empty body and network error.
                            processingBox.setVisibility(View.GONE);

                            orderDetails.setVisibility(View.VISIBLE);

                        } else {
                            Toast.makeText(getApplicationContext(), "No unpaid order found", Toast.LENGTH_LONG).show();
                            processingBox.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "An error occurred. Kindly try again.", Toast.LENGTH_LONG).show();
                        processingBox.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "An error occurred. Kindly try again later.", Toast.LENGTH_LONG).show();
                    processingBox.setVisibility(View.GONE);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are matched by their toString text, so other errors show no toast; the
                // overlay is still hidden below.
                if (error != null) {
                    if (error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")) {
                        Toast.makeText(getApplicationContext(), "Sorry but the request failed. Kindly try again later.", Toast.LENGTH_LONG).show();
                    } else if (error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError: java.net.NoRouteToHostException: No route to host")) {
                        Toast.makeText(getApplicationContext(), "A connection to the server could not be established. Kindly confirm if you are connected to the internet and try again.", Toast.LENGTH_LONG).show();
                    }
                }
                processingBox.setVisibility(View.GONE);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Plain rectangle with a 2-pixel light-gray stroke and square corners, used as a table-cell
     * border.
     */
    private GradientDrawable getBorderDrawable() {
        GradientDrawable border = new GradientDrawable();
        border.setStroke(2, Color.LTGRAY); // Border color and thickness
        border.setCornerRadius(0f); // Corner radius
        return border;
    }

    /**
     * Charges the chosen account for totalCost against order_id. submit_order calls it only after
     * the server has created the order, so the id sent is the server's. A status of 1 shows the
     * success panel; anything else shows the server's message and brings back the complete button.
     */
    private void billStudent() {

        JSONObject activityData = new JSONObject();
        try {
            // These values come from the radio listener: the account id, its kind and the acc_ref
            // preference.
            activityData.put("acc_id", payment_acc);
            activityData.put("acc_type", payment_acc_type);
            activityData.put("acc_ref", payment_acc_ref);
            activityData.put("accNumber", student_acc);
            activityData.put("accPin", accPin.getText().toString());
            // totalCost is the value left by the last total computation, normally the pay
            // button's.
            activityData.put("bill_amt", totalCost);
            activityData.put("order_id", order_id);
            activityData.put("by", 1);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Failed . Kindly try again.", Toast.LENGTH_LONG).show();

            pinError.setText("Wallet payment failed . Kindly try again.");
            pinError.setVisibility(View.VISIBLE);
        }

        String url_log_activity = "https://pos-server.example/api/index.php/postWalletTransaction";

        JSONArray jsonArray = new JSONArray();
        // The payment is sent as a one-element JSON array, not as a bare object.
        jsonArray.put(activityData);

        // Convert JSONArray to string
        String mRequestBody = jsonArray.toString();


        System.out.println("activityData" + mRequestBody);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_log_activity, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("activityLog_Response:" + response);
                if (response != null && !response.equalsIgnoreCase(null)) {

                    try {
                        JSONObject logResponse = new JSONObject(response);

                        // The status arrives as a string and is parsed to an integer; 1 means
                        // success.
                        int statusCode = Integer.parseInt(logResponse.getString("status"));

                        if (statusCode == 1) {

                            // For department payments (type "3") the returned balance and code are
                            // not read, and the shown balance stays unchanged.
                            if (!payment_acc_type.equals("3")) {
                                accBalance.setText(logResponse.getString("balance"));
                                String transCode = logResponse.getString("transCode");
                                acc_balance = logResponse.getString("balance");
                            }

                            // Success closes the cart and payment pop-up; the button stays as a
                            // spinner because the sale is finished.
                            cart_box.setVisibility(View.GONE);
                            orderDetails.setVisibility(View.GONE);
                            successBox.setVisibility(View.VISIBLE);
                            order_payment_options.setVisibility(View.GONE);

                        } else {
                            // Shows the server's reason and restores the complete button so the
                            // cashier can try again, for example after re-entering the PIN.
                            pinError.setText(logResponse.getString("message"));
                            pinError.setVisibility(View.VISIBLE);
                            complete_transaction.setVisibility(View.VISIBLE);
                            complete_transaction_wait.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again later.", Toast.LENGTH_LONG).show();

                        pinError.setText("An error occurred . Kindly try again later.");
                        pinError.setVisibility(View.VISIBLE);
                        complete_transaction.setVisibility(View.VISIBLE);
                        complete_transaction_wait.setVisibility(View.GONE);

                    }

                } else {
                    Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again later.", Toast.LENGTH_LONG).show();

                    pinError.setText("An error occurred . Contact Admin.");
                    pinError.setVisibility(View.VISIBLE);
                    complete_transaction.setVisibility(View.VISIBLE);
                    complete_transaction_wait.setVisibility(View.GONE);

                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On any network error the button returns. Only timeouts and a missing route get a
                // toast, matched by the error's text.
                if (error != null) {

                    if (error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")) {
                        Toast.makeText(getApplicationContext(), "Sorry but the request failed. Kindly try again later.", Toast.LENGTH_LONG).show();
                    } else if (error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError: java.net.NoRouteToHostException: No route to host")) {
                        Toast.makeText(getApplicationContext(), "A connection to the server could not be established. Kindly confirm if you are connected to the internet and try again.", Toast.LENGTH_LONG).show();
                    }

                    pinError.setText("An error occurred . Check Network.");
                    pinError.setVisibility(View.VISIBLE);
                    complete_transaction.setVisibility(View.VISIBLE);
                    complete_transaction_wait.setVisibility(View.GONE);

                }
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The request body is the JSON snapshot taken above, encoded as UTF-8.
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e1) {
                    VolleyLog.wtf(
                            "Unsupported Encoding while trying to get the bytes of %s using %s",
                            mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Builds a 10-character id from 36 uppercase letters and digits using SecureRandom, giving
     * 36^10 (about 3.7 × 10^15) possible values. Each call gives a new id, so a retried submission
     * carries a different id.
     */
    public String generateTransactionId() {
        final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final int LENGTH = 10;
        final SecureRandom RANDOM = new SecureRandom();

        StringBuilder transactionId = new StringBuilder(LENGTH);

        for (int i = 0; i < LENGTH; i++) {
            // nextInt(36) returns 0 to 35, which covers every index of CHARACTERS.
            transactionId.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }

        return transactionId.toString();
    }

    /**
     * Posts the cart as a new order. Guests and non-account payments go straight to the success
     * panel, account payments go on to billStudent, and any failure brings the complete button
     * back with a message.
     */
    private void submit_order() {

        String url_post_transaction = "https://pos-server.example/pos/mobile_pos_order";

        // Create The Order Data into Object
        JSONObject activityData = new JSONObject();
        try {

            // The business and user ids are stored as strings in preferences and sent here as
            // integers.
            activityData.put("business_id", Integer.parseInt(business_id));
            activityData.put("vendor_id", Integer.parseInt(user_id));
            activityData.put("customer_type", acc_type);
            // Only guests send a name; account customers send an empty string.
            activityData.put("guest_name", acc_type == 0 ? student_name : "");
            activityData.put("account_number", student_acc);
            activityData.put("amount_paid", totalCost);
            activityData.put("payment_method", payment_method);
            activityData.put("transaction_id", generateTransactionId());
            // The cart array object goes in as is; it is turned into text when mRequestBody is
            // built below.
            activityData.put("products", cartProductsArray);

            // Business id "5" sends order_status 0 and every other business sends 1.
            if (business_id.equals("5")) {
                activityData.put("order_status", 0);
            } else {
                activityData.put("order_status", 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Failed . Kindly try again.", Toast.LENGTH_LONG).show();

            pinError.setText("Failed . Kindly try again.");
            pinError.setVisibility(View.VISIBLE);

            complete_transaction.setVisibility(View.VISIBLE);
            complete_transaction_wait.setVisibility(View.GONE);
        }

        // The body is fixed here, so cart changes made after this point do not change the request
        // already queued.
        String mRequestBody = activityData.toString();

        System.out.println("Order Data: " + mRequestBody);
        System.out.println("Order URL: " + url_post_transaction);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_post_transaction, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (response != null && !response.equalsIgnoreCase(null)) {

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        boolean error = jsonResponse.getBoolean("error");

                        if (!error) {

                            // From here on order_id is the server's id, which billStudent and
                            // printReceipt both use.
                            order_id = jsonResponse.getString("order_id");

                            // Guests never pay from an account, so the sale ends as soon as the
                            // order exists.
                            if (acc_type == 0) {

                                cart_box.setVisibility(View.GONE);
                                orderDetails.setVisibility(View.GONE);
                                successBox.setVisibility(View.VISIBLE);
                                order_payment_options.setVisibility(View.GONE);

                                return;
                            }

                            System.out.print("Pay by: " + payment_acc);

                            // Only account payments set payment_acc; the success panel then waits
                            // for billStudent's reply.
                            if (!payment_acc.isEmpty()) {
                                // Make API Call to Pay using Specified Account
                                billStudent();
                                return;
                            }

                            // Cash, mobile-money and bank sales are complete once the order is
                            // recorded.
                            cart_box.setVisibility(View.GONE);
                            orderDetails.setVisibility(View.GONE);
                            successBox.setVisibility(View.VISIBLE);
                            order_payment_options.setVisibility(View.GONE);

                            return;
                        }

                        // The server's "error" flag was true: its message is shown and the button
                        // returns for a retry.
                        pinError.setText(jsonResponse.getString("message"));
                        pinError.setVisibility(View.VISIBLE);

                        complete_transaction.setVisibility(View.VISIBLE);
                        complete_transaction_wait.setVisibility(View.GONE);


                    } catch (JSONException e) {

                        e.printStackTrace();

                        Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again later.", Toast.LENGTH_LONG).show();

                        pinError.setText("An error occurred . Contact Admin.");
                        pinError.setVisibility(View.VISIBLE);

                        complete_transaction.setVisibility(View.VISIBLE);
                        complete_transaction_wait.setVisibility(View.GONE);


                    }

                } else {
                    Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again later.", Toast.LENGTH_LONG).show();

                    pinError.setText("An error occurred . Kindly try again later.");
                    pinError.setVisibility(View.VISIBLE);

                    complete_transaction.setVisibility(View.VISIBLE);
                    complete_transaction_wait.setVisibility(View.GONE);

                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")) {
                        Toast.makeText(getApplicationContext(), "Sorry but the request failed. Kindly try again later.", Toast.LENGTH_LONG).show();

                    } else if (error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError: java.net.NoRouteToHostException: No route to host")) {
                        Toast.makeText(getApplicationContext(), "A connection to the server could not be established. Kindly confirm if you are connected to the internet and try again.", Toast.LENGTH_LONG).show();

                    }

                    pinError.setText("An error occurred . Check connection.");
                    pinError.setVisibility(View.VISIBLE);

                    complete_transaction.setVisibility(View.VISIBLE);
                    complete_transaction_wait.setVisibility(View.GONE);

                }
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e1) {
                    VolleyLog.wtf(
                            "Unsupported Encoding while trying to get the bytes of %s using %s",
                            mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Records a payment against the order loaded by getUnpaidOrder, sending bill_amt and the
     * stored balance. Success shows the success panel and clears the amount and PIN fields; any
     * failure shows the order details again.
     */
    private void postOrderPayment(String transactionCode) {

        String url_post_transaction = "https://pos-server.example/pos/shop_order_payment";

        // Create The Order Data into Object
        JSONObject transactionData = new JSONObject();
        try {
            transactionData.put("order_id", order_id);
            transactionData.put("transaction_id", transactionCode);
            // bill_amt is the order's final total string from getUnpaidOrder.
            transactionData.put("amount_paid", bill_amt);
            transactionData.put("account_number", student_acc);
            transactionData.put("account_balance", acc_balance);
            transactionData.put("created_by", user_id);
            transactionData.put("business_id", business_id);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Failed. Kindly try again.", Toast.LENGTH_LONG).show();

            successBox.setVisibility(View.GONE);
            processingBox.setVisibility(View.GONE);
            orderDetails.setVisibility(View.VISIBLE);

            return;
        }

        String mRequestBody = transactionData.toString();

        System.out.println("transactionData: " + mRequestBody);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_post_transaction, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                System.out.println("postTransaction_Response:" + response);

                if (response != null && !response.equalsIgnoreCase("null")) {

                    try {

                        JSONObject jsonResponse = new JSONObject(response);
                        boolean error = jsonResponse.getBoolean("error");

                        if (!error) {

                            // Shows the stored acc_balance; this response does not supply a new
                            // balance.
                            accBalance.setText(acc_balance);

                            successMessage.setText("Transaction completed successfully");

                            orderDetails.setVisibility(View.GONE);
                            processingBox.setVisibility(View.GONE);
                            successBox.setVisibility(View.VISIBLE);

                            shoppingAmt.setText("");
                            accPin.setText("");

                        } else {
                            // A server-side rejection returns to the order details and shows the
                            // server's message under the PIN field.
                            successBox.setVisibility(View.GONE);
                            processingBox.setVisibility(View.GONE);
                            orderDetails.setVisibility(View.VISIBLE);

                            pinError.setText(jsonResponse.getString("message"));
                            pinError.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "An error occurred. Kindly try again later.", Toast.LENGTH_LONG).show();

                        successBox.setVisibility(View.GONE);
                        processingBox.setVisibility(View.GONE);
                        orderDetails.setVisibility(View.VISIBLE);

                    }

                } else {

                    Toast.makeText(getApplicationContext(), "An error occurred. Kindly try again later.", Toast.LENGTH_LONG).show();

                    successBox.setVisibility(View.GONE);
                    processingBox.setVisibility(View.GONE);
                    orderDetails.setVisibility(View.VISIBLE);

                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {

                    if (error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")) {
                        Toast.makeText(getApplicationContext(), "Sorry but the request failed. Kindly try again later.", Toast.LENGTH_LONG).show();

                    } else if (error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError: java.net.NoRouteToHostException: No route to host")) {
                        Toast.makeText(getApplicationContext(), "A connection to the server could not be established. Kindly confirm if you are connected to the internet and try again.", Toast.LENGTH_LONG).show();

                    }

                    successBox.setVisibility(View.GONE);
                    processingBox.setVisibility(View.GONE);
                    orderDetails.setVisibility(View.VISIBLE);

                }
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.wtf(
                            "Unsupported Encoding while trying to get the bytes of %s using %s",
                            mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Back asks before leaving; confirming goes to CardActivity and drops the current cart.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("Cancel Order")
                .setMessage("Are you sure you want to cancel this order?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(ShopActivity.this, CardActivity.class));
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .setCancelable(true)
                .show();
    }

    /**
     * Adds one unit of a scanned product. It looks first in the scanned items, then in catalogue
     * rows in the cart, and asks the server only when neither has the bar_code. Example: scanning
     * the same code twice gives one lookup and then quantity 2.
     */
    private void processScannedData(String barcode) {
        if (!barcode.isEmpty()) {

            // Shown while the item is resolved; every branch below hides it again.
            processingBox.setVisibility(View.VISIBLE);

            // Check if the barcode is already in selectedProductsArray
            boolean found = false;
            try {
                // Only the quantity changes here; updateOrderTable recomputes the row's sub_total
                // from it.
                for (int i = 0; i < selectedProductsArray.length(); i++) {
                    JSONObject item = selectedProductsArray.getJSONObject(i);
                    String itemBarcode = item.getString("bar_code");

                    if (itemBarcode.equals(barcode)) {
                        // Increase the quantity by 1
                        int currentQuantity = item.getInt("quantity");
                        item.put("quantity", currentQuantity + 1);  // Update the quantity

                        found = true;
                        break;
                    }
                }
                // or one added from the catalogue
                for (int i = 0; i < cartProductsArray.length() && !found; i++) {
                    JSONObject item = cartProductsArray.getJSONObject(i);
                    // Catalogue rows exist only in the cart. The loop condition stops once found
                    // is true, so a code already matched among scanned items is not counted twice.
                    if (item.getString("bar_code").equals(barcode)) {
                        int quantity = item.getInt("quantity") + 1;
                        item.put("quantity", quantity);
                        // Example: quantity 3 at price "40" gives sub_total 120.0, since getDouble
                        // parses the string price.
                        item.put("sub_total", quantity * item.getDouble("price"));
                        found = true;
                    }
                }
            } catch (JSONException e) {
                // found keeps its value, so an error before any match still leads to the server
                // lookup below.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "An error occurred. Kindly try again.", Toast.LENGTH_LONG).show();

                processingBox.setVisibility(View.GONE);
            }

            // An unknown code is looked up for this business; the bar_code is appended to the path
            // as scanned.
            if (!found) {

                // Send a GET request to the desired URL
                String url = "https://pos-server.example/pos/search_canned_product/" + business_id + "/" + barcode;

                // The lookup adds at most one new item per scan, and only if the server reports no
                // error.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("activityLog_Response: " + response);

                        if (response != null && !response.equalsIgnoreCase("null")) {
                            try {
                                // Parse the JSON response
                                JSONObject jsonResponse = new JSONObject(response);
                                boolean error = jsonResponse.getBoolean("error");

                                if (!error) {
                                    // Get the "data" object from the response
                                    JSONObject data = jsonResponse.getJSONObject("data");

                                    String variant_id = data.getString("id");
                                    String bar_code = data.getString("bar_code");
                                    String product_id = data.getString("product_id");
                                    String product_name = data.getString("variant_name");
                                    String product_photo = data.getString("image");
                                    String product_unit = data.getString("product_unit");
                                    String product_variant_unit = data.getString("variant_unit");
                                    String product_price = data.getString("sale_price");
                                    String product_discounted = data.getString("discounted_price");

                                    // Uses the keys updateOrderTable reads, including "name",
                                    // which only this path sets.
                                    JSONObject newItem = new JSONObject();
                                    newItem.put("business_id", business_id);
                                    newItem.put("variant_id", variant_id);
                                    newItem.put("bar_code", bar_code);
                                    newItem.put("product_id", product_id);
                                    newItem.put("product_photo", product_photo);
                                    newItem.put("name", product_name);
                                    newItem.put("product_name", product_name);
                                    newItem.put("product_unit", product_unit);
                                    newItem.put("product_variant_unit", product_variant_unit);
                                    newItem.put("discount", 0);

                                    // Account type 1 is charged the discounted price, and all
                                    // others the sale price, the same rule the catalogue uses.
                                    if(acc_type==1){
                                        newItem.put("price", product_discounted);
                                        newItem.put("sub_total", product_discounted);
                                    }else{
                                        newItem.put("price", product_price);
                                        newItem.put("sub_total", product_price);
                                    }

                                    // A newly found item starts at 1, so its sub_total equals its
                                    // price.
                                    newItem.put("quantity", 1);

                                    // Stored among scanned items; updateOrderTable then rebuilds
                                    // the cart rows from them.
                                    selectedProductsArray.put(newItem);
                                    Log.d("SelectedItems", "Updated JSON: " + selectedProductsArray.toString());

                                    updateOrderTable();

                                    processingBox.setVisibility(View.GONE);
                                    orderDetails.setVisibility(View.VISIBLE);

                                } else {
                                    Toast.makeText(getApplicationContext(), "Product not found", Toast.LENGTH_LONG).show();
                                    processingBox.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "An error occurred. Kindly try again.", Toast.LENGTH_LONG).show();
                                processingBox.setVisibility(View.GONE);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "An error occurred. Kindly try again later.", Toast.LENGTH_LONG).show();
                            processingBox.setVisibility(View.GONE);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            if (error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")) {
                                Toast.makeText(getApplicationContext(), "Sorry but the request failed. Kindly try again later.", Toast.LENGTH_LONG).show();
                            } else if (error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError: java.net.NoRouteToHostException: No route to host")) {
                                Toast.makeText(getApplicationContext(), "A connection to the server could not be established. Kindly confirm if you are connected to the internet and try again.", Toast.LENGTH_LONG).show();
                            }
                        }
                        processingBox.setVisibility(View.GONE);
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                };

                // Add the request to the RequestQueue
                requestQueue.add(stringRequest);

            } else{
                // A known code needs no request; the table is rebuilt from local data at once.
                processingBox.setVisibility(View.GONE);
                updateOrderTable();
            }

        } else {
            // Handle scan failure or empty result
            Toast.makeText(this, "Scan failed or empty input", Toast.LENGTH_SHORT).show();
        }


    }

    // Fetch Shop Vendor Stock Items
    public void fetchShopVendorStockItems() {
        // Loads up to 200 catalogue entries from offset 0 for this business. Categories go into a
        // horizontal list and variants into a two-column grid, and each tap on a product adds it
        // to the cart.
        JSONObject activityData = new JSONObject();
        try {
            activityData.put("business_id", business_id);
            // The request fixes the page at limit 200 and offset 0, and no other page is
            // requested.
            activityData.put("limit", 200);
            activityData.put("offset", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Failed. Kindly try again.", Toast.LENGTH_LONG).show();
            return;
        }

        String url_log_activity = "https://pos-server.example/pos/shop_vendor_stock_items";
        String mRequestBody = activityData.toString();

        System.out.println("activityLog_Url: " + url_log_activity);
        System.out.println("activityLog_Data: " + mRequestBody);
        System.out.println("business_id: " + business_id);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_log_activity,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any non-empty body, whether or not the server flags an error, reaches
                        // the code that hides the progress bar and shows the catalogue.
                        if (response != null && !response.equalsIgnoreCase("null")) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                boolean error = jsonResponse.getBoolean("error");

                                // When the server reports an error, the catalogue still opens,
                                // with no adapters set.
                                if (!error) {
                                    JSONObject responseJson = jsonResponse.getJSONObject("data");

                                    // Template Categories
                                    JSONArray categoriesJsonArray = responseJson.getJSONArray("categories");

                                    // Template Product Variants
                                    JSONArray productsJsonArray = responseJson.getJSONArray("variants");

                                    // Set up the RecyclerView
                                    layoutManager = new LinearLayoutManager(ShopActivity.this);
                                    // Categories scroll horizontally in a single row.
                                    catalogue_categories.setLayoutManager(new LinearLayoutManager(ShopActivity.this, RecyclerView.HORIZONTAL, false));


                                    // Tapping a category rebuilds the product grid from the
                                    // variants captured from this response, keeping only those
                                    // with a matching category_id.
                                    ShopCategoryAdapter adapter = new ShopCategoryAdapter(categoriesJsonArray, new ShopCategoryAdapter.OnCategoryClickListener() {
                                        @Override
                                        public void onCategoryClick(int categoryId) {
                                            // Prepare a new JSON array to store filtered products
                                            JSONArray filteredProducts = new JSONArray();

                                            // Iterate over each item in the productsJsonArray
                                            if (productsJsonArray != null && productsJsonArray.length() > 0) {

                                                for (int i = 0; i < productsJsonArray.length(); i++) {
                                                    try {
                                                        JSONObject product = productsJsonArray.getJSONObject(i);

                                                        // Check if the category_id matches
                                                        if (product.getInt("category_id") == categoryId) {
                                                            // Create a new JSON object to hold the filtered product data
                                                            JSONObject productItem = new JSONObject();
                                                            // Catalogue entries use "variant_id" and
                                                            // "product_price", which the add-to-cart listener
                                                            // reads.
                                                            productItem.put("variant_id", product.getString("id"));
                                                            productItem.put("product_id", product.getString("product_id"));
                                                            productItem.put("bar_code", product.getString("bar_code"));
                                                            productItem.put("product_name", product.getString("variant_name"));
                                                            productItem.put("product_photo", product.getString("image"));
                                                            // Variants without unit_id show "pcs"; the same
                                                            // value fills both unit fields.
                                                            productItem.put("product_unit", product.optString("unit_id", "pcs"));
                                                            productItem.put("product_variant_unit", product.optString("unit_id", "pcs"));

                                                            // Same pricing rule as for scanned items: type 1
                                                            // gets the discounted price.
                                                            if (acc_type == 1) {
                                                                productItem.put("product_price", product.getString("discounted_price"));
                                                            } else {
                                                                productItem.put("product_price", product.getString("sale_price"));
                                                            }

                                                            // Add the filtered product data to the filteredProducts array
                                                            filteredProducts.put(productItem);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // Update the adapter with the filtered products
                                                ProductsListAdapter productsAdapter = new ProductsListAdapter(filteredProducts);
                                                // A new adapter per category; the two-column grid
                                                // layout set further down stays attached.
                                                catalogue_products.setAdapter(productsAdapter);

                                                // Set Click Listeners for Adding To Cart
                                                productsAdapter.setOnAddToCartListener(product -> {
                                                    // Adds one unit of the tapped product to the cart. A
                                                    // row with the same bar_code is incremented,
                                                    // otherwise a new row with quantity 1 is appended.
                                                    System.out.println("add_product_to_cart: " + product);
                                                    boolean found = false;

                                                    try {

                                                        // Check if the product already exists in the cart
                                                        for (int i = 0; i < cartProductsArray.length(); i++) {
                                                            JSONObject cartItem = cartProductsArray.getJSONObject(i);
                                                            String existingBarcode = cartItem.getString("bar_code");
                                                            String newBarcode = product.getString("bar_code");

                                                            // Example: a row at quantity 2 and price 25.0
                                                            // becomes quantity 3 with sub_total 75.0.
                                                            if (existingBarcode.equals(newBarcode)) {
                                                                // Increment quantity and update sub-total
                                                                int quantity = cartItem.getInt("quantity");
                                                                double price = cartItem.getDouble("price");
                                                                quantity += 1;
                                                                cartItem.put("quantity", quantity);
                                                                cartItem.put("sub_total", quantity * price);
                                                                found = true;
                                                                break;
                                                            }
                                                        }

                                                        // If the product was not found, add it to the cart
                                                        if (!found) {
                                                            // The new row uses the order payload's keys, such as
                                                            // product_variant_id, the same keys updateOrderTable
                                                            // writes for scanned items.
                                                            JSONObject newItem = new JSONObject();
                                                            newItem.put("business_id", business_id);
                                                            newItem.put("product_variant_id", product.getString("variant_id"));
                                                            newItem.put("bar_code", product.getString("bar_code"));
                                                            newItem.put("product_id", product.getString("product_id"));
                                                            newItem.put("product_photo", product.getString("product_photo"));
                                                            newItem.put("product_name", product.getString("product_name"));
                                                            newItem.put("product_unit", product.getString("product_unit"));
                                                            newItem.put("product_variant_unit", product.getString("product_unit"));
                                                            newItem.put("quantity", 1);  // Default quantity to 1
                                                            newItem.put("price", product.getString("product_price"));
                                                            newItem.put("sub_total", product.getString("product_price"));
                                                            newItem.put("discount", 0);
                                                            cartProductsArray.put(newItem);
                                                        }

                                                        // Update the cart adapter and UI elements
                                                        shopCartAdapter.updateCart(cartProductsArray);
                                                        // The adapter is given the array again before its
                                                        // totals are read, so the labels match the cart on
                                                        // screen.
                                                        int totalItems = shopCartAdapter.getTotalItemCount();
                                                        double totalAmount = shopCartAdapter.getTotalAmount();
                                                        order_number.setText(String.valueOf(totalItems));
                                                        order_amt.setText("Ksh " + String.format("%.2f", totalAmount));
                                                        order_items_count.setText(String.valueOf(totalItems));
                                                        order_amount_to_pay.setText(String.format("%.2f", totalAmount));

                                                        Toast.makeText(getApplicationContext(), product.getString("product_name") + " Added to cart!", Toast.LENGTH_LONG).show();

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                            }

                                        }
                                    });

                                    catalogue_categories.setAdapter(adapter);

                                    // Trigger the first category to be selected after the adapter is set
                                    catalogue_categories.post(() -> {
                                        // Posted so it runs after layout, when the first
                                        // category's view holder exists; the simulated click
                                        // replaces the full product list set below with that
                                        // category's products. With no categories the holder is
                                        // null and the full list stays.
                                        RecyclerView.ViewHolder firstViewHolder = catalogue_categories.findViewHolderForAdapterPosition(0);
                                        if (firstViewHolder != null) {
                                            firstViewHolder.itemView.performClick(); // Simulate a click on the first item
                                        }
                                    });


                                    // Shows every variant until the posted click on the first
                                    // category filters the list.
                                    if (productsJsonArray != null && productsJsonArray.length() > 0) {

                                        // Built with the same fields and pricing rule as the
                                        // per-category list above.
                                        JSONArray products_list = new JSONArray();

                                        for (int i = 0; i < productsJsonArray.length(); i++) {
                                            try {
                                                JSONObject product = productsJsonArray.getJSONObject(i);

                                                JSONObject productItem = new JSONObject();
                                                productItem.put("variant_id", product.getString("id"));
                                                productItem.put("product_id", product.getString("product_id"));
                                                productItem.put("bar_code", product.getString("bar_code"));
                                                productItem.put("product_name", product.getString("variant_name"));
                                                productItem.put("product_photo", product.getString("image"));
                                                productItem.put("product_unit", product.optString("unit_id", "pcs"));
                                                productItem.put("product_variant_unit", product.optString("unit_id", "pcs"));

                                                if (acc_type == 1) {
                                                    productItem.put("product_price", product.getString("discounted_price"));
                                                } else {
                                                    productItem.put("product_price", product.getString("sale_price"));
                                                }

                                                products_list.put(productItem);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        // Set up the RecyclerView
                                        GridLayoutManager gridLayoutManager = new GridLayoutManager(ShopActivity.this, 2);
                                        // The grid has two columns.
                                        catalogue_products.setLayoutManager(gridLayoutManager);
                                        ProductsListAdapter productsAdapter = new ProductsListAdapter(products_list);
                                        catalogue_products.setAdapter(productsAdapter);

                                        // Set Click Listeners for Adding To Cart
                                        productsAdapter.setOnAddToCartListener(product -> {
                                            // Same add-to-cart logic as the per-category listener:
                                            // one unit per tap, matched by bar_code.
                                            System.out.println("add_product_to_cart: " + product);
                                            boolean found = false;

                                            try {

                                                // Check if the product already exists in the cart
                                                for (int i = 0; i < cartProductsArray.length(); i++) {
                                                    JSONObject cartItem = cartProductsArray.getJSONObject(i);
                                                    String existingBarcode = cartItem.getString("bar_code");
                                                    String newBarcode = product.getString("bar_code");

                                                    if (existingBarcode.equals(newBarcode)) {
                                                        // Increment quantity and update sub-total
                                                        int quantity = cartItem.getInt("quantity");
                                                        double price = cartItem.getDouble("price");
                                                        quantity += 1;
                                                        cartItem.put("quantity", quantity);
                                                        cartItem.put("sub_total", quantity * price);
                                                        found = true;
                                                        break;
                                                    }
                                                }

                                                // If the product was not found, add it to the cart
                                                if (!found) {
                                                    JSONObject newItem = new JSONObject();
                                                    newItem.put("business_id", business_id);
                                                    newItem.put("product_variant_id", product.getString("variant_id"));
                                                    newItem.put("bar_code", product.getString("bar_code"));
                                                    newItem.put("product_id", product.getString("product_id"));
                                                    newItem.put("product_photo", product.getString("product_photo"));
                                                    newItem.put("product_name", product.getString("product_name"));
                                                    newItem.put("product_unit", product.getString("product_unit"));
                                                    newItem.put("product_variant_unit", product.getString("product_unit"));
                                                    newItem.put("quantity", 1);  // Default quantity to 1
                                                    newItem.put("price", product.getString("product_price"));
                                                    newItem.put("sub_total", product.getString("product_price"));
                                                    newItem.put("discount", 0);
                                                    cartProductsArray.put(newItem);
                                                }

                                                // Update the cart adapter and UI elements
                                                shopCartAdapter.updateCart(cartProductsArray);
                                                int totalItems = shopCartAdapter.getTotalItemCount();
                                                double totalAmount = shopCartAdapter.getTotalAmount();
                                                order_number.setText(String.valueOf(totalItems));
                                                order_amt.setText("Ksh " + String.format("%.2f", totalAmount));
                                                order_items_count.setText(String.valueOf(totalItems));
                                                order_amount_to_pay.setText(String.format("%.2f", totalAmount));

                                                Toast.makeText(getApplicationContext(), product.getString("product_name") + " Added to cart!", Toast.LENGTH_LONG).show();

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        });

                                    }
                                }
                            } catch (JSONException e) {
                                // A parse error is printed, and the catalogue is still shown below
                                // with whatever adapters were already set.
                                e.printStackTrace();
                            }

                            // Reached for every non-empty body, so the progress bar is hidden even
                            // when parsing failed.
                            processingBar.setVisibility(View.GONE);

                            catalogue_view.setVisibility(View.VISIBLE);
                            catalogue_switcher.setImageResource(R.drawable.basket);
                        } else {
                            Toast.makeText(getApplicationContext(), "An error occurred. Kindly try again later.", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            // Here errors are matched by type, and every other error shows its own
                            // text in a toast.
                            if (error instanceof TimeoutError) {
                                Toast.makeText(getApplicationContext(), "Sorry, the request timed out. Try again later.", Toast.LENGTH_LONG).show();
                            } else if (error instanceof NoConnectionError) {
                                Toast.makeText(getApplicationContext(), "No connection. Please check your internet and try again.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Error: " + error.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e1) {
                    VolleyLog.wtf("Unsupported Encoding: %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Downloads this order's PDF receipt into the app's external Downloads folder as
     * receipt_<order_id>.pdf, then prints it once DownloadManager reports that this download is
     * complete.
     */
    private void printReceipt() {
        String url = "https://pos-server.example/pos/order_receipt/" + order_id + "/" + business_id;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name is "receipt_" followed by order_id and ".pdf", so downloading the same
        // order again reuses that name.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "receipt_" + order_id + ".pdf");

        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is what the receiver compares against, so broadcasts for other downloads
        // are ignored.
        long downloadId = dm.enqueue(request);

        // Register receiver to listen for download completion, in place of an earlier tap's
        if (receiptDownloadReceiver != null) {
            // A receiver left by an earlier tap is removed first, so at most one receiver is
            // registered at a time and only the newest download gets printed.
            unregisterReceiver(receiptDownloadReceiver);
        }
        // Captures downloadId and dm, so each receiver answers only for the download it was
        // created for.
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // A broadcast without the id extra yields -1 and does not match.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadId) {
                    // Null when the download failed; startPrintJob then shows a retry toast.
                    Uri fileUri = dm.getUriForDownloadedFile(downloadId);
                    // Update UI on the main thread
                    runOnUiThread(() -> startPrintJob(fileUri));
                    // The receiver unregisters itself and clears the field, so onDestroy and a
                    // later printReceipt do not unregister it a second time.
                    unregisterReceiver(this);
                    receiptDownloadReceiver = null;
                }
            }
        };
        // Kept so a later tap or onDestroy can unregister it.
        receiptDownloadReceiver = onComplete;
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Sends the downloaded PDF to the system print dialog through PdfDocumentAdapter. A null file
     * or a closing activity shows a toast and leaves the button showing "Wait...".
     */
    private void startPrintJob(Uri fileUri) {
        // Ensure the download succeeded and the activity is still valid before proceeding
        if (fileUri != null && !isFinishing() && !isDestroyed()) {
            // The activity is checked first because the download can finish after the cashier has
            // left this screen.
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter pda = new PdfDocumentAdapter(this, fileUri);
            printManager.print("Receipt", pda, new PrintAttributes.Builder().build());

            // Marked as printed once the job is handed to the print framework, before printing
            // itself has finished.
            receiptPrinted = 1;
            printReceipt.setText("RECEIPT");
        } else {
            // The button keeps "Wait..." here; tapping it again starts a fresh download.
            Toast.makeText(this, "Unable to print, try again!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the cart from scanned items. Catalogue rows whose bar_code is not among scanned
     * items are kept, old scanned rows are dropped, and each scanned item is appended with
     * sub_total = quantity × price. Example: cart [C 1 × 20, A 1 × 50] with scanned [A 2 × 50]
     * becomes [C 1 × 20, A 2 × 50 = 100].
     */
    private void updateOrderTable() {
        // The catalogue's items are in the cart alone, not in selectedProductsArray: keep them
        JSONArray catalogueItems = new JSONArray();
        // Cart edits for scanned items were already copied back into selectedProductsArray by the
        // adapter callback, so dropping those rows here loses no quantities.
        for (int i = 0; i < cartProductsArray.length(); i++) {
            JSONObject cartItem = cartProductsArray.optJSONObject(i);
            boolean scanned = false;
            for (int j = 0; j < selectedProductsArray.length(); j++) {
                // The |= keeps the flag true once any scanned item shares this bar_code.
                scanned |= selectedProductsArray.optJSONObject(j).optString("bar_code").equals(cartItem.optString("bar_code"));
            }
            if (!scanned) {
                catalogueItems.put(cartItem);
            }
        }
        // A new array object; the adapter gets it through updateCart below.
        cartProductsArray = catalogueItems;
        // Counts only scanned items, so catalogue rows are left out of products and totalCost; the
        // pay button recomputes both from the whole cart.
        products = 0;
        totalCost = 0.0;

        for (int i = 0; i < selectedProductsArray.length(); i++) {
            try {
                JSONObject item = selectedProductsArray.getJSONObject(i);

                // getInt also parses numeric strings; a row with a non-numeric id throws, is
                // skipped by the catch and is left out of the rebuilt cart.
                int productId = item.getInt("product_id");
                int productVariantId = item.getInt("variant_id");
                int discount = item.getInt("discount");
                String bar_code = item.getString("bar_code");
                // "name" is set only on scanned items, which are the only kind this loop reads.
                String productName = item.getString("name");
                String product_photo = item.getString("product_photo");
                String productUnit = item.optString("product_unit", "Item");

                int quantity = item.getInt("quantity");
                double price = item.getDouble("price");
                // Example: quantity 2 at price 50.0 gives subTotal 100.0.
                double subTotal = quantity * price;

                // Accumulate totals
                products += quantity;
                totalCost += subTotal;

                // Prepare JSON for sending
                JSONObject orderItem = new JSONObject();
                orderItem.put("business_id", business_id);
                orderItem.put("product_variant_id", productVariantId);
                orderItem.put("bar_code", bar_code);
                orderItem.put("product_id", productId);
                orderItem.put("product_photo", product_photo);
                orderItem.put("product_name", productName);
                orderItem.put("product_unit", productUnit);
                orderItem.put("product_variant_unit", productUnit);
                orderItem.put("quantity", quantity);
                orderItem.put("price", price);
                orderItem.put("sub_total", subTotal);
                orderItem.put("discount", discount);

                // Scanned rows go after the kept catalogue rows, so a scanned product that is new
                // to the cart appears at the end of the list.
                cartProductsArray.put(orderItem);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("cartProductsArray", "Updated JSON: " + cartProductsArray.toString());

        // These labels are set again just below from the adapter's totals, which also include
        // catalogue rows.
        order_number.setText(String.valueOf(products));
        order_amt.setText("Ksh " + String.format("%.2f", totalCost));

        // Gives the adapter the rebuilt array before its totals are read.
        shopCartAdapter.updateCart(cartProductsArray);

        // Update Total Items
        int totalItems = shopCartAdapter.getTotalItemCount();  // Get total item count
        double totalAmount = shopCartAdapter.getTotalAmount(); // Get total amount

        // Update TextViews with total items and total amount
        order_number.setText(String.valueOf(totalItems));      // Show total items
        order_amt.setText("Ksh " + String.format("%.2f", totalAmount)); // Show total amount

    }
}
