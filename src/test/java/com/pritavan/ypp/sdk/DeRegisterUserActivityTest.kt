/*
 * Tests DeRegisterUserActivity against the bank server that BankRule starts with one SIM,
 * subscription id 3. It covers a deregistration after a completed binding, then each failure code.
 * outcome reduces a finished activity to "OK" or "status_code: error_msg".
 */
package com.pritavan.ypp.sdk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.pritavan.ypp.sdk.BankRun.app
import com.pritavan.ypp.sdk.BankRun.outcome
import com.pritavan.ypp.sdk.BankRun.request
import one.valdelin.sdk.GetTokenContract
import one.valdelin.sdk.SendSmsContract
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDexFile::class])
class DeRegisterUserActivityTest {
    /**
     * Made anew for each test, and it stops the bank server afterwards.
     */
    @get:Rule
    val bank = BankRule(3)

    /**
     * Every option goes in as a string extra, showProgressDialog included as "false".
     */
    private fun intent(key: String = BankRun.PARTNER) = Intent(app, DeRegisterUserActivity::class.java)
        .putExtra("key", key).putExtra("encryptionkey", BankRun.AES_KEY).putExtra("mobileNumber", "9876543210")
        .putExtra("servicename", "UPI").putExtra("showProgressDialog", "false")

    private fun deRegister(intent: Intent = intent()) = BankRun.run(DeRegisterUserActivity::class.java, intent)

    private fun token() = BankRun.run(GetTokenActivity::class.java, GetTokenContract().createIntent(app, request()))

    @Test
    fun deRegistrationUnbindsTheSim() {
        // Binding comes first: the outward SMS goes out on subscription 3, and the token call must
        // then succeed.
        BankRun.sms(SendSmsContract().createIntent(app, request()))
        assertEquals("OK", outcome(token()))

        val done = deRegister()
        assertEquals("OK", outcome(done))
        assertEquals("De Registration Successful", shadowOf(done).resultIntent.getStringExtra("result"))
        // Once deregistered, getting a token asks for the SMS again, and a second deregistration
        // finds no registered device.
        assertEquals("DB009: Send SMS Outward", outcome(token()))
        assertEquals("DB114: Device not registered", outcome(deRegister()))
    }

    @Test
    fun failuresComeBackWithTheirCodes() {
        // A key other than BankRun.PARTNER is rejected with P001.
        assertEquals("P001: Please Provide correct partner key", outcome(deRegister(intent(key = "TESTPART1"))))

        bank.server.stop()
        assertEquals("DB118: Server not reachable", outcome(deRegister()))

        // device() with no ids leaves no active SIM, so the activity reports DB008.
        BankRun.device()
        assertEquals("DB008: SIM not present", outcome(deRegister()))

        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        val asking = Robolectric.buildActivity(DeRegisterUserActivity::class.java, intent()).setup().get()
        // One grant and one denial in the answer are enough for DB018.
        assertEquals("DB018: SEND_SMS access denied", outcome(BankRun.answerPermissions(asking, PERMISSION_GRANTED, PERMISSION_DENIED)))
        // An interrupted request brings no answers, which count as denied.
        val interrupted = Robolectric.buildActivity(DeRegisterUserActivity::class.java, intent()).setup().get()
        assertEquals("DB018: SEND_SMS access denied", outcome(BankRun.answerPermissions(interrupted)))
    }
}
