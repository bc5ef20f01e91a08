/*
 * Bridges a TypeScript game layer to Google Sign-In, through the Credential Manager, and to Google
 * Play Billing, through one static BillingClient. Every asynchronous outcome is a JSON string
 * passed with a stored callback name to TSJHelper.callbackTS. Each operation keeps its pending
 * name in its own static field: it is set on entry and usually cleared once a reply is sent, so a
 * second call of the same operation replaces the name, and results go to whichever name is stored
 * when they arrive. init must run before anything else, initBilling must succeed before
 * queryProducts or purchase, and purchase only accepts ids cached by the latest successful
 * queryProducts. Purchase outcomes do not come back from purchase itself but through the shared
 * purchases-updated listener that initBilling attaches to the client.
 */
package com.cocos.game.sdk;

import android.app.Activity;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cocos.game.tools.TSJHelper;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google SDK wrapper for Android.
 *
 * Provides Google Sign-In via the Credential Manager API
 * and Google Play Billing via BillingClient.
 *
 * All async callbacks use TSJHelper.callbackTS() to call TypeScript callbacks.
 */
public class GoogleSDKWrapper {
    private static final String TAG = "GoogleSDKWrapper";

    // Google OAuth Web Client ID (used for Google Sign-In)
    private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    // Pending TypeScript callback names
    private static String mSignInCallback;
    /**
     * Separate from mSignInCallback so an interactive and a silent request can be pending
     * together; each CredentialManagerCallbackImpl picks its field by its own silent flag.
     */
    private static String mSilentSignInCallback;
    private static String mRevokeCallback;
    private static String mBillingInitCallback;
    /**
     * Read when the product query completes, not captured at call time, so a later queryProducts
     * call redirects an earlier call's result to the newer name.
     */
    private static String mProductsCallback;
    private static String mPurchaseCallback;
    private static String mConsumeCallback;
    private static String mAcknowledgeCallback;
    private static String mPurchasesCallback;

    // State
    private static Activity mActivity;
    /**
     * Null until the first initBilling builds it on the UI thread, and replaced by each later
     * initBilling.
     */
    private static BillingClient mBillingClient;
    /**
     * Set true only when a Google ID token credential is accepted; signOut and a successful
     * revokeAccess reset it. Nothing restores it when the process starts, so it reflects only
     * sign-ins seen since then.
     */
    private static boolean mIsSignedIn = false;
    /**
     * Mirrors the last setup result and drops to false on disconnect. queryProducts and purchase
     * refuse to run while it is false, but consume, acknowledge and queryPurchases only check that
     * a client exists.
     */
    private static boolean mIsBillingReady = false;
    // One background thread delivers every credential result, rather than a new thread per call
    private static final Executor mCredentialExecutor = Executors.newSingleThreadExecutor();

    // Product details cache
    private static final Map<String, ProductDetails> mProductDetailsCache = new HashMap<>();

    // Purchase update listener
    private static final PurchasesUpdatedListener mPurchasesUpdatedListener = (billingResult, purchases) -> {
        // Runs for every purchase update the client reports, whether or not purchase is waiting.
        // Each branch answers mPurchaseCallback at most once and then clears it, so updates
        // arriving while it is null are only logged.
        Log.i(TAG, "onPurchasesUpdated: responseCode=" + billingResult.getResponseCode());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only the first PURCHASED entry is reported; the return skips the pending reply
                // below, so later entries in the same list are not sent.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("success", true);
                        result.put("purchaseToken", purchase.getPurchaseToken());
                        // A null order id makes put drop the orderId key from this JSON instead of
                        // storing an empty string.
                        result.put("orderId", purchase.getOrderId());
                        // Only the first product id is reported, even for a purchase that lists
                        // several products.
                        result.put("productId", purchase.getProducts().get(0));
                        result.put("purchaseTime", purchase.getPurchaseTime());
                        result.put("isAcknowledged", purchase.isAcknowledged());
                    } catch (JSONException ignored) {}

                    if (mPurchaseCallback != null) {
                        TSJHelper.callbackTS(result.toString(), mPurchaseCallback);
                        mPurchaseCallback = null;
                    }
                    return;
                }
            }

            // No purchase in the PURCHASED state: treat as pending
            JSONObject result = new JSONObject();
            try {
                // Reached by an OK code whose list holds no PURCHASED entry, including an empty
                // list, so success is false even though the flow itself did not fail.
                result.put("success", false);
                result.put("error", "Purchase is pending");
            } catch (JSONException ignored) {}
            if (mPurchaseCallback != null) {
                TSJHelper.callbackTS(result.toString(), mPurchaseCallback);
                mPurchaseCallback = null;
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            JSONObject result = new JSONObject();
            try {
                result.put("success", false);
                result.put("error", "User cancelled");
            } catch (JSONException ignored) {}
            if (mPurchaseCallback != null) {
                TSJHelper.callbackTS(result.toString(), mPurchaseCallback);
                mPurchaseCallback = null;
            }
        } else {
            JSONObject result = new JSONObject();
            try {
                result.put("success", false);
                // Any other code is sent as its number; for example ITEM_ALREADY_OWNED gives
                // "Purchase failed: 7".
                result.put("error", "Purchase failed: " + billingResult.getResponseCode());
            } catch (JSONException ignored) {}
            if (mPurchaseCallback != null) {
                TSJHelper.callbackTS(result.toString(), mPurchaseCallback);
                mPurchaseCallback = null;
            }
        }
    };

    // ========================================================================
    // Initialization
    // ========================================================================

    /**
     * Initialize the Google SDK wrapper.
     * @param activity The game activity.
     */
    public static void init(Activity activity) {
        // Must run before every other method: the stored activity is used for runOnUiThread,
        // CredentialManager.create, the BillingClient builder and launchBillingFlow, and with it
        // still null those calls throw NullPointerException.
        mActivity = activity;
        Log.i(TAG, "GoogleSDKWrapper init");
    }

    // ========================================================================
    // Google Sign-In
    // ========================================================================

    /**
     * Start interactive Google Sign-In flow.
     * @param callback TypeScript callback name. Called with JSON: {success, idToken, user: {id, name, avatarUrl}}
     */
    public static void signIn(String callback) {
        // Stored before the switch to the UI thread so the callback object can find it by flow
        // when the result arrives.
        mSignInCallback = callback;
        // false makes the request offer every Google account on the device, with auto-select off,
        // so the user chooses in the Credential Manager UI.
        mActivity.runOnUiThread(() -> performSignIn(false));
    }

    /**
     * Attempt silent Google Sign-In (no UI shown).
     * @param callback TypeScript callback name. Called with JSON: {success, idToken, user: {id, name, avatarUrl}}
     */
    public static void silentSignIn(String callback) {
        mSilentSignInCallback = callback;
        // true limits the request to accounts already authorized for this app and lets the
        // Credential Manager pick one without a prompt; when no such account exists the outcome
        // arrives through onError.
        mActivity.runOnUiThread(() -> performSignIn(true));
    }

    /**
     * Builds a request with a single Google ID option and starts it asynchronously; the result
     * reaches CredentialManagerCallbackImpl on mCredentialExecutor, which picks the callback field
     * with the same silent flag.
     */
    private static void performSignIn(boolean silent) {
        try {
            CredentialManager credentialManager = CredentialManager.create(mActivity);

            // Both the authorized-accounts filter and auto-select follow silent, so the two entry
            // points differ only in these two settings and in their callback field.
            GetGoogleIdOption.Builder googleIdOptionBuilder = new GetGoogleIdOption.Builder()
                    .setServerClientId(WEB_CLIENT_ID)
                    .setFilterByAuthorizedAccounts(silent)
                    .setAutoSelectEnabled(silent);

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOptionBuilder.build())
                    .build();

            // Results are delivered on the shared credential thread, not the UI thread, so the
            // callback class and the TypeScript calls run in the background.
            credentialManager.getCredentialAsync(
                    mActivity,
                    request,
                    null,
                    mCredentialExecutor,
                    new CredentialManagerCallbackImpl(silent)
            );
        } catch (Exception e) {
            // Only exceptions thrown while building or starting the request land here; failures
            // reported later by the Credential Manager go to CredentialManagerCallbackImpl.onError
            // instead.
            Log.e(TAG, "performSignIn error", e);
            String callback = silent ? mSilentSignInCallback : mSignInCallback;
            if (null != callback) {
                JSONObject result = new JSONObject();
                try {
                    result.put("success", false);
                    // If the exception has no message, put with a null value leaves the error key
                    // out, so the reply is just success false.
                    result.put("error", e.getMessage());
                } catch (JSONException ignored) {}
                TSJHelper.callbackTS(result.toString(), callback);
            }
        }
    }

    /**
     * Sign out of Google. Only the local signed-in flag is cleared.
     */
    public static void signOut() {
        // No credential or account state is touched, so a later silent sign-in can still pick the
        // same account. revokeAccess clears that state.
        mIsSignedIn = false;
        Log.i(TAG, "signOut");
    }

    /**
     * Revoke Google access.
     * @param callback TypeScript callback name. Called with JSON: {success}
     */
    public static void revokeAccess(String callback) {
        mRevokeCallback = callback;
        Log.i(TAG, "revokeAccess");

        // Called on the caller's thread, unlike signIn, and its outcome is delivered on
        // mCredentialExecutor.
        CredentialManager.create(mActivity).clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                null,
                mCredentialExecutor,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                        // Cleared only on success, so a failed clear leaves isSignedIn as it was.
                        mIsSignedIn = false;
                        if (null != mRevokeCallback) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("success", true);
                            } catch (JSONException ignored) {}
                            TSJHelper.callbackTS(json.toString(), mRevokeCallback);
                        }
                        mRevokeCallback = null;
                    }

                    @Override
                    public void onError(ClearCredentialException e) {
                        Log.e(TAG, "revokeAccess error: " + e.getMessage());
                        // callbackError skips a null name, and the fallback text covers exceptions
                        // that carry no message.
                        callbackError(mRevokeCallback, e.getMessage() != null ? e.getMessage() : "Revoke failed");
                        mRevokeCallback = null;
                    }
                }
        );
    }

    /**
     * Check if a user is currently signed in.
     * @return true if signed in, false otherwise.
     */
    public static boolean isSignedIn() {
        return mIsSignedIn;
    }

    // ========================================================================
    // CredentialManager callback
    // ========================================================================

    private static class CredentialManagerCallbackImpl implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        /**
         * Fixed per request, so concurrent interactive and silent requests each answer and clear
         * their own callback field.
         */
        private final boolean mSilent;

        CredentialManagerCallbackImpl(boolean silent) {
            mSilent = silent;
        }

        /**
         * Accepts only a CustomCredential whose type is the Google ID token type; any other
         * credential, or an exception from createFrom or JSON building, is sent as an error to
         * this flow's callback.
         */
        @Override
        public void onResult(GetCredentialResponse result) {
            try {
                if (result.getCredential() instanceof CustomCredential) {
                    CustomCredential customCredential = (CustomCredential) result.getCredential();
                    if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(customCredential.getType())) {
                        GoogleIdTokenCredential googleIdTokenCredential =
                                GoogleIdTokenCredential.createFrom(customCredential.getData());

                        // Set only on this path; the error paths leave whatever value the flag
                        // already had.
                        mIsSignedIn = true;

                        JSONObject user = new JSONObject();
                        user.put("id", googleIdTokenCredential.getId());
                        // A missing display name or picture becomes an empty string, so the
                        // TypeScript side always gets the name and avatarUrl keys.
                        user.put("name", googleIdTokenCredential.getDisplayName() != null ? googleIdTokenCredential.getDisplayName() : "");
                        user.put("avatarUrl", googleIdTokenCredential.getProfilePictureUri() != null ? googleIdTokenCredential.getProfilePictureUri().toString() : "");

                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("success", true);
                        // idToken is the token string from the credential, sent to the callback as
                        // it is.
                        jsonResult.put("idToken", googleIdTokenCredential.getIdToken());
                        jsonResult.put("user", user);

                        String callback = mSilent ? mSilentSignInCallback : mSignInCallback;
                        if (null != callback) {
                            TSJHelper.callbackTS(jsonResult.toString(), callback);
                        }
                    } else {
                        String callback = mSilent ? mSilentSignInCallback : mSignInCallback;
                        callbackError(callback, "Unexpected credential type: " + customCredential.getType());
                    }
                } else {
                    String callback = mSilent ? mSilentSignInCallback : mSignInCallback;
                    callbackError(callback, "Unexpected credential type");
                }
            } catch (Exception e) {
                Log.e(TAG, "CredentialManagerCallback onResult error", e);
                String callback = mSilent ? mSilentSignInCallback : mSignInCallback;
                callbackError(callback, e.getMessage());
            }

            // Clear this flow's pending callback name only; the other flow may still be waiting
            if (mSilent) mSilentSignInCallback = null;
            else mSignInCallback = null;
        }

        @Override
        public void onError(GetCredentialException e) {
            // GetCredentialException covers both user cancellation and finding no matching
            // account; only its message text is passed on, with a fallback when there is none.
            Log.e(TAG, "CredentialManager error: " + e.getMessage());

            String callback = mSilent ? mSilentSignInCallback : mSignInCallback;
            callbackError(callback, e.getMessage() != null ? e.getMessage() : "Sign in failed");

            // Clear this flow's pending callback name only; the other flow may still be waiting
            if (mSilent) mSilentSignInCallback = null;
            else mSignInCallback = null;
        }
    }

    // ========================================================================
    // Google Play Billing
    // ========================================================================

    /**
     * Initialize Google Play Billing.
     * @param callback TypeScript callback name. Called with JSON: {ready: boolean, error?: string}
     */
    public static void initBilling(String callback) {
        // Answered from onBillingSetupFinished, not from this method.
        mBillingInitCallback = callback;

        // Between this point and the UI-thread block below, mBillingClient is null, so billing
        // calls made in that window report "Billing not initialized"; mIsBillingReady keeps its
        // old value until the new setup finishes.
        if (null != mBillingClient) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        // The client is built and connected on the UI thread; the calling thread returns before
        // setup finishes.
        mActivity.runOnUiThread(() -> {
            // Enables pending one-time purchases, which reach mPurchasesUpdatedListener in the
            // PENDING state and are reported there as pending.
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build();

            // All clients share the same static listener, so purchase updates are handled the same
            // way whichever initBilling built the current client. Auto reconnection is left to the
            // library, but only onBillingSetupFinished sets mIsBillingReady to true.
            mBillingClient = BillingClient.newBuilder(mActivity)
                    .setListener(mPurchasesUpdatedListener)
                    .enablePendingPurchases(pendingPurchasesParams)
                    .enableAutoServiceReconnection()
                    .build();

            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Any code other than OK leaves ready false; for example BILLING_UNAVAILABLE
                    // yields {ready:false, error:"Billing setup failed: 3"}.
                    boolean ready = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    mIsBillingReady = ready;
                    Log.i(TAG, "initBilling result: " + billingResult.getResponseCode());

                    JSONObject result = new JSONObject();
                    try {
                        result.put("ready", ready);
                        if (!ready) {
                            result.put("error", "Billing setup failed: " + billingResult.getResponseCode());
                        }
                    } catch (JSONException ignored) {}

                    // Cleared after delivery, so a repeated onBillingSetupFinished only updates
                    // mIsBillingReady and sends nothing.
                    if (null != mBillingInitCallback) {
                        TSJHelper.callbackTS(result.toString(), mBillingInitCallback);
                        mBillingInitCallback = null;
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only the flag changes and no callback is sent; the TypeScript side learns of
                    // it when the next queryProducts or purchase fails with "Billing not
                    // initialized".
                    mIsBillingReady = false;
                    Log.w(TAG, "Billing service disconnected");
                }
            });
        });
    }

    /**
     * Query product details from Google Play.
     * @param params JSON params: {productIds: ["product_1", ...], type: "inapp"|"subs"}
     * @param callback TypeScript callback name. Called with JSON: {products: [{productId, price, priceMicros, currencyCode, title, description, type, offerToken}]}
     */
    public static void queryProducts(String params, String callback) {
        // Set before the readiness check; the early error below uses the argument directly.
        mProductsCallback = callback;

        if (null == mBillingClient || !mIsBillingReady) {
            callbackError(callback, "Billing not initialized");
            return;
        }

        try {
            JSONObject paramsObj = new JSONObject(params);
            // getJSONArray throws when productIds is missing or not an array, which the catch
            // reports as "Invalid params: ...".
            JSONArray productIdsJson = paramsObj.getJSONArray("productIds");
            String type = paramsObj.optString("type", "inapp");
            // Any type other than "subs", including a missing one, queries in-app products; for
            // example {productIds:["gem_100"]} becomes one INAPP product entry.
            String billingType = "subs".equals(type) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (int i = 0; i < productIdsJson.length(); i++) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productIdsJson.getString(i))
                        .setProductType(billingType)
                        .build());
            }

            QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            // The listener reads mProductsCallback when it fires, so it answers whichever name the
            // latest queryProducts stored.
            mBillingClient.queryProductDetailsAsync(queryParams, (billingResult, queryResult) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The cache is replaced, not merged: after querying ["a"] and then ["b"],
                    // purchase of "a" fails with "Product not found". In-app and subscription
                    // products queried in two calls therefore leave only the second set
                    // purchasable.
                    mProductDetailsCache.clear();
                    for (ProductDetails details : queryResult.getProductDetailsList()) {
                        mProductDetailsCache.put(details.getProductId(), details);
                    }
                    // Ids that Google Play did not return are absent from the list and from the
                    // cache; callbackProducts clears mProductsCallback after replying.
                    callbackProducts(queryResult.getProductDetailsList(), null);
                } else {
                    callbackError(mProductsCallback, "Query products failed: " + billingResult.getResponseCode());
                }
            });
        } catch (JSONException e) {
            callbackError(callback, "Invalid params: " + e.getMessage());
        }
    }

    /**
     * Launch purchase flow for a product.
     * @param params JSON params: {productId: "product_1", obfuscatedAccountId?: "hash", offerToken?: "token"}
     * @param callback TypeScript callback name. Called with JSON: {success, purchaseToken?, orderId?, productId?, error?}
     */
    public static void purchase(String params, String callback) {
        // Kept until mPurchasesUpdatedListener or a launch failure answers it; the early error
        // returns below send to the argument and leave this field set.
        mPurchaseCallback = callback;

        if (null == mBillingClient || !mIsBillingReady) {
            callbackError(callback, "Billing not initialized");
            return;
        }

        try {
            JSONObject paramsObj = new JSONObject(params);
            // getString throws when productId is missing, which the catch reports as "Invalid
            // params: ...".
            String productId = paramsObj.getString("productId");
            String obfuscatedAccountId = paramsObj.optString("obfuscatedAccountId", "");
            String offerToken = paramsObj.optString("offerToken", null);

            // Get cached product details
            ProductDetails productDetails = mProductDetailsCache.get(productId);
            if (productDetails == null) {
                callbackError(callback, "Product not found: " + productId + " (call queryProducts first)");
                return;
            }

            // Without an offer token, fall back to the first subscription offer
            if (offerToken == null || offerToken.isEmpty()) {
                List<ProductDetails.SubscriptionOfferDetails> subOffers = productDetails.getSubscriptionOfferDetails();
                if (subOffers != null && !subOffers.isEmpty()) {
                    // The first listed subscription offer wins, so a caller wanting a particular
                    // base plan or trial must pass that offer's token, as returned by
                    // queryProducts.
                    offerToken = subOffers.get(0).getOfferToken();
                } else {
                    // Otherwise use the first one-time purchase offer
                    List<ProductDetails.OneTimePurchaseOfferDetails> oneTimeOffers = productDetails.getOneTimePurchaseOfferDetailsList();
                    if (oneTimeOffers != null && !oneTimeOffers.isEmpty()) {
                        // If neither list has entries, offerToken stays null and is passed to
                        // setOfferToken unchanged.
                        offerToken = oneTimeOffers.get(0).getOfferToken();
                    }
                }
            }

            // Exactly one product goes into each billing flow, paired with the offer token chosen
            // above.
            BillingFlowParams.ProductDetailsParams productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build();

            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(List.of(productDetailsParams));

            // An empty or missing account id is left off the flow parameters.
            if (!obfuscatedAccountId.isEmpty()) {
                billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId);
            }

            // launchBillingFlow is called on the UI thread with the stored activity; the builder
            // is captured by the lambda and built there.
            mActivity.runOnUiThread(() -> {
                BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParamsBuilder.build());
                // An OK return only means the purchase screen was launched; the real outcome
                // arrives later through mPurchasesUpdatedListener, which answers and clears
                // mPurchaseCallback.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "launchBillingFlow failed: " + billingResult.getResponseCode());
                    JSONObject result = new JSONObject();
                    try {
                        result.put("success", false);
                        result.put("error", "launchBillingFlow failed: " + billingResult.getResponseCode());
                    } catch (JSONException ignored) {}
                    if (null != mPurchaseCallback) {
                        TSJHelper.callbackTS(result.toString(), mPurchaseCallback);
                        mPurchaseCallback = null;
                    }
                }
            });
        } catch (JSONException e) {
            callbackError(callback, "Invalid params: " + e.getMessage());
        }
    }

    /**
     * Consume a purchase (for consumable/one-time products).
     * @param purchaseToken The purchase token from a previous purchase.
     * @param callback TypeScript callback name. Called with JSON: {success, error?}
     */
    public static void consumePurchase(String purchaseToken, String callback) {
        mConsumeCallback = callback;

        // Only the client's existence is checked, not mIsBillingReady, so a call made while
        // disconnected is still passed to the library and its response code decides success.
        if (null == mBillingClient) {
            callbackError(callback, "Billing not initialized");
            return;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        // Consuming also lets the same one-time product be bought again; the returned token is not
        // used, and the reply holds only success and, on failure, the code, such as "Consume
        // failed: 8" for ITEM_NOT_OWNED.
        mBillingClient.consumeAsync(consumeParams, (billingResult, token) -> {
            boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

            JSONObject result = new JSONObject();
            try {
                result.put("success", success);
                if (!success) {
                    result.put("error", "Consume failed: " + billingResult.getResponseCode());
                }
            } catch (JSONException ignored) {}

            if (null != mConsumeCallback) {
                TSJHelper.callbackTS(result.toString(), mConsumeCallback);
                mConsumeCallback = null;
            }
        });
    }

    /**
     * Acknowledge a purchase (for subscription or non-consumable products).
     * @param purchaseToken The purchase token from a previous purchase.
     * @param callback TypeScript callback name. Called with JSON: {success, error?}
     */
    public static void acknowledgePurchase(String purchaseToken, String callback) {
        mAcknowledgeCallback = callback;

        // Like consumePurchase, this checks only that a client exists, not mIsBillingReady.
        if (null == mBillingClient) {
            callbackError(callback, "Billing not initialized");
            return;
        }

        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        // Acknowledging confirms the purchase without making the product purchasable again; a
        // failure is reported as, for example, "Acknowledge failed: 8".
        mBillingClient.acknowledgePurchase(acknowledgeParams, billingResult -> {
            boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

            JSONObject result = new JSONObject();
            try {
                result.put("success", success);
                if (!success) {
                    result.put("error", "Acknowledge failed: " + billingResult.getResponseCode());
                }
            } catch (JSONException ignored) {}

            if (null != mAcknowledgeCallback) {
                TSJHelper.callbackTS(result.toString(), mAcknowledgeCallback);
                mAcknowledgeCallback = null;
            }
        });
    }

    /**
     * Query existing purchases.
     * @param type Product type: "inapp" or "subs".
     * @param callback TypeScript callback name. Called with JSON: {purchases: [{productId, purchaseToken, orderId, purchaseTime, isAcknowledged, purchaseState}]}
     */
    public static void queryPurchases(String type, String callback) {
        mPurchasesCallback = callback;

        if (null == mBillingClient) {
            callbackError(callback, "Billing not initialized");
            return;
        }

        // Same mapping as queryProducts: anything but "subs", including null, queries INAPP
        // purchases.
        String billingType = "subs".equals(type) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                .setProductType(billingType)
                .build();

        // The library decides which purchases are returned; callbackPurchases sends every one it
        // receives, whatever its state.
        mBillingClient.queryPurchasesAsync(queryParams, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                callbackPurchases(purchases);
            } else {
                callbackError(mPurchasesCallback, "Query purchases failed: " + billingResult.getResponseCode());
            }
        });
    }

    // ========================================================================
    // Callback helpers
    // ========================================================================

    /**
     * Call a TypeScript callback with an error message.
     * @param callback The callback name.
     * @param message The error message.
     */
    private static void callbackError(String callback, String message) {
        // Returns without sending when no name is pending, which lets callers pass a field that
        // may already have been cleared.
        if (null == callback) {
            return;
        }

        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            // A null message, as from an exception without one, makes put drop the error key,
            // leaving only success false.
            result.put("error", message);
        } catch (JSONException ignored) {}

        TSJHelper.callbackTS(result.toString(), callback);
    }

    /**
     * Deliver product details to the products callback.
     * @param products The list of product details from Google Play.
     * @param error Optional error message; when set, an empty product list is sent.
     */
    private static void callbackProducts(List<ProductDetails> products, String error) {
        // Only mProductsCallback is answered, so a reply always goes to the name stored by the
        // latest queryProducts.
        if (null == mProductsCallback) {
            return;
        }

        try {
            JSONObject result = new JSONObject();
            if (error != null) {
                result.put("error", error);
                result.put("products", new JSONArray());
            } else {
                JSONArray productsArray = new JSONArray();
                for (ProductDetails product : products) {
                    JSONObject productObj = new JSONObject();
                    productObj.put("productId", product.getProductId());
                    productObj.put("title", product.getTitle());
                    productObj.put("description", product.getDescription());
                    // type is the library's product type string, so it matches the values
                    // queryProducts maps "inapp" and "subs" to.
                    productObj.put("type", product.getProductType());

                    // One-time purchase details
                    List<ProductDetails.OneTimePurchaseOfferDetails> oneTimeOffers =
                            product.getOneTimePurchaseOfferDetailsList();
                    // Only the first one-time offer is shown; its priceMicros is the price times
                    // one million, for example "$1.99" gives 1990000.
                    if (oneTimeOffers != null && !oneTimeOffers.isEmpty()) {
                        ProductDetails.OneTimePurchaseOfferDetails offer = oneTimeOffers.get(0);
                        productObj.put("price", offer.getFormattedPrice());
                        productObj.put("priceMicros", offer.getPriceAmountMicros());
                        // This currencyCode comes from the first character of the formatted price
                        // through extractCurrency, while the subscription branch below reads it
                        // from the pricing phase.
                        productObj.put("currencyCode", extractCurrency(offer.getFormattedPrice()));
                        productObj.put("offerToken", offer.getOfferToken() != null ? offer.getOfferToken() : "");
                    }

                    // Subscription offer details
                    List<ProductDetails.SubscriptionOfferDetails> subOffers = product.getSubscriptionOfferDetails();
                    // For a product that has both kinds of offer, these values are written second
                    // and overwrite the one-time price, priceMicros, currencyCode and offerToken.
                    if (subOffers != null && !subOffers.isEmpty()) {
                        ProductDetails.SubscriptionOfferDetails offer = subOffers.get(0);
                        // Only the first pricing phase is shown, so for an offer that begins with
                        // a free trial the price comes from that trial phase, with priceMicros 0.
                        ProductDetails.PricingPhase phase = offer.getPricingPhases().getPricingPhaseList().get(0);
                        productObj.put("price", phase.getFormattedPrice());
                        productObj.put("priceMicros", phase.getPriceAmountMicros());
                        productObj.put("currencyCode", phase.getPriceCurrencyCode());
                        productObj.put("offerToken", offer.getOfferToken());
                    }

                    productsArray.put(productObj);
                }
                result.put("products", productsArray);
            }

            TSJHelper.callbackTS(result.toString(), mProductsCallback);
        } catch (JSONException ignored) {}

        // Cleared even if building the JSON throws, in which case no reply is sent for this query.
        mProductsCallback = null;
    }

    /**
     * Deliver purchase list to the purchases callback.
     * @param purchases The list of purchases from Google Play.
     */
    private static void callbackPurchases(List<Purchase> purchases) {
        if (null == mPurchasesCallback) {
            return;
        }

        try {
            JSONArray purchasesArray = new JSONArray();
            for (Purchase purchase : purchases) {
                JSONObject purchaseObj = new JSONObject();
                // Only the first product id is sent, matching the purchase listener.
                purchaseObj.put("productId", purchase.getProducts().get(0));
                purchaseObj.put("purchaseToken", purchase.getPurchaseToken());
                // A null order id becomes an empty string here, whereas the purchase listener
                // drops the orderId key in that case.
                purchaseObj.put("orderId", purchase.getOrderId() != null ? purchase.getOrderId() : "");
                purchaseObj.put("purchaseTime", purchase.getPurchaseTime());
                purchaseObj.put("isAcknowledged", purchase.isAcknowledged());
                // purchaseState is sent as the library's integer, for example 1 for PURCHASED and
                // 2 for PENDING.
                purchaseObj.put("purchaseState", purchase.getPurchaseState());
                purchasesArray.put(purchaseObj);
            }

            JSONObject result = new JSONObject();
            result.put("purchases", purchasesArray);

            TSJHelper.callbackTS(result.toString(), mPurchasesCallback);
        } catch (JSONException ignored) {}

        // Cleared even if building the JSON throws, in which case no reply is sent.
        mPurchasesCallback = null;
    }

    /**
     * Extract currency code from formatted price string.
     * @param formattedPrice The formatted price string (e.g. "$1.99").
     * @return The currency code (e.g. "USD"), or "USD" as fallback.
     */
    private static String extractCurrency(String formattedPrice) {
        // Only the first character is checked, and a null price or any other leading character
        // falls back to "USD"; for example "$1.99" gives "USD" whatever dollar it stands for, and
        // a price written with a currency code instead of a symbol also gives "USD".
        if (formattedPrice == null) {
            return "USD";
        }
        // Common currency symbols
        if (formattedPrice.startsWith("$")) return "USD";
        if (formattedPrice.startsWith("\u20AC")) return "EUR";
        if (formattedPrice.startsWith("\u00A3")) return "GBP";
        return "USD";
    }
}
