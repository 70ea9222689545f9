package com.example.wasomipos;

import java.util.List;

/** A pending order as CardActivity.parseOrders reads it from "saved_orders". */
public class Order {
    public String id;
    public String order_type;
    public String created_at;
    public String vendor_id;
    public String business_id;
    public String business_name;
    public String total;
    public String payment_status;
    public String message;
    public String payment_method;
    public List<OrderItem> items;
}
