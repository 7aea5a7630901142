// Stand-in for the Fortumo payment library (mp.*), which no registry serves: the payment request and its builder.
package mp;

public final class PaymentRequest {
    private PaymentRequest() {
    }

    /**
     * Setters drop their arguments; the built request holds none.
     */
    public static final class PaymentRequestBuilder {
        public PaymentRequestBuilder setService(String serviceId, String appSecret) {
            return this;
        }

        public PaymentRequestBuilder setProductName(String name) {
            return this;
        }

        public PaymentRequestBuilder setDisplayString(String text) {
            return this;
        }

        public PaymentRequestBuilder setType(int type) {
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest();
        }
    }
}
