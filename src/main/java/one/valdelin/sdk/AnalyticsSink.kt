package one.valdelin.sdk

/**
 * Each event carries the customer id, the guest session token, a status and a step.
 */
fun interface AnalyticsSink {
    fun track(customerId: String, guestSessionToken: String, status: String, step: String)
}
