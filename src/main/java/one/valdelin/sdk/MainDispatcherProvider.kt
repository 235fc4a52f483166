/*
 * Supplies the Android main-thread coroutine dispatcher for work that must run on the UI thread.
 */
package one.valdelin.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class MainDispatcherProvider : DispatcherProvider {
    override val dispatcher: CoroutineDispatcher = Dispatchers.Main
}
