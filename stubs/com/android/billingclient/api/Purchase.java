// Stand-in for the Play Billing purchase: a paid purchase of one product, as PlayStore records it.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    final String mProductType;
    private final String mPurchaseToken;
    private final String mOrderId;
    private final String mProductId;
    private final long mPurchaseTime;
    private final boolean mAcknowledged;

    Purchase(String productType, String purchaseToken, String orderId, String productId, long purchaseTime,
             boolean acknowledged) {
        mProductType = productType;
        mPurchaseToken = purchaseToken;
        mOrderId = orderId;
        mProductId = productId;
        mPurchaseTime = purchaseTime;
        mAcknowledged = acknowledged;
    }

    /** This purchase, acknowledged. */
    Purchase acknowledged() {
        return new Purchase(mProductType, mPurchaseToken, mOrderId, mProductId, mPurchaseTime, true);
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public List<String> getProducts() {
        return List.of(mProductId);
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    /**
     * This stub always reports PURCHASED, whereas the library also reports PENDING for a purchase
     * that is awaiting payment.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }
}
