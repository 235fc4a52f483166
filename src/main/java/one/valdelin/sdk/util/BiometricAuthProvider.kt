package one.valdelin.sdk.util

import android.app.KeyguardManager
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicInteger

/**
 * Asks the user to pass the device lock (PIN, pattern, password or the biometrics behind it)
 * through the system's confirm-credential screen. Added as a lifecycle observer, it registers its
 * result launcher with the owner.
 */
class BiometricAuthProvider(
    private val activity: FragmentActivity,
    private val registry: ActivityResultRegistry
) : DefaultLifecycleObserver {

    /**
     * Both properties return this: the one object is both the observer to add to the lifecycle and
     * the authenticator to call.
     */
    val lifecycleObserver: BiometricAuthProvider get() = this
    val authenticator: BiometricAuthProvider get() = this

    /**
     * The counter gives each instance its own registry key, so two providers on one registry never
     * register under the same key.
     */
    private val key = "valdelin_device_lock_" + counter.incrementAndGet()
    private var launcher: ActivityResultLauncher<android.content.Intent>? = null
    private var onSuccess: () -> Unit = {}
    private var onCancel: (String) -> Unit = {}

    override fun onCreate(owner: LifecycleOwner) {
        // Registered in onCreate, so launcher stays null until the owner is created, and
        // authenticate calls fail until then.
        launcher = registry.register(key, owner, ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) onSuccess() else onCancel("CANCELED")
        }
    }

    private val keyguardManager: KeyguardManager
        get() = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    /** True when the device has a lock screen to ask for. */
    fun isAvailable(): Boolean = keyguardManager.isDeviceSecure

    /** Shows the device lock; [fail] runs when it can't be shown. */
    fun authenticate(success: () -> Unit, cancel: (String) -> Unit, fail: () -> Unit) {
        @Suppress("DEPRECATION")
        val intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null)
        // A null intent means no secure lock is set; a null launcher means onCreate hasn't run
        // yet.
        val resultLauncher = launcher
        if (intent == null || resultLauncher == null) {
            fail()
            return
        }
        // The callbacks are held until the result arrives; a second authenticate before then
        // replaces them, so only the latest caller hears it.
        onSuccess = success
        onCancel = cancel
        resultLauncher.launch(intent)
    }

    /**
     * Runs [deeplinkAction] once the device lock is passed, or at once when the device has no
     * lock; a cancel goes to [cancellationHandler].
     */
    fun initiateSecureBiometricFlow(
        deeplinkAction: () -> Unit,
        cancellationHandler: (String) -> Unit,
        failureHandler: (String) -> Unit
    ) {
        // With no lock there is nothing to ask, so the action runs without any check.
        if (!isAvailable()) {
            deeplinkAction()
            return
        }
        authenticate(deeplinkAction, cancellationHandler) { failureHandler("Device lock unavailable") }
    }

    private companion object {
        val counter = AtomicInteger()
    }
}
