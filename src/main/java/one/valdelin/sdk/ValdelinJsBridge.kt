/*
 * Exposes native device, storage, permission, payment and signing features to the JavaScript of a
 * web app hosted in a WebView fragment. Each public method is a @JavascriptInterface entry point.
 * Most first call checkPageUrl so the page URL is logged, then hand off to one of the
 * collaborators passed to the constructor: the preference store, permission requester, SIM/SMS
 * sender, biometric provider, event navigator or view model. Results go back either as return
 * values (plain strings, booleans or Gson-built JSON) or later as SdkEvent deliveries and
 * view-model events. Work that touches the window or UI-bound callbacks is launched on the main
 * thread, because WebView invokes bridge methods on a background thread.
 */
package one.valdelin.sdk

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import one.valdelin.sdk.partnerprefconfig.domain.model.SDKRemoteConfigData
import one.valdelin.sdk.partnerprefconfig.util.PartnerPrefConfigDeserializer
import one.valdelin.sdk.util.BiometricAuthProvider
import one.valdelin.sdk.util.CustomerHandler
import one.valdelin.sdk.AppUtils.encodeBase64
import one.valdelin.sdk.AppUtils.isPackageInstalled
import one.valdelin.sdk.AppUtils.queryAvailableApps
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Holds no state of its own; everything it reads or changes lives in the injected collaborators,
 * chiefly the session fragment, which supplies the current URL, key pair and guest token and is
 * finished on exit or logout.
 */
internal class ValdelinJsBridge(private val activity: Activity,
    private val valdelinSession: ValdelinWebViewFragment,
    private val permissionHelper: PermissionRequester,
    private val sharedPreferences: PartnerPrefStore,
    private val deviceInfo: DeviceInfo,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val eventReporter: SdkNavigator,
    private val urlChecker: JsInterfaceUrlChecker,
    private val deviceLockManager: BiometricAuthProvider,
    private val simCardManager: SmsSender,
    private val sdkViewModel: WebEventViewModel
    ) {


    /**
     * Passes the session's current URL to the URL checker on the main thread, which logs it when
     * it is outside the web app. Called at the start of every bridge method.
     */
    fun checkPageUrl() {
        lifecycleScope.launch(Dispatchers.Main) {
            val url = valdelinSession.getCurrentUrl()
            urlChecker.log(url)
        }

    }



    @JavascriptInterface
    fun askPermissionsFromSettings() {
        checkPageUrl()
        val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Targets this app's own details screen; if the fragment has no context the package name
        // falls back to an empty string.
        intent.data = android.net.Uri.fromParts("package", permissionHelper.fragment.context?.packageName ?: "", null)
        permissionHelper.fragment.startActivity(intent)
    }


    @JavascriptInterface
    fun authenticateUserViaDeviceLockOrBiometric() {
        checkPageUrl()
        lifecycleScope.launch(Dispatchers.Main) {
            // The first callback reports success with {"status":"success"}, the second forwards
            // the status string it receives under USER_CANCELED_DEVICE_LOCK, and the third does
            // nothing.
            deviceLockManager.authenticator.authenticate(
                {
                    eventReporter.publisher.deliver(
                        SdkEvent.USER_PASSED_DEVICE_LOCK,
                        eventReporter.gson.toJson(mapOf("status" to "success"))
                    )
                },
                { status: String ->
                    eventReporter.publisher.deliver(
                        SdkEvent.USER_CANCELED_DEVICE_LOCK,
                        eventReporter.gson.toJson(mapOf("status" to status))
                    )
                },
                {
                }
            )
        }

    }


    @JavascriptInterface
    fun clear() {
        checkPageUrl()
        // Clears stored session data but keeps the SDK open, unlike logout, which also finishes
        // the session.
        lifecycleScope.launch {
            sharedPreferences.clearSession()
        }
    }


    @JavascriptInterface
    fun copySensitiveDataToClipboard(data: String) {
        checkPageUrl()
        AppUtils.copySensitiveToClipboard(activity, data)
    }


    @JavascriptInterface
    fun createToast(message: String) {
        checkPageUrl()
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

    }


    @JavascriptInterface
    fun disableScreenCapture() {
        checkPageUrl()
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                // FLAG_SECURE blocks screenshots and screen recording of this activity's window;
                // window flags are changed from the main-thread coroutine.
                activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            } catch (e: Exception) {
                e.message
            }
        }
    }


    @JavascriptInterface
    fun enableScreenCapture() {
        checkPageUrl()
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } catch (e: Exception) {
                e.message
            }
        }
    }


    @JavascriptInterface
    fun existSdk() {
        checkPageUrl()
        valdelinSession.finishWithCleanup()
    }


    @JavascriptInterface
    fun generateSignature(challenge: String): String {
        checkPageUrl()
        // Kotlin's toByteArray encodes the challenge as UTF-8, so the web side must sign-check
        // against the same byte encoding.
        val bytes = challenge.toByteArray()
        // The signing key is loaded once and cached under "PVT_KEY"
        val privateKey = SdkRegistry.get<Ed25519PrivateKeyParameters>("PVT_KEY") { sharedPreferences.getSigningKey() }
        val signer = Ed25519Signer()
        signer.init(true, privateKey)
        signer.update(bytes, 0, bytes.size)
        val signature = signer.generateSignature()
        // An Ed25519 signature is always 64 bytes, so the returned text has a fixed length for any
        // challenge.
        return encodeBase64(signature)

    }


    @JavascriptInterface
    fun getAppListUsingValdelinSdk() : String {
        checkPageUrl()
        val uri= Uri.parse("valdelin://analytics.app.packages")
        // Lists apps that can resolve this custom URI and wraps them as
        // {"availableAppsUsingValdelinSdk": [...]}.
        return Gson().toJson(mapOf("availableAppsUsingValdelinSdk" to queryAvailableApps(activity, uri)))

    }


    @JavascriptInterface
    fun getAvailableSimCardList() : String {
        checkPageUrl()
        return Gson().toJson(mapOf("simCardList" to simCardManager.getSimCards()))

    }


    @JavascriptInterface
    fun getAvailableUPIApps() : String {
        checkPageUrl()
        val uri= Uri.parse("upi://pay")
        return Gson().toJson(mapOf("availableUpiApps" to queryAvailableApps(activity, uri)))

    }


    @JavascriptInterface
    fun getDeviceId(): String {
        checkPageUrl()
        return deviceInfo.getDeviceId()
    }


    @JavascriptInterface
    fun getDeviceSpecs(): String {
        checkPageUrl()
        return Gson().toJson(deviceInfo.getSpecs())
    }


    @JavascriptInterface
    fun getItem(key: String): String? {
        checkPageUrl()
        // A key that was never set comes back to JavaScript as null.
        return sharedPreferences.getPref(key)
    }


    @JavascriptInterface
    fun getPartnerUid(): String {
        checkPageUrl()
        return sharedPreferences.getPartnerCode()

    }


    @JavascriptInterface
    fun getPhoneStatePermission() {
        checkPageUrl()
        // Only asks when the permission is missing, so when it is already granted no permission
        // result event is sent.
        if (!hasReadPhoneStatePermission()) {
            permissionHelper.requestPermissions(Permission.PhoneStatePermission)
                .onPermissionResults = { result -> eventReporter.sendPermissionResult(result) }
        }

    }


    @JavascriptInterface
    fun getSimSubscriptionIdFromSlot(slot: Int): Int {
        checkPageUrl()
        val subscriptionManager = activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // Check if READ_PHONE_STATE permission is granted
        return if (permissionHelper.isPermissionGranted(permissionHelper.fragment, Manifest.permission.READ_PHONE_STATE)) {
            // The slot is used as an index into the active subscription list; getOrNull makes a
            // negative or too-large slot yield -1. For example, with two active SIMs, slot 1 gives
            // the second entry's id and slot 2 gives -1.
            subscriptionManager.activeSubscriptionInfoList?.getOrNull(slot)?.subscriptionId ?: -1
        } else {
            -1  // Return -1 to indicate no subscription id because the permission is missing
        }
    }


    @JavascriptInterface
    fun getSmsAndReadPhoneStatePermissions() {
        checkPageUrl()
        // Both permissions are requested together and a single combined result comes back.
        permissionHelper.requestPermissions(Permission.SmsPermission, Permission.PhoneStatePermission)
            .onPermissionResults = { result ->
                if (result == PermissionResult.GRANTED) {
                    // Runs on the fragment's view lifecycle scope, so the job is tied to the
                    // fragment's view rather than to the scope this bridge was given.
                    valdelinSession.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        CacheFlushJob(this@ValdelinJsBridge)()
                    }
                }
                result.name
                eventReporter.sendPermissionResult(result)
            }
    }


    @JavascriptInterface
    fun getSmsPermission() {
        checkPageUrl()
        if(!hasSmsPermission()) {
            permissionHelper.requestPermissions(Permission.SmsPermission)
                .onPermissionResults = { result -> eventReporter.sendPermissionResult(result) }
        }

    }


    @JavascriptInterface
    fun getWebViewVersion(): String {
        checkPageUrl()
        return valdelinSession.getUserAgent()

    }


    @JavascriptInterface
    fun getYesBankDeviceToken(backendPublicKey: String, encryptedData: String, simSlot: String,
                              partnerReferenceNumber: String, mobileNumber: String,
                              serviceName: String) {
        // Six-argument form: the same request with showLoader set to false; the URL check happens
        // in the overload it calls.
        getYesBankDeviceToken(backendPublicKey,encryptedData,simSlot,partnerReferenceNumber,
            mobileNumber,serviceName,false)
    }


    @JavascriptInterface
    fun getYesBankDeviceToken(backendPublicKey: String?, encryptedData: String?, simSlot: String,
                              partnerReferenceNumber: String, mobileNumber: String,
                              serviceName: String, showLoader: Boolean) {
        checkPageUrl()
        // The session fragment takes the wrapped request from here and drives the device-token
        // flow.
        val yesBankRequestData = YesBankRequestDataWrapper(
            backendPublicKey, encryptedData, simSlot, partnerReferenceNumber,
            mobileNumber, serviceName, showLoader
        )
        valdelinSession.startYesBankRequest(yesBankRequestData)

    }


    @JavascriptInterface
    fun getYesBankDeviceToken(simSlot: String, partnerReferenceNumber: String, mobileNumber: String,
                              serviceName: String) {
        checkPageUrl()
        // Four-argument form: no backend key and no encrypted data are sent, and no loader is
        // shown.
        val yesBankRequestData = YesBankRequestDataWrapper(
            null, null, simSlot, partnerReferenceNumber,
            mobileNumber, serviceName, false
        )
        valdelinSession.startYesBankRequest(yesBankRequestData)

    }


    @JavascriptInterface
    fun hasNotificationEnabled(): Boolean {
        checkPageUrl()
        return permissionHelper.areNotificationsEnabled()

    }


    @JavascriptInterface
    fun hasReadPhoneStatePermission(): Boolean {
        checkPageUrl()
        return permissionHelper.isPermissionGranted(permissionHelper.fragment, Manifest.permission.READ_PHONE_STATE)

    }


    @JavascriptInterface
    fun hasSmsPermission(): Boolean {
        checkPageUrl()
        return permissionHelper.isPermissionGranted(permissionHelper.fragment, Manifest.permission.SEND_SMS)

    }


    @JavascriptInterface
    fun initiateCustomer() {
        checkPageUrl()

        // The tracking event is sent even if no customer initiator is registered, in which case
        // the safe call below does nothing more.
        valdelinSession.valdelinEventTrackerProvider.analytics.track("", "", "INITIATED", "BEFORE")
        InitiateCustomerHolder.initiateCustomer?.initiateCustomer(
            CustomerInitiationHandler(this.valdelinSession)
        )

    }


    @JavascriptInterface
    fun initiateUPIIntent(code: String, bankName: String) {
        checkPageUrl()
        val uri = Uri.parse(code)
        try {
            // The launcher needs an app that handles the parsed URI; when none exists the
            // exception message is shown as a toast.
            valdelinSession.upiPaymentLauncher.launch(UPIPaymentRequiredData(uri, bankName))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(valdelinSession.requireContext(), e.message, Toast.LENGTH_SHORT).show()
        }

    }


    @JavascriptInterface
    fun isAppInstalled(packageName: String): Boolean {
        checkPageUrl()
        return isPackageInstalled(activity, packageName)

    }


    @JavascriptInterface
    fun isCustomerInitialized(): Boolean {
        checkPageUrl()
        return sharedPreferences.isLoggedIn()

    }


    @JavascriptInterface
    fun isDeveloperModeEnabled(): Boolean {
        checkPageUrl()
        // The global setting defaults to 0 when absent, so any non-zero value counts as enabled.
        return Settings.Global.getInt(activity.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0

    }


    @JavascriptInterface
    fun isDeviceLockOrBiometricAvailable(): Boolean {
        checkPageUrl()
        return deviceLockManager.authenticator.isAvailable()

    }


    @JavascriptInterface
    fun isDeviceRooted(): Boolean {
        checkPageUrl()
        // The registry computes RootCheck() the first time and serves the stored Boolean on later
        // calls.
        return SdkRegistry.get<Boolean>("ROOT_CHECK") { RootCheck() }


    }


    @JavascriptInterface
    fun isPciSubmitHandlerEnabled(): Boolean {
        checkPageUrl()
        return CustomerHandler.pciListener != null
    }


    @JavascriptInterface
    fun isPersistentStorageLoaded(): Boolean {
        checkPageUrl()
        // Always true; no storage state is consulted.
        return true

    }




    // Opens the uri in an external app that can handle it
    @JavascriptInterface
    fun launchExternalUri(uri: String) {
        checkPageUrl()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // resolveActivity returning null means no installed app handles the URI, and the web app
        // is told through the same unavailable event used by launchInternalUri.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            SdkNavigator.sendChromeUnavailable(eventReporter)
        }

    }



    // Launches internal uri with Custom Chrome Tab
    @JavascriptInterface
    fun launchInternalUri(uri: String) {
        checkPageUrl()
        // A new handler is made on each call; if it cannot navigate, the web app receives the
        // unavailable event instead.
        val customChromeTabHandler = CustomChromeTabHandler(activity)
        if(customChromeTabHandler.canHandleNavigation()) {
            customChromeTabHandler.handleUri(Uri.parse(uri))
        } else {
            SdkNavigator.sendChromeUnavailable(eventReporter)
        }


    }


    @JavascriptInterface
    fun logout() {
        checkPageUrl()
        // Unlike clear, this runs on the calling bridge thread and then ends the SDK session.
        sharedPreferences.clearSession()
        valdelinSession.finishWithCleanup()

    }


    @JavascriptInterface
    fun onCopiedCardDetail(status: String) {

        checkPageUrl()
        // Only the exact, case-sensitive string "SUCCESS" counts as success; any other value, for
        // example "FAILED", is emitted as a Failure carrying that text.
        if (status == "SUCCESS") {
            val data = SdkResult.CardDetailCopied
            sdkViewModel.viewModelScope.launch {
                sdkViewModel.emitEvent(data)
            }
        } else {
            val data = SdkResult.Failure(status)
            sdkViewModel.viewModelScope.launch {
                sdkViewModel.emitEvent(data)
            }
        }
    }


    @JavascriptInterface
    fun onGuestSessionPollingOver() {
        checkPageUrl()
        // Drops the in-memory key pair and the persisted signing key, so after this a stored key
        // is only written again through validateGuestSessionToken.
        valdelinSession.privateKey = null
        valdelinSession.publicKey = null
        valdelinSession.sharedPreferenceStore.clearSigningKey()
    }


    @JavascriptInterface
    fun pciSubmitHandler(data: String) {
        checkPageUrl()
        // The raw string goes to the listener unchanged; with no listener registered the call is
        // ignored.
        CustomerHandler.pciListener?.onPciSubmitted(data)

    }


    @JavascriptInterface
    fun removeItem(key: String) {
        checkPageUrl()
        sharedPreferences.removePref(key)

    }


    @JavascriptInterface
    fun selectSIMCard() {
        checkPageUrl()
        simCardManager.requestSimSelection()

    }


    @JavascriptInterface
    fun sendSms(slotNumber: Int, customer: String, body: String) {
        checkPageUrl()
        simCardManager.sendSms(slotNumber, customer, body)

    }


    @JavascriptInterface
    fun sendSmsViaIntent(customer: String, body: String) {
        checkPageUrl()
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // The smsto: scheme with the number pre-fills the recipient, and sms_body pre-fills
            // the text, so the user still sends it from the SMS app.
            data = Uri.parse("smsto:$customer")
            putExtra("sms_body", body)
        }
        // Check that some app can handle the intent
        try {
            if (intent.resolveActivity(simCardManager.activity.packageManager) != null) {
                simCardManager.activity.startActivity(intent)
            } else {
                val error = "No app available to handle SMS intent"

                // Failures are delivered as SMS_SEND_VIA_INTENT_FAILURE with {"error": message},
                // both here and in the catch block below.
                simCardManager.navigator.publisher.deliver(
                    SdkEvent.SMS_SEND_VIA_INTENT_FAILURE,
                    simCardManager.navigator.gson.toJson(
                        mapOf("error" to error)
                    )
                )

            }
        } catch (e: Exception) {
            val error = e.localizedMessage ?: "Unknown Exception"
            simCardManager.navigator.publisher.deliver(
                SdkEvent.SMS_SEND_VIA_INTENT_FAILURE,
                simCardManager.navigator.gson.toJson(
                    mapOf("error" to error)
                )
            )

        }
    }


    @JavascriptInterface
    fun setExternalUrls(url: String) {
        checkPageUrl()
        val gson = Gson()
        val jsonObject: JsonObject = gson.fromJson(url, JsonObject::class.java)
        val urlArray: JsonArray = jsonObject.getAsJsonArray("urlList")
        val urlList = mutableListOf<String>().apply {
            urlArray.forEach { jsonElement ->
                jsonElement.asString?.let { add(it) }
            }
        }

        // The prefixes are added to those already held rather than replacing them.
        SdkGlobals.allowedPrefixes.addAll(urlList)

    }


    @JavascriptInterface
    fun setItem(key: String, value: String) {
        checkPageUrl()
        sharedPreferences.savePref(key, value)

    }


    @JavascriptInterface
    fun setSDKRemoteConfig(value: String) {
        checkPageUrl()
        try {
            // The custom deserializer builds SDKRemoteConfigData from the JSON; a parse failure or
            // a null result leaves the stored config unchanged and nothing is reported to
            // JavaScript.
            val gson = GsonBuilder()
                .registerTypeAdapter(SDKRemoteConfigData::class.java,
                    PartnerPrefConfigDeserializer()
                )
                .create()

            var sdkPartnerPrefs: SDKRemoteConfigData? = null
            try {
                sdkPartnerPrefs = gson.fromJson(value, SDKRemoteConfigData::class.java)
            } catch (e: Exception) {
                e.localizedMessage
            }

            if (sdkPartnerPrefs != null) {
                sharedPreferences.saveRemoteConfig(sdkPartnerPrefs)
            }

        } catch (e: Exception) {
            e.localizedMessage
        }

    }


    @JavascriptInterface
    fun getSDKFlavor(): String {
        return "prodWithTink"

    }


    @JavascriptInterface
    fun validateGuestSessionToken(token:String) {
        checkPageUrl()
        val guestSessionToken = valdelinSession.guestSessionToken
        // The key is persisted only when the token matches the session's guest token. The
        // session's privateKey must be set at that point, so this has to run before
        // onGuestSessionPollingOver clears it.
        if(guestSessionToken == token){
            valdelinSession.sharedPreferenceStore.saveSigningKey(valdelinSession.privateKey!!)
        }
    }


    @JavascriptInterface
    fun version(): String {
        checkPageUrl()
        return "1.2.1"

    }


    @JavascriptInterface
    fun webAppLoaded() {
        checkPageUrl()
        // Called once the web app reports it has loaded, so the theme mode is published only after
        // the page can receive it.
        valdelinSession.publishThemeMode()

    }



}
