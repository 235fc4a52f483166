package one.valdelin.sdk.upiintent.data

/**
 * An installed app that handles a URI, as its package name and display label.
 */
data class AvailableApp(val packageName: String, val label: String)
