/* Stand-in for Google Play Billing (not served here): only what PlayBilling calls. */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
