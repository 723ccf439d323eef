// Stand-in for Google Analytics' hit builders (com.google.android.gms.analytics): build() gives the hit's fields.
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

/**
 * Each builder records its fields in a sorted map under plain names such as "type" or "category",
 * and build() returns a copy of that map; Google Analytics' own builders key hits by Measurement
 * Protocol parameters such as "&t" and "&ec".
 */
public class HitBuilders {
    static class HitBuilder<T extends HitBuilder<T>> {
        final Map<String, String> fields = new TreeMap<String, String>();

        @SuppressWarnings("unchecked")
        T set(String name, Object value) { fields.put(name, String.valueOf(value)); return (T) this; }

        public Map<String, String> build() { return new TreeMap<String, String>(fields); }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() { set("type", "event"); }
        public EventBuilder setCategory(String category) { return set("category", category); }
        public EventBuilder setAction(String action) { return set("action", action); }
        public EventBuilder setLabel(String label) { return set("label", label); }
        public EventBuilder setValue(long value) { return set("value", value); }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() { set("type", "transaction"); }
        public TransactionBuilder setTransactionId(String id) { return set("transactionId", id); }
        public TransactionBuilder setAffiliation(String affiliation) { return set("affiliation", affiliation); }
        public TransactionBuilder setRevenue(double revenue) { return set("revenue", revenue); }
        public TransactionBuilder setTax(double tax) { return set("tax", tax); }
        public TransactionBuilder setShipping(double shipping) { return set("shipping", shipping); }
        public TransactionBuilder setCurrencyCode(String code) { return set("currency", code); }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() { set("type", "item"); }
        public ItemBuilder setTransactionId(String id) { return set("transactionId", id); }
        public ItemBuilder setName(String name) { return set("name", name); }
        public ItemBuilder setSku(String sku) { return set("sku", sku); }
        public ItemBuilder setPrice(double price) { return set("price", price); }
        public ItemBuilder setQuantity(long quantity) { return set("quantity", quantity); }
        public ItemBuilder setCurrencyCode(String code) { return set("currency", code); }
    }
}
