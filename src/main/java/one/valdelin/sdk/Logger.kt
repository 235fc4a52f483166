/*
 * Logging contract whose default log and recordException forward to logMessage and logError.
 */
package one.valdelin.sdk

interface Logger {
    fun logMessage(message: String)
    fun logError(th: Throwable)
    fun flush()
    fun clear()

    fun log(message: String) = logMessage(message)
    fun recordException(th: Throwable) = logError(th)
    fun logRootedDevice() = clear()
}
