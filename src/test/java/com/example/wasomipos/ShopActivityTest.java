/*
 * Exercises the shop's cart: catalogue browsing by category, barcode scans and the cart row
 * buttons, checking the item count and total shown in order_details. scan is shared with
 * PaymentTest and sends a code as key events to the activity. addFromAllProducts binds rows from
 * the adapter PosTest.shopFor saved, so the full list can still be used after a category has
 * replaced the RecyclerView's adapter.
 */
package com.example.wasomipos;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.example.wasomipos.databinding.ActivityShopBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest extends PosTest {

    /**
     * Only digits map correctly: KEYCODE_0 + (c - '0') gives KEYCODE_6 for '6', and any other
     * character lands on an unrelated key code.
     */
    static void scan(ShopActivity shop, String barcode) throws InterruptedException {
        for (char c : barcode.toCharArray()) {
            shop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (c - '0')));
        }
        // Enter ends the code; the wait ends once processingBox is hidden, after the lookup has
        // been handled.
        shop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("the scan", () -> shop.findViewById(R.id.processingBox).getVisibility() == View.GONE);
    }

    /** Adds the product at position of the catalogue's first list (every product, shown until a category is chosen). */
    private void addFromAllProducts(ShopActivity shop, int position) {
        // A detached view holder of view type 0, created with the catalogue list as parent; it
        // never joins the list, and only its click is used.
        RecyclerView.ViewHolder product = allProducts.createViewHolder(shop.findViewById(R.id.catalogue_products), 0);
        ((RecyclerView.Adapter) allProducts).bindViewHolder(product, position);
        product.itemView.findViewById(R.id.addToCart).performClick();
    }

    @Test
    public void catalogueListsProductsAndAddsThemToTheCart() throws Exception {
        loggedInVendor("3");
        ShopActivity shop = shopFor("Mary Guest", null).get();
        View root = shop.findViewById(R.id.order_details).getRootView();
        RecyclerView products = shop.findViewById(R.id.catalogue_products);
        // Position 2 of the full list is the soda, which becomes cart row 0.
        addFromAllProducts(shop, 2); // soda
        RecyclerView categories = shop.findViewById(R.id.catalogue_categories);
        RecyclerView cart = shop.findViewById(R.id.cart_items_list);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.catalogue_view).getVisibility());
        // Inflating a fresh binding confirms that radioGroup2 carries this id; the activity's own
        // views are not touched.
        assertEquals(R.id.radioGroup2, ActivityShopBinding.inflate(shop.getLayoutInflater()).radioGroup2.getId());
        assertEquals(2, categories.getAdapter().getItemCount());

        assertEquals("Soda 500ml", text(row(cart, 0), R.id.cartProductName));
        assertEquals("1", text(row(cart, 0), R.id.cartProductQuantity));

        assertEquals("Drinks", text(row(categories, 1), R.id.categoryName));
        row(categories, 1).performClick();
        // Choosing Drinks (row 1) narrows the products to one; choosing row 0 brings back two.
        assertEquals(1, products.getAdapter().getItemCount());
        assertEquals("Soda 500ml", text(row(products, 0), R.id.productName));
        row(products, 0).findViewById(R.id.addToCart).performClick();
        row(categories, 0).performClick();
        assertEquals(2, products.getAdapter().getItemCount());
        row(products, 1).findViewById(R.id.addToCart).performClick();
        // order_number counts units, not rows: the soda added twice plus one other product gives
        // 3.
        assertEquals("3", text(root, R.id.order_number));
        assertEquals("Ksh 150.00", text(root, R.id.order_amt));

        shop.findViewById(R.id.catalogue_switcher).performClick();
        assertEquals(View.GONE, shop.findViewById(R.id.catalogue_view).getVisibility());
        // The switcher hides the catalogue and shows the cart, which has two rows because the
        // second soda raised the first row's quantity.
        assertEquals(View.VISIBLE, cart.getVisibility());
        assertEquals(2, cart.getAdapter().getItemCount());
        assertEquals("Ksh 120.00", text(row(cart, 0), R.id.cartProductPrice));
    }

    @Test
    public void barcodeScanAddsProductRaisesQuantityAndRejectsUnknownCode() throws Exception {
        loggedInVendor("3");
        ShopActivity shop = shopFor(null, "ADM1001").get();
        View root = shop.findViewById(R.id.order_details).getRootView();
        RecyclerView cart = shop.findViewById(R.id.cart_items_list);

        scan(shop, "6001002");
        assertEquals("Samosa", text(row(cart, 0), R.id.cartProductName));
        scan(shop, "6001002");
        assertEquals("2", text(row(cart, 0), R.id.cartProductQuantity));
        // Two samosas cost 50.00, 25.00 each at the account holder's price.
        assertEquals("Ksh 50.00", text(root, R.id.order_amt)); // the account holder's discounted price

        scan(shop, "999");
        assertEquals("Product not found", lastToast());
        // An unknown code shows a toast and leaves the cart as it was.
        assertEquals(1, cart.getAdapter().getItemCount());

        // a product added from the catalogue stays in the cart through later scans, and a scan of it counts
        addFromAllProducts(shop, 2); // soda
        scan(shop, "6001002");
        scan(shop, "6001003");
        // Only two rows remain, so 6001003 matched an existing row: the samosa goes from 2 to 3
        // and the soda from 1 to 2, which makes 6001003 the soda's code; the soda is now row 0.
        assertEquals(2, cart.getAdapter().getItemCount());
        assertEquals("Soda 500ml", text(row(cart, 0), R.id.cartProductName));
        assertEquals("2", text(row(cart, 0), R.id.cartProductQuantity));
        assertEquals("3", text(row(cart, 1), R.id.cartProductQuantity));
    }

    @Test
    public void cartButtonsChangeQuantitiesFreeItemsAndRemoveRows() throws Exception {
        loggedInVendor("5");
        ShopActivity shop = shopFor("Mary Guest", null).get();
        View root = shop.findViewById(R.id.order_details).getRootView();
        RecyclerView cart = shop.findViewById(R.id.cart_items_list);
        scan(shop, "6005001");
        // The switch shows the cart, so row can find its laid-out rows.
        shop.findViewById(R.id.catalogue_switcher).performClick();

        row(cart, 0).findViewById(R.id.btnIncrease).performClick();
        assertEquals("2", text(row(cart, 0), R.id.cartProductQuantity));
        row(cart, 0).findViewById(R.id.btnDecrease).performClick();
        row(cart, 0).findViewById(R.id.btnDecrease).performClick();
        // Decrease stops at 1: from 2, two presses give 1, and the row stays.
        assertEquals("1", text(row(cart, 0), R.id.cartProductQuantity));

        row(cart, 0).findViewById(R.id.btnBulkIncrease).performClick();
        assertEquals(View.VISIBLE, row(cart, 0).findViewById(R.id.qtyInputBox).getVisibility());
        ((EditText) row(cart, 0).findViewById(R.id.qtyUpdate)).setText("5");
        row(cart, 0).findViewById(R.id.updateQuantity).performClick();
        assertEquals("5", text(row(cart, 0), R.id.cartProductQuantity));
        // A typed quantity replaces the count and closes the input box.
        assertEquals(View.GONE, row(cart, 0).findViewById(R.id.qtyInputBox).getVisibility());
        // a number too large for the quantity is ignored, by the button and by the keyboard's Done
        row(cart, 0).findViewById(R.id.btnBulkIncrease).performClick();
        ((EditText) row(cart, 0).findViewById(R.id.qtyUpdate)).setText("99999999999");
        row(cart, 0).findViewById(R.id.updateQuantity).performClick();
        row(cart, 0).findViewById(R.id.btnBulkIncrease).performClick();
        ((EditText) row(cart, 0).findViewById(R.id.qtyUpdate)).setText("99999999999");
        ((EditText) row(cart, 0).findViewById(R.id.qtyUpdate)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 99999999999 is above Integer.MAX_VALUE (2147483647); both the button and the keyboard's
        // Done leave the quantity at 5.
        assertEquals("5", text(row(cart, 0), R.id.cartProductQuantity));

        row(cart, 0).findViewById(R.id.offerIncrease).performClick();
        assertEquals("FREE 1", text(row(cart, 0), R.id.offerHighlight));
        assertEquals("6", text(root, R.id.order_number));
        // The free unit raises the item count to 6 but not the amount: 350.00 is five paid units
        // at 70.00 each.
        assertEquals("Ksh 350.00", text(root, R.id.order_amt));

        row(cart, 0).findViewById(R.id.removeItemFromCart).performClick();
        // Removal asks for confirmation first; once confirmed, the cart is empty and the count is
        // 0.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, cart.getAdapter().getItemCount());
        assertEquals("0", text(root, R.id.order_number));
    }
}
