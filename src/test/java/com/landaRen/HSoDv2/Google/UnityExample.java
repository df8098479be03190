/*
 * Runs the plug-in's Unity-side calls once, in order, against PlayBillingService and prints what
 * the UnityPlayer stub recorded, for a quick look rather than a check. Its catalog and its initial
 * helper are shared with GoogleBillingTest. The service must be registered before initial, and the
 * other GoogleBilling calls come after initial has seen the connection succeed.
 */
package com.landaRen.HSoDv2.Google;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.vending.PlayBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does Unity's part against the stand-in Play billing service and prints what Unity
 * got. Run it with: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * A one-time product as the stub serves it, with its price in oneTimePurchaseOfferDetails.
     */
    static final String COINS = "{\"productId\":\"coins_100\",\"type\":\"inapp\",\"title\":\"100 Coins (Game)\","
            + "\"name\":\"100 Coins\",\"description\":\"A bag of coins\",\"oneTimePurchaseOfferDetails\":"
            + "{\"formattedPrice\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"offerIdToken\":\"coins-offer\"}}";
    /**
     * A subscription with one offer of two pricing phases: Free for one P1W cycle, then $4.99 per
     * P1M.
     */
    static final String VIP = "{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"title\":\"VIP (Game)\",\"name\":\"VIP\","
            + "\"description\":\"Monthly VIP\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"monthly\",\"offerIdToken\":\"vip-offer\","
            + "\"pricingPhases\":[{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"USD\","
            + "\"billingPeriod\":\"P1W\",\"recurrenceMode\":2,\"billingCycleCount\":1},"
            + "{\"formattedPrice\":\"$4.99\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\","
            + "\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}";

    /** Unity's UnityInitial, then a wait until the plug-in has connected to Play billing. */
    static boolean initial(Activity activity) throws InterruptedException {
        GoogleBilling.mInstance.UnityInitial(activity, true);
        // Waits for the plug-in's success log line, not for a callback, and returns false if that
        // line does not appear within ten seconds.
        return PlayBillingService.idleUntil(10_000, () -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.equals("The BillingClient connect success")));
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayBillingService.register(RuntimeEnvironment.getApplication(), COINS, VIP);
        initial(activity);
        GoogleBilling billing = GoogleBilling.mInstance;

        billing.UnityRequestProductData(new String[] {"coins_100", "vip_monthly"}, "Shop", "OnProducts");
        // Two messages are awaited, one per product type.
        PlayBillingService.idleUntil(10_000, () -> UnityPlayer.messages.size() == 2);

        billing.UnityPay("coins_100", "player-42", "Shop", "OnPay");
        Intent[] proxy = new Intent[1];
        PlayBillingService.idleUntil(10_000, () -> (proxy[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // As in GoogleBillingTest.purchaseScreen, the proxy activity is built by hand so that it
        // starts the purchase screen.
        Activity flow = Robolectric.buildActivity(ProxyBillingActivity.class, proxy[0]).setup().get();
        Intent screen = shadowOf(flow).getNextStartedActivity();
        System.out.println("UnityPay opened the Play purchase screen " + screen.getAction() + " for "
                + screen.getStringExtra("productId") + ", account " + screen.getStringExtra("accountId"));

        // Nothing is paid, so these send nothing.
        billing.UnityCheckRemedyRecharge("Shop", "OnRemedy");
        billing.UnityCheckSubscription("Shop", "OnSubscription");
        billing.UnityConsumePurchase("coins_100", "Shop", "OnConsume");
        // Idles for the full two seconds with no stop condition, so any late message from the
        // three calls is recorded before the count.
        PlayBillingService.idleUntil(2_000, () -> false);
        // The count still includes the two product messages, because the list is not cleared
        // during the run.
        System.out.println("Unity got " + UnityPlayer.messages.size() + " messages");
    }
}
