// Stand-in for the Play Store's in-app billing service (com.android.vending), which can't be had
// here: an android.os.Binder that the real Play Billing Library binds to under Robolectric. It
// serves product details from the catalog its caller gives and owns no purchase unless a test's
// own call adds one; its buy intent opens a purchase screen that pays nothing by itself.
package com.android.vending;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

public class PlayBillingService extends Binder {
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int OK = 0;
    private static final int ITEM_NOT_OWNED = 8;

    private final Application application;
    private final List<JSONObject> catalog = new ArrayList<>();
    private final List<String[]> owned = new ArrayList<>(); // {type, purchase JSON, signature}

    private PlayBillingService(Application application, String... productJson) throws JSONException {
        this.application = application;
        for (String json : productJson) {
            catalog.add(new JSONObject(json));
        }
    }

    /** Makes the package manager resolve the Play Store's billing service to a new stand-in. */
    public static PlayBillingService register(Application application, String... productJson) throws JSONException {
        PlayBillingService service = new PlayBillingService(application, productJson);
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = "com.android.vending";
        serviceInfo.name = "com.google.android.finsky.billing.iab.InAppBillingService";
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = serviceInfo;
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(serviceInfo.packageName, serviceInfo.name), service);
        return service;
    }

    /** Only a test's own call makes a purchase owned. */
    public synchronized void addPurchase(String type, String purchaseJson, String signature) {
        owned.add(new String[] {type, purchaseJson, signature});
    }

    /** Runs the main looper until done is true, for at most the given time. */
    public static boolean idleUntil(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // API version
        data.readString(); // package name
        Bundle result = new Bundle();
        try {
            switch (code) {
                case 1: // isBillingSupported(type)
                    reply.writeNoException();
                    // Every type is reported as supported, while the Play Store can answer that
                    // billing or subscriptions are unavailable.
                    reply.writeInt(OK);
                    return true;
                case 901: // getSkuDetailsExtraParams(type, skus, extras)
                    productDetails(data.readString(), readBundle(data), result);
                    break;
                case 11: // getPurchasesExtraParams(type, continuationToken, extras)
                    // The continuation token and extras are left unread, and every owned purchase
                    // of the type comes back in one page with no continuation token, while the
                    // Play Store can split the results across pages.
                    purchases(data.readString(), result);
                    break;
                case 12: // consumePurchaseExtraParams(token, extras)
                    result.putInt("RESPONSE_CODE", consume(data.readString()));
                    break;
                case 902: // acknowledgePurchaseExtraParams(token, extras)
                    result.putInt("RESPONSE_CODE", acknowledge(data.readString()));
                    break;
                case 8: // getBuyIntentExtraParams(sku, type, developerPayload, extras)
                    buyIntent(data.readString(), data.readString(), data, result);
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        reply.writeNoException();
        reply.writeInt(1);
        result.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
    }

    private void productDetails(String type, Bundle skus, Bundle result) throws JSONException {
        List<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (JSONObject product : catalog) {
            if (product.getString("type").equals(type) && ids.contains(product.getString("productId"))) {
                details.add(product.toString());
            }
        }
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", details);
    }

    private void purchases(String type, Bundle result) throws JSONException {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> jsons = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                items.add(new JSONObject(purchase[1]).getString("productId"));
                jsons.add(purchase[1]);
                // Signatures are returned as given and nothing is signed, while the Play Store
                // signs each purchase.
                signatures.add(purchase[2]);
            }
        }
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", jsons);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    }

    /** The owned purchase with that token, or null. */
    private String[] find(String token) throws JSONException {
        for (String[] purchase : owned) {
            if (token.equals(new JSONObject(purchase[1]).getString("purchaseToken"))) {
                return purchase;
            }
        }
        return null;
    }

    private int consume(String token) throws JSONException {
        return owned.remove(find(token)) ? OK : ITEM_NOT_OWNED;
    }

    private int acknowledge(String token) throws JSONException {
        String[] purchase = find(token);
        if (purchase == null) {
            return ITEM_NOT_OWNED;
        }
        purchase[1] = new JSONObject(purchase[1]).put("acknowledged", true).toString();
        return OK;
    }

    /** The Play purchase screen for the product; paying is left to whoever answers it. */
    private void buyIntent(String sku, String type, Parcel data, Bundle result) {
        data.readString(); // developer payload
        Intent screen = new Intent(PURCHASE_SCREEN).putExtra("productId", sku).putExtra("type", type);
        Bundle extras = readBundle(data);
        if (extras != null) {
            screen.putExtras(extras);
        }
        result.putInt("RESPONSE_CODE", OK);
        // The screen takes no payment and returns no result by itself, unlike the Play Store's
        // purchase flow, so a test has to supply the answer.
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, screen, PendingIntent.FLAG_IMMUTABLE));
    }
}
