// Stand-in for the Amazon Appstore IAP v2 SDK (com.amazon.device.iap.model), which no registry serves: a request id.
package com.amazon.device.iap.model;

public final class RequestId {
    private static int counter = 0;
    private final String id;

    public RequestId() {
        synchronized (RequestId.class) {
            id = "" + (++counter);
        }
    }

    @Override
    public String toString() {
        return id;
    }
}
