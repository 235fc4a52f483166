/*
 * Sink that receives single plain-text log messages.
 */
package one.valdelin.sdk

internal interface MessageSink {
    fun log(message: String)
}
