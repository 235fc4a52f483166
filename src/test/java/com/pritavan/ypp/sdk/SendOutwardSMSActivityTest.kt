package com.pritavan.ypp.sdk

import android.app.Activity
import android.provider.Settings
import android.telephony.SmsManager
import com.pritavan.ypp.sdk.BankRun.app
import com.pritavan.ypp.sdk.BankRun.outcome
import com.pritavan.ypp.sdk.BankRun.request
import one.valdelin.sdk.SendSmsContract
import one.valdelin.sdk.YesBankRequestDataWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDexFile::class])
class SendOutwardSMSActivityTest {
    @get:Rule
    val bank = BankRule(3, 5)

    private fun intent(request: YesBankRequestDataWrapper = request()) = SendSmsContract().createIntent(app, request)

    @Test
    fun smsFromTheChosenSimRegistersTheDevice() {
        val activity = BankRun.sms(intent(request(simSlot = "1")), subscriptionId = 5)

        val sent = BankRun.smsManager(5).lastSentTextMessageParams
        assertEquals("9000000001", sent.destinationAddress)
        assertEquals(activity.smsContent, sent.text)
        assertNull(BankRun.smsManager(3).lastSentTextMessageParams)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("00", result.getStringExtra("status_code"))
        assertEquals("Mobile Registration Successful", result.getStringExtra("result"))
        assertTrue(result.getStringExtra("registrationReferenceNumber")!!.startsWith("RRN"))
    }

    @Test
    fun failuresComeBackWithTheirCodes() {
        assertEquals("DB013: Pass correct sim slot", outcome(BankRun.sms(intent(request(simSlot = "2")))))
        assertEquals("P006: Please Provide sim slot", outcome(BankRun.sms(intent().apply { removeExtra("simslot") })))
        assertEquals("P001: Invalid partner key", outcome(BankRun.sms(intent(request(key = "OTHERPART1")))))
        assertEquals("DB101: Unable to validate SMS, please try again later",
            outcome(BankRun.sms(intent(), carrier = SmsManager.RESULT_ERROR_GENERIC_FAILURE)))

        val leaving = Robolectric.buildActivity(SendOutwardSMSActivity::class.java, intent()).setup()
        BankRun.await(leaving.get()) { BankRun.smsManager(3).lastSentTextMessageParams != null }
        leaving.pause().stop()
        assertEquals("DB104: Unexpected user action detected, device registration terminated", outcome(leaving.get()))

        // A device reads System's airplane_mode_on from Global, where it moved; Robolectric keeps it in System.
        Settings.System.putInt(app.contentResolver, Settings.System.AIRPLANE_MODE_ON, 1)
        assertEquals("DB105: Phone is on flight mode", outcome(BankRun.sms(intent())))
        Settings.System.putInt(app.contentResolver, Settings.System.AIRPLANE_MODE_ON, 0)

        BankRun.device()
        assertEquals("DB008: SIM not present / SIM Disabled", outcome(BankRun.sms(intent())))
    }
}
