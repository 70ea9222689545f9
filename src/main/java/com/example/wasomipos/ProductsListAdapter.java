/*
 * Binds a JSONArray of product objects to item_product rows in a RecyclerView. Each row loads
 * product_photo through Picasso, with the server's path in front, and shows product_name and "Ksh
 * " plus product_price. Its add button passes that row's JSONObject to an OnAddToCartListener. The
 * listener is optional and can be set after construction, because it is looked up at click time.
 */
package com.example.wasomipos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows catalogue products (photo, name, price); the add button hands the product to the
 * add-to-cart listener.
 */
public class ProductsListAdapter extends RecyclerView.Adapter<ProductsListAdapter.ViewHolder> {

    public interface OnAddToCartListener {
        void onAddToCart(JSONObject product);
    }

    private final JSONArray products;
    /**
     * May stay null, in which case add clicks do nothing.
     */
    private OnAddToCartListener addToCartListener;

    public ProductsListAdapter(JSONArray products) {
        this.products = products;
    }

    public void setOnAddToCartListener(OnAddToCartListener listener) {
        this.addToCartListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject product = products.optJSONObject(position);
        // The opt getters return empty text for missing keys instead of throwing, so an incomplete
        // product still binds.
        String product_photo = product.optString("product_photo", "");
        if (!product_photo.isEmpty()) {
            Picasso.get().load("https://pos.example/pos/" + product_photo).into(holder.productPhoto);
        } else {
            // Rows are recycled, so a row without a photo cancels any load still pending for this
            // ImageView and clears the previous product's picture.
            Picasso.get().cancelRequest(holder.productPhoto);
            holder.productPhoto.setImageDrawable(null);
        }
        holder.productName.setText(product.optString("product_name"));
        holder.productPrice.setText("Ksh " + product.optString("product_price"));
        // The lambda captures this position's object, and each rebind replaces the old click
        // listener, so a recycled row adds the product it now shows.
        holder.addToCart.setOnClickListener(v -> {
            if (addToCartListener != null) {
                addToCartListener.onAddToCart(product);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The array is held as given, so the count follows its current length.
        return products.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView productPhoto;
        TextView productName, productPrice;
        ImageButton addToCart;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            productPhoto = itemView.findViewById(R.id.productPhoto);
            productName = itemView.findViewById(R.id.productName);
            productPrice = itemView.findViewById(R.id.productPrice);
            addToCart = itemView.findViewById(R.id.addToCart);
        }
    }
}
