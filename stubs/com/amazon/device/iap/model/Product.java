// Stand-in for Amazon's in-app purchasing client library (not available here): a catalogue item.
package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.util.Currency;

public final class Product {
    public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

    public static final class Price {
        private final BigDecimal mValue;
        private final Currency mCurrency;

        public Price(BigDecimal value, String currencyCode) {
            mValue = value;
            mCurrency = Currency.getInstance(currencyCode);
        }

        public BigDecimal getValue() {
            return mValue;
        }

        public Currency getCurrency() {
            return mCurrency;
        }

        @Override
        public String toString() {
            return mValue + " " + mCurrency;
        }
    }

    private final String mSku;
    private final ProductType mType;
    private final Price mPrice;
    private final String mTitle;
    private final String mDescription;

    public Product(String sku, ProductType type, Price price, String title, String description) {
        mSku = sku;
        mType = type;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mType;
    }

    public Price getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
