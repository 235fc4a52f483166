package one.valdelin.sdk

internal class CacheFlushJob(private val owner: ValdelinJsBridge) {
    /**
     * Drops the cached values, so that they are read again.
     */
    suspend operator fun invoke() = SdkRegistry.clearCache()
}
