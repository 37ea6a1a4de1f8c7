// Stand-in for the Play Store's in-app billing service (version 3), bound by the game as
// com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: it sells nothing and
// owns no purchase. It knows the products it was given, answers getSkuDetails for them, gives a
// purchase screen that ends cancelled, and lists and consumes the purchases it holds. Nothing here
// adds an owned purchase; only code among the tests may fill ownedPurchases.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub
{
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The action of the purchase screen that getBuyIntent hands out. */
    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();

    /** Older Play Store versions answered with the price text alone, without micros and currency. */
    public boolean listsPriceMicros = true;

    /** The purchase data (JSON, as the store signs it) of each owned purchase, oldest first. */
    protected final ArrayList<String> ownedPurchases = new ArrayList<String>();

    public StandInBillingService(Context context)
    {
        this.context = context;
    }

    /** A product as it is set up in the store: its price text is made from micros and currency. */
    public synchronized void addProduct(String productId, String title, String description, long priceMicros, String currencyCode)
    {
        try
        {
            JSONObject product = new JSONObject();
            product.put("productId", productId);
            product.put("type", "inapp");
            product.put("title", title);
            product.put("description", description);
            product.put("price", Currency.getInstance(currencyCode).getSymbol(Locale.US) + String.format(Locale.US, "%.2f", priceMicros / 1000000.0));
            product.put("price_amount_micros", priceMicros);
            product.put("price_currency_code", currencyCode);
            products.put(productId, product);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        Bundle answer = new Bundle();
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null || !"inapp".equals(type))
        {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String id : ids)
        {
            JSONObject product = products.get(id);
            if (product == null)
                continue;
            JSONObject listed = parse(product.toString());
            if (!listsPriceMicros)
            {
                listed.remove("price_amount_micros");
                listed.remove("price_currency_code");
            }
            details.add(listed.toString());
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * The purchase screen sells nothing: the user can only leave it, and the game gets
     * RESULT_CANCELED. A product that is not in the store, or already owned, gets no screen.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle answer = new Bundle();
        if (!products.containsKey(sku) || !"inapp".equals(type))
        {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        for (String purchase : ownedPurchases)
        {
            JSONObject parsed = parse(purchase);
            if (packageName.equals(parsed.optString("packageName")) && sku.equals(parsed.optString("productId")))
            {
                answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending").putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String purchase : ownedPurchases)
        {
            JSONObject parsed = parse(purchase);
            if (packageName.equals(parsed.optString("packageName")))
            {
                items.add(parsed.optString("productId"));
                data.add(purchase);
                signatures.add("");
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (int i = 0; i < ownedPurchases.size(); i++)
        {
            JSONObject parsed = parse(ownedPurchases.get(i));
            if (packageName.equals(parsed.optString("packageName")) && purchaseToken.equals(parsed.optString("purchaseToken")))
            {
                ownedPurchases.remove(i);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static JSONObject parse(String purchase)
    {
        try
        {
            return new JSONObject(purchase);
        }
        catch (JSONException e)
        {
            return new JSONObject();
        }
    }
}
