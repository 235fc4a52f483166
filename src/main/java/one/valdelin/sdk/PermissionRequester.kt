package one.valdelin.sdk

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Encapsulates runtime permission requests.
 *
 * This class centralizes all logic related to requesting, rationale display,
 * and querying notification-specific permissions and raw permission grants.
 *
 */
class PermissionRequester(
    val fragment: Fragment,
    private val prefs: PartnerPrefStore
) {
    /**
     * Replaced with a no-op after every result, so a caller must set it again before each request
     * to hear the outcome.
     */
    var resultCallback: (PermissionResult) -> Unit = {}
    var onPermissionResults by this::resultCallback

    private val pendingRequests = mutableListOf<Permission>()
    /**
     * Denied permissions from the last result, seeded from the stored denials so a denial
     * survives recreation.
     */
    private var permissionStates: Map<String, Boolean> = mapOf()

    /** Activity Result launcher used for permission requests. */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = fragment.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        ::onPermissionResult
    )

    /**
     * Reads stored denials so onPermissionResult can tell a repeat denial from a first one.
     */
    init {
        permissionStates = prefs.getPermissionDenials()
    }


    /**
     * Returns `true` if notifications are enabled for this app.
     */
    fun areNotificationsEnabled(): Boolean {
        val context = fragment.requireContext()

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13+, we check if the specific POST_NOTIFICATIONS permission is granted.
            isPermissionGranted(
                fragment = fragment,
                permission = Manifest.permission.POST_NOTIFICATIONS
            )
        } else {
            // On older versions, we check if notifications are enabled for the app at the system level.
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    fun requestPermissions(vararg permissions: Permission) = request(*permissions)

    /**
     * Requests accumulate until a result arrives, so one call after an unfinished one asks for
     * both sets together.
     */
    fun request(vararg permissions: Permission): PermissionRequester {
        pendingRequests.addAll(permissions)
        // The launcher fires on the first ungranted permission and the check stops there, so it
        // launches at most once per call.
        val allGranted = pendingRequests.all { permission ->
            permission.permissions.all { permission ->
                val granted =
                    ContextCompat.checkSelfPermission(
                        fragment.requireContext(),
                        permission
                    ) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    permissionLauncher.launch(pendingPermissions())
                    return@all false
                } else {
                    return@all true
                }
            }
        }

        // When everything is already granted no dialog is shown and the GRANTED path runs at once.
        if (allGranted) {
            onPermissionResult(
                pendingPermissions().associateWith { true }
            )
        }
        return this
    }

    /**
     * Any false value counts as a denial; an empty map counts as granted.
     */
    fun onPermissionResult(map: Map<String, Boolean>) {
        val anyDenied = map.values.any { !it }

        if (anyDenied) {
            // No rationale and the same denial map as the one stored means the system no longer
            // shows the dialog, so it is NEVER_ASK.
            if (!shouldShowRationale(fragment) && map == prefs.getPermissionDenials()) {
                resultCallback?.invoke(PermissionResult.NEVER_ASK)
            } else if (shouldShowRationale(fragment)) {
                permissionStates = map.filterValues { !it }
                resultCallback?.invoke(PermissionResult.DENIED)
            } else if (permissionStates.isNotEmpty()) {
                permissionStates = map.filterValues { !it }
                resultCallback?.invoke(PermissionResult.NEVER_ASK)
            } else {
                // No rationale and no earlier denial: a first denial, such as a dismissed dialog.
                resultCallback?.invoke(PermissionResult.DENIED)
            }
            // Stores the denial map for the next comparison, then resets the pending list and
            // callback for the next request.
            prefs.savePermissionDenials(permissionStates)
            pendingRequests.clear()
            resultCallback = UnitResultCallback
        } else {
            resultCallback?.invoke(PermissionResult.GRANTED)
            // Clearing the stored denials means a later denial is treated as a first denial again.
            prefs.savePermissionDenials(mapOf())
            pendingRequests.clear()
            resultCallback = UnitResultCallback
        }
    }

    /**
     * True if the system would show a rationale for any permission still pending.
     */
    fun shouldShowRationale(fragment: Fragment): Boolean {
        return pendingRequests.any { permission ->
            permission.permissions.any { permission ->
                fragment.shouldShowRequestPermissionRationale(permission)
            }
        }
    }

    /**
     * Flattens every pending request into one array, e.g. two requests of two permissions give
     * four entries.
     */
    private fun pendingPermissions(): Array<String> {
        return pendingRequests
            .flatMap { it.permissions.toList() }
            .toTypedArray()
    }

    /**
     * Returns true if the specified permission is currently granted.
     */
    fun isPermissionGranted(
        fragment: Fragment,
        permission: String
    ): Boolean = ContextCompat.checkSelfPermission(
        fragment.requireContext(), permission
    ) == PackageManager.PERMISSION_GRANTED
}
