/*
 * Robolectric tests of how the SDK screen starts and recovers. Each test enters through the React
 * module as a host would and then inspects the SdkRun it yields. A test sets up the device
 * (network, keyguard, a config server), starts the screen and runs the main thread until the web
 * view exists or an activity waits for a result. It then checks the loaded URL, the events
 * published into the page, colours and visible layouts. setUp logs the SDK out before each test,
 * so no session or fetched config carries over between tests.
 */
package one.valdelin.sdk

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.TextView
import com.nordario.ReactRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.config.ConfigServer
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Captured when the test instance is built, before any test clears the network, so offline
     * tests can put the same connection back with setActiveNetworkInfo(online).
     */
    private val online = connectivity.activeNetworkInfo

    @Before
    fun setUp() {
        // install() returns at once when this provider is already registered, so SdkRun calling it
        // again does nothing more.
        AndroidKeyStoreStandIn.install()
        valdelinSdkLogout(app) // a fresh session, so each start runs the config fetch again
    }

    /**
     * deepLink null is a plain start; launchStarted yields the SdkRun for the activity that
     * invokeValdelin started.
     */
    private fun start(deepLink: String? = null): SdkRun {
        val react = ReactRun()
        react.module.invokeValdelin(deepLink)
        return react.launchStarted()
    }

    @Test
    fun plainStartLoadsTheWebAppWithItsBridgeAndTheme() {
        val run = start().awaitWebApp()

        assertEquals("https://webapp.valdelin.one/pciInput?partnerCode=INCR", run.loadedUrl)
        assertNotNull(run.bridge)
        // These three setup events appear, in this order, because RecordingWebViewShadow keeps
        // every evaluated script, including those run while the activity was being set up.
        assertEquals(listOf("PERSISTENT_STORAGE_FILE_LOADED {}", "CUSTOMER_INITIALIZER_SET {}", "FRAGMENT_RESUMED {}"), run.events)
        // No ConfigServer runs in this test and the colour is #373084;
        // servedPartnerThemeColoursTheScreen serves a config and expects #0B6E4F instead.
        assertEquals(Color.parseColor("#373084"), run.fragment!!.retryButton!!.backgroundTintList!!.defaultColor)
    }

    @Test
    fun servedPartnerThemeColoursTheScreen() {
        val config = ConfigServer(8090).start()
        // stop() sits in finally so port 8090 is released even when the start fails; otherwise the
        // next ConfigServer(8090) could not bind and would throw UncheckedIOException.
        val run = try { start().awaitWebApp() } finally { config.stop() }

        // Shows that the served config was actually fetched, so the colour checked below comes
        // from it.
        assertTrue(ServiceLocator.getSdkPartnerPrefStore(app).isRemoteConfigLoaded())
        assertEquals(Color.parseColor("#0B6E4F"), run.fragment!!.retryButton!!.backgroundTintList!!.defaultColor)
    }

    @Test
    fun deepLinkStartOpensItsRoute() {
        val run = start("nordario://valdelin?action=webview&redirect=cards/summary").awaitWebApp()

        // redirect=cards/summary becomes the path after the web app host, replacing the
        // pciInput?partnerCode=INCR of a plain start.
        assertEquals("https://webapp.valdelin.one/cards/summary", run.loadedUrl)
    }

    @Test
    fun deviceLockGuardsTheStart() {
        // With a secure keyguard, the start first asks for the device credential through an
        // activity started for a result.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)

        val passed = start().await { shadowOf(it.activity).peekNextStartedActivityForResult() != null }
        val ask = shadowOf(passed.activity).nextStartedActivityForResult
        // No fragment exists until that result arrives.
        assertNull(passed.fragment)
        // Handing back RESULT_OK under the same intent lets the start go on to the web view.
        shadowOf(passed.activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        assertNotNull(passed.awaitWebApp().fragment)

        val canceled = start().await { shadowOf(it.activity).peekNextStartedActivityForResult() != null }
        shadowOf(canceled.activity).receiveResult(shadowOf(canceled.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A canceled credential check finishes the activity once the main thread has run.
        assertTrue(canceled.drain().activity.isFinishing)
    }

    @Test
    fun offlineStartShowsTheInternetErrorScreen() {
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // No awaitWebApp here: when offline, the start shows the error layout itself and no web
        // view is awaited.
        val run = start()
        val screen = run.activity.findViewById<View>(R.id.no_intenert_error_layout)
        assertEquals(View.VISIBLE, screen.visibility)

        screen.findViewById<View>(R.id.retry_button).performClick()
        // While still offline, retry leaves the activity open.
        assertFalse(run.activity.isFinishing)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        screen.findViewById<View>(R.id.retry_button).performClick()
        assertTrue(run.activity.isFinishing)
        // Once online, retry finishes this activity and starts one whose intent matches the
        // original under filterEquals, which compares action, data, type, component and categories
        // but not extras.
        assertTrue(run.activity.intent.filterEquals(shadowOf(run.activity).nextStartedActivity))

        shadowOf(connectivity).setActiveNetworkInfo(null)
        val goBack = start()
        goBack.activity.findViewById<View>(R.id.no_intenert_error_layout).findViewById<View>(R.id.btn_go_back).performClick()
        assertTrue(goBack.activity.isFinishing)
    }

    @Test
    fun pageLoadErrorsReloadTwiceThenShowTheErrorView() {
        val run = start().awaitWebApp()
        val url = run.loadedUrl
        val error = webError(WebViewClient.ERROR_HOST_LOOKUP)
        val request = pageRequest(url)
        val client = shadowOf(run.webView).webViewClient
        val errorLayout = run.fragment!!.errorLayout!!

        // The first two main-frame errors only reload, counting reloadAttempts 1 and then 2 while
        // the error layout stays hidden; the third error shows it.
        repeat(2) {
            client.onReceivedError(run.webView, request, error)
            assertEquals(it + 1, run.fragment!!.reloadAttempts)
            assertEquals(View.GONE, errorLayout.visibility)
        }
        client.onReceivedError(run.webView, request, error)
        assertEquals(View.VISIBLE, errorLayout.visibility)
        assertEquals("No Internet, Please check your connection/wifi", errorLayout.findViewById<TextView>(R.id.error_msg_tv).text)

        // Loading another URL first makes it visible that retry goes back to the page that failed
        // rather than reloading the current one.
        run.webView.loadUrl("https://webapp.valdelin.one/elsewhere")
        run.fragment!!.retryButton!!.performClick()
        assertEquals(url, run.loadedUrl)
    }

    @Test
    fun aFailedResourceStillEndsThePageLoad() {
        val run = start().awaitWebApp()
        val client = shadowOf(run.webView).webViewClient
        // Starting from one reload attempt and a hidden web view shows that a finished page resets
        // both, even with an error in between.
        run.fragment!!.reloadAttempts = 1
        run.webView.visibility = View.INVISIBLE

        client.onPageStarted(run.webView, run.loadedUrl, null)
        // pageRequest marks this request as main frame by default, though its URL is a resource
        // rather than the loaded page.
        client.onReceivedError(run.webView, pageRequest("https://webapp.valdelin.one/logo.png"), webError(WebViewClient.ERROR_FILE_NOT_FOUND))
        client.onPageFinished(run.webView, run.loadedUrl)

        assertEquals(View.VISIBLE, run.webView.visibility)
        assertEquals(0, run.fragment!!.reloadAttempts)

        // A failed image on a page outside the web app leaves that page shown.
        run.webView.loadUrl("https://bank.example/checkout")
        client.onPageStarted(run.webView, run.loadedUrl, null)
        // This request is marked as not main frame, unlike the one above.
        client.onReceivedError(run.webView, pageRequest("https://bank.example/logo.png", mainFrame = false), webError(WebViewClient.ERROR_CONNECT))
        client.onPageFinished(run.webView, run.loadedUrl)
        assertEquals(View.VISIBLE, run.webView.visibility)
        assertEquals(View.GONE, run.fragment!!.errorLayout!!.visibility)
    }

    /**
     * A WebResourceError with only a code and a fixed description; each test chooses the code.
     */
    private fun webError(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "net::ERR_FAILED"
    }

    @Test
    fun backPressTellsTheWebAppOrLeavesIt() {
        val run = start().awaitWebApp()
        // Draining after each press lets the work the press posts to the main thread run before
        // the checks.
        val back = { run.activity.onBackPressedDispatcher.onBackPressed(); run.drain() }

        back()
        // On a web app page, back is passed to the page as an event.
        assertEquals("DEVICE_BACK_BUTTON_PRESSED {}", run.events.last())

        run.webView.loadUrl("https://bank.example/checkout")
        back()
        // On a page outside the web app, back loads the web app's cancel-redirect URL.
        assertEquals("https://webapp.valdelin.one/cancel-redirect", run.loadedUrl)

        run.webView.loadUrl("https://bank.example/checkout")
        shadowOf(connectivity).setActiveNetworkInfo(null)
        back()
        // The same back press while offline shows the error layout instead.
        assertEquals(View.VISIBLE, run.fragment!!.errorLayout!!.visibility)

        run.bridge.existSdk()
        // existSdk, called on the bridge as the page would call it, finishes the activity once the
        // main thread runs.
        assertTrue(run.drain().activity.isFinishing)
    }
}
