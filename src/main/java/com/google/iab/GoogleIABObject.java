/*
 * Wraps one IabHelper bound to an activity and public key: the constructor builds the helper and
 * starts its setup, reporting through the given listener. Purchase, consume, inventory and
 * result-handling calls then delegate to that helper. onDestroy disposes it and clears the
 * reference, so the delegating methods must only be called before that.
 */
package com.google.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;

public class GoogleIABObject {

    /**
     * Public, but within this class only set by the constructor path and cleared by onDestroy.
     */
    public IabHelper mHelper;

    // request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Activity that launchPurchaseFlow passes to the helper to host the purchase screen.
     */
    Activity mActivity;

    private ILogger mLogger;

    private void setHelper(IabHelper helper) {
        this.mHelper = helper;
    }

    public IabHelper getHelper() {
        return mHelper;
    }

    public GoogleIABObject(boolean consoleDebug, Activity activity, String base64EncodedPublicKey, ILogger logger, IabHelper.OnIabSetupFinishedListener listener) {
        this.mActivity = activity;
        this.mLogger = logger;

        initIabHelper(consoleDebug, activity, base64EncodedPublicKey, listener);
    }

    /**
     * Checks for null first, so a second call does nothing.
     */
    public void onDestroy() {
        if (getHelper() != null) {
            getHelper().dispose();
        }
        this.mHelper = null;
    }

    private void initIabHelper(boolean consoleDebug, Context context, String base64EncodedPublicKey, IabHelper.OnIabSetupFinishedListener listener) {
        setHelper(new IabHelper(context, base64EncodedPublicKey));
        getHelper().startSetup(listener);
        // Debug logging is switched on only after startSetup has been called.
        getHelper().enableDebugLogging(consoleDebug);
    }

    private void log(String message) {
        // Messages are dropped silently when no logger was given.
        if (mLogger == null) return;

        mLogger.log(message);
    }

    public void launchPurchaseFlow(String sku, IabHelper.OnIabPurchaseFinishedListener callback, String extraData) {
        getHelper().launchPurchaseFlow(mActivity, sku, RC_REQUEST, callback, extraData);
    }

    public Boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return getHelper().handleActivityResult(requestCode, resultCode, data);
    }

    public void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener mConsumeFinishedListener) {
        getHelper().consumeAsync(purchase, mConsumeFinishedListener);
    }

    public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener mGotInventoryListener) {
        // The false argument asks the helper not to query SKU details, only owned purchases.
        getHelper().queryInventoryAsync(false, mGotInventoryListener);
    }

}
