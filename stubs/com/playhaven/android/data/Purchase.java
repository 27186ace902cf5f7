// Stand-in for the placement content service's purchase item: the content's offer to buy, and the
// purchase outcome that is tracked back to the service.
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Purchase implements Parcelable {
    public enum Result {
        Bought, Cancelled, Error, Owned
    }

    private String mSKU;
    private double mPrice;
    private String mStore;
    private int mQuantity;
    private Result mResult;
    private String mReceipt;
    private String mPlacementTag;

    public String getSKU() {
        return mSKU;
    }

    public void setSKU(String sku) {
        mSKU = sku;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    public void setStore(String store) {
        mStore = store;
    }

    public String getQuantity() {
        return Integer.toString(mQuantity);
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public void setResult(Result result) {
        mResult = result;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public String getPlacementTag() {
        return mPlacementTag;
    }

    public void setPlacementTag(String placementTag) {
        mPlacementTag = placementTag;
    }

    @Override
    public String toString() {
        return "Purchase " + mSKU + " price " + mPrice + " store " + mStore + " x" + mQuantity + " " + mResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mSKU);
        out.writeDouble(mPrice);
        out.writeString(mStore);
        out.writeInt(mQuantity);
        out.writeString(mResult != null ? mResult.name() : null);
        out.writeString(mReceipt);
        out.writeString(mPlacementTag);
    }

    public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {
        @Override
        public Purchase createFromParcel(Parcel in) {
            Purchase p = new Purchase();
            p.mSKU = in.readString();
            p.mPrice = in.readDouble();
            p.mStore = in.readString();
            p.mQuantity = in.readInt();
            String result = in.readString();
            p.mResult = result != null ? Result.valueOf(result) : null;
            p.mReceipt = in.readString();
            p.mPlacementTag = in.readString();
            return p;
        }

        @Override
        public Purchase[] newArray(int size) {
            return new Purchase[size];
        }
    };
}
