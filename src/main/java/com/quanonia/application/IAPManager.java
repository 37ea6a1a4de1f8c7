package com.quanonia.application;

import android.util.Pair;

import com.quanonia.application.billing.BillingInterface;
import com.quanonia.application.billing.GoogleIAPv3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns the billing helper. Purchase results that billing threads report through variableMethod4
 * wait in pairList until AppContext.UpdateJava hands them to the engine on its tick.
 */
public class IAPManager
{
    /** Pending (result code, product id) pairs, oldest first; appended from any thread. */
    public static final List<Pair<Integer, String>> pairList = Collections.synchronizedList(new ArrayList<Pair<Integer, String>>());

    public BillingInterface helper;

    /** Set once UpdateJava has started the restore worker. */
    public boolean workerStarted = false;

    public IAPManager()
    {
        helper = new GoogleIAPv3();
        helper.connect();
    }

    public static void variableMethod4(int resultCode, String productId)
    {
        pairList.add(new Pair<Integer, String>(resultCode, productId));
    }

    static void processPendingPair()
    {
        Pair<Integer, String> pair = pairList.remove(0);
        nativeInappResult(pair.first, pair.second);
    }

    public static void sendInAppProduct(String productId, String title, String description, String priceFull, String priceString, String priceCurrency, boolean hasMicros, String priceMicros)
    {
        nativeSendInAppProduct(productId, title, description, priceFull, priceString, priceCurrency, hasMicros, priceMicros);
    }

    /** Restores the purchases through the helper, off the engine's thread. */
    static class WorkerTask implements Runnable
    {
        final IAPManager manager;

        WorkerTask(IAPManager manager)
        {
            this.manager = manager;
        }

        public void run()
        {
            manager.helper.restorePurchases();
        }
    }

    private static native void nativeInappResult(int resultCode, String productId);

    private static native void nativeSendInAppProduct(String productId, String title, String description, String priceFull, String priceString, String priceCurrency, boolean hasMicros, String priceMicros);

    public static native void nativeReceiptReceived(String productId, String data, String signature);

    public static native void nativeInappVerification(int resultCode, String productId);

    public static native void nativeProductRestored(String productId, String data, String signature);
}
