package one.valdelin.sdk

class NoOpLogger: Logger {
    /**
     * Nothing is buffered, so flush and clear have no work to do.
     */
    override fun flush() {
        // Does nothing
    }

    override fun clear() {
        // Does nothing
    }

    /**
     * Reads the message and discards it; nothing is logged.
     */
    override fun logError(error: Throwable) {
        error.message
    }

    override fun logMessage(message: String) {
        // Does nothing
    }
}
