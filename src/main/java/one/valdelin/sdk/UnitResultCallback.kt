/*
 * No-op permission result callback; every PermissionResult passed in is discarded.
 */
package one.valdelin.sdk

internal object UnitResultCallback : (PermissionResult) -> Unit {
    override fun invoke(result: PermissionResult) {
        // do nothing
    }
}
