// Engine stand-in: the purchase natives of IAPManager, recorded in the engine log.
package com.quanonia.application;

import com.quanonia.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records each purchase call in the engine log and does nothing else, including the results that
 * processPendingPair hands on.
 */
@Implements(IAPManager.class)
public class ShadowIAPManager
{
    @Implementation
    protected static void nativeInappResult(int resultCode, String productId) { Engine.record("nativeInappResult", resultCode, productId); }

    @Implementation
    protected static void nativeSendInAppProduct(String productId, String title, String description, String priceFull, String priceString, String priceCurrency, boolean hasMicros, String priceMicros)
    {
        Engine.record("nativeSendInAppProduct", productId, title, description, priceFull, priceString, priceCurrency, hasMicros, priceMicros);
    }

    @Implementation
    protected static void nativeReceiptReceived(String productId, String data, String signature) { Engine.record("nativeReceiptReceived", productId, data, signature); }

    @Implementation
    protected static void nativeInappVerification(int resultCode, String productId) { Engine.record("nativeInappVerification", resultCode, productId); }

    @Implementation
    protected static void nativeProductRestored(String productId, String data, String signature) { Engine.record("nativeProductRestored", productId, data, signature); }
}
