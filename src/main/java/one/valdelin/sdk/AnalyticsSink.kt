package one.valdelin.sdk

/**
 * Each event carries a name plus source and medium attribution strings.
 */
fun interface AnalyticsSink {
    fun track(event: String, name: String, source: String, medium: String)
}
