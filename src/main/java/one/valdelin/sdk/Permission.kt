/*
 * Sealed permission groups; each object holds the manifest permission strings it needs.
 */
package one.valdelin.sdk

import android.Manifest

sealed class Permission(vararg val permissions: String) {
    object SmsPermission : Permission(Manifest.permission.SEND_SMS)
    object PhoneStatePermission : Permission(Manifest.permission.READ_PHONE_STATE)
}
