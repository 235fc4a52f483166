package one.valdelin.sdk

/**
 * Each event carries a name plus source and medium attribution strings.
 */
fun interface AnalyticsSink {
    fun track(customerId: String, guestSessionToken: String, status: String, step: String)
}
