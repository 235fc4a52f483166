/*
 * Robolectric tests of the Yes Bank device token flow as the page drives it. A call on the bridge
 * starts bank activities for a result one after another; each is played through BankRun and
 * answered, and the outcome is read from the last event published into the page. Steps must be
 * answered in the order the flow starts them, since answer() checks the class of each started
 * activity. Airplane mode and the active network are switched between requests to make single
 * steps fail.
 */
package one.valdelin.sdk

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import com.google.gson.JsonParser
import com.nordario.ReactRun
import com.pritavan.ypp.sdk.BankRule
import com.pritavan.ypp.sdk.BankRun
import com.pritavan.ypp.sdk.BankRun.AES_KEY
import com.pritavan.ypp.sdk.BankRun.PARTNER
import com.pritavan.ypp.sdk.GetTokenActivity
import com.pritavan.ypp.sdk.SendOutwardSMSActivity
import com.pritavan.ypp.sdk.ShadowDexFile
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDexFile::class])
class YesBankTokenFlowTest {
    @get:Rule
    val bank = BankRule(3)

    /**
     * A plain start up to an open web view, which the bridge calls below need.
     */
    private fun page(): SdkRun {
        val react = ReactRun()
        react.module.invokeValdelin(null)
        return react.launchStarted().awaitWebApp()
    }

    /** Plays Android for the activity the fragment started for a result: runs it and hands its result back. */
    private fun SdkRun.answer(expected: Class<out Activity>): SdkRun {
        // Waits up to 30 seconds for the next activity started for a result, then takes it off the
        // queue.
        val started = shadowOf(await { shadowOf(it.activity).peekNextStartedActivityForResult() != null }.activity).nextStartedActivityForResult
        // Fails the test if the flow started a different step than the one expected.
        assertEquals(expected.name, started.intent.component!!.className)
        // The SMS activity is played by BankRun.sms and every other activity by BankRun.run.
        val done = if (expected == SendOutwardSMSActivity::class.java) BankRun.sms(started.intent) else BankRun.run(expected, started.intent)
        // Returns the played activity's result code and data to the SDK activity under the
        // request's own intent.
        shadowOf(activity).receiveResult(started.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
        return drain()
    }

    /** The last event published into the page: its type and payload. */
    private fun SdkRun.lastEvent() = events.last().split(" ", limit = 2).let { it[0] to JsonParser.parseString(it[1]).asJsonObject }

    @Test
    fun unboundDeviceSendsTheSmsThenGetsItsToken() {
        val run = page()
        run.bridge.getYesBankDeviceToken(PARTNER, AES_KEY, "0", "PRN0001", "9876543210", "UPI")
        // An unbound device takes three steps: a token request, the outward SMS, and a second
        // token request.
        run.answer(GetTokenActivity::class.java).answer(SendOutwardSMSActivity::class.java).answer(GetTokenActivity::class.java)
        val (type, token) = run.lastEvent()
        assertEquals("YES_BANK_TOKEN_RECEIVED", type)
        assertEquals("00", token["statusCode"].asString)
        // 32 characters, the hex length of a 16-byte token.
        assertEquals(32, token["deviceToken"].asString.length)
        assertEquals(true, token["isBindingComplete"].asBoolean)

        run.bridge.getYesBankDeviceToken(PARTNER, AES_KEY, "0", "PRN0002", "9876543210", "UPI", true)
        // Once the device is bound, one token request is enough; this call, with the extra true
        // argument, reports isBindingComplete false.
        val (again, second) = run.answer(GetTokenActivity::class.java).lastEvent()
        assertEquals("YES_BANK_TOKEN_RECEIVED", again)
        assertEquals(false, second["isBindingComplete"].asBoolean)
    }

    @Test
    fun failuresReachThePageWithTheirCodes() {
        val run = page()
        // The overload without partner and AES key fails at the first step with P006.
        run.bridge.getYesBankDeviceToken("0", "PRN0001", "9876543210", "UPI")
        val (type, failed) = run.answer(GetTokenActivity::class.java).lastEvent()
        assertEquals("YES_BANK_TOKEN_GENERATION_FAILED", type)
        assertEquals("P006", failed["statusCode"].asString)
        assertEquals("Please Provide partner key", failed["msg"].asString)

        // With airplane mode on, the SMS step fails with DB105.
        Settings.System.putInt(run.activity.contentResolver, Settings.System.AIRPLANE_MODE_ON, 1)
        run.bridge.getYesBankDeviceToken(PARTNER, AES_KEY, "0", "PRN0001", "9876543210", "UPI")
        val (smsType, sms) = run.answer(GetTokenActivity::class.java).answer(SendOutwardSMSActivity::class.java).lastEvent()
        assertEquals("YES_BANK_TOKEN_GENERATION_FAILED", smsType)
        assertEquals("DB105", sms["statusCode"].asString)

        // A token request that fails after a sent SMS leaves the next token marked as not binding.
        Settings.System.putInt(run.activity.contentResolver, Settings.System.AIRPLANE_MODE_ON, 0)
        run.bridge.getYesBankDeviceToken(PARTNER, AES_KEY, "0", "PRN0001", "9876543210", "UPI")
        // With airplane mode off, the SMS step goes through; the network is then removed before
        // the final token answer, which fails with DB118.
        run.answer(GetTokenActivity::class.java).answer(SendOutwardSMSActivity::class.java)
        val manager = run.activity.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        assertEquals("DB118", run.answer(GetTokenActivity::class.java).lastEvent().second["statusCode"].asString)
        // Restores the captured connection so the next request can succeed.
        connectivity.setActiveNetworkInfo(network)
        run.bridge.getYesBankDeviceToken(PARTNER, AES_KEY, "0", "PRN0002", "9876543210", "UPI", true)
        assertEquals(false, run.answer(GetTokenActivity::class.java).lastEvent().second["isBindingComplete"].asBoolean)
    }
}
