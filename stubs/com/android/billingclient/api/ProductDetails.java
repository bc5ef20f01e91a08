// Stand-in for the Play Billing product details: one product of PlayStore's catalogue with its single offer.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final String mProductId;
    private final String mProductType;
    private final String mTitle;
    private final String mDescription;
    private final List<OneTimePurchaseOfferDetails> mOneTimeOffers;
    private final List<SubscriptionOfferDetails> mSubscriptionOffers;

    /** A one-time offer for INAPP, a one-phase subscription offer for SUBS; the other list is null. */
    ProductDetails(String productId, String productType, String title, String description,
                   String formattedPrice, long priceAmountMicros, String currencyCode, String offerToken) {
        mProductId = productId;
        mProductType = productType;
        mTitle = title;
        mDescription = description;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            PricingPhase phase = new PricingPhase(formattedPrice, priceAmountMicros, currencyCode);
            // Every subscription offer here gets exactly one pricing phase, whereas the library's
            // subscription offers can list several phases, such as a free trial or an introductory
            // price followed by the recurring price.
            mSubscriptionOffers = List.of(new SubscriptionOfferDetails(offerToken, new PricingPhases(List.of(phase))));
            mOneTimeOffers = null;
        } else {
            // The one-time offer ignores currencyCode, which is used only in the SUBS branch,
            // whereas the library's one-time offer reports its currency through
            // getPriceCurrencyCode.
            mOneTimeOffers = List.of(new OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, offerToken));
            mSubscriptionOffers = null;
        }
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return mOneTimeOffers;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOffers;
    }

    /** Whether offerToken names one of this product's offers. */
    boolean hasOffer(String offerToken) {
        if (mOneTimeOffers != null) {
            for (OneTimePurchaseOfferDetails offer : mOneTimeOffers) {
                if (offer.getOfferToken().equals(offerToken)) {
                    return true;
                }
            }
        }
        if (mSubscriptionOffers != null) {
            for (SubscriptionOfferDetails offer : mSubscriptionOffers) {
                if (offer.getOfferToken().equals(offerToken)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;
        private final long mPriceAmountMicros;
        private final String mOfferToken;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String offerToken) {
            mFormattedPrice = formattedPrice;
            mPriceAmountMicros = priceAmountMicros;
            mOfferToken = offerToken;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getOfferToken() {
            return mOfferToken;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String mOfferToken;
        private final PricingPhases mPricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            mOfferToken = offerToken;
            mPricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> mPricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            mPricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String mFormattedPrice;
        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;

        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            mFormattedPrice = formattedPrice;
            mPriceAmountMicros = priceAmountMicros;
            mPriceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }
    }
}
