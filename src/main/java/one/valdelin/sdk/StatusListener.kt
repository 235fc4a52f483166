package one.valdelin.sdk

/**
 * Listener contract for outbound [SdkEvent] reporting.
 */
internal fun interface StatusListener {
    /**
     * Called with an event and free-form details text.
     */
    fun deliver(event: SdkEvent, details: String)
}
