/*
 * Computes a value once from the first caller's parameter, using double-checked locking on a
 * volatile field. Later calls, through any of the three methods, return the cached value and
 * ignore their parameter.
 */
package one.valdelin.sdk

internal open class LazyValue <T, U> (private val initializer: (U) -> T) {
    @Volatile
    private var cachedValue: T? = null

    fun getValue (parameter: U): T {
        if (cachedValue == null) {
            synchronized(this) {
                if (cachedValue == null) {
                    cachedValue = initializer(parameter)
                }
            }
        }
        return cachedValue!!
    }

    fun getInstance(parameter: U): T = getValue(parameter)

    fun init(parameter: U): T = getValue(parameter)
}
