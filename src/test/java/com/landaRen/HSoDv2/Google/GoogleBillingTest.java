/*
 * Robolectric tests that drive GoogleBilling's Unity-facing calls against PlayBillingService and
 * check the messages the UnityPlayer stub records. Before each test, setUp builds an activity,
 * registers a fresh billing service with the coin and VIP catalog, connects through
 * UnityExample.initial and empties the message list. Tests seed owned purchases with
 * service.addPurchase. They drive a purchase by calling purchaseScreen, which opens the
 * ProxyBillingActivity the plug-in starts, and then answer, which hands that activity a result as
 * the Play Store would. The messages helper waits for the expected count and then a little longer,
 * so a surplus message fails the size checks.
 */
package com.landaRen.HSoDv2.Google;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.vending.PlayBillingService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLDecoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    /**
     * Every test uses the same GoogleBilling.mInstance, and setUp connects it again to that test's
     * activity and service.
     */
    private final GoogleBilling billing = GoogleBilling.mInstance;
    private Activity activity;
    private PlayBillingService service;
    /**
     * Set by purchaseScreen; answer reads it, so purchaseScreen must run first in each flow.
     */
    private Activity flow;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test gets a new service, so no owned purchase from one test carries into the next.
        service = PlayBillingService.register(RuntimeEnvironment.getApplication(), UnityExample.COINS, UnityExample.VIP);
        assertTrue(UnityExample.initial(activity));
        // Drops anything sent during connecting, so each test counts only the messages its own
        // calls cause.
        UnityPlayer.messages.clear();
    }

    /**
     * Builds a Play purchase record whose token also forms the orderId; the tests use state 0 for
     * a purchased record and 4 for a pending one.
     */
    private static String purchase(String productId, String token, int state, boolean acknowledged) {
        return "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"org.robolectric.default\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1765800000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token
                + "\",\"acknowledged\":" + acknowledged + ",\"quantity\":1}";
    }

    /** Waits until Unity got count messages, and returns them as {gameObject, method, message}. */
    private static List<String[]> messages(int count) throws InterruptedException {
        // Waits up to ten seconds for count messages; with count 0 this returns at once.
        PlayBillingService.idleUntil(10_000, () -> UnityPlayer.messages.size() >= count);
        // Then idles another half second, so a late extra message is still caught by the callers'
        // size checks.
        PlayBillingService.idleUntil(500, () -> UnityPlayer.messages.size() > count);
        // Copied so that messages added later do not change the list a test is checking.
        return new ArrayList<>(UnityPlayer.messages);
    }

    private static String paid(String json, String signature) {
        // The expected success payload is the purchase JSON form-encoded, then the signature as
        // given; for example {"a":1} with sig-1 gives data=%7B%22a%22%3A1%7D&sign=sig-1.
        return "data=" + Utilities.HTMLEncode(json) + "&sign=" + signature;
    }

    /**
     * Waits for the Play purchase flow that UnityPay launches, opens its ProxyBillingActivity and
     * returns the Play purchase screen that it opened.
     */
    private Intent purchaseScreen() throws InterruptedException {
        Intent[] started = new Intent[1];
        // Polls until the activity has started something; the one-element array lets the lambda
        // hand back the intent it found.
        assertTrue(PlayBillingService.idleUntil(10_000, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(ProxyBillingActivity.class.getName(), started[0].getComponent().getClassName());
        // Building and setting up the proxy activity is what makes it start the screen from the
        // stub's buy intent.
        flow = Robolectric.buildActivity(ProxyBillingActivity.class, started[0]).setup().get();
        return shadowOf(flow).getNextStartedActivity();
    }

    /** Answers the Play purchase screen, as the Play Store would. */
    private void answer(int resultCode, Intent data) {
        // The proxy started the screen through an IntentSender, so the last such request carries
        // the request code its onActivityResult expects.
        ShadowActivity.IntentSenderRequest request = shadowOf(flow).getLastIntentSenderRequest();
        shadowOf(flow).callOnActivityResult(request.requestCode, resultCode, data);
    }

    private static Intent result(int responseCode, String json, String signature) {
        // A Play result holding one purchase, with its JSON and signature in parallel one-element
        // lists.
        return new Intent().putExtra("RESPONSE_CODE", responseCode)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(json)))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of(signature)));
    }

    /**
     * Only the null-activity case is checked here, because setUp already asserts that a real
     * activity connects.
     */
    @Test
    public void initialConnectsAndRejectsNullActivity() {
        // setUp has connected through UnityInitial.
        assertThrows(InvalidParameterException.class, () -> billing.UnityInitial(null, true));
    }

    @Test
    public void requestProductDataSendsOneMessagePerTypeWithItsPrice() throws Exception {
        // Asks for one product of each type; the test expects one message per type, each holding a
        // one-element JSON array.
        billing.UnityRequestProductData(new String[] {"coins_100", "vip_monthly"}, "Shop", "OnProducts");
        List<String[]> got = messages(2);
        assertEquals(2, got.size());
        JSONObject coins = null;
        JSONObject vip = null;
        for (String[] message : got) {
            assertEquals("Shop", message[0]);
            assertEquals("OnProducts", message[1]);
            JSONArray products = new JSONArray(message[2]);
            assertEquals(1, products.length());
            JSONObject product = new JSONObject(products.getString(0));
            // The test does not rely on which message comes first, so the products are told apart
            // by their type.
            if (product.getString("type").equals("inapp")) {
                coins = product;
            } else {
                vip = product;
            }
        }
        assertEquals("coins_100", coins.getString("productId"));
        assertEquals("100 Coins (Game)", coins.getString("title"));
        assertEquals("100 Coins", coins.getString("name"));
        assertEquals("A bag of coins", coins.getString("description"));
        assertEquals("$0.99", coins.getString("price"));
        // 990000 micros is 0.99 in USD, which matches the formatted $0.99.
        assertEquals(990000, coins.getLong("price_amount_micros"));
        assertEquals("USD", coins.getString("price_currency_code"));
        // A subscription carries the last pricing phase of its first offer, not the free trial.
        assertEquals("vip_monthly", vip.getString("productId"));
        // VIP has two phases, Free at 0 micros and $4.99 at 4990000 micros, and the second one is
        // expected here.
        assertEquals("$4.99", vip.getString("price"));
        assertEquals(4990000, vip.getLong("price_amount_micros"));
    }

    @Test
    public void payLaunchesFlowForUserAndSendsPaidResult() throws Exception {
        // player-42 is expected to reach the purchase screen as its accountId extra, because the
        // stub copies the buy request's extras onto the screen.
        billing.UnityPay("coins_100", "player-42", "Shop", "OnPay");
        Intent screen = purchaseScreen();
        assertEquals(PlayBillingService.PURCHASE_SCREEN, screen.getAction());
        assertEquals("coins_100", screen.getStringExtra("productId"));
        assertEquals("player-42", screen.getStringExtra("accountId"));
        // Nothing goes to Unity before the screen is answered.
        assertTrue(UnityPlayer.messages.isEmpty());

        String json = purchase("coins_100", "token-1", 0, false);
        // RESULT_OK with response code 0 and one purchase stands for a completed payment.
        answer(Activity.RESULT_OK, result(0, json, "sig-1"));
        List<String[]> got = messages(1);
        assertEquals(1, got.size());
        assertArrayEquals(new String[] {"Shop", "OnPay", paid(json, "sig-1")}, got.get(0));
        // Takes the data field out of data=...&sign=... to show that the encoding left no raw
        // quote and decodes back to the exact JSON.
        String data = got.get(0)[2].split("&")[0].substring("data=".length());
        assertFalse(data.contains("\""));
        assertEquals(json, URLDecoder.decode(data, "UTF-8"));
    }

    @Test
    public void paySubscriptionLaunchesFlowWithItsOffer() throws Exception {
        billing.UnityPay("vip_monthly", "player-42", "Shop", "OnPay");
        Intent screen = purchaseScreen();
        assertEquals("vip_monthly", screen.getStringExtra("productId"));
        // The type and the first subscription offer's token, vip-offer, are expected to arrive
        // through the buy intent's extras.
        assertEquals("subs", screen.getStringExtra("type"));
        assertEquals("[vip-offer]", String.valueOf(screen.getStringArrayListExtra("SKU_OFFER_ID_TOKEN_LIST")));
    }

    @Test
    public void payFailuresSendErrorAndCode() throws Exception {
        billing.UnityPay("coins_100", "player-42", "Shop", "OnPay");
        purchaseScreen();
        // A cancelled screen with code 1 is expected to be reported under the name USER_CANCELED.
        answer(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertArrayEquals(new String[] {"Shop", "OnPay", "error=USER_CANCELED&code=1"}, messages(1).get(0));

        // Cleared so that the second flow's message is the first one read.
        UnityPlayer.messages.clear();
        billing.UnityPay("coins_100", "player-42", "Shop", "OnPay");
        purchaseScreen();
        // Code 7 is expected as the generic ERROR_7, which shows that RESULT_OK does not hide a
        // nonzero response code.
        answer(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        assertArrayEquals(new String[] {"Shop", "OnPay", "error=ERROR_7&code=7"}, messages(1).get(0));
    }

    @Test
    public void paySendsAlreadyPurchasedInsteadOfBuying() throws Exception {
        String json = purchase("coins_100", "token-1", 0, false);
        // An owned purchase exists before UnityPay, so the plug-in is expected to report it
        // instead of starting a flow, and the null check at the end proves no activity was
        // started.
        service.addPurchase("inapp", json, "sig-1");
        billing.UnityPay("coins_100", "player-42", "Shop", "OnPay");
        List<String[]> got = messages(1);
        assertEquals(1, got.size());
        assertArrayEquals(new String[] {"Shop", "OnPay", paid(json, "sig-1")}, got.get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void payDoesNotSendPendingPurchases() throws Exception {
        // Both the owned purchase and the flow's result are in state 4, so neither should reach
        // Unity.
        service.addPurchase("inapp", purchase("coins_100", "token-p", 4, false), "sig-p");
        billing.UnityPay("coins_100", "player-42", "Shop", "OnPay");
        purchaseScreen();
        answer(Activity.RESULT_OK, result(0, purchase("coins_100", "token-q", 4, false), "sig-q"));
        // messages(0) still idles its half second, so a late message would fail this check.
        assertTrue(messages(0).isEmpty());
    }

    @Test
    public void checkRemedyRechargeSendsEachPurchasedOneTimePurchase() throws Exception {
        String first = purchase("coins_100", "token-1", 0, false);
        String second = purchase("coins_100", "token-2", 0, false);
        service.addPurchase("inapp", first, "sig-1");
        service.addPurchase("inapp", second, "sig-2");
        // The pending one-time purchase and the subscription are expected to be left out.
        service.addPurchase("inapp", purchase("coins_100", "token-p", 4, false), "sig-p");
        service.addPurchase("subs", purchase("vip_monthly", "token-3", 0, false), "sig-3");
        billing.UnityCheckRemedyRecharge("Shop", "OnRemedy");
        List<String[]> got = messages(2);
        assertEquals(2, got.size());
        // The two purchased ones are expected in the order the service returns them, which is the
        // order they were added.
        assertArrayEquals(new String[] {"Shop", "OnRemedy", paid(first, "sig-1")}, got.get(0));
        assertArrayEquals(new String[] {"Shop", "OnRemedy", paid(second, "sig-2")}, got.get(1));
    }

    @Test
    public void checkSubscriptionSendsEverySubscriptionPurchase() throws Exception {
        String active = purchase("vip_monthly", "token-1", 0, true);
        String pending = purchase("vip_monthly", "token-2", 4, false);
        service.addPurchase("subs", active, "sig-1");
        // Unlike the recharge check, pending subscriptions are reported as well.
        service.addPurchase("subs", pending, "sig-2");
        // The one-time purchase is expected to be left out of the subscription check.
        service.addPurchase("inapp", purchase("coins_100", "token-3", 0, false), "sig-3");
        billing.UnityCheckSubscription("Shop", "OnSubscription");
        List<String[]> got = messages(2);
        assertEquals(2, got.size());
        assertArrayEquals(new String[] {"Shop", "OnSubscription", paid(active, "sig-1")}, got.get(0));
        assertArrayEquals(new String[] {"Shop", "OnSubscription", paid(pending, "sig-2")}, got.get(1));
    }

    @Test
    public void consumePurchaseConsumesOneTimeAndAcknowledgesSubscription() throws Exception {
        service.addPurchase("inapp", purchase("coins_100", "token-1", 0, false), "sig-1");
        service.addPurchase("inapp", purchase("gems_10", "token-2", 0, false), "sig-2");
        // Only coins_100's token is expected back, and gems_10's purchase stays owned.
        billing.UnityConsumePurchase("coins_100", "Shop", "OnConsume");
        List<String[]> got = messages(1);
        assertEquals(1, got.size());
        assertArrayEquals(new String[] {"Shop", "OnConsume", "token-1"}, got.get(0));

        UnityPlayer.messages.clear();
        service.addPurchase("subs", purchase("vip_monthly", "token-3", 0, false), "sig-3");
        // One subscription is unacknowledged and one is already acknowledged; for subscriptions
        // the reply is expected to be an empty message instead of a token.
        service.addPurchase("subs", purchase("vip_monthly", "token-4", 0, true), "sig-4");
        billing.UnityConsumePurchase("vip_monthly", "Shop", "OnConsume");
        got = messages(1);
        assertEquals(1, got.size());
        assertArrayEquals(new String[] {"Shop", "OnConsume", ""}, got.get(0));

        // The consumed purchase is gone; the other product's purchase stays owned.
        UnityPlayer.messages.clear();
        billing.UnityCheckRemedyRecharge("Shop", "OnRemedy");
        // Only gems_10's purchase should remain, so exactly one message is expected.
        got = messages(1);
        assertEquals(1, got.size());
        assertFalse(got.get(0)[2].contains("token-1"));
    }
}
