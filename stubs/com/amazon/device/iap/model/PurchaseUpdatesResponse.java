// Stand-in for the Amazon Appstore IAP v2 SDK (com.amazon.device.iap.model), which no registry serves:
// an update answer without receipts.
package com.amazon.device.iap.model;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus status;
    private final UserData userData;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus status, UserData userData) {
        this.requestId = requestId;
        this.status = status;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public UserData getUserData() {
        return userData;
    }

    /**
     * This stub always returns a new empty list, whereas the Amazon SDK returns the user's
     * receipts.
     */
    public List<Receipt> getReceipts() {
        return new ArrayList<Receipt>();
    }

    public boolean hasMore() {
        return false;
    }
}
