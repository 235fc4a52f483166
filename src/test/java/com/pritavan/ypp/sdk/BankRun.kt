package com.pritavan.ypp.sdk

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import dalvik.system.DexFile
import java.net.BindException
import java.time.Duration
import java.util.Collections
import java.util.Enumeration
import one.valdelin.sdk.YesBankRequestDataWrapper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import retrofit2.Retrofit
import org.junit.rules.ExternalResource
import stubs.bank.BankServer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Plays the device and the bank for the binding activities: SIMs, permissions and the Android id
 * (Robolectric's shadows), Retrofit answering on the main thread as it does on Android, and the
 * bank's stand-in server on the port that the `urls` overlay (stubs/res) names.
 */
object BankRun {
    const val PARTNER = "TESTPART01"
    const val AES_KEY = "1sCya+JorE4uy3q+p4yt70NoSkteKOMIvWnFZSbNfdr="
    const val ANDROID_ID = "a1b2c3d4e5f60718"
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** What the web app asks for: partner key, encryption key, SIM slot, reference, mobile, service. */
    fun request(simSlot: String = "0", key: String? = PARTNER, encryptionKey: String? = AES_KEY) =
        YesBankRequestDataWrapper(key, encryptionKey, simSlot, "PRN0001", "9876543210", "UPI", false)

    /** A device with the phone and SMS permissions granted and one SIM per subscription id (slot = index). */
    fun device(vararg subscriptionIds: Int) {
        // Must run before anything builds Retrofit; see retrofitOnMainThread.
        retrofitOnMainThread()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        // Slot is the list index: device(3) gives one SIM in slot 0 with id 3, and device() gives
        // none.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            subscriptionIds.mapIndexed { slot, id ->
                SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot)
                    .setCarrierName("Carrier $slot").setMcc("404").setMnc("4$slot").buildSubscriptionInfo()
            })
    }

    /** Starts the bank on the overlay's port; waits while another run on this machine holds it. */
    fun server(): BankServer {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                return BankServer(8089).start()
            } catch (e: RuntimeException) {
                // Only a failed bind is retried, every 200 ms for up to 60 s; any other error is
                // rethrown at once.
                if (e.cause !is BindException || System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200)
            }
        }
    }

    /** The SMS manager that the activity sends through for [subscriptionId]. */
    fun smsManager(subscriptionId: Int): ShadowSmsManager = shadowOf(SmsManager.getSmsManagerForSubscriptionId(subscriptionId))

    /** Starts [cls] with [intent] and runs it until it finishes. */
    fun <T : Activity> run(cls: Class<T>, intent: Intent): T = await(Robolectric.buildActivity(cls, intent).setup().get())

    /**
     * Runs the outward-SMS activity; plays the carrier by answering its sent-SMS broadcast with
     * [carrier] (or not at all), then runs the status polls until it finishes.
     */
    fun sms(intent: Intent, subscriptionId: Int = 3, carrier: Int? = Activity.RESULT_OK): SendOutwardSMSActivity {
        // Cleared so the wait below sees only this activity's message, not one left by an earlier
        // run.
        val sms = smsManager(subscriptionId).apply { clearLastSentTextMessageParams() }
        val activity = Robolectric.buildActivity(SendOutwardSMSActivity::class.java, intent).setup().get()
        await(activity) { sms.lastSentTextMessageParams != null }
        // Firing the SMS's sentIntent with a result code is what the carrier would do; with null
        // carrier the SMS is never confirmed.
        if (carrier != null) sms.lastSentTextMessageParams?.sentIntent?.send(app, carrier, null)
        // The 1 s tick moves the clock so the activity's delayed status polls come due.
        return await(activity, Duration.ofSeconds(1))
    }

    /** Plays the user answering the activity's permission request. */
    fun <T : Activity> answerPermissions(activity: T, vararg grants: Int): T {
        val asked = shadowOf(activity).lastRequestedPermission
        // Fewer grants than requested permissions, including none, is what an interrupted request
        // delivers.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants)
        return activity
    }

    /** "OK" for RESULT_OK, else "status_code: error_msg". */
    fun outcome(activity: Activity): String {
        val result = shadowOf(activity)
        if (result.resultCode == Activity.RESULT_OK) return "OK"
        // Missing extras show as "null: null".
        return "${result.resultIntent?.getStringExtra("status_code")}: ${result.resultIntent?.getStringExtra("error_msg")}"
    }

    /**
     * Runs the main thread until [activity] finishes or [until] holds, answers arriving from the
     * bank in real time; with [tick] the clock moves on by that much whenever nothing happens.
     */
    fun <T : Activity> await(activity: T, tick: Duration? = null, until: () -> Boolean = { false }): T {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 30_000
        var quiet = 0
        while (!activity.isFinishing && !until() && System.currentTimeMillis() < deadline) {
            looper.idle()
            // The sleep gives the bank's answers, which arrive on OkHttp threads, time to be
            // posted to the main looper.
            Thread.sleep(20)
            // Every 25 rounds, about half a second, the clock jumps by tick so delayed work fires.
            if (tick != null && ++quiet == 25) {
                looper.idleFor(tick)
                quiet = 0
            }
        }
        return activity
    }

    /** On Android, Retrofit runs callbacks on the main thread; it picks that platform only on a "Dalvik" VM. */
    private fun retrofitOnMainThread() {
        // Must precede the property change: resolved under the real VM name, OkHttp never picks
        // its Android platform.
        okhttp3.internal.platform.Platform.get() // OkHttp keeps this JVM's platform
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            // Forces retrofit2.Platform's static set-up now, while java.vm.name reads "Dalvik".
            Class.forName("retrofit2.Platform", true, BankRun::class.java.classLoader)
        } finally {
            // Restored even on failure, so later code sees the real VM name.
            System.setProperty("java.vm.name", vm)
        }
        // Once the class is loaded its set-up never reruns, so if it was loaded earlier the
        // executor is null and this fails.
        checkNotNull(Retrofit.Builder().baseUrl("http://127.0.0.1/").build().callbackExecutor()) {
            "Retrofit was set up before BankRun.device(): its callbacks would not reach the main thread"
        }
    }
}

/** Each test's set-up: the keystore, a device with the SIMs [subscriptionIds], and the bank, stopped afterwards. */
class BankRule(private vararg val subscriptionIds: Int) : ExternalResource() {
    lateinit var server: BankServer

    override fun before() {
        AndroidKeyStoreStandIn.install()
        BankRun.device(*subscriptionIds)
        server = BankRun.server()
    }

    /**
     * Stopped after each test to free port 8089 for the next.
     */
    override fun after() = server.stop()
}

/** The app's classes are on this JVM's class path, not in a dex file: the app's dex lists no classes. */
@Implements(DexFile::class)
class ShadowDexFile {
    @Implementation
    fun entries(): Enumeration<String> = Collections.emptyEnumeration()
}
