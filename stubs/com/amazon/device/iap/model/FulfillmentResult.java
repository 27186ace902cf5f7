// Stand-in for Amazon's in-app purchasing client library (not available here): what the app reports for a receipt.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
