/*
 * Hosts a WebView that loads routes under baseUrl and exposes native features to the page through
 * a JavaScript bridge registered as "AndroidBridge". onViewCreated builds the collaborators in a
 * fixed order, themes the views and configures the WebView. It then either shows an error view or
 * loads a deep-link route or the partner-code route. Four activity-result launchers, registered at
 * construction, pass their results to companion handlers, which report back to the page as
 * SdkEvent messages through publishEventHandler. The token flow shares mYesBankRequestDataWrapper
 * and yesBankFlowActive between startYesBankRequest and the token and SMS result handlers, and
 * theme colors plus the published UI mode are recomputed from stored preferences on each
 * configuration change.
 */
package one.valdelin.sdk

import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import one.valdelin.sdk.partner.ValdelinTheme
import one.valdelin.sdk.util.BiometricAuthProvider

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters

internal class ValdelinWebViewFragment : Fragment() {

    val TAG = "c2"
    /**
     * Every route from loadRoute is appended to this after a slash, getCurrentUrl falls back to
     * it, and it is handed to JsInterfaceUrlChecker.
     */
    val baseUrl: String = "https://webapp.valdelin.one"

    /**
     * These are set only in onCreate or onViewCreated. Reading one earlier throws
     * UninitializedPropertyAccessException, and onStop and onConfigurationChanged both read them.
     */
    lateinit var biometricAuthLifecycleObserverProvider: BiometricAuthProvider
    lateinit var deviceInfo: DeviceInfo
    lateinit var sharedPreferenceStore: PartnerPrefStore
    lateinit var smsUtil: SmsSender
    lateinit var permissionUtil: PermissionRequester
    lateinit var jsInterfaceProxy: JsInterfaceUrlChecker
    lateinit var valdelinCrashMonitor: CrashReporterHolder
    lateinit var sessionTracker: AnalyticsHolder
    /**
     * These view references are set in onViewCreated and cleared by destroyWebView, so every use
     * goes through a safe call and becomes a no-op once the view is gone.
     */
    var errorLayout: LinearLayout? = null
    var retryButton: Button? = null
    var errorMessage: TextView? = null
    var fragmentLayout: LinearLayout? = null
    /**
     * Set only for a logged-in user. publicKey is derived from privateKey, so both stay null
     * otherwise.
     */
    var privateKey: Ed25519PrivateKeyParameters? = null
    var publicKey: Ed25519PublicKeyParameters? = null
    /**
     * True only from a successful sendSmsLauncher result until the next token result, which reads
     * it into upiInitiationRequired.
     */
    var yesBankFlowActive: Boolean = false
    var guestSessionToken: String? = null
    val valdelinEventTrackerProvider get() = sessionTracker

    /**
     * Scoped to the activity, so the instance outlives this fragment's view and is shared with
     * anything else that asks the same activity for it.
     */
    val viewModel: WebEventViewModel by lazy {
        ViewModelProvider(requireActivity())[WebEventViewModel::class.java]
    }

    /**
     * The launchers are registered as property initializers, during construction, which meets the
     * rule that registerForActivityResult must be called before the fragment is created. Each
     * callback passes this fragment to a companion handler.
     */
    val upiPaymentLauncher =
        registerForActivityResult(
            UpiPaymentContract()
        ) { result -> handleUpiAppResult(this, result) }

    /**
     * An empty URI list, for example when the user backs out of the picker, is turned into a null
     * answer by handleFilePickerResult.
     */
    val pickMediaLauncher =
        registerForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia()
        ) { uris -> handleFilePickerResult(this, uris) }

    val yesBankSdkLauncher =
        registerForActivityResult(
            GetTokenContract()
        ) { result -> handleYesBankTokenResult(this, result) }

    val sendSmsLauncher =
        registerForActivityResult(
            SendSmsContract()
        ) { result -> handleSendSmsResult(this, result) }

    var pendingRoute: String? = null
    var reloadAttempts = 0
    /**
     * handleFilePickerResult answers whatever callback is stored here. If none is stored, the
     * picked URIs are dropped.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Portrait is locked only while attached, and onDetach restores
        // SCREEN_ORIENTATION_UNSPECIFIED.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Both calls go through resolveTheme, so a SYSTEM theme follows a switch in night mode
        // without reloading the page.
        publishThemeMode()
        applyThemeColors()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        biometricAuthLifecycleObserverProvider =
            BiometricAuthProvider(
                activity = requireActivity(),
                registry = requireActivity().activityResultRegistry
            )
        // The provider uses the activity's result registry, but its observer follows this
        // fragment's lifecycle.
        lifecycle.addObserver(biometricAuthLifecycleObserverProvider.lifecycleObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.valdelin_web_view_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the WebView here lets a later view recreation find fresh views in
        // onViewCreated instead of touching a destroyed one.
        destroyWebView()
    }

    override fun onDetach() {
        super.onDetach()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onResume() {
        super.onResume()
        publishEventHandler.publisher.deliver(SdkEvent.FRAGMENT_RESUMED, "{}")
    }

    override fun onStop() {
        super.onStop()
        // Both receivers are unregistered and the flag is cleared, so a second onStop does not
        // unregister them again, which would throw IllegalArgumentException.
        if (smsUtil.isSending) {
            smsUtil.activity.unregisterReceiver(smsUtil.sentReceiver)
            smsUtil.activity.unregisterReceiver(smsUtil.deliveredReceiver)
            smsUtil.isSending = false
        }
    }

    var webView: WebView? = null
    lateinit var jsEntryPoint: ValdelinJsBridge
    lateinit var publishEventHandler: SdkNavigator

    /**
     * The order matters here. publishEventHandler must exist before SmsSender and ValdelinJsBridge
     * take it, and jsEntryPoint must exist before configureWebView registers it. The views must be
     * found before applyThemeColors tints them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These singletons take the application context, so they do not hold on to the activity.
        sharedPreferenceStore = SecurePreferences.getInstance(requireContext().applicationContext)
        valdelinCrashMonitor = CrashReporterHolder.getInstance(requireContext().applicationContext)
        sessionTracker = AnalyticsHolder.getInstance(requireContext().applicationContext)
        webView = requireView().findViewById(R.id.valdelin_web_view)
        errorLayout = requireView().findViewById(R.id.error_layout)
        errorMessage = errorLayout?.findViewById(R.id.error_msg_tv)
        retryButton = errorLayout?.findViewById(R.id.retry_button)
        // Only retryButton is wired by showErrorView, so the separate go-back button stays hidden.
        errorLayout?.findViewById<TextView>(R.id.btn_go_back)?.visibility = View.GONE
        fragmentLayout = requireView().findViewById(R.id.valdelin_web_view_fragment_layout)

        // The !! throws if the layout has no valdelin_web_view.
        publishEventHandler = SdkNavigator(this, webView!!)


        deviceInfo = DeviceInfo(requireActivity())

        permissionUtil = PermissionRequester(this, sharedPreferenceStore)

        publishEventHandler.publisher.deliver(SdkEvent.PERSISTENT_STORAGE_FILE_LOADED, "{}")

        // The partner code is read once here and is not refreshed if the stored code changes
        // later.
        jsInterfaceProxy = JsInterfaceUrlChecker(valdelinCrashMonitor, baseUrl, sharedPreferenceStore.getPartnerCode())

        smsUtil = SmsSender(requireActivity(), publishEventHandler)

        jsEntryPoint =
            ValdelinJsBridge(
                requireActivity(),
                this,
                permissionUtil,
                sharedPreferenceStore,
                deviceInfo,
                lifecycleScope,
                publishEventHandler,
                jsInterfaceProxy,
                biometricAuthLifecycleObserverProvider,
                smsUtil,
                viewModel
            )

        applyThemeColors()
        configureWebView()

        // The signing key is loaded only for a logged-in user.
        if (sharedPreferenceStore.isLoggedIn()) {
            privateKey = sharedPreferenceStore.getSigningKey()
            publicKey = privateKey?.generatePublicKey()
        }

        // On this branch no route is loaded. The WebView is hidden and the only action finishes
        // the activity.
        if (jsEntryPoint.isDeviceRooted()) {
            valdelinCrashMonitor.crashReporter.logRootedDevice()
            showErrorView("Rooted device not supported", "Go back") {
                finishWithCleanup()
            }
        } else {
            // Example: newInstance(true, "webview", "x") loads baseUrl/x. newInstance(true,
            // "webview") loads pciInput without a partner code. Any other action, or a null one,
            // which equals() compares as false, loads pciInput?partnerCode=<stored code>.
            val isFromDeepLink = arguments?.getBoolean("is_fromDeep_link", false) ?: false
            val deepLinkAction = arguments?.getString("deep_link_action")
            val webRoute = arguments?.getString("deep_link_web_route") ?: "pciInput"
            publishEventHandler.publisher.deliver(SdkEvent.CUSTOMER_INITIALIZER_SET, "{}")
            val partnerCode = sharedPreferenceStore.getPartnerCode()
            if (isFromDeepLink && deepLinkAction.equals("webview")) {
                loadRoute(webRoute)
            } else {
                loadRoute("pciInput?partnerCode=$partnerCode")
            }
        }

        try {
            val backPressCallback = WebBackPressHandler(this)
            // Tying the callback to viewLifecycleOwner removes it when the view is destroyed. Any
            // exception while adding it is swallowed and back handling stays with the activity.
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback)
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * The when covers all three values, so this returns only LIGHT or DARK. On P and later only
     * UiModeManager.MODE_NIGHT_YES counts as dark, so MODE_NIGHT_AUTO resolves to LIGHT. Earlier
     * versions mask configuration.uiMode with UI_MODE_NIGHT_MASK and compare it to
     * UI_MODE_NIGHT_YES.
     */
    fun resolveTheme(): ValdelinTheme {
        return when (sharedPreferenceStore.getTheme()) {
            ValdelinTheme.LIGHT -> ValdelinTheme.LIGHT
            ValdelinTheme.DARK -> ValdelinTheme.DARK
            ValdelinTheme.SYSTEM -> {
                val isDark = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val uiModeManager = requireActivity().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                    uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES
                } else {
                    val isNightMode = requireActivity().resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK
                    isNightMode == Configuration.UI_MODE_NIGHT_YES
                }
                if (isDark) ValdelinTheme.DARK else ValdelinTheme.LIGHT
            }
        }
    }

    fun configureWebView() {
        webView?.apply {
            settings.apply {
                javaScriptEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                domStorageEnabled = true
            }
        }

        webView?.apply {
            webViewClient =
                SdkWebViewClient(
                    requireContext(),
                    publishEventHandler,
                    WebViewErrorHandler(this@ValdelinWebViewFragment),
                    WebViewSuccessCallback(this@ValdelinWebViewFragment),
                    valdelinCrashMonitor
                )

            webChromeClient =
                FileChooserChromeClient(
                    WebFileChooserHandler(this@ValdelinWebViewFragment)
                )

            // configureWebView runs before loadRoute, so the first page already sees the bridge.
            // On API 17 and later the page can call only the bridge methods annotated with
            // @JavascriptInterface.
            addJavascriptInterface(jsEntryPoint, "AndroidBridge")

            // Consuming every long click stops the WebView's default long-press handling, such as
            // text selection.
            setOnLongClickListener { true }
            isLongClickable = false
            isHapticFeedbackEnabled = false
        }

        // This is a static setting, so it applies to every WebView in the process, not only this
        // one.
        WebView.setWebContentsDebuggingEnabled(false)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    }

    /**
     * This can run twice, from finishWithCleanup and then onDestroyView. The second call finds
     * webView null and only nulls fields again.
     */
    fun destroyWebView() {
        webView?.destroy()
        webView = null
        errorLayout = null
        errorMessage = null
        retryButton = null
        fragmentLayout = null
    }

    /**
     * Each of the four colors is looked up for the resolved theme. The background color goes to
     * the fragment layout, the error layout and the WebView alike.
     */
    fun applyThemeColors() {
        val theme = resolveTheme()
        val btnBgColor = sharedPreferenceStore.getButtonBackgroundColor(theme)
        val accentColor = sharedPreferenceStore.getButtonTextColor(theme)
        val backgroundColor = sharedPreferenceStore.getBackgroundColor(theme)
        val textColor = sharedPreferenceStore.getTextColor(theme)

        fragmentLayout?.backgroundTintList = ColorStateList.valueOf(backgroundColor)
        retryButton?.backgroundTintList = ColorStateList.valueOf(btnBgColor)
        retryButton?.setTextColor(ColorStateList.valueOf(accentColor))
        errorMessage?.setTextColor(ColorStateList.valueOf(textColor))
        errorLayout?.backgroundTintList = ColorStateList.valueOf(backgroundColor)
        webView?.setBackgroundColor(backgroundColor)
    }

    /**
     * Example payload for a dark resolved theme: {"activeThemeMode":"DARK"}. Because resolveTheme
     * never returns SYSTEM, only the first two branches are reached.
     */
    fun publishThemeMode() {
        when (resolveTheme()) {
            ValdelinTheme.LIGHT -> {
                publishEventHandler.publisher.deliver(
                    SdkEvent.ACTIVE_UI_MODE,
                    publishEventHandler.gson.toJson(mapOf("activeThemeMode" to "LIGHT"))
                )
            }

            ValdelinTheme.DARK -> {
                publishEventHandler.publisher.deliver(
                    SdkEvent.ACTIVE_UI_MODE,
                    publishEventHandler.gson.toJson(mapOf("activeThemeMode" to "DARK"))
                )
            }

            else -> {
                publishEventHandler.publisher.deliver(
                    SdkEvent.ACTIVE_UI_MODE,
                    publishEventHandler.gson.toJson(mapOf("activeThemeMode" to "LIGHT"))
                )
            }
        }
    }

    fun finishWithCleanup() {
        // On the main thread lifecycleScope dispatches immediately, so the WebView is normally
        // torn down before finish is called.
        viewLifecycleOwner.lifecycleScope.launch {
            destroyWebView()
        }
        requireActivity().finish()
    }

    fun logReceivedError(error: WebViewErrorData) {
        valdelinCrashMonitor.crashReporter.log(
            "onReceivedError-> error code: ${error.errorCode}, errorDesc: ${error.errorDesc} , url: ${error.currentUrl}"
        )
    }

    /**
     * Each call replaces the previous click listener, so only the latest onClick runs. Nothing
     * here brings the WebView back.
     */
    fun showErrorView(message: String, buttonText: String, onClick: () -> Unit) {
        webView?.visibility = View.GONE
        errorLayout?.visibility = View.VISIBLE
        errorMessage?.text = message
        retryButton?.text = buttonText
        retryButton?.setOnClickListener {
            onClick()
        }
    }

    fun loadRoute(route: String) {
        // Example: loadRoute("pciInput?partnerCode=AB") loads baseUrl +
        // "/pciInput?partnerCode=AB". A route that starts with a slash yields a double slash.
        webView?.loadUrl("$baseUrl/$route")
    }

    fun reloadPage(url: String) = reloadPage(this, url)

    fun getUserAgent(): String {
        // Returns "NA" once the WebView has been destroyed.
        return webView?.settings?.userAgentString ?: "NA"
    }

    fun getCurrentUrl(): String {
        // Falls back to baseUrl when the WebView is gone or no page has loaded yet.
        return webView?.url ?: baseUrl
    }

    fun startYesBankRequest(request: YesBankRequestDataWrapper) {
        request.toString()
        try {
            // The request is stored before launching so the DB009 path and handleSendSmsResult can
            // reuse it later.
            mYesBankRequestDataWrapper = request
            yesBankSdkLauncher.launch(request)
        } catch (e: Exception) {
            e.message
            valdelinCrashMonitor.crashReporter.recordException(e)
            // A launch failure is reported in the same shape as a token result, with
            // upiInitiationRequired false and result set to the exception message or an empty
            // string.
            val response = JsResponseYesBankDeviceToken(
                status = "ERROR",
                mspCode = "",
                deviceToken = null,
                yppReferenceNumber = null,
                upiInitiationRequired = false,
                result = e.message ?: ""
            )
            publishEventHandler.publisher.deliver(
                SdkEvent.YES_BANK_TOKEN_GENERATION_FAILED,
                publishEventHandler.gson.toJson(response)
            )
        }
    }

    /**
     * Set only by startYesBankRequest. A handler that reads it before the first request throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mYesBankRequestDataWrapper: YesBankRequestDataWrapper

    companion object {
        private fun handleFilePickerResult(fragment: ValdelinWebViewFragment, uris: List<Uri>) {
            if (uris.isNotEmpty()) {
                // Each call answers the stored callback once. With no URIs it receives null
                // instead of an empty array.
                fragment.filePathCallback?.onReceiveValue(uris.toTypedArray())
            } else {
                fragment.filePathCallback?.onReceiveValue(null)
            }
        }

        private fun handleSendSmsResult(fragment: ValdelinWebViewFragment, result: YesBankResult<*>) {
            // On success the flag is raised before the token request restarts, so the token
            // handler sees it. An error goes to sendTokenError and leaves the flag as it was.
            if (result is YesBankResult.Success) {
                result.data.toString()
                fragment.yesBankFlowActive = true
                fragment.startYesBankRequest(fragment.mYesBankRequestDataWrapper)
            } else if (result is YesBankResult.Error) {
                result.errorResponse.toString()
                fragment.publishEventHandler.sendTokenError(result.errorResponse)
            }
        }

        private fun handleUpiAppResult(fragment: ValdelinWebViewFragment, result: UpiTransactionResult) {
            // The result is never inspected. The payload is gson.toJson(""), which is the JSON
            // string "".
            fragment.publishEventHandler.publisher
                .deliver(SdkEvent.RETURNED_FROM_UPI_APP, fragment.publishEventHandler.gson.toJson(""))
        }

        fun newInstance(isFromDeepLink: Boolean = false, deepLinkActionName: String? = null, webRoute: String? = null) =
            ValdelinWebViewFragment().apply {
                // Null deep-link strings are stored as null, and onViewCreated then reads a null
                // action or the "pciInput" default route.
                arguments = Bundle().apply {
                    putBoolean("is_fromDeep_link", isFromDeepLink)
                    putString("deep_link_action", deepLinkActionName)
                    putString("deep_link_web_route", webRoute)
                }
            }

        fun reloadPage(fragment: ValdelinWebViewFragment, url: String) {
            // Clear the current document before loading the new URL
            fragment.webView?.loadUrl("javascript:document.open();document.close();")
            fragment.webView?.loadUrl(url)
        }

        /**
         * A success publishes the token and then clears yesBankFlowActive, as does an error other
         * than DB009, so only the token result that follows a successful sendSmsLauncher round
         * reports upiInitiationRequired as true.
         */
        private fun handleYesBankTokenResult(
            fragment: ValdelinWebViewFragment,
            result: YesBankResult<YesBankDeviceTokenResponse>
        ) {
            if (result is YesBankResult.Success) {
                result.data.toString()
                // mspCode is taken from statusCode, which is the same field whose value "DB009"
                // triggers the SMS path on error.
                val response = JsResponseYesBankDeviceToken(
                    status = "SUCCESS",
                    mspCode = result.data.statusCode,
                    deviceToken = result.data.deviceToken,
                    yppReferenceNumber = result.data.yppReferenceNumber,
                    upiInitiationRequired = fragment.yesBankFlowActive,
                    result = result.data.result
                )
                fragment.publishEventHandler.publisher.deliver(
                    SdkEvent.YES_BANK_TOKEN_RECEIVED,
                    fragment.publishEventHandler.gson.toJson(response)
                )
                fragment.yesBankFlowActive = false
            } else if (result is YesBankResult.Error) {
                result.errorResponse.toString()
                // DB009 goes through the second launcher; any other error is reported to the web app
                when (result.errorResponse.statusCode) {
                    "DB009" -> {
                        // This reuses the stored request. If it succeeds, handleSendSmsResult sets
                        // yesBankFlowActive and starts the token request again.
                        fragment.sendSmsLauncher.launch(fragment.mYesBankRequestDataWrapper)
                    }

                    else -> {
                        fragment.publishEventHandler.sendTokenError(result.errorResponse)
                        // Clearing the flag here means a later, unrelated token request starts
                        // with upiInitiationRequired false.
                        fragment.yesBankFlowActive = false
                    }
                }
            }
        }
    }
}
