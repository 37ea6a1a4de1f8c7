/*
 * Robolectric tests of in-app billing, run against a StandInBillingService loaded with two
 * products. start() launches the game bound to that service, or to none, and registers both skus
 * with the billing helper. Billing work runs on threads whose class names begin with GoogleIAPv3's
 * name, and settle() waits for all of them before running what they posted to the main looper.
 * Purchase results are queued in IAPManager.pairList and reach the engine as nativeInappResult
 * only on the game tick, AppContext.UpdateJava. Product data, receipts, restores and verifications
 * reach the engine as other recorded Engine calls.
 */
package com.quanonia.application.billing;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.quanonia.application.AppContext;
import com.quanonia.application.IAPManager;
import com.quanonia.application.MainActivity;
import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    /** A Play Store where every purchase is paid at once: the test sells what the game asks for. */
    static class PaidStore extends StandInBillingService
    {
        PaidStore()
        {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Records the purchase as owned before returning the buy intent. The store then holds a
         * token "token-<sku>" and the developer payload the game sent.
         */
        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            try
            {
                ownedPurchases.add(new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseToken", "token-" + sku).put("developerPayload", developerPayload).toString());
            }
            catch (Exception e)
            {
                // A JSON failure becomes an AssertionError, which fails the test.
                throw new AssertionError(e);
            }
            return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }
    }

    /**
     * JUnit builds a new instance for each test, so every test gets its own service.
     */
    StandInBillingService store = new StandInBillingService(RuntimeEnvironment.getApplication());

    @Before
    public void clearPending()
    {
        // pairList is static and outlives a test. Clearing it stops results queued by an earlier
        // test from reaching this one's engine.
        IAPManager.pairList.clear();
    }

    MainActivity start(StandInBillingService service) throws Exception
    {
        Launch.placeExpansionFile(RuntimeEnvironment.getApplication(), "readme.txt", new byte[] {1});
        // A null service starts the game with no billing service bound. The no-service test relies
        // on this.
        if (service != null)
        {
            // Prices are in micros: 990000 is 0.99 EUR and 4990000 is 4.99 USD.
            service.addProduct("gold", "Gold", "A bag of gold", 990000, "EUR");
            service.addProduct("castle", "Castle", "A castle", 4990000, "USD");
        }
        MainActivity activity = Launch.startGame(Launch.launcherIntent(), service).get();
        activity.iapManager.helper.registerSku("gold", true);
        activity.iapManager.helper.registerSku("castle", false);
        return activity;
    }

    /** Waits for the billing threads, and the threads they start, then runs what they posted. */
    static void settle() throws InterruptedException
    {
        // Keeps scanning after each join, because a joined thread may have started another. The
        // loop ends only when a full scan finds no billing thread. Each join waits at most 5 s.
        for (boolean busy = true; busy; )
        {
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getClass().getName().startsWith(GoogleIAPv3.class.getName()))
                {
                    thread.join(5000);
                    busy = true;
                }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Object> args(Engine.Call call)
    {
        return Arrays.asList(call.args);
    }

    @Test
    public void productsReachTheEnginePricedFromMicrosOrFromThePriceText() throws Exception
    {
        BillingInterface helper = start(store).iapManager.helper;

        helper.loadSkuDetails();
        settle();
        assertEquals(2, Engine.count("nativeSendInAppProduct"));
        // Gold arrives as price text "€0.99" and amount "0.99", which is 990000 / 1,000,000, with
        // currency EUR, flag true and the micros as the string "990000".
        assertEquals(Arrays.asList("gold", "Gold", "A bag of gold", "€0.99", "0.99", "EUR", true, "990000"), args(Engine.calls("nativeSendInAppProduct").get(1)));

        // With no micros listed, castle's values are taken from its price text "$4.99": amount
        // "x4.99", currency "$" and micros "-1".
        store.listsPriceMicros = false;
        // Clears the recorded calls, so index 0 refers to the second load.
        Engine.clear();
        helper.loadSkuDetails();
        settle();
        assertEquals(Arrays.asList("castle", "Castle", "A castle", "$4.99", "x4.99", "$", false, "-1"), args(Engine.calls("nativeSendInAppProduct").get(0)));
    }

    @Test
    public void purchaseCancelledOnThePurchaseScreenReachesTheEngineOnTheTick() throws Exception
    {
        MainActivity activity = start(store);

        activity.iapManager.helper.purchase("gold", "Ann", "sword", "3");
        settle();
        Launch.closePurchaseScreen(activity);
        // Closing the purchase screen sends nothing at once. The result (1, "gold") goes out on
        // the next UpdateJava.
        assertEquals(0, Engine.count("nativeInappResult"));
        AppContext.UpdateJava();

        assertEquals(Arrays.asList(1, "gold"), args(Engine.last("nativeInappResult")));
    }

    @Test
    public void purchaseWithoutBillingServiceIsCancelledAndBindsAgain() throws Exception
    {
        MainActivity activity = start(null);
        int binds = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();

        activity.iapManager.helper.purchase("gold", "Ann", "sword", "3");
        settle();
        AppContext.UpdateJava();

        assertEquals(Arrays.asList(1, "gold"), args(Engine.last("nativeInappResult")));
        // With no service bound, a purchase is answered with 1 and a new bind is attempted, adding
        // one bound connection.
        assertEquals(binds + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void purchaseWithFreedomInstalledIsCorrupt() throws Exception
    {
        PackageInfo freedom = new PackageInfo();
        freedom.packageName = "cc.cz.madkite.freedom";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(freedom);
        BillingInterface helper = start(store).iapManager.helper;

        helper.loadSkuDetails();
        settle();
        helper.purchase("gold", "Ann", "sword", "3");
        AppContext.UpdateJava();

        // With that package installed, a purchase of a loaded product is answered with 4.
        assertEquals(Arrays.asList(4, "gold"), args(Engine.last("nativeInappResult")));
    }

    @Test
    public void ownedPurchasesAreRestoredConsumedAndVerified() throws Exception
    {
        PaidStore paid = new PaidStore();
        BillingInterface helper = start(paid).iapManager.helper;
        helper.purchase("gold", "Ann", "sword", "3");
        settle();
        helper.purchase("castle", "Bob", "shield", "7");
        settle();
        // Keeps castle's receipt, argument 1 of the newest nativeReceiptReceived, to compare with
        // the restore.
        String castle = (String) Engine.last("nativeReceiptReceived").arg(1);

        assertEquals(1, helper.hasPurchases());
        // The payload is the three extra purchase arguments joined with ';'.
        assertEquals("Ann;sword;3", helper.getLastPayload());

        Engine.clear();
        helper.queryPurchase("gold");
        settle();
        // After gold's purchase and the query for gold, castle is the last product the helper
        // knows.
        assertEquals("castle", helper.getLastProductId());
        helper.restorePurchases();
        settle();
        // The restore sends an all-empty triple, then castle with its receipt, then another
        // all-empty triple.
        assertEquals(Arrays.asList("", "", ""), args(Engine.calls("nativeProductRestored").get(0)));
        assertEquals(Arrays.asList("castle", castle, ""), args(Engine.calls("nativeProductRestored").get(1)));
        assertEquals(Arrays.asList("", "", ""), args(Engine.calls("nativeProductRestored").get(2)));

        helper.verifyPurchase("castle");
        settle();
        // Verifying castle reports 0 for it.
        assertEquals(Arrays.asList(0, "castle"), args(Engine.last("nativeInappVerification")));
    }

    @Test
    public void pendingResultsReachTheEngineInOrderAndARestoreStartsTheWorkerOnce() throws Exception
    {
        start(store);
        IAPManager.variableMethod4(1, "gold");
        IAPManager.variableMethod4(3, "castle");

        // One tick sends every queued result, in the order they were queued.
        AppContext.UpdateJava();
        assertEquals(Arrays.asList(1, "gold"), args(Engine.calls("nativeInappResult").get(0)));
        assertEquals(Arrays.asList(3, "castle"), args(Engine.calls("nativeInappResult").get(1)));
        // Polls for up to 500 × 10 ms, about 5 s, until the restore started by the result 3
        // reaches the engine.
        for (int wait = 0; wait < 500 && Engine.count("nativeProductRestored") == 0; wait++)
        {
            Thread.sleep(10);
            settle();
        }
        IAPManager.variableMethod4(3, "castle");
        AppContext.UpdateJava();
        // Gives a second restore worker, if one were started, time to report before the count is
        // checked.
        Thread.sleep(200);
        settle();

        assertEquals(1, Engine.count("nativeProductRestored"));
    }
}
