// Stand-in for the Play Billing client: answers from PlayStore's catalogue and owned purchases, on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mConnected;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        mConnected = true;
        // Setup here always succeeds and onBillingServiceDisconnected is never called. With the
        // real client, setup can fail or drop.
        mHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        mConnected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult result = new BillingResult(mConnected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        List<ProductDetails> found = mConnected ? PlayStore.find(params.mProducts) : Collections.emptyList();
        mHandler.post(() -> listener.onProductDetailsResponse(result, new QueryProductDetailsResult(found)));
    }

    /** Shows the purchase of an offer the product has; the outcome reaches the listener: paid only when a test paid it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mConnected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        BillingFlowParams.ProductDetailsParams wanted = params.mProductDetailsParamsList.get(0);
        if (!wanted.mProductDetails.hasOffer(wanted.mOfferToken)) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        // No purchase screen is shown, and PlayStore decides the outcome. Play Billing asks the
        // user instead.
        Purchase purchase = PlayStore.buy(wanted.mProductDetails);
        mHandler.post(() -> {
            if (purchase == null) {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(purchase));
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = !mConnected ? BillingResponseCode.SERVICE_DISCONNECTED
                : PlayStore.consume(params.mPurchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mHandler.post(() -> listener.onConsumeResponse(new BillingResult(code), params.mPurchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = !mConnected ? BillingResponseCode.SERVICE_DISCONNECTED
                : PlayStore.acknowledge(params.mPurchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = new BillingResult(mConnected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        List<Purchase> owned = mConnected ? PlayStore.owned(params.mProductType) : Collections.emptyList();
        mHandler.post(() -> listener.onQueryPurchasesResponse(result, owned));
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /** Purchases here are paid at once or cancelled, never pending. */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /** The connection here never drops. */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            // Neither a missing listener nor a missing enablePendingPurchases call is checked
            // here. Play Billing's build throws for each.
            return new BillingClient(mListener);
        }
    }
}
