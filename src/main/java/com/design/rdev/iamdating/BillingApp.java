/*
 * Wraps an in-app billing processor tied to one subscription product and reports whether that
 * subscription is active. The constructor builds and initializes the processor with the given
 * context. It then reads the purchase details for the product once into trans_details.
 * isSubscribed asks for the subscription details afresh on each call. The billing callbacks are
 * implemented but empty, so purchase, restore and error events change no state here.
 */
package com.design.rdev.iamdating;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

class BillingApp extends Application implements BillingProcessor.IBillingHandler{

    Context context;

    // PRODUCT AND SUBSCRIPTION IDENTIFIERS */
    private final static String subscribe_product_id = "7sskalsd.auhf_jdajisdnaksjd";

    // RSA PUBLIC KEY */
    private final static String LICENCE_KEY = "YOUR_LICENCE_KEY";

    // MERCHANT ID */
    private final static String MERCHANT_ID = "YOUR_MERCHANT_ID";

    // YOUR IN-APP BILLING OBJECT TO CALL METHODS */
    private BillingProcessor bp;


    //INSTANCE VARIABLES */
    public TransactionDetails trans_details;

    // CONSTRUCTOR
    public BillingApp(Context appContext){
        context = appContext;
        bp = new BillingProcessor(context, LICENCE_KEY, MERCHANT_ID, this);
        bp.initialize();
        trans_details = bp.getPurchaseTransactionDetails(subscribe_product_id);
    }

    /**
     * Returns true only when subscription details exist and their purchase data is auto-renewing;
     * details that exist but are not auto-renewing count as not subscribed.
     */
    public boolean isSubscribed(){
        TransactionDetails details = bp.getSubscriptionTransactionDetails(subscribe_product_id);
        // NO DETAILS MEANS NO SUBSCRIPTION
        return details != null && details.purchaseInfo.purchaseData.autoRenewing;
    }


    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }
}
