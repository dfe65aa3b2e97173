/* Stand-in for Google Play Billing (not served here): only what PlayBilling calls. */
package com.android.billingclient.api;

public final class ProductDetails {
    final String productId;
    ProductDetails(String productId) { this.productId = productId; }
}
