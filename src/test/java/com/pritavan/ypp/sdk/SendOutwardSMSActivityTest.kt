/*
 * Robolectric tests that start SendOutwardSMSActivity with SendSmsContract intents, mostly through
 * BankRun.sms, then check which subscription's SmsManager sent the text and the status the
 * activity finishes with. BankRule(3, 5) takes the same two numbers that the tests pass as
 * subscription ids to BankRun.smsManager and BankRun.sms. Global state in DeviceUtils
 * (knownHashes, talsecDetected) and the airplane-mode setting is changed for one step and then put
 * back, inside finally blocks so that a failed assertion cannot skip the reset. SentBox is a
 * content provider registered under the sms authority; it gives the activity a sent box built from
 * the last text sent on subscription 3.
 */
package com.pritavan.ypp.sdk

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.telephony.SmsManager
import com.pritavan.ypp.sdk.BankRun.app
import com.pritavan.ypp.sdk.BankRun.outcome
import com.pritavan.ypp.sdk.BankRun.request
import one.valdelin.sdk.DeviceUtils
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
import java.security.MessageDigest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDexFile::class])
class SendOutwardSMSActivityTest {
    @get:Rule
    val bank = BankRule(3, 5)

    private fun intent(request: YesBankRequestDataWrapper = request()) = SendSmsContract().createIntent(app, request)

    @Test
    fun smsFromTheChosenSimRegistersTheDevice() {
        // Slot 1 with subscription 5 sends through subscription 5's SmsManager to 9000000001 with
        // the activity's smsContent as text, and nothing goes out on subscription 3.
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
        // Slot 2 is refused with DB013 while slot 1 was accepted above; an intent whose simslot
        // extra has been removed gets P006 instead.
        assertEquals("DB013: Pass correct sim slot", outcome(BankRun.sms(intent(request(simSlot = "2")))))
        assertEquals("P006: Please Provide sim slot", outcome(BankRun.sms(intent().apply { removeExtra("simslot") })))
        assertEquals("P001: Invalid partner key", outcome(BankRun.sms(intent(request(key = "OTHERPART1")))))

        // A listed package that does not declare READ_SMS stops before any SIM is read.
        val hash = MessageDigest.getInstance("SHA-256").digest(app.packageName.toByteArray()).joinToString("") { "%02x".format(it) }
        DeviceUtils.knownHashes.add(hash)
        try {
            val listed = BankRun.run(SendOutwardSMSActivity::class.java, intent())
            assertEquals("DB119: READ_SMS permission not added in application", outcome(listed))
            // An empty simSubscriptionKey shows that the run ended before a SIM was read.
            assertEquals("", listed.simSubscriptionKey)
        } finally {
            DeviceUtils.knownHashes.remove(hash)
        }
        assertEquals("DB101: Unable to validate SMS, please try again later",
            outcome(BankRun.sms(intent(), carrier = SmsManager.RESULT_ERROR_GENERIC_FAILURE)))

        // The test waits until the SMS has gone out on subscription 3 before it pauses and stops
        // the screen, so the user leaves during registration and DB104 is reported.
        val leaving = Robolectric.buildActivity(SendOutwardSMSActivity::class.java, intent()).setup()
        BankRun.await(leaving.get()) { BankRun.smsManager(3).lastSentTextMessageParams != null }
        leaving.pause().stop()
        assertEquals("DB104: Unexpected user action detected, device registration terminated", outcome(leaving.get()))

        // A device reads System's airplane_mode_on from Global, where it moved; Robolectric keeps it in System.
        Settings.System.putInt(app.contentResolver, Settings.System.AIRPLANE_MODE_ON, 1)
        assertEquals("DB105: Phone is on flight mode", outcome(BankRun.sms(intent())))
        // Reset to 0 so the remaining steps do not run in flight mode.
        Settings.System.putInt(app.contentResolver, Settings.System.AIRPLANE_MODE_ON, 0)

        BankRun.device()
        // The same DB008 code carries a longer message here than in GetTokenActivity.
        assertEquals("DB008: SIM not present / SIM Disabled", outcome(BankRun.sms(intent())))

        // An interrupted permission request brings no answers, which count as denied.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        val interrupted = Robolectric.buildActivity(SendOutwardSMSActivity::class.java, intent()).setup().get()
        assertEquals("DB018: SEND_SMS access denied", outcome(BankRun.answerPermissions(interrupted)))
    }

    @Test
    fun locationUpdatesEndWithTheScreen() {
        // With fine location granted, the screen registers location listeners; the test waits up
        // to one second for the first one, then destroys the screen and expects none to be left.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = Robolectric.buildActivity(SendOutwardSMSActivity::class.java, intent()).setup()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        BankRun.await(screen.get(), Duration.ofSeconds(1)) { locations.locationUpdateListeners.isNotEmpty() }
        screen.destroy()
        assertEquals(emptyList<LocationListener>(), locations.locationUpdateListeners)
    }

    @Test
    fun appsThatReadSmsFindTheSentSmsInTheSentBox() {
        // The package both declares and is granted READ_SMS, and SentBox answers queries on the
        // sms authority, so a run that checks the sent box ends with OK.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf(Manifest.permission.READ_SMS)
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        Robolectric.setupContentProvider(SentBox::class.java, "sms")
        try {
            assertEquals("OK", outcome(BankRun.sms(intent())))
        } finally {
            // talsecDetected is a global flag in DeviceUtils; resetting it keeps later tests from
            // starting with it set.
            DeviceUtils.talsecDetected = false
        }
    }
}

/** The device's sent box: the SMS last sent from SIM 3, newest, then an older one to a short code. */
class SentBox : ContentProvider() {
    /**
     * Ignores the projection, selection and order and always returns two rows: the newer one (date
     * 2) is the last SMS sent on subscription 3 with +91 before its address, and the older one
     * (date 1) goes to the short code 56767. Both rows name this app as creator and are marked
     * read.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val sent = BankRun.smsManager(3).lastSentTextMessageParams
        return MatrixCursor(arrayOf("_id", "address", "body", "date", "creator", "read")).apply {
            addRow(arrayOf(2, "+91" + sent.destinationAddress, sent.text, 2, context!!.packageName, 1))
            addRow(arrayOf(1, "56767", "BAL", 1, context!!.packageName, 1))
        }
    }

    /**
     * No-op members: onCreate reports success, and the provider has no type and makes no inserts,
     * deletes or updates.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
