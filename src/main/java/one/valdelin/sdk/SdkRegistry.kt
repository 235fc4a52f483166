package one.valdelin.sdk

import java.util.LinkedHashMap

object SdkRegistry {
     /**
      * Keeps insertion order; shared process-wide because it lives in an object.
      */
     val cache =
        LinkedHashMap<Any, Any>()

    /** The cached value for [key], created by [create] on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: Any, create: () -> T?): T = (cache[key] ?: create()?.also { cache[key] = it }) as T

    fun clearCache() = cache.clear()
}
