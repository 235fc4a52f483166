/*
 * Supplies the coroutine dispatcher that implementations run their work on.
 */
package one.valdelin.sdk

import kotlinx.coroutines.CoroutineDispatcher

interface DispatcherProvider {
    val dispatcher: CoroutineDispatcher
}
