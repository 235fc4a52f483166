/*
 * Robolectric tests that start GetTokenActivity with GetTokenContract intents and check the result
 * code and extras it finishes with, against the bank that BankRule serves for each test. BankRun
 * supplies the app, the default request and the run helpers, and outcome turns a finished activity
 * into the status text compared here. A device token is only issued once BankRun.sms has sent the
 * outward SMS, so the success test must call token, then sms, then token. The refusal test changes
 * shared state one step at a time (server, network, device, permissions), and each change stays in
 * force for every later assertion in it.
 */
package com.pritavan.ypp.sdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import com.sun.net.httpserver.HttpServer
import com.pritavan.ypp.sdk.BankRun.app
import com.pritavan.ypp.sdk.BankRun.outcome
import com.pritavan.ypp.sdk.BankRun.request
import one.valdelin.sdk.GetTokenContract
import one.valdelin.sdk.SendSmsContract
import one.valdelin.sdk.YesBankRequestDataWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDexFile::class])
class GetTokenActivityTest {
    @get:Rule
    val bank = BankRule(3)

    /**
     * Runs GetTokenActivity to its finish for the given request, which defaults to
     * BankRun.request(), and returns the activity for shadowOf or outcome.
     */
    private fun token(request: YesBankRequestDataWrapper = request()) =
        BankRun.run(GetTokenActivity::class.java, GetTokenContract().createIntent(app, request))

    @Test
    fun missingPartnerKeyIsRefusedWithP006() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        // The intent is built by hand with only showProgressDialog, so it carries no partner key;
        // both permissions are granted, which leaves the key as the one thing missing, and
        // create() alone is enough for the activity to finish with P006.
        val intent = Intent(app, GetTokenActivity::class.java).putExtra("showProgressDialog", "false")

        val activity = Robolectric.buildActivity(GetTokenActivity::class.java, intent).create().get()

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("P006", shadowOf(activity).resultIntent.getStringExtra("status_code"))
    }

    @Test
    fun boundSimGetsADeviceToken() {
        // Before any outward SMS the request gets DB009; after BankRun.sms has run on the same
        // default request, the same call returns status 00 with a device token and a YPP
        // reference.
        assertEquals("DB009: Send SMS Outward", outcome(token()))
        BankRun.sms(SendSmsContract().createIntent(app, request()))

        val bound = shadowOf(token())
        val result = bound.resultIntent
        assertEquals(Activity.RESULT_OK, bound.resultCode)
        assertEquals("00", result.getStringExtra("status_code"))
        assertTrue(result.getStringExtra("device_token")!!.isNotEmpty())
        assertTrue(result.getStringExtra("ypp_reference_number")!!.startsWith("YPP"))
    }

    @Test
    fun refusalsComeBackWithTheirCodes() {
        assertEquals("P001: Please Provide correct partner key", outcome(token(request(key = "TESTPART1"))))
        assertEquals("DB005: Please Provide correct mobile number", outcome(token(request().copy(mobileNumber = "98765"))))
        assertEquals("DB011: Unknown Error - Service Not Allowed", outcome(token(request().copy(serviceName = "TPT_BANKING_SERVICES_CONSENT"))))
        // A short encryption key ends in DB011 with detail text that is not fixed, so only the
        // prefix is compared.
        assertTrue(outcome(token(request(encryptionKey = "c2hvcnQ="))).startsWith("DB011: Unknown Error - "))
        assertEquals("P001: Invalid partner key", outcome(token(request(key = "OTHERPART1"))))
        assertEquals("DB117: Unable to decrypt request", outcome(token(request(encryptionKey = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="))))

        // A bank answering 200 with a null body.
        bank.server.stop()
        val blank = HttpServer.create(InetSocketAddress("127.0.0.1", 8089), 0)
        blank.createContext("/") { it.sendResponseHeaders(200, 4); it.responseBody.use { body -> body.write("null".toByteArray()) } }
        blank.start()
        try {
            assertEquals("DB118: Server not reachable", outcome(token()))
        } finally {
            blank.stop(0)
        }

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the request also ends in DB118, and the network stays absent for
        // the steps below.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("DB118: Server not reachable", outcome(token()))

        BankRun.device()
        // From BankRun.device() onward the token request reports DB008.
        assertEquals("DB008: SIM not present", outcome(token()))

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        val asking = Robolectric.buildActivity(GetTokenActivity::class.java, GetTokenContract().createIntent(app, request())).setup().get()
        // The screen is left waiting on its permission request; a denial as the first answer and a
        // grant as the second ends in DB017, naming READ_PHONE_STATE.
        assertEquals("DB017: READ_PHONE_STATE access denied", outcome(BankRun.answerPermissions(asking, PERMISSION_DENIED, PERMISSION_GRANTED)))
        // An interrupted request brings no answers, which count as denied.
        val interrupted = Robolectric.buildActivity(GetTokenActivity::class.java, GetTokenContract().createIntent(app, request())).setup().get()
        assertEquals("DB018: SEND_SMS access denied", outcome(BankRun.answerPermissions(interrupted)))
    }
}
