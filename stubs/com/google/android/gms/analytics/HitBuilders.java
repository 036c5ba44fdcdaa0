// Stand-in for Google Play services Analytics (not served here): builds hits as parameter maps.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> map = new HashMap<String, String>();
        private int products;

        HitBuilder(String type) {
            map.put("&t", type);
        }

        @SuppressWarnings("unchecked")
        T put(String key, String value) {
            if (value != null) {
                map.put(key, value);
            }
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public T addProduct(Product product) {
            products++;
            for (Map.Entry<String, String> e : product.params.entrySet()) {
                put("&pr" + products + e.getKey(), e.getValue());
            }
            return self();
        }

        public T setProductAction(ProductAction action) {
            map.putAll(action.params);
            return self();
        }

        public T setCampaignParamsFromUrl(String url) {
            // Keeps the whole URL under "&dl", whereas Google Analytics parses the URL's campaign
            // (utm) parameters into their own fields.
            return put("&dl", url);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return put("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return put("&el", label);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }
}
