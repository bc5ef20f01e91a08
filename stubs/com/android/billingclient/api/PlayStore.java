// Stand-in for the Play Store's side of billing: the product catalogue and the purchases owned; only tests call its public methods.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class PlayStore {
    private static final Map<String, ProductDetails> sCatalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static final Random sRandom = new Random();
    private static boolean sNextPurchasePaid;

    private PlayStore() {
    }

    /** Adds (or replaces) a product with one offer priced at priceAmountMicros millionths of currencyCode. */
    public static synchronized void addProduct(String productId, String productType, String title, String description,
                                               long priceAmountMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        String formattedPrice = format.format(priceAmountMicros / 1_000_000.0);
        sCatalogue.put(productId, new ProductDetails(productId, productType, title, description,
                formattedPrice, priceAmountMicros, currencyCode, UUID.randomUUID().toString()));
    }

    /** Makes the next purchase flow end paid instead of cancelled. */
    public static synchronized void payNextPurchase() {
        sNextPurchasePaid = true;
    }

    /** Empties the catalogue and the purchases owned, and drops a pending payNextPurchase. */
    public static synchronized void reset() {
        sCatalogue.clear();
        sOwned.clear();
        sNextPurchasePaid = false;
    }

    /** The catalogue's products matching the requested ids and types, in the catalogue's order. */
    static synchronized List<ProductDetails> find(List<QueryProductDetailsParams.Product> wanted) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : sCatalogue.values()) {
            for (QueryProductDetailsParams.Product product : wanted) {
                if (details.getProductId().equals(product.mProductId)
                        && details.getProductType().equals(product.mProductType)) {
                    found.add(details);
                    break;
                }
            }
        }
        return found;
    }

    /** The purchase that a paid flow for product makes owned; null (cancelled) unless a test paid it. */
    static synchronized Purchase buy(ProductDetails product) {
        if (!sNextPurchasePaid) {
            return null;
        }
        sNextPurchasePaid = false;
        String orderId = String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", sRandom.nextInt(10000),
                sRandom.nextInt(10000), sRandom.nextInt(10000), sRandom.nextInt(100000));
        Purchase purchase = new Purchase(product.getProductType(), UUID.randomUUID().toString(), orderId,
                product.getProductId(), System.currentTimeMillis(), false);
        sOwned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    /** Ends ownership of the purchase; false when the token is not owned. */
    static synchronized boolean consume(String purchaseToken) {
        return sOwned.remove(purchaseToken) != null;
    }

    /** Marks the purchase acknowledged; false when the token is not owned. */
    static synchronized boolean acknowledge(String purchaseToken) {
        Purchase purchase = sOwned.get(purchaseToken);
        if (purchase == null) {
            return false;
        }
        sOwned.put(purchaseToken, purchase.acknowledged());
        return true;
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : sOwned.values()) {
            if (purchase.mProductType.equals(productType)) {
                owned.add(purchase);
            }
        }
        return owned;
    }
}
