/*
 * Robolectric tests that call the web app's AndroidBridge methods directly, as the page would, and
 * check what reaches the device through Robolectric shadows or what comes back to the page as
 * events. Each test calls start(), which launches the ReactRun host, invokes the SDK and waits for
 * the web app, then works through the SdkRun it returns: bridge, fragment, activity, webView,
 * controller, and drain(), which settles pending work before events are read. Replies to the page
 * are read as run.drain().events.last(), so each assertion follows the drain for its own call.
 * Process-wide state that a test changes (SdkGlobals.allowedPrefixes, CustomerHandler.pciListener,
 * stored partner config, the signing key, the crash reporter) is restored in a finally block.
 */
package one.valdelin.sdk

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.UiModeManager
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.nordario.ReactRun
import kotlinx.coroutines.launch
import one.valdelin.sdk.partner.ValdelinTheme
import one.valdelin.sdk.util.CustomerHandler
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowToast
import stubs.keystore.AndroidKeyStoreStandIn
import java.security.SecureRandom

/** The web app's AndroidBridge calls, played from the page against the device that Robolectric plays. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * The application Robolectric creates for each test, with pm as its package-manager shadow,
     * which tests use to install apps and set rationale flags.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)

    @Before
    fun setUp() {
        // AndroidKeyStoreStandIn is installed before each test, before start() brings up the SDK.
        AndroidKeyStoreStandIn.install()
    }

    /**
     * Starts the SDK from the ReactRun host with a null argument and blocks until the web app has
     * loaded, so the returned run has a bridge that is ready for calls.
     */
    private fun start(): SdkRun {
        val react = ReactRun()
        react.module.invokeValdelin(null)
        return react.launchStarted().awaitWebApp()
    }

    /** Installs an app labelled [label] whose activity takes [action] on [schemes]. */
    private fun install(pkg: String, label: String, action: String, vararg schemes: String) {
        // Registers pkg.Main with the given label and one intent filter: the action, the default
        // category needed to match implicit intents, and every scheme given, so the bridge's
        // queries and launches resolve to it.
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            schemes.forEach { addDataScheme(it) }
        })
    }

    @Test
    fun storageKeepsValuesButNeverThePrivateKey() {
        val run = start()
        val bridge = run.bridge
        val store = run.fragment!!.sharedPreferenceStore
        // A plain key is stored, read back, and removed; after removal getItem returns an empty
        // string, not null.
        bridge.setItem("token", "abc")
        assertEquals("abc", bridge.getItem("token"))
        bridge.removeItem("token")
        assertEquals("", bridge.getItem("token"))

        // Writing pvtKey through the bridge does not log the user in, and once a real signing key
        // is saved, pvtKey reads as null and removing it leaves the user logged in.
        bridge.setItem("pvtKey", "forged")
        assertFalse(store.isLoggedIn())
        store.saveSigningKey(Ed25519PrivateKeyParameters(SecureRandom()))
        try {
            assertNull(bridge.getItem("pvtKey"))
            bridge.removeItem("pvtKey")
            assertTrue(store.isLoggedIn())
        } finally {
            store.clearSigningKey()
        }
    }

    @Test
    fun deviceAndAppFactsComeFromTheDeviceAndPartnerConfig() {
        // Android id, developer settings, manufacturer and model are set before start(), so the
        // bridge reads them from the device; the specs JSON takes version and versionRelease from
        // the SDK level that Robolectric runs.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-42")
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("A1")
        val run = start()
        val bridge = run.bridge

        assertEquals("dev-42", bridge.getDeviceId())
        assertEquals("""{"manufacturer":"Acme","model":"A1","version":35,"versionRelease":"15"}""", bridge.getDeviceSpecs())
        // Partner uid, SDK version and flavor come from the partner and build config, and the
        // WebView version is its user-agent string.
        assertEquals("INCR", bridge.getPartnerUid())
        assertEquals("1.2.1", bridge.version())
        assertEquals("prodWithTink", bridge.getSDKFlavor())
        assertEquals(run.webView.settings.userAgentString, bridge.getWebViewVersion())
        assertTrue(bridge.isDeveloperModeEnabled())
        assertFalse(bridge.isDeviceRooted())
        assertTrue(bridge.isPersistentStorageLoaded())
        // Notifications count as enabled only once POST_NOTIFICATIONS is granted.
        assertFalse(bridge.hasNotificationEnabled())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(bridge.hasNotificationEnabled())
    }

    @Test
    fun installedAppsAreListedByWhatTheyHandle() {
        // The app on the upi scheme is listed only as a UPI app, and the app on the valdelin
        // scheme only as an app using the SDK; isAppInstalled checks the package by name.
        install("com.upi.pay", "Pay App", Intent.ACTION_VIEW, "upi")
        install("com.partner.app", "Partner App", Intent.ACTION_VIEW, "valdelin")
        val bridge = start().bridge

        assertEquals("""{"availableUpiApps":[{"packageName":"com.upi.pay","label":"Pay App"}]}""", bridge.getAvailableUPIApps())
        assertEquals("""{"availableAppsUsingValdelinSdk":[{"packageName":"com.partner.app","label":"Partner App"}]}""",
            bridge.getAppListUsingValdelinSdk())
        assertTrue(bridge.isAppInstalled("com.upi.pay"))
        assertFalse(bridge.isAppInstalled("com.absent"))
    }

    @Test
    fun permissionsAreAskedAndTheAnswerPublished() {
        val run = start()
        val bridge = run.bridge
        // Each bridge request starts the system permission activity for a result, which answer()
        // reads from the shadow.
        val activity = shadowOf(run.activity)
        // The device's permission dialog answers the request the SDK started.
        fun answer(granted: Boolean): String {
            // Takes the permission request that was started last, grants its names when granted is
            // true, returns 0 per name for a grant or -1 for a denial, and gives back the names
            // joined with the last event published.
            val ask = activity.nextStartedActivityForResult.intent
            val names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            if (granted) shadowOf(app).grantPermissions(*names)
            activity.receiveResult(ask, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (granted) 0 else -1 }))
            return names.joinToString() + " " + run.drain().events.last()
        }
        assertFalse(bridge.hasSmsPermission())

        // A dismissed first dialog: no rationale yet and no earlier denial.
        bridge.getSmsPermission()
        // The same denial gives three different results: the first request has no rationale and no
        // earlier denial, so DENIED; the rationale flag is then set true, so DENIED again; the
        // flag then goes false after a denial, so NEVER_ASK. The flag is set after each request
        // and before its answer, so it is read when the result comes back.
        assertEquals("android.permission.SEND_SMS PERMISSION_REQUEST_RESULT \"DENIED\"", answer(false))
        bridge.getSmsPermission()
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true)
        assertEquals("android.permission.SEND_SMS PERMISSION_REQUEST_RESULT \"DENIED\"", answer(false))
        bridge.getSmsPermission()
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, false)
        assertEquals("android.permission.SEND_SMS PERMISSION_REQUEST_RESULT \"NEVER_ASK\"", answer(false))

        bridge.getPhoneStatePermission()
        assertEquals("android.permission.READ_PHONE_STATE PERMISSION_REQUEST_RESULT \"GRANTED\"", answer(true))
        assertTrue(bridge.hasReadPhoneStatePermission())
        bridge.getSmsAndReadPhoneStatePermissions()
        // A combined request asks for SEND_SMS, then READ_PHONE_STATE, and publishes a single
        // GRANTED for both.
        assertEquals("android.permission.SEND_SMS, android.permission.READ_PHONE_STATE PERMISSION_REQUEST_RESULT \"GRANTED\"", answer(true))
        assertTrue(bridge.hasSmsPermission())

        bridge.askPermissionsFromSettings()
        val settings = activity.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // Opens the application details settings screen for the host package com.nordario.
        assertEquals("package:com.nordario", settings.dataString)
    }

    @Test
    fun deviceLockIsAskedForAndItsOutcomePublished() {
        val run = start()
        val bridge = run.bridge
        // Device lock counts as available only once the keyguard reports a secure device.
        assertFalse(bridge.isDeviceLockOrBiometricAvailable())
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        assertTrue(bridge.isDeviceLockOrBiometricAvailable())

        // One pass per result code: RESULT_OK from the confirm-credential screen publishes
        // USER_PASSED_DEVICE_LOCK, and RESULT_CANCELED publishes USER_CANCELED_DEVICE_LOCK.
        for ((code, event) in listOf(Activity.RESULT_OK to "USER_PASSED_DEVICE_LOCK {\"status\":\"success\"}",
                Activity.RESULT_CANCELED to "USER_CANCELED_DEVICE_LOCK {\"status\":\"CANCELED\"}")) {
            bridge.authenticateUserViaDeviceLockOrBiometric()
            val ask = shadowOf(run.drain().activity).nextStartedActivityForResult
            assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", ask.intent.action)
            shadowOf(run.activity).receiveResult(ask.intent, code, null)
            assertEquals(event, run.drain().events.last())
        }
    }

    @Test
    fun simsAreListedAndOneIsChosen() {
        val run = start()
        val bridge = run.bridge
        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        // Builds an Indian SIM whose slot index is its id mod 2, so id 7 sits in slot 1 and id 8
        // in slot 0.
        val sim = { id: Int, carrier: String ->
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(id % 2)
                .setCarrierName(carrier).setDisplayName(carrier).setCountryIso("in").buildSubscriptionInfo()
        }
        subscriptions.setActiveSubscriptionInfos(sim(7, "alpha"))
        // Without READ_PHONE_STATE nothing is chosen or looked up.
        bridge.selectSIMCard()
        // Without READ_PHONE_STATE, the slot lookup returns -1 and choosing a SIM publishes no
        // SIM_ event.
        assertEquals(-1, bridge.getSimSubscriptionIdFromSlot(0))
        assertFalse(run.drain().events.any { it.startsWith("SIM_") })

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        bridge.selectSIMCard()
        // With a single active SIM the choice is made without a dialog: index 0, subscription 7.
        assertEquals("SIM_SUBSCRIPTION_ID_CHOSEN { \"simIndex\": 0, \"simSubscriptionId\": 7 }", run.drain().events.last())

        subscriptions.setActiveSubscriptionInfos(sim(7, "alpha"), sim(8, "beta"))
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(8)
        // With SIMs 7 and 8 active, position 1 in the list is subscription 8 even though its
        // slotIndex is 0, and the lookup returns 8.
        assertEquals(8, bridge.getSimSubscriptionIdFromSlot(1))
        // Carrier names are upper-cased while display names stay as given, and defaultType is SMS
        // only for the default SMS subscription, 8.
        assertEquals("""{"simCardList":[""" +
                """{"index":0,"slotIndex":1,"subscriptionId":7,"carrierName":"ALPHA","defaultType":"NONE","displayName":"alpha","countryIso":"in"},""" +
                """{"index":1,"slotIndex":0,"subscriptionId":8,"carrierName":"BETA","defaultType":"SMS","displayName":"beta","countryIso":"in"}]}""",
            bridge.getAvailableSimCardList())
        bridge.selectSIMCard()
        // With two SIMs a dialog lists them; clicking item 1 publishes simIndex 1 and subscription
        // 8.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("SIM_SUBSCRIPTION_ID_CHOSEN { \"simIndex\": 1, \"simSubscriptionId\": 8 }", run.drain().events.last())

        // No active SIM: the default SMS subscription, else none.
        subscriptions.setActiveSubscriptionInfos()
        bridge.selectSIMCard()
        assertEquals("SIM_SUBSCRIPTION_ID_CHOSEN { \"simIndex\": 0, \"simSubscriptionId\": 8 }", run.drain().events.last())
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        bridge.selectSIMCard()
        assertEquals("SIM_NOT_AVAILABLE {}", run.drain().events.last())

        // No second slot on a single SIM; no list at all with no SIM active.
        subscriptions.setActiveSubscriptionInfos(sim(7, "alpha"))
        assertEquals(-1, bridge.getSimSubscriptionIdFromSlot(1))
        // A null subscription list gives an empty simCardList, not an error.
        subscriptions.setActiveSubscriptionInfoList(null)
        assertEquals("{\"simCardList\":[]}", bridge.getAvailableSimCardList())
    }

    @Test
    fun smsIsSentAndItsResultsPublished() {
        val run = start()
        val bridge = run.bridge
        // The telephony stack answers each send through the PendingIntents it was given; every send
        // registers the receivers anew.
        for ((sent, delivered) in listOf(Activity.RESULT_OK to Activity.RESULT_CANCELED, Activity.RESULT_CANCELED to Activity.RESULT_OK)) {
            bridge.sendSms(8, "5551234", "hello")
            // The text goes through the SmsManager for subscription 8, the id passed to sendSms.
            val sms = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(8)).lastSentTextMessageParams
            assertEquals("5551234 hello", sms.destinationAddress + " " + sms.text)
            sms.sentIntent.send(app, sent, null)
            sms.deliveryIntent.send(app, delivered, null)
            run.drain()
        }
        assertEquals(listOf("SEND_SMS_SUCCESS {\"status\":\"SUCCESS\"}", "DELIVERED_SMS_FAILED {\"status\":\"FAILED\"}",
            "SEND_SMS_FAILED {\"status\":\"ERROR\"}", "DELIVERED_SMS_SUCCESS {\"status\":\"SUCCESS\"}"), run.events.takeLast(4))

        bridge.sendSmsViaIntent("5551234", "hi")
        // With no app on smsto the bridge publishes a failure event; once one is installed it
        // starts a compose intent with smsto:5551234 as data and the text in sms_body.
        assertEquals("SMS_SEND_VIA_INTENT_FAILURE {\"error\":\"No app available to handle SMS intent\"}", run.drain().events.last())
        install("com.sms.app", "Messages", Intent.ACTION_SENDTO, "smsto")
        bridge.sendSmsViaIntent("5551234", "hi")
        val compose = shadowOf(run.activity).nextStartedActivity
        assertEquals("smsto:5551234 hi", compose.dataString + " " + compose.getStringExtra("sms_body"))
    }

    @Test
    fun upiPaymentStartsTheChosenAppAndPublishesTheReturn() {
        val run = start()
        run.bridge.initiateUPIIntent("upi://pay?pa=shop@bank&am=10", "com.upi.pay")
        val pay = shadowOf(run.activity).nextStartedActivityForResult.intent
        // The payment intent carries the UPI link as data and is limited to the chosen package.
        assertEquals("upi://pay?pa=shop@bank&am=10 com.upi.pay", pay.dataString + " " + pay.`package`)
        shadowOf(run.activity).receiveResult(pay, Activity.RESULT_OK, Intent().putExtra("response", "txnId=T1&responseCode=00"))
        // The event carries an empty string, not the response extra that the UPI app returned.
        assertEquals("RETURNED_FROM_UPI_APP \"\"", run.drain().events.last())

        // The chosen app is gone from the device: the user is told.
        shadowOf(app).checkActivities(true)
        run.bridge.initiateUPIIntent("upi://pay?pa=shop@bank&am=10", "com.upi.gone")
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun linksOpenInAnAppOrACustomTab() {
        val run = start()
        val bridge = run.bridge
        val activity = shadowOf(run.activity)
        bridge.launchExternalUri("https://bank.example/help")
        bridge.launchInternalUri("https://bank.example/help")
        // With no browser installed, both the external and the internal launch publish
        // CHROME_NOT_AVAILABLE.
        assertEquals(listOf("CHROME_NOT_AVAILABLE {}", "CHROME_NOT_AVAILABLE {}"), run.drain().events.takeLast(2))

        install("com.browser", "Browser", Intent.ACTION_VIEW, "https", "http")
        val tabs = ComponentName("com.browser", "com.browser.Tabs")
        pm.addServiceIfNotPresent(tabs)
        // A browser handling http and https, plus a service answering the custom-tabs action, lets
        // the external launch open a plain view intent and the internal one a custom tab that
        // carries a session extra.
        pm.addIntentFilterForService(tabs, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        bridge.launchExternalUri("https://bank.example/help")
        assertEquals("https://bank.example/help", activity.nextStartedActivity.dataString)
        bridge.launchInternalUri("https://bank.example/tab")
        val tab = activity.nextStartedActivity
        assertEquals("https://bank.example/tab", tab.dataString)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        val client = shadowOf(run.webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(run.webView, pageRequest("https://pay.example/3ds")))
        bridge.setExternalUrls("""{"urlList":["https://pay.example/"]}""")
        try {
            assertTrue(client.shouldOverrideUrlLoading(run.webView, pageRequest("https://pay.example/3ds")))
            assertEquals("https://pay.example/3ds", activity.nextStartedActivity.dataString)
            assertFalse(client.shouldOverrideUrlLoading(run.webView, pageRequest("https://webapp.valdelin.one/home")))
        } finally {
            // allowedPrefixes is global, so it is cleared for the tests that follow.
            SdkGlobals.allowedPrefixes.clear()
        }
    }

    @Test
    fun partnerConfigColoursTheViewsAndThemeModeIsPublished() {
        val run = start()
        val bridge = run.bridge
        // Builds a dark and light theme JSON that differ only in button background, so the colour
        // the retry button gets shows which entry was used.
        fun theme(dark: String, light: String) = listOf(dark, light).map {
            """{"btnBgColor":"$it","btnTextColor":"#FFFFFF","background":"#FFFFFF","textColor":"#000000"}"""
        }.let { (d, l) -> """{"dark":$d,"light":$l}""" }
        bridge.setSDKRemoteConfig("""{"OTHER":{"theme":${theme("#010101", "#020202")}},""" +
                """"INCR":{"isDeviceLock":false,"theme":${theme("#112233", "#445566")},"featurePref":{"biometric":"DISABLED"}}}""")
        try {
            assertFalse(FeatureRegistry(app).biometricFeature.isEnabled())
            bridge.webAppLoaded()
            assertEquals("ACTIVE_UI_MODE {\"activeThemeMode\":\"LIGHT\"}", run.drain().events.last())

            // The partner follows the system; the device turns night mode on.
            run.fragment!!.sharedPreferenceStore.savePartnerConfig("INCR", Color.BLACK, ValdelinTheme.SYSTEM)
            // The partner is switched to follow the system, and the device switches to night mode
            // through both the UI mode service and a configuration change, which republishes the
            // mode as DARK.
            app.getSystemService(UiModeManager::class.java).nightMode = UiModeManager.MODE_NIGHT_YES
            run.controller.configurationChange(Configuration(run.activity.resources.configuration).apply {
                uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
            })
            assertEquals("ACTIVE_UI_MODE {\"activeThemeMode\":\"DARK\"}", run.drain().events.last())
            // The retry button takes #112233, the INCR dark button colour, not the OTHER entry's
            // #010101.
            assertEquals(Color.parseColor("#112233"), run.fragment!!.retryButton!!.backgroundTintList!!.defaultColor)
        } finally {
            // Removes the stored theme and feature preferences that setSDKRemoteConfig and
            // savePartnerConfig wrote, so later tests start without them.
            bridge.removeItem("partner_theme_valdelin")
            bridge.removeItem("feature_pref_valdelin")
        }
    }

    @Test
    fun screenCaptureToastAndClipboard() {
        val run = start()
        val bridge = run.bridge
        // Drains first so the bridge's window change has run, then reads FLAG_SECURE from the
        // activity's window.
        val secure = { run.drain().activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        bridge.disableScreenCapture()
        assertTrue(secure())
        bridge.enableScreenCapture()
        assertFalse(secure())

        bridge.createToast("Copied")
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())

        bridge.copySensitiveDataToClipboard("4111 1111")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("4111 1111", clip.getItemAt(0).text)
        // The copied text is flagged as sensitive in the clip description's extras.
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
    }

    @Test
    fun cardCopyAndPciSubmitReachTheHost() {
        val run = start()
        val bridge = run.bridge
        val heard = mutableListOf<SdkResult>()
        // Collects WebEventViewModel events on the activity's lifecycle scope; the drain before
        // the calls gives the collector time to start.
        run.activity.lifecycleScope.launch {
            ViewModelProvider(run.activity)[WebEventViewModel::class.java].events.collect { heard += it }
        }
        run.drain()
        bridge.onCopiedCardDetail("SUCCESS")
        bridge.onCopiedCardDetail("CLIPBOARD_BLOCKED")
        run.drain()
        // SUCCESS maps to CardDetailCopied, and any other status becomes a Failure that carries
        // it.
        assertEquals(listOf(SdkResult.CardDetailCopied, SdkResult.Failure("CLIPBOARD_BLOCKED")), heard)

        // The PCI handler counts as enabled only while a CustomerHandler listener is set, and the
        // payload reaches the listener unchanged.
        assertFalse(bridge.isPciSubmitHandlerEnabled())
        val submitted = mutableListOf<String>()
        CustomerHandler.pciListener = CustomerHandler.PciSubmitListener { submitted += it }
        try {
            assertTrue(bridge.isPciSubmitHandlerEnabled())
            bridge.pciSubmitHandler("{\"pan\":\"x\"}")
            assertEquals(listOf("{\"pan\":\"x\"}"), submitted)
        } finally {
            CustomerHandler.pciListener = null
        }
    }

    @Test
    fun fileInputOpensThePhotoPickerAndGetsThePickedFiles() {
        val run = start()
        val chrome = shadowOf(run.webView).webChromeClient
        // A multi-select, image-only file input without capture, as the page would request it.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val photo = Uri.parse("content://media/picker/1")
        val picked = mutableListOf<List<Uri>?>()
        // One pass returns a picked photo with RESULT_OK and the other cancels with no data; the
        // page's callback gets a one-item list for the first and null for the second.
        for (result in listOf(Intent().setData(photo), null)) {
            assertTrue(chrome.onShowFileChooser(run.webView, ValueCallback { picked += it?.toList() }, params))
            val ask = shadowOf(run.activity).nextStartedActivityForResult.intent
            // Each file input opens the system photo picker, not a generic chooser.
            assertEquals("android.provider.action.PICK_IMAGES", ask.action)
            shadowOf(run.activity).receiveResult(ask, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        assertEquals(listOf(listOf(photo), null), picked)
    }

    @Test
    fun callsFromOutsideTheWebAppAreReported() {
        val run = start()
        // The crash reporting service hears what the SDK reports.
        val holder = run.fragment!!.valdelinCrashMonitor
        // Reads the private crashReporter field of the holder by reflection, swaps in a logger
        // that only records log messages, and puts the original back in the finally block.
        val field = CrashReporterHolder::class.java.getDeclaredField("crashReporter").apply { isAccessible = true }
        val reporter = field.get(holder)
        val reports = mutableListOf<String>()
        field.set(holder, object : Logger by NoOpLogger() {
            override fun log(message: String) { reports += message }
        })
        try {
            // A call made while the web app's own page is loaded is not reported; once the WebView
            // is on another URL, the same call is reported exactly once, with the partner code and
            // that URL.
            run.bridge.getDeviceId()
            run.drain().webView.loadUrl("https://elsewhere.example/pay")
            run.bridge.getDeviceId()
            run.drain()
            assertEquals(listOf("JS interface cannot be accessed, PARTNER_CODE: INCR on this url: https://elsewhere.example/pay"), reports)
        } finally {
            field.set(holder, reporter)
        }
    }
}
