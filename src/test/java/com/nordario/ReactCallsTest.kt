/*
 * Drives the SDK through the app's React Native module under Robolectric. setUp installs
 * AndroidKeyStoreStandIn, builds a ReactRun and calls invokeValdelin with no deep link, then
 * launches the activity the SDK started and waits for its web app. Tests then play the page
 * through run.bridge and JavaScript through react.module, and check the events the page gets and
 * the calls JS hears.
 */
package com.nordario

import android.os.Bundle
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.google.firebase.messaging.RemoteMessage
import one.valdelin.sdk.SdkRun
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.playservices.PlayServicesStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReactCallsTest {
    private lateinit var react: ReactRun
    private lateinit var run: SdkRun

    @Before
    fun setUp() {
        // Robolectric has no Android keystore, so this goes in before the SDK starts.
        AndroidKeyStoreStandIn.install()
        react = ReactRun()
        react.module.invokeValdelin(null)
        run = react.launchStarted().awaitWebApp()
    }

    /** The page asks for a customer; JS hears valdelinApiCall and answers through [answer]. */
    private fun initiateCustomer(answer: () -> Unit): List<String> {
        run.bridge.initiateCustomer()
        // Moving the main looper on by a simulated second lets the SDK's call reach JS before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("emit[valdelinApiCall, Hello World]", react.heard.last())
        // Counting first keeps only what the answer caused: 3 events before and 5 after draining
        // leave the last 2.
        val before = run.events.size
        answer()
        return run.drain().events.drop(before)
    }

    /**
     * Each event is a name, a space, then JSON; everything after the first space is parsed.
     */
    private fun json(event: String) = org.json.JSONObject(event.substringAfter(' '))

    @Test
    fun customerInitiationRoundTripGivesASigningSession() {
        // Of JS's two answers, only the guest session token, GST-7, shows up in the events checked
        // here.
        val events = initiateCustomer { react.module.success("ICI-7", "GST-7") }
        assertEquals("LOAD_URL { url: \"/auth/customerInitiate\" } ", events[0])
        val keys = json(events[1])
        assertTrue(events[1].startsWith("PUBLIC_KEY_CREATED"))
        assertEquals("GST-7", keys.getString("guestSessionToken"))
        assertEquals("GST-7", String(Base64.decode(keys.getString("guestSessionTokenEncoded"), Base64.URL_SAFE)))

        // Only the token JS answered with initialises the customer.
        run.bridge.validateGuestSessionToken("GST-other")
        assertFalse(run.bridge.isCustomerInitialized())
        run.bridge.validateGuestSessionToken("GST-7")
        assertTrue(run.bridge.isCustomerInitialized())

        val challenge = "challenge-42".toByteArray()
        // Verifying with BouncyCastle's Ed25519 signer against the key from PUBLIC_KEY_CREATED
        // shows that the SDK signs with that key pair; both values are URL-safe Base64.
        val signature = Base64.decode(run.bridge.generateSignature("challenge-42"), Base64.URL_SAFE)
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(Base64.decode(keys.getString("publicKeyEncoded"), Base64.URL_SAFE), 0))
        verifier.update(challenge, 0, challenge.size)
        assertTrue(verifier.verifySignature(signature))

        // A second run from the same intent must reuse the stored key pair, giving the same public
        // key bytes.
        val next = SdkRun(run.activity.intent).awaitWebApp()
        assertEquals(run.fragment!!.publicKey!!.encoded.toList(), next.fragment!!.publicKey!!.encoded.toList())

        run.bridge.onGuestSessionPollingOver()
        assertFalse(run.bridge.isCustomerInitialized())
    }

    @Test
    fun customerInitiationFailureTellsThePage() {
        // A failure from JS sends exactly one event, carrying an empty object, and nothing else.
        assertEquals(listOf("PCI_FETCH_FAILED {}"), initiateCustomer { react.module.failure("backend down") })
    }

    @Test
    fun clearLogoutAndModuleLogoutWipeTheSessionButKeepThePartner() {
        initiateCustomer { react.module.success("ICI-1", "GST-1") }
        val bridge = run.bridge
        // Each login restores the session, so every wipe below starts from a signed-in state.
        val login = { bridge.validateGuestSessionToken("GST-1"); assertTrue(bridge.isCustomerInitialized()) }

        login()
        bridge.clear()
        run.drain()
        assertFalse(bridge.isCustomerInitialized())
        // The partner id survives clear and, further down, logout.
        assertEquals("INCR", bridge.getPartnerUid())

        login()
        react.module.valdelinLogout()
        assertFalse(bridge.isCustomerInitialized())

        login()
        bridge.logout()
        assertFalse(bridge.isCustomerInitialized())
        assertEquals("INCR", bridge.getPartnerUid())
        // After the bridge's logout, the SDK activity is also finishing.
        assertTrue(run.drain().activity.isFinishing)
    }

    /**
     * Keeps whatever resolve or a reject hands it. Every reject overload ends in fail, which
     * stores an IllegalStateException when no throwable is given, so error is set after any
     * reject.
     */
    private class RecordingPromise : Promise {
        @Volatile var value: Any? = null
        @Volatile var error: Throwable? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String?, message: String?) = fail(IllegalStateException(message))
        override fun reject(code: String?, throwable: Throwable?) = fail(throwable)
        override fun reject(code: String?, message: String?, throwable: Throwable?) = fail(throwable)
        override fun reject(throwable: Throwable?) = fail(throwable)
        override fun reject(throwable: Throwable?, userInfo: WritableMap?) = fail(throwable)
        override fun reject(code: String?, userInfo: WritableMap) = fail(null)
        override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(throwable)
        override fun reject(code: String?, message: String?, userInfo: WritableMap) = fail(null)
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(throwable)
        @Deprecated("") override fun reject(message: String?) = fail(IllegalStateException(message))
        private fun fail(throwable: Throwable?) { error = throwable ?: IllegalStateException("rejected") }

        fun await(): RecordingPromise {
            // After 20 seconds of wall time it returns unsettled, leaving both fields null for the
            // caller's assertions to catch.
            val deadline = System.currentTimeMillis() + 20_000
            while (value == null && error == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return this
        }
    }

    @Test
    fun advertisingIdComesFromPlayServicesOrIsRejected() {
        val absent = RecordingPromise()
        // With no Play services installed, the call must reject with an exception and resolve
        // nothing.
        react.module.getAaid(absent)
        assertNull(absent.await().value)
        assertTrue(absent.error is Exception)

        val playServices = PlayServicesStandIn.install(RuntimeEnvironment.getApplication())
        val present = RecordingPromise()
        react.module.getAaid(present)
        assertEquals(playServices.advertisingId, present.await().value)
    }

    @Test
    fun pushMessagesAndTokensGoToAirshipThenReactNativeFirebase() {
        val service = Robolectric.buildService(CustomFCMService::class.java).create().get()

        // The log line below shows the message id taken from google.message_id and the data map
        // built from the remaining extras.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("google.message_id", "m-1"); putString("offer", "gold") }))
        assertTrue(ShadowLog.getLogsForTag("Airship").any { it.msg == "push message m-1 {offer=gold}" })

        // React Native Firebase turns the token into a native map, which needs React Native's
        // native runtime: it fails here, after Airship had the token.
        val rnfb = runCatching { service.onNewToken("token-9") }
        assertTrue(ShadowLog.getLogsForTag("Airship").any { it.msg == "push token token-9" })
        assertTrue(rnfb.exceptionOrNull() is Throwable)
    }
}
