// Stand-in for the placement content service's reward item.
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Reward implements Parcelable {
    private final String mTag;
    private final Double mQuantity;
    private final Double mReceipt;

    public Reward(String tag, Double quantity, Double receipt) {
        mTag = tag;
        mQuantity = quantity;
        mReceipt = receipt;
    }

    public Double getQuantity() {
        return mQuantity;
    }

    public Double getReceipt() {
        return mReceipt;
    }

    @Override
    public String toString() {
        return "Reward " + mTag + " x" + mQuantity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mTag);
        out.writeValue(mQuantity);
        out.writeValue(mReceipt);
    }

    public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
        @Override
        public Reward createFromParcel(Parcel in) {
            ClassLoader loader = Reward.class.getClassLoader();
            return new Reward(in.readString(), (Double) in.readValue(loader), (Double) in.readValue(loader));
        }

        @Override
        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };
}
