package one.valdelin.sdk

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.annotation.ColorInt
import one.valdelin.sdk.partner.ValdelinTheme
import one.valdelin.sdk.ui.ValdelinActivity

/**
 * Main SDK class and entry point for initialising and launching the SDK.
 * Instances are created through [Builder].
 */
@Suppress("MemberVisibilityCanBePrivate")
class ValdelinSdk private constructor(
    private val context: Context,
    private val partnerCode: String,
    private val statusBarColor: Int,
    private val valdelinTheme: ValdelinTheme,
    private val initiateCustomer: IValdelinInitiateCustomer
) {

    /**
     * Runs on every build(), so the latest builder values overwrite the saved partner config
     * before any launch.
     */
    init {
        savePartnerConfigData(context, partnerCode, statusBarColor, valdelinTheme)
    }

    /**
     * Saves the partner code, status bar colour and theme in the partner preference store.
     */
    private fun savePartnerConfigData(
        context: Context,
        partnerCode: String,
        statusBarColor: Int,
        valdelinTheme: ValdelinTheme
    ) {
        // Uses the application context so the store does not hold on to an activity context.
        val pref = ServiceLocator.factory.getInstance(context.applicationContext)
        pref.savePartnerConfig(partnerCode, statusBarColor, valdelinTheme)
    }

    /**
     * Launches [ValdelinActivity].
     */
    fun initializeSdk() {

        // Set before starting the activity so ValdelinActivity can find the callback; a later
        // launch replaces the earlier one.
        InitiateCustomerHolder.initiateCustomer = initiateCustomer
        context.startActivity(Intent(context, ValdelinActivity::class.java))
    }

    /**
     * Launches ValdelinActivity with the partner deep link carried as a string extra and the flag
     * telling it to start via deep link.
     */
    fun initializeSdkViaDeepLink(valdelinDeepLink: Uri) {
        InitiateCustomerHolder.initiateCustomer = initiateCustomer
        val intent = Intent(context, ValdelinActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("start_valdelin_act_via_deep_link", true)
        intent.putExtra("deeplink_value_sent_via_partner", valdelinDeepLink.toString())
        context.startActivity(intent)
    }

    /**
     * Builder for [ValdelinSdk]; call [build] to create the instance with the given data.
     */
    class Builder(
        private val context: Context,
        private val partnerCode: String,
        var initiateCustomer: IValdelinInitiateCustomer
        ) {
        /**
         * Defaults used when the setters are not called: black status bar and light theme.
         */
        private var statusBarColor: Int = Color.BLACK
        private var valdelinTheme: ValdelinTheme = ValdelinTheme.LIGHT

        fun setStatusBarColor(@ColorInt colorInt: Int): Builder {
            statusBarColor = colorInt
            return this
        }

        fun setUIMode(valdelinTheme: ValdelinTheme): Builder {
            this.valdelinTheme = valdelinTheme
            return this
        }

        /**
         * Kept only for source compatibility; the flag is ignored and the builder is returned
         * unchanged.
         */
        @Deprecated(
            "This function has been deprecated and is no longer in use. It will be removed in a future version",
            level = DeprecationLevel.WARNING
        )
        @Suppress("UNUSED_PARAMETER")
        fun setDeviceLockedEnabled(isDeviceLockEnabled: Boolean): Builder {
            return this
        }

        fun build(): ValdelinSdk {
            return ValdelinSdk(context, partnerCode, statusBarColor, valdelinTheme, initiateCustomer)
        }
    }
}
