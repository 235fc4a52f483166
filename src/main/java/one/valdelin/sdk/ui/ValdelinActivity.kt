/*
 * Hosts the SDK's web view fragment in one activity. onCreate binds the views, registers the
 * biometric observer, gets the partner preference store and config view model, and colors the
 * error screen; if offline it shows a retry screen and returns early. onPostCreate then starts two
 * collectors on the config state and a config refresh. Intents passed to onNewIntent go through
 * handleIntent, which picks the route data and either runs biometric auth first or opens
 * ValdelinWebViewFragment at once. applyThemeColors needs the views and sharedPreferenceStore set,
 * so it can only run after onCreate's setup.
 */
package one.valdelin.sdk.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider

import kotlinx.coroutines.launch

import one.valdelin.sdk.ApiResponse
import one.valdelin.sdk.CrashReporterHolder
import one.valdelin.sdk.FeatureRegistry
import one.valdelin.sdk.NetworkChecker
import one.valdelin.sdk.PartnerPrefStore
import one.valdelin.sdk.R
import one.valdelin.sdk.ServiceLocator
import one.valdelin.sdk.SdkRegistry
import one.valdelin.sdk.SdkRemoteConfigViewModel
import one.valdelin.sdk.ActivityViewModelFactory
import one.valdelin.sdk.ValdelinWebViewFragment
import one.valdelin.sdk.CancellationHandler
import one.valdelin.sdk.AuthFailureHandler
import one.valdelin.sdk.partner.ValdelinTheme
import one.valdelin.sdk.ui.util.ValdelinDeeplinkData
import one.valdelin.sdk.util.BiometricAuthProvider
import one.valdelin.sdk.ValdelinDeeplinkAction
import one.valdelin.sdk.LifecycleFlowCollector
import one.valdelin.sdk.RemoteConfigRefreshJob

class ValdelinActivity : AppCompatActivity() {

    /**
     * Set in onCreate from ServiceLocator; applyThemeColors reads the theme choice and all colors
     * from it, so it must be set before any theme call.
     */
    internal lateinit var sharedPreferenceStore: PartnerPrefStore

    /**
     * Views are bound in onCreate right after setContentView; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var containerLayout: LinearLayout
    private lateinit var internetErrorLayout: LinearLayout
    private lateinit var retryBtn: Button
    private lateinit var gotBackTextBtn: TextView
    private lateinit var errorMsgTv: TextView

    /**
     * Activity-scoped view model built by ActivityViewModelFactory; its state flow feeds the
     * collectors started in onPostCreate.
     */
    private lateinit var sdkRemoteConfigViewModel: SdkRemoteConfigViewModel

    // Biometric Auth
    private lateinit var biometricAuthLifecycleObserverProvider: BiometricAuthProvider

    /**
     * Resolves SYSTEM to LIGHT or DARK from the given configuration, then tints both layouts and
     * colors the retry button and both texts. Example: stored SYSTEM with night bits equal to
     * UI_MODE_NIGHT_YES gives DARK; UI_MODE_NIGHT_UNDEFINED falls to the else branch and gives
     * LIGHT.
     */
    private fun applyThemeColors(configuration: Configuration) {
        // Resolve effective theme
        val resolvedTheme = when (sharedPreferenceStore.getTheme()) {
            ValdelinTheme.LIGHT -> ValdelinTheme.LIGHT
            ValdelinTheme.DARK -> ValdelinTheme.DARK
            ValdelinTheme.SYSTEM -> {
                // Masking keeps only the night bits of uiMode, so other bits such as the UI type
                // don't affect the match.
                when (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> ValdelinTheme.DARK
                    Configuration.UI_MODE_NIGHT_NO -> ValdelinTheme.LIGHT
                    else -> ValdelinTheme.LIGHT // Default or fallback
                }
            }
        }

        // Get theme colors for resolved theme
        val btnBgColor = sharedPreferenceStore.getButtonBackgroundColor(resolvedTheme)
        val accentColor = sharedPreferenceStore.getButtonTextColor(resolvedTheme)
        val backgroundColor = sharedPreferenceStore.getBackgroundColor(resolvedTheme)
        val textColor = sharedPreferenceStore.getTextColor(resolvedTheme)

        // Apply colors to views
        containerLayout.backgroundTintList = ColorStateList.valueOf(backgroundColor)
        // Both layouts get the same background tint, so the error screen matches the container.
        internetErrorLayout.backgroundTintList = ColorStateList.valueOf(backgroundColor)

        // Tint lists replace the fill color while keeping each view's own background drawable.
        retryBtn.backgroundTintList = ColorStateList.valueOf(btnBgColor)
        retryBtn.setTextColor(ColorStateList.valueOf(accentColor))
        gotBackTextBtn.setTextColor(ColorStateList.valueOf(textColor))
        errorMsgTv.setTextColor(ColorStateList.valueOf(textColor))
    }

    /**
     * Android calls this only for changes the activity declares it handles; other changes recreate
     * the activity, and onCreate then reapplies the colors.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Call applyThemeColors when configuration changes (e.g., light/dark mode toggled)
        applyThemeColors(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Layout must be set first so the findViewById calls below find the views.
        setContentView(R.layout.activity_valdelin)

        // Initialize views
        containerLayout = findViewById(R.id.valdelin_activity_container_layout)
        internetErrorLayout = findViewById(R.id.no_intenert_error_layout)
        retryBtn = findViewById(R.id.retry_button)
        gotBackTextBtn = findViewById(R.id.btn_go_back)
        errorMsgTv = findViewById(R.id.error_msg_tv)

        // Error screen starts hidden; showInternetError reveals it when offline.
        internetErrorLayout.visibility = View.GONE

        // Biometric Authentication
        biometricAuthLifecycleObserverProvider = BiometricAuthProvider(this, activityResultRegistry)
        lifecycle.addObserver(biometricAuthLifecycleObserverProvider.lifecycleObserver)

        // Must be set before applyThemeColors below, which reads the theme and colors from it.
        sharedPreferenceStore = ServiceLocator.getSdkPartnerPrefStore(applicationContext)
        // Keyed to this activity, so the same view model instance survives recreation on
        // configuration change.
        sdkRemoteConfigViewModel = ViewModelProvider(
            this,
            ActivityViewModelFactory(this)
        )[SdkRemoteConfigViewModel::class.java]

        // Apply Theme to Internet Error
        applyThemeColors(resources.configuration)

        // The check runs after theming so the error screen shows already colored; returning skips
        // the status bar color.
        val isOnline = NetworkChecker.isOnline(this)
        if (!isOnline) {
            showInternetError()
            return
        }
        // Any exception while reading or setting the status bar color is caught, so onCreate still
        // completes.
        try {
            // Update the status bar color
            window.statusBarColor = sharedPreferenceStore.getStatusBarColor()
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Handles the intent when the activity is already running and receives a new one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // getIntent is not updated here, so the retry path in showInternetError restarts with the
        // intent that first created the activity.
        this.handleIntent(intent)
    }

    /**
     * Runs after onCreate and onStart, so the view model is ready. It runs even when onCreate
     * returned early for being offline, so these collectors and the refresh still start.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Observe remote config state
        val configState = sdkRemoteConfigViewModel.state
        // Collection runs while the lifecycle is at least CREATED and is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                configState.collect { resource ->
                    when (resource) {
                        is ApiResponse.Idle -> {
                            // no need to implement
                        }

                        is ApiResponse.Success -> {
                            // no need to implement
                        }

                        is ApiResponse.Error -> {
                            // no need to implement
                        }

                        // The state can be null, so the null case is matched on its own.
                        null -> {
                            // no need to implement
                        }
                    }
                }
            }
        }

        // Open the web view once the config step is done
        lifecycleScope.launch {
            // Second, independent collector of the same state flow; both run concurrently in
            // lifecycleScope.
            LifecycleFlowCollector(this@ValdelinActivity, Lifecycle.State.CREATED, configState, this@ValdelinActivity).collect()
        }

        // Refresh remote config
        lifecycleScope.launch { RemoteConfigRefreshJob(sdkRemoteConfigViewModel)() }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start; onStop calls init again to reach the same holder and clear its
        // reporter.
        CrashReporterHolder.init(applicationContext)
    }

    override fun onStop() {
        super.onStop()
        // Cache and crash reporter are cleared on every stop, including when another screen covers
        // the activity, not only when it finishes.
        SdkRegistry.clearCache()
        CrashReporterHolder.init(applicationContext).crashReporter.clear()
    }

    private fun showInternetError() {
        // Tapping retry while still offline does nothing, and the error screen stays.
        internetErrorLayout.visibility = View.VISIBLE
        retryBtn.setOnClickListener {
            // Restart the activity with the same intent once the network is back
            if (NetworkChecker.isOnline(this)) {
                val restartIntent = this.intent
                // The activity finishes before the restart; the new instance gets the same intent
                // and runs onCreate's online check again.
                this.finish()
                this.startActivity(restartIntent)
            }
        }
        gotBackTextBtn.setOnClickListener {
            // Finishing returns to whatever started the activity.
            this.finish()
        }
        gotBackTextBtn.visibility = View.VISIBLE
    }

    /** Handles incoming deep link intents and extracts relevant data. **/
    internal fun handleIntent(intent: Intent?) {
        // A null intent does nothing.
        intent?.let {
            val isFromDeepLink =
                it.getBooleanExtra("start_valdelin_act_via_deep_link", false)
            // Example: extra true, action VIEW and partner value ...?action=x&redirect=y gives (x,
            // y); extra true without a VIEW action gives (webview, pciInput).
            val deepLinkData = if (isFromDeepLink) {
                val partnerSentDeepLinkIntentData = it.action
                val deepLinkData = extractDeepLinkData(it)

                // Check for a partner-defined deep link in the intent.
                if (partnerSentDeepLinkIntentData == Intent.ACTION_VIEW && deepLinkData != null) {
                    deepLinkData
                } else {
                    // Default route used when partner data is missing or the intent is not a VIEW
                    // intent.
                    ValdelinDeeplinkData(
                        "webview",
                        "pciInput"
                    )
                }
            } else {
                ValdelinDeeplinkData(
                    "webview",
                    "pciInput"
                )
            }
            // A new FeatureRegistry is built per intent. When biometrics are enabled, navigation
            // is handed to the authenticator along with the deep link action and the cancel and
            // failure handlers.
            if (FeatureRegistry(this).biometricFeature.isEnabled()) {
                biometricAuthLifecycleObserverProvider.authenticator.initiateSecureBiometricFlow(
                    deeplinkAction = ValdelinDeeplinkAction(
                        this,
                        isFromDeepLink,
                        deepLinkData
                    ),
                    cancellationHandler = CancellationHandler(this),
                    failureHandler = AuthFailureHandler(this)
                )
            } else {
                // Without biometrics the fragment opens immediately.
                this.openFragment(isFromDeepLink, deepLinkData)
            }
        }
    }

    /**
     * Extracts deep link parameters from the given intent, or returns null when the
     * partner sent no deep link value.
     */
    private fun extractDeepLinkData(intent: Intent): ValdelinDeeplinkData? {
        // A missing extra returns null; query parameters absent from the URI fall back to webview
        // and pciInput, so ...?action=a gives (a, pciInput).
        intent.getStringExtra("deeplink_value_sent_via_partner")?.let { Uri.parse(it) }?.let { uri ->
            val actionName = uri.getQueryParameter(
                "action"
            ) ?: "webview"

            val redirectPath = uri.getQueryParameter(
                "redirect"
            ) ?: "pciInput"

            return ValdelinDeeplinkData(actionName, redirectPath)
        }
        return null
    }

    /**
     * Opens the appropriate fragment based on the navigation flow.
     */
    internal fun openFragment(isFromDeepLink: Boolean, data: ValdelinDeeplinkData) {
        // The two branches cover both Boolean values; a normal launch ignores data and uses
        // newInstance defaults.
        when {
            isFromDeepLink -> {
                this.launchFragment(isFromDeepLink = true, data.action, data.webRoute)
            }

            !isFromDeepLink -> {
                this.launchFragment()
            }
        }
    }

    /**
     * Launches a `ValdelinWebViewFragment` with optional deep link and web route data.
     */
    private fun launchFragment(
        isFromDeepLink: Boolean = false,
        deepLinkActionName: String? = null,
        webRoute: String? = null
    ) {
        val fragment: Fragment
        when {
            isFromDeepLink -> {
                fragment = ValdelinWebViewFragment.newInstance(
                    isFromDeepLink = true,
                    deepLinkActionName,
                    webRoute
                )
            }

            else -> {
                fragment = ValdelinWebViewFragment.newInstance()
            }
        }
        val transaction = supportFragmentManager.beginTransaction()
        // replace removes whatever fragment is in the container and adds the new one.
        transaction.replace(R.id.valdelin_activity_container_layout, fragment)
        // Only deep link launches are kept on the back stack
        if (isFromDeepLink && this.supportFragmentManager.fragments.size > 1) {
            transaction.addToBackStack(null)
        }
        // commit is asynchronous, so the replacement happens on a later main-thread pass;
        // committing after the state is saved throws IllegalStateException.
        transaction.commit()
    }

    companion object
}
