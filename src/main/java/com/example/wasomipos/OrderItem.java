/*
 * Holds one order line's values as strings. PendingOrders prints product_name, quantity and
 * sub_total from it.
 */
package com.example.wasomipos;

/** One line of an Order. */
public class OrderItem {
    public String id;
    public String order_id;
    public String product_id;
    public String product_variant_id;
    public String product_name;
    public String quantity;
    public String price;
    public String sub_total;
    public String product_photo;
    public String variant_name;
}
