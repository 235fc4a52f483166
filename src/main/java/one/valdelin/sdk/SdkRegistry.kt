package one.valdelin.sdk

import java.util.LinkedHashMap

object SdkRegistry {
     /**
      * Keeps insertion order; shared process-wide because it lives in an object.
      */
     val cache =
        LinkedHashMap<Any, Any>()
}
