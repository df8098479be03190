/*
 * Connects a Unity game to the Play Billing Library. Each Unity-facing entry point clears the
 * shared request state, records which operation to run and where to send results, then makes sure
 * the billing client is connected before DoNext dispatches that operation. The operations can
 * query product details, launch a purchase, re-report owned in-app or subscription purchases, or
 * consume or acknowledge a purchase. Each one finishes asynchronously in a listener that sends a
 * string to Unity with UnityPlayer.UnitySendMessage. UnityInitial must run first to build the
 * client, and all state lives in mInstance, so a new request overwrites the ids and callbacks of
 * one still in flight.
 */
package com.landaRen.HSoDv2.Google;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBilling {
    /**
     * Only gates logDebug output; initial overwrites it with the value Unity passes.
     */
    public boolean _isDebug = false;
    private Activity _activity;
    private BillingClient billingClient;
    /**
     * Operation chosen by the latest Unity call, or None after ResetStatus. DoNext reads it to
     * dispatch, and productDetailsResponseListener reads it to decide between sending details to
     * Unity and launching a purchase.
     */
    private FuncType _currentFunc;
    private String _payUserId;
    private String _payProductId;
    private String _consumeProductId;
    /**
     * Read only while _currentFunc is RequestProductData; each id is queried once as an in-app
     * product and once as a subscription.
     */
    private String[] _productIdArray;
    /**
     * The pay callback pair is shared by UnityPay, UnityCheckRemedyRecharge and
     * UnityCheckSubscription, so every purchase report and payment failure goes to whichever of
     * them ran last.
     */
    private String _payCallbackClass;
    private String _payCallbackMethod;
    private String _requestProductDataCallbackClass;
    private String _requestProductDataCallbackMethod;
    private String _consumePurchaseCallbackClass;
    private String _consumePurchaseCallbackMethod;

    /**
     * Tags the pending request so asynchronous listeners know which flow they are part of; None
     * makes DoNext do nothing.
     */
    private enum FuncType {
        None,
        CheckRemedyRecharge,
        RequestProductData,
        PurchaseOneProduct,
        CheckSubscription,
        ConsumePurchase
    }

    /**
     * Every instance method delegates to this object, so calling an entry point on any
     * GoogleBilling instance changes the state of this one.
     */
    public static final GoogleBilling mInstance = new GoogleBilling();

    /**
     * Must be called before any other entry point; otherwise startConnection finds no client,
     * logs, and returns without a callback. A null activity throws here, because this method,
     * unlike the others, has no try block.
     */
    public void UnityInitial(Activity activity, boolean isDebug) {
        mInstance.initial(activity, isDebug);
    }

    /**
     * Requests details for every id as both in-app and subscription products. Each query that
     * returns a non-empty list sends a JSON array to the given callback, so Unity can receive up
     * to two messages for one call.
     */
    public void UnityRequestProductData(String[] productIdArray, String callbackClass, String callbackMethod) {
        mInstance.logDebug("UnityRequestProductData!");
        try {
            // Clearing first keeps ids and callbacks of an earlier request from leaking into this
            // one, because fields that this call does not set stay null.
            mInstance.ResetStatus();
            mInstance._currentFunc = FuncType.RequestProductData;
            mInstance._productIdArray = productIdArray;
            mInstance._requestProductDataCallbackClass = callbackClass;
            mInstance._requestProductDataCallbackMethod = callbackMethod;

            // Runs DoNext at once if the client is ready, or later from the connection listener.
            mInstance.startConnection();
        } catch (Exception e) {
            Log.e("GoogleBilling", e.toString());
        }
    }

    public void UnityPay(String productId, String userID, String callbackClass, String callbackMethod) {
        mInstance.logDebug("UnityPay!");
        try {
            mInstance.ResetStatus();
            mInstance._currentFunc = FuncType.PurchaseOneProduct;
            mInstance._payProductId = productId;
            mInstance._payUserId = userID;
            mInstance._payCallbackClass = callbackClass;
            mInstance._payCallbackMethod = callbackMethod;

            mInstance.startConnection();
        } catch (Exception e) {
            Log.e("GoogleBilling", e.toString());
        }
    }

    /**
     * Reports every owned in-app purchase that is in PURCHASED state to the pay callback, one
     * message per purchase.
     */
    public void UnityCheckRemedyRecharge(String callbackClass, String callbackMethod) {
        mInstance.logDebug("UnityCheckRemedyRecharge!");
        try {
            mInstance.ResetStatus();
            mInstance._currentFunc = FuncType.CheckRemedyRecharge;
            mInstance._payCallbackClass = callbackClass;
            mInstance._payCallbackMethod = callbackMethod;

            mInstance.startConnection();
        } catch (Exception e) {
            Log.e("GoogleBilling", e.toString());
        }
    }

    /**
     * Sends every owned subscription purchase to the pay callback; nothing is sent when the device
     * does not support subscriptions.
     */
    public void UnityCheckSubscription(String callbackClass, String callbackMethod) {
        mInstance.logDebug("UnityCheckSubscription!");
        try {
            mInstance.ResetStatus();
            mInstance._currentFunc = FuncType.CheckSubscription;
            mInstance._payCallbackClass = callbackClass;
            mInstance._payCallbackMethod = callbackMethod;

            mInstance.startConnection();
        } catch (Exception e) {
            Log.e("GoogleBilling", e.toString());
        }
    }

    /**
     * Consumes matching in-app purchases and acknowledges matching unacknowledged subscriptions.
     * Each success sends to the consume callback: the purchase token for a consume, or an empty
     * string for an acknowledgement.
     */
    public void UnityConsumePurchase(String consumeProductId, String callbackClass, String callbackMethod) {
        mInstance.logDebug("UnityConsumePurchase!");
        try {
            mInstance.ResetStatus();
            mInstance._currentFunc = FuncType.ConsumePurchase;
            mInstance._consumeProductId = consumeProductId;
            mInstance._consumePurchaseCallbackClass = callbackClass;
            mInstance._consumePurchaseCallbackMethod = callbackMethod;

            mInstance.startConnection();
        } catch (Exception e) {
            Log.e("GoogleBilling", e.toString());
        }
    }

    // Purchase flow start.
    private void initial(Activity activity, boolean isDebug) {
        // Unlike the entry points, this throws to the caller instead of logging.
        if (null == activity) {
            throw new InvalidParameterException("Fail to init GoogleBilling due to null activity");
        }
        _activity = activity;
        _isDebug = isDebug;
        // purchasesUpdatedListener receives the outcome of launchBillingFlow. Pending purchases
        // are enabled for one-time products, so purchases may arrive in PENDING state and are
        // filtered later by handlePurchase.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        if (billingClient == null) {
            logDebug("initial error: billingClient is null");
        }
        // Connects eagerly and only logs the result; each later request checks isReady again in
        // startConnection, so a failed setup here is retried then.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    logDebug("The BillingClient connect success");
                } else {
                    logDebug("onBillingSetupFinished error, billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("The BillingClient disconnected (auto-reconnect enabled)");
            }
        });
        logDebug("initial!");
    }

    /**
     * Guarantees a ready client before DoNext. On a setup error or disconnect, the error is logged
     * and Unity receives no callback for the pending request.
     */
    private void startConnection() {
        logDebug("startConnection, _currentFunc = " + _currentFunc);
        if (null == billingClient) {
            logDebug("startConnection error: billingClient is null, please call UnityInitial() first");
            return;
        }
        // In the ready case, DoNext runs synchronously on the calling thread, before the entry
        // point returns.
        if (billingClient.isReady()) {
            DoNext();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // A ready check after an OK result; if it fails, the request ends with only a
                    // log line.
                    if (!billingClient.isReady()) {
                        logDebug("billingClient.isReady() = false");
                        return;
                    }
                    DoNext();
                } else {
                    logDebug("onBillingSetupFinished error, billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
                    logDebug("onBillingSetupFinished error, billingResult.getResponseCode() = " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("The BillingClient connect fail");
            }
        });
    }

    /**
     * Runs the flow tagged in _currentFunc; with None, such as after a failed entry point reset,
     * nothing happens.
     */
    private void DoNext() {
        if (_currentFunc == FuncType.RequestProductData) {
            // Both queries report to productDetailsResponseListener, so its handler runs once for
            // each product type queried.
            requestProductData();
            requestSubsData();
        } else if (_currentFunc == FuncType.PurchaseOneProduct) {
            checkPurchaseOneProduct();
        } else if (_currentFunc == FuncType.CheckSubscription) {
            checkSubscription();
        } else if (_currentFunc == FuncType.CheckRemedyRecharge) {
            checkRemedyRecharge();
        } else if (_currentFunc == FuncType.ConsumePurchase) {
            consumePurchase();
        }
    }

    /**
     * Looks for an owned in-app purchase before buying, because an unconsumed purchase is still
     * owned and returned by this query.
     */
    private void checkPurchaseOneProduct() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    boolean hasInProgressCall = false;
                    // Only the first PURCHASED entry is reported, whatever its product id; with
                    // [PENDING X, PURCHASED A, PURCHASED B], only A is sent and no flow is
                    // launched.
                    for (Purchase purchase : purchases) {
                        logDebug("PurchaseOneProduct check purchase = " + purchase);
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            hasInProgressCall = true;
                            logDebug("In-app Purchase go through " + purchase);
                            PaymentCallbackToUnity(purchase);
                            break;
                        }
                    }
                    // Only when nothing is PURCHASED are details fetched; the listener then
                    // launches the flow for _payProductId.
                    if (!hasInProgressCall) {
                        requestProductData();
                        requestSubsData();
                    }
                }
                else {
                    // On a query error, no details are requested, so neither a purchase screen nor
                    // a Unity message follows.
                    logDebug("checkPurchaseOneProduct onQueryPurchasesResponse error, billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Builds in-app query entries from _currentFunc: all of _productIdArray for
     * RequestProductData, or only _payProductId for PurchaseOneProduct.
     */
    private void requestProductData() {
        logDebug("requestProductData");
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        if (_currentFunc == FuncType.RequestProductData) {
            for (String productId : _productIdArray) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                );
            }
        } else if (_currentFunc == FuncType.PurchaseOneProduct) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(_payProductId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Mirrors requestProductData for subscription products. It is skipped when the device lacks
     * subscription support, so only the in-app query runs.
     */
    private void requestSubsData() {
        logDebug("requestSubsData");
        if (!isSupportSubs()) {
            logDebug("requestSubsData isSupportSubs = false");
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        if (_currentFunc == FuncType.RequestProductData) {
            for (String productId : _productIdArray) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                );
            }
        } else if (_currentFunc == FuncType.PurchaseOneProduct) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(_payProductId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Unlike checkRemedyRecharge, purchases are not filtered by state, so PENDING subscriptions
     * are reported too.
     */
    private void checkSubscription() {
        if (!isSupportSubs()) {
            logDebug("CheckSubscription isSupportSubs = false");
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        logDebug("Subs Purchase go through " + purchase);
                        PaymentCallbackToUnity(purchase);
                    }
                } else {
                    logDebug("checkSubscription onQueryPurchasesResponse error, billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
                }
            }
        });
    }

    // 查询可发放补充充值的订单
    private void checkRemedyRecharge() {
        // The loop has no break, so each PURCHASED in-app purchase produces its own
        // UnitySendMessage to the pay callback.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        logDebug("checkRemedyRecharge check purchase = " + purchase);
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            logDebug("In-app Purchase go through " + purchase);
                            PaymentCallbackToUnity(purchase);
                        }
                    }
                }
                else {
                    logDebug("checkRemedyRecharge onQueryPurchasesResponse error, billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Starts two independent asynchronous queries, in-app then subscriptions. Their responses, and
     * any consume or acknowledge results, may arrive in either order.
     */
    private void consumePurchase() {
        logDebug("consumePurchase consumeProductId = " +  _consumeProductId);
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        logDebug("consumePurchase check INAPP = " + purchase.getOriginalJson());
                        // getProducts lists every product in the purchase, so a multi-product
                        // purchase matches if any of its products equals _consumeProductId.
                        if (purchase.getProducts().contains(_consumeProductId)) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // In-app purchases are consumed, which lets the same product be
                                // bought again.
                                consumeAsync(purchase);
                            }
                        }
                    }
                }
                else {
                    logDebug("onQueryPurchasesResponse error, billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
                }
            }
        });

        // Subscriptions are acknowledged instead of consumed, and only when they are not yet
        // acknowledged.
        QueryPurchasesParams subscriptionsParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(subscriptionsParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        logDebug("consumePurchase check SUBS = " + purchase.getOriginalJson());
                        if (purchase.getProducts().contains(_consumeProductId)) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                if (!purchase.isAcknowledged()) {
                                    acknowledgePurchase(purchase);
                                }
                            }
                        }
                    }
                }
                else {
                    logDebug("onQueryPurchasesResponse Subs error, billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
                }
            }
        });
    }
    // Purchase flow end.


    // Listener start.
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Receives the result of each launchBillingFlow purchase. Successes go through
        // handlePurchase; cancellations and errors go to the pay callback as failure strings.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            logDebug("onPurchasesUpdated, billingResult = " + billingResult.getDebugMessage());
            logDebug("onPurchasesUpdated, getResponseCode = " + billingResult.getResponseCode());
            // An OK result with a null list falls to the last branch, sending
            // "error=ERROR_0&code=0".
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    logDebug("purchasesUpdatedListener purchase = " + purchase);
                    handlePurchase(purchase);
                }
            }
            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                logDebug("User canceled the purchase");
                // Produces "error=USER_CANCELED&code=1", using the library's USER_CANCELED value.
                PaymentFailCallbackToUnity("USER_CANCELED", billingResult.getResponseCode());
            }
            else {
                logDebug("Purchase error, responseCode = " + billingResult.getResponseCode());
                // For example, ITEM_ALREADY_OWNED (7) produces "error=ERROR_7&code=7".
                PaymentFailCallbackToUnity("ERROR_" + billingResult.getResponseCode(), billingResult.getResponseCode());
            }
        }
    };

    /**
     * Shared by the in-app and subscription detail queries, so one request can trigger this
     * handler twice, once per product type.
     */
    private final ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
            // The list is read before the response code is checked; on a non-OK code it is unused
            // and Unity gets no message.
            List<ProductDetails> products = productDetailsResult.getProductDetailsList();
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                logDebug("onProductDetailsResponse billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
                return ;
            }

            // _currentFunc is read when the response arrives, so a newer Unity call made in
            // between decides how this response is handled.
            if (_currentFunc == FuncType.RequestProductData) {
                try {
                    mInstance.RequestProductDataCallbackToUnity(products);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (_currentFunc == FuncType.PurchaseOneProduct) {
                // Stops at the first product whose id equals _payProductId, so each response
                // launches at most one purchase flow.
                for (ProductDetails productDetails : products) {
                    logDebug("launchBillingFlow productDetails : " + productDetails);
                    String productId = productDetails.getProductId();
                    if (productId.equals(_payProductId)) {
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails);
                        // A subscription purchase needs an offer token; the first offer returned
                        // is always used.
                        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                            if (offerDetails != null && !offerDetails.isEmpty()) {
                                productDetailsParamsBuilder.setOfferToken(offerDetails.get(0).getOfferToken());
                            }
                        }
                        productDetailsParamsList.add(productDetailsParamsBuilder.build());
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(getDeveloperPayload())
                                .build();
                        // 根据查询到的商品详细信息构造购买参数，并拉起购买UI
                        BillingResult result = billingClient.launchBillingFlow(_activity, billingFlowParams);
                        logDebug("launchBillingFlow _payProductId : " + _payProductId);
                        // A refused launch is only logged; Unity gets no failure message from this
                        // path.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            logDebug("launchBillingFlow result.getResponseCode() = " + result.getResponseCode());
                            logDebug("launchBillingFlow result.getDebugMessage() = " + result.getDebugMessage());
                        }
                        break;
                    }
                }
            }
        }
    };
    // Listener end.


    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases reach Unity; purchases in any other state, such as PENDING,
        // produce no message from this listener.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            PaymentCallbackToUnity(purchase);
        }
    }

    /**
     * Consumes one purchase by token. On success, the consume callback receives the token that the
     * library echoes back; a failure is only logged.
     */
    private void consumeAsync(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    logDebug("consumeAsync success, purchaseToken = " + purchaseToken);
                    ConsumePurchaseCallbackToUnity(purchaseToken);
                } else {
                    logDebug("consumeAsync fail, billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
        logDebug("consumeAsync " + purchase.getOriginalJson());
    }

    // This is for Subscription
    private void acknowledgePurchase(Purchase purchase) {
        // Checked again here because acknowledgement is reached only for subscription purchases.
        if (!isSupportSubs()) {
            logDebug("acknowledgePurchase isSupportSubs = false");
            return;
        }

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    logDebug("acknowledgePurchase success");
                    // An empty string goes to the consume callback; unlike consumeAsync, no token
                    // is passed to Unity.
                    ConsumePurchaseCallbackToUnity("");
                } else {
                    logDebug("acknowledgePurchase fail, billingResult.getResponseCode() = " + billingResult.getResponseCode());
                    logDebug("acknowledgePurchase fail, billingResult.getDebugMessage() = " + billingResult.getDebugMessage());
                }
            }
        };
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        logDebug("acknowledgePurchase " + purchase.getOriginalJson());
    }

    /**
     * Clears per-request fields only; _isDebug, _activity and billingClient keep their values
     * across requests.
     */
    private void ResetStatus() {
        _currentFunc = FuncType.None;
        _productIdArray = null;
        _payProductId = null;
        _payUserId = null;
        _consumeProductId = null;
        _requestProductDataCallbackMethod = null;
        _payCallbackMethod = null;
        _consumePurchaseCallbackMethod = null;
        _requestProductDataCallbackClass = null;
        _payCallbackClass = null;
        _consumePurchaseCallbackClass = null;
    }

    /**
     * Sends "data=<HTMLEncode of the purchase JSON>&sign=<signature>" to the pay callback pair. It
     * is public, so callers outside the flows must have set those callbacks first.
     */
    public void PaymentCallbackToUnity(final Purchase purchase) {
        String callbackString = String.format("data=%s&sign=%s", Utilities.HTMLEncode(purchase.getOriginalJson()), purchase.getSignature());
        if (null == callbackString || callbackString.isEmpty()) {
            return;
        }

        logDebug(String.format("Callback to Unity3d: %s.%s(%s)", _payCallbackClass, _payCallbackMethod, callbackString));
        UnityPlayer.UnitySendMessage(_payCallbackClass, _payCallbackMethod, callbackString);
    }

    /**
     * Builds "error=<error>&code=<responseCode>". The message is dropped when no pay callback is
     * set, for example after UnityConsumePurchase or UnityRequestProductData reset the pay fields.
     */
    private void PaymentFailCallbackToUnity(String error, int responseCode) {
        logDebug("PaymentFailCallbackToUnity");
        String callbackString = String.format("error=%s&code=%d", error, responseCode);
        if (null == _payCallbackMethod || null == _payCallbackClass) {
            return;
        }
        logDebug(String.format("PaymentFail Callback to Unity3d: %s.%s(%s)", _payCallbackClass, _payCallbackMethod, callbackString));
        UnityPlayer.UnitySendMessage(_payCallbackClass, _payCallbackMethod, callbackString);
    }

    /**
     * Returns without a message on an empty list. Each product becomes a JSON object that is put
     * into the array as a string, so Unity receives an array of strings such as
     * ["{\"productId\":\"a\",...}"], not nested objects.
     */
    private void RequestProductDataCallbackToUnity(final List<ProductDetails> productList) throws JSONException {
        if (productList.size() <= 0) {
            return;
        }
        JSONArray jsonList = new JSONArray();
        for (ProductDetails productDetails : productList) {
            JSONObject jsonProduct = new JSONObject();
            jsonProduct.put("productId", productDetails.getProductId());
            jsonProduct.put("type", productDetails.getProductType());
            jsonProduct.put("title", productDetails.getTitle());
            jsonProduct.put("name", productDetails.getName());
            jsonProduct.put("description", productDetails.getDescription());

            // 一次性购买的商品信息
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            // Present for in-app products; for example, a 1.99 price gives price_amount_micros
            // 1990000.
            if (oneTimePurchaseOfferDetails != null) {
                jsonProduct.put("price", oneTimePurchaseOfferDetails.getFormattedPrice());
                jsonProduct.put("price_amount_micros", oneTimePurchaseOfferDetails.getPriceAmountMicros());
                jsonProduct.put("price_currency_code", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
            }

            // 订阅信息
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            // For a subscription, these keys come from the first offer. If one-time details also
            // existed, this block would overwrite them.
            if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                // 取第一个报价
                ProductDetails.SubscriptionOfferDetails firstOffer = subscriptionOfferDetails.get(0);
                // For phases [free trial at 0 micros, then 4990000 micros], the last phase is
                // chosen, so Unity sees the recurring 4990000 price and not the trial.
                List<ProductDetails.PricingPhase> pricingPhases = firstOffer.getPricingPhases().getPricingPhaseList();
                if (!pricingPhases.isEmpty()) {
                    // 使用最后一个价格阶段
                    ProductDetails.PricingPhase finalPricingPhase = pricingPhases.get(pricingPhases.size() - 1);
                    jsonProduct.put("price", finalPricingPhase.getFormattedPrice());
                    jsonProduct.put("price_amount_micros", finalPricingPhase.getPriceAmountMicros());
                    jsonProduct.put("price_currency_code", finalPricingPhase.getPriceCurrencyCode());
                }
            }

            jsonList.put(jsonProduct.toString());
        }
        logDebug("RequestProductDataCallbackToUnity to Unity3d completed. productList=" + jsonList.toString());
        UnityPlayer.UnitySendMessage(_requestProductDataCallbackClass, _requestProductDataCallbackMethod, jsonList.toString());
    }

    /**
     * Used by both consume and acknowledge successes, with a token or an empty string.
     */
    private void ConsumePurchaseCallbackToUnity(final String purchaseToken) {
        logDebug("ConsumePurchaseCallbackToUnity to Unity3d completed. purchaseToken = " + purchaseToken);
        UnityPlayer.UnitySendMessage(_consumePurchaseCallbackClass, _consumePurchaseCallbackMethod, purchaseToken);
    }

    /**
     * Returns the user id, used as the obfuscated account id of the purchase.
     */
    private String getDeveloperPayload() {
        // Null unless UnityPay set a user id for the current request.
        return _payUserId;
    }

    /**
     * Asks the client on every call, so it requires a built client; the result may differ between
     * calls as the connection changes.
     */
    private boolean isSupportSubs() {
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Prints only when debug is on; errors reported through this method are invisible in release
     * runs.
     */
    private void logDebug(String log) {
        if (_isDebug) {
            Log.d("MiHoYoGoogleBilling", log);
        }
    }
}
