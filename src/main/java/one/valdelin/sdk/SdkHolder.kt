package one.valdelin.sdk

/** Holds a lazily created [RemoteConfigFetcher]. */
object SdkHolder {
    /**
     * Created on first access and then shared for the whole process.
     */
    val loggerLazy: Lazy<RemoteConfigFetcher> = lazy { RemoteConfigFetcher() }
}
