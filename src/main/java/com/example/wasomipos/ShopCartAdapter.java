/*
 * Shows a cart, held as a JSONArray of item objects, in a RecyclerView and lets each row change
 * its own item in place. Rows offer plus and minus buttons, a typed quantity, a free-item count
 * for business "5", and removal after a confirm dialog. Each change writes quantity and sub_total,
 * or discount, into the same JSONObject the array holds. It then rebinds the row and calls the
 * registered OnCartUpdateListener, so the host can recompute getTotalItemCount and getTotalAmount.
 * The quantity editor toggles focus on the host through setAllowFocus, so the row's context must
 * be a ShopActivity or the cast throws.
 */
package com.example.wasomipos;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCartAdapter extends RecyclerView.Adapter<ShopCartAdapter.ViewHolder> {

    /**
     * Item objects are edited in place, so the caller's array sees quantity changes. A removal,
     * however, swaps in a new array, so afterwards getCartItems returns an array other than the
     * one passed in.
     */
    private JSONArray cartItems;

    public ShopCartAdapter(JSONArray cartItems) {
        this.cartItems = cartItems;
    }

    public void updateCart(JSONArray newCartItems) {
        this.cartItems = newCartItems;
        // Rebinds every row, which also refreshes the positions and values that the row listeners
        // capture.
        notifyDataSetChanged();
    }
    public JSONArray getCartItems() {
        return cartItems;
    }

    /**
     * May be null. Every change checks for null before calling it.
     */
    private OnCartUpdateListener cartUpdateListener;

    public interface OnCartUpdateListener {
        void onCartUpdated();
    }

    public void setOnCartUpdateListener(OnCartUpdateListener listener) {
        this.cartUpdateListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // Rows are recycled, so the editor and offer views are hidden first and shown again
            // only when this item needs them.
            holder.qtyInputBox.setVisibility(View.GONE);
            holder.offerBox.setVisibility(View.GONE);
            holder.offerHighlight.setVisibility(View.GONE);

            JSONObject item = cartItems.getJSONObject(position);

            String product_photo = item.optString("product_photo", "");
            String unit_name = item.optString("unit_name", "Item");
            // quantity, discount, price, business_id and product_name are read with get methods. A
            // missing key throws and jumps to the catch at the end, leaving the row partly bound.
            int quantity = item.getInt("quantity");
            int discount = item.getInt("discount");
            double price = item.getDouble("price");
            // For example, quantity 3 at price 50.5 gives 151.5, shown as "Ksh 151.50".
            double subTotal = quantity * price;

            // Business 5 offers free items, tracked in "discount"
            if(item.getString("business_id").equals("5")){
                holder.offerBox.setVisibility(View.VISIBLE);
                holder.offerProductQuantity.setText(String.valueOf(discount));
                holder.offerHighlight.setText("FREE " + String.valueOf(discount));
                // The offer box shows the count even at 0, but the "FREE n" highlight appears only
                // when at least one free item is set.
                if(discount > 0){
                    holder.offerHighlight.setVisibility(View.VISIBLE);
                }
            }

            Log.d("cartProduct item", "item JSON: " + item.toString());

            if (!product_photo.isEmpty()) {
                // The photo value is a path appended to the server base. When it is empty, a
                // recycled row's image and pending load are cleared.
                Picasso.get().load("https://pos.example/pos/" + product_photo).into(holder.cartProductImage);
            } else {
                Picasso.get().cancelRequest(holder.cartProductImage);
                holder.cartProductImage.setImageDrawable(null);
            }


            // The title reads "product_name" with getString, so a row without it throws and leaves
            // the rest of the row unbound. unit_name above is not used for display.
            holder.productName.setText(item.getString("product_name"));
            holder.quantity.setText(item.getString("quantity"));
            holder.subTotal.setText("Ksh " + String.format("%.2f", subTotal));


            // The lambdas capture quantity, price, discount and position from this bind. Rebinding
            // through notifyItemChanged is what refreshes them, so a second tap adds 1 to the new
            // value instead of writing the same number again.
            holder.btnIncrease.setOnClickListener(v -> {
                try {
                    item.put("quantity", quantity + 1);
                    // sub_total is stored for the caller as quantity times price. Binding
                    // recomputes the shown total rather than reading sub_total back.
                    item.put("sub_total", ((quantity + 1) * price));
                    notifyItemChanged(position);

                    if (cartUpdateListener != null) {
                        cartUpdateListener.onCartUpdated();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });

            holder.btnDecrease.setOnClickListener(v -> {
                // This button never takes quantity below 1; the remove button is the only way to
                // drop an item.
                if (quantity > 1) {
                    try {
                        item.put("quantity", quantity - 1);
                        item.put("sub_total", ((quantity - 1) * price));
                        notifyItemChanged(position);

                        if (cartUpdateListener != null) {
                            cartUpdateListener.onCartUpdated();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


            holder.removeItemFromCart.setOnClickListener(v -> {

                new AlertDialog.Builder(holder.itemView.getContext())
                        .setTitle("Remove Item")
                        .setMessage("Are you sure you want to remove this item from the cart?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            // Uses the position captured when the row was bound.
                            removeItemFromCart(position);
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });

            // Opening the editor first lets the host accept focus, then focuses the field and asks
            // for the soft keyboard. The close path reverses each step.
            holder.btnBulkIncrease.setOnClickListener(v -> {
                ((ShopActivity) holder.itemView.getContext()).setAllowFocus(true);

                holder.qtyInputBox.setVisibility(View.VISIBLE);

                holder.qtyUpdate.setFocusableInTouchMode(true);
                holder.qtyUpdate.setFocusable(true);
                holder.qtyUpdate.requestFocus();

                InputMethodManager imm = (InputMethodManager) holder.qtyUpdate.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(holder.qtyUpdate, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            holder.updateQuantity.setOnClickListener(v -> {
                // Empty text changes nothing but still closes the editor. "12" sets quantity 12
                // and sub_total 12 × price. "abc" or "0" parses to 0 and is ignored.
                if (!holder.qtyUpdate.getText().toString().isEmpty()) {

                    // Non-numeric or overflowing text counts as 0.
                    int qty;
                    try {
                        qty = Integer.parseInt(holder.qtyUpdate.getText().toString());
                    } catch (NumberFormatException e) {
                        qty = 0;
                    }
                    if (qty > 0) {
                        try {
                            item.put("quantity", qty);
                            item.put("sub_total", (qty * price));
                            notifyItemChanged(position);

                            if (cartUpdateListener != null) {
                                cartUpdateListener.onCartUpdated();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Focus is cleared and disabled before the keyboard is hidden, so the field does
                // not grab focus again after the box is hidden.
                holder.qtyUpdate.clearFocus();
                holder.qtyUpdate.setFocusable(false);
                holder.qtyUpdate.setFocusableInTouchMode(false);

                InputMethodManager imm = (InputMethodManager) holder.qtyUpdate.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(holder.qtyUpdate.getWindowToken(), 0);
                }

                holder.qtyInputBox.setVisibility(View.GONE);
                ((ShopActivity) holder.itemView.getContext()).setAllowFocus(false);
            });

            holder.qtyUpdate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // The keyboard's Done key applies the same rules as the update button. It
                    // returns true to consume the action; other actions return false so default
                    // handling continues.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        if (!holder.qtyUpdate.getText().toString().isEmpty()) {

                            int qty;
                            try {
                                qty = Integer.parseInt(holder.qtyUpdate.getText().toString());
                            } catch (NumberFormatException e) {
                                qty = 0;
                            }
                            if (qty > 0) {

                                //here is where i update
                                try {
                                    item.put("quantity", qty);
                                    item.put("sub_total", (qty * price));
                                    notifyItemChanged(position);

                                    if (cartUpdateListener != null) {
                                        cartUpdateListener.onCartUpdated();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        holder.qtyUpdate.clearFocus();
                        holder.qtyUpdate.setFocusable(false);
                        holder.qtyUpdate.setFocusableInTouchMode(false);

                        InputMethodManager imm = (InputMethodManager) holder.qtyUpdate.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(holder.qtyUpdate.getWindowToken(), 0);
                        }

                        holder.qtyInputBox.setVisibility(View.GONE);
                        ((ShopActivity) holder.itemView.getContext()).setAllowFocus(false);
                        return true;
                    }
                    return false;
                }
            });


            // The free count has no upper bound. It changes neither sub_total nor getTotalAmount,
            // but it is counted in getTotalItemCount.
            holder.offerIncrease.setOnClickListener(v -> {
                try {
                    item.put("discount", discount + 1);
                    notifyItemChanged(position);

                    if (cartUpdateListener != null) {
                        cartUpdateListener.onCartUpdated();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });

            holder.offerDecrease.setOnClickListener(v -> {
                // The free count never goes below 0.
                if (discount > 0) {
                    try {
                        item.put("discount", discount - 1);
                        notifyItemChanged(position);

                        if (cartUpdateListener != null) {
                            cartUpdateListener.onCartUpdated();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Counts paid plus free units, treating missing keys as 0. For example, items {quantity 2,
     * discount 1} and {quantity 3, discount 0} give 6.
     */
    public int getTotalItemCount() {
        int totalItems = 0;
        for (int i = 0; i < cartItems.length(); i++) {
            try {
                JSONObject item = cartItems.getJSONObject(i);
                totalItems += item.optInt("quantity", 0);
                totalItems += item.optInt("discount", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return totalItems;
    }

    /**
     * Only paid units are charged, with missing keys treated as 0. For example, 2 × 50 + 3 × 20
     * gives 160 whatever the discount values are.
     */
    public double getTotalAmount() {
        double totalAmount = 0;
        for (int i = 0; i < cartItems.length(); i++) {
            try {
                JSONObject item = cartItems.getJSONObject(i);
                int quantity = item.optInt("quantity", 0);
                double price = item.optDouble("price", 0);
                totalAmount += (quantity * price);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return totalAmount;
    }


    @Override
    public int getItemCount() {
        return cartItems.length();
    }

    private void removeItemFromCart(int position) {
        Log.d("CartData", cartItems.toString());
        JSONArray newArray = new JSONArray();
        // Copies every item except the one at position into a new array, keeping their order.
        for (int i = 0; i < cartItems.length(); i++) {
            if (i != position) {
                try {
                    newArray.put(cartItems.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        cartItems = newArray;
        notifyItemRemoved(position);
        // Rebinding the rows from the removed index onward gives their listeners the shifted
        // positions. Without it, a tap on a later row would act on the item at its old index.
        notifyItemRangeChanged(position, getItemCount());


        Log.d("CartData", newArray.toString());
        Log.d("CartData", cartItems.toString());

        Log.d("CartData", newArray.toString());
        Log.d("CartData", cartItems.toString());

        if (cartUpdateListener != null) {
            cartUpdateListener.onCartUpdated();
        }
    }


    /**
     * Looks up each child view of the cart_item layout once per inflated row. onBindViewHolder
     * then reuses these references for every item the row shows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cartProductImage;
        TextView productName, quantity, subTotal;
        TextView offerHighlight;
        ImageButton btnIncrease, btnDecrease, removeItemFromCart, updateQuantity, btnBulkIncrease, offerIncrease, offerDecrease;
        EditText qtyUpdate;
        LinearLayout qtyInputBox, offerBox;
        TextView offerProductQuantity;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cartProductImage = itemView.findViewById(R.id.cartProductImage);
            productName = itemView.findViewById(R.id.cartProductName);
            quantity = itemView.findViewById(R.id.cartProductQuantity);
            subTotal = itemView.findViewById(R.id.cartProductPrice);
            removeItemFromCart = itemView.findViewById(R.id.removeItemFromCart);
            btnIncrease = itemView.findViewById(R.id.btnIncrease);
            btnDecrease = itemView.findViewById(R.id.btnDecrease);
            btnBulkIncrease = itemView.findViewById(R.id.btnBulkIncrease);
            qtyInputBox = itemView.findViewById(R.id.qtyInputBox);
            qtyUpdate = itemView.findViewById(R.id.qtyUpdate);
            updateQuantity = itemView.findViewById(R.id.updateQuantity);
            offerBox = itemView.findViewById(R.id.offerBox);
            offerDecrease = itemView.findViewById(R.id.offerDecrease);
            offerIncrease = itemView.findViewById(R.id.offerIncrease);
            offerProductQuantity = itemView.findViewById(R.id.offerProductQuantity);
            offerHighlight = itemView.findViewById(R.id.offerHighlight);

        }
    }
}
