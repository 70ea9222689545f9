/*
 * Binds a JSONArray of category objects to item_shop_category rows, showing each one's name, and
 * reports a clicked row's numeric id to the listener given at construction. onBindViewHolder sets
 * the click handler afresh on every bind, so a recycled row reports the category it currently
 * shows.
 */
package com.example.wasomipos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the shop's categories in a row; a click on one hands its id to the listener.
 */
public class ShopCategoryAdapter extends RecyclerView.Adapter<ShopCategoryAdapter.ViewHolder> {

    public interface OnCategoryClickListener {
        void onCategoryClick(int categoryId);
    }

    private final JSONArray categories;
    /**
     * It is called without a null check, so the constructor needs a non-null listener.
     */
    private final OnCategoryClickListener listener;

    public ShopCategoryAdapter(JSONArray categories, OnCategoryClickListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject category = categories.optJSONObject(position);
        holder.categoryName.setText(category.optString("name"));
        // optInt returns 0 when "id" is missing or cannot be read as a number, so such a category
        // reports id 0.
        holder.itemView.setOnClickListener(v -> listener.onCategoryClick(category.optInt("id")));
    }

    @Override
    public int getItemCount() {
        return categories.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.categoryName);
        }
    }
}
