/*
 * Declares the operations a billing backend offers: binding to and unbinding from the store,
 * registering product IDs and loading their details, starting, querying, verifying and restoring
 * purchases, and taking back activity results.
 */
package com.quanonia.application.billing;

import android.content.Intent;

/**
 * In-app billing service interface
 */
public interface BillingInterface {
	public void connect();
	public void queryPurchase(String productId);
	public void purchase(String productId, String secretName, String secretOption, String secretLevel);
	public void registerSku(String sku, boolean consumable);
	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
	public void disconnect();
	public void verifyPurchase(String productId);
	public void restorePurchases();
    public String getPublicKey();
    String getLastProductId();
    String getLastPayload();
    public int hasPurchases();
	public void loadSkuDetails();
	public void clearSkus();
}
