package one.valdelin.sdk

/** Holds a lazily created [RemoteConfigFetcher]. */
object SdkHolder {
    /**
     * Created on first access and then shared for the whole process.
     */
    val remoteConfigFetcherLazy: Lazy<RemoteConfigFetcher> = lazy { RemoteConfigFetcher() }
}
