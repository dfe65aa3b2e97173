/* Stand-in for Google Play Billing (not served here): only what PlayBilling calls. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;
    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private List<Product> products;
        public Builder setProductList(List<Product> list) { products = list; return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String productId;
        private Product(String productId) { this.productId = productId; }

        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private String productId;
            public Builder setProductId(String id) { productId = id; return this; }
            /**
             * Ignores the type; the library keeps it, and its build throws when id or type is
             * missing.
             */
            public Builder setProductType(String type) { return this; }
            public Product build() { return new Product(productId); }
        }
    }
}
