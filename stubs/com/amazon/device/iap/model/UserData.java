// Stand-in for Amazon's in-app purchasing client library (not available here): the user logged into the store.
package com.amazon.device.iap.model;

public final class UserData {
    private final String mUserId;

    public UserData(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    /** The user id, as the callers compare and store it. */
    @Override
    public String toString() {
        return mUserId;
    }
}
