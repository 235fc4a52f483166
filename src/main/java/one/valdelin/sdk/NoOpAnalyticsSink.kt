/*
 * Analytics sink that accepts track calls and discards them.
 */
package one.valdelin.sdk

class NoOpAnalyticsSink: AnalyticsSink {
    override fun track(
        customerId: String,
        guestSessionToken: String,
        status: String,
        step: String
    ) {
        // Does nothing
    }
}
