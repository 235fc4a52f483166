package one.valdelin.sdk.util

/**
 * Holds the listener that a host app sets to receive the PCI data that the web app submits.
 */
object CustomerHandler {
    fun interface PciSubmitListener {
        fun onPciSubmitted(data: String)
    }

    /**
     * Null until the host sets one; setting it again replaces the previous listener.
     */
    var pciListener: PciSubmitListener? = null
}
