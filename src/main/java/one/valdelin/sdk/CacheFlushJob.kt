package one.valdelin.sdk

class CacheFlushJob(private val owner: ValdelinJsBridge) {
    /**
     * Suspends until eventReporter.flush completes.
     */
    suspend operator fun invoke() = owner.eventReporter.flush()
}
