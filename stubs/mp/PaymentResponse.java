// Stand-in for the Fortumo payment library (mp.*), which no registry serves: a payment outcome.
package mp;

public final class PaymentResponse {
}
