/*
 * Chooses a SIM subscription and sends a text through it, publishing each outcome as JSON.
 * requestSimSelection settles on one subscription id, taken from the single active SIM, from a
 * picker dialog, or from the default voice and then SMS subscription, and reports it as
 * SIM_SUBSCRIPTION_ID_CHOSEN. The caller then passes that id to sendSms. sendSms registers the two
 * receivers, builds PendingIntents whose actions match their filters, and hands them to a
 * per-subscription SmsManager. Each receiver unregisters itself on its first broadcast, so every
 * send needs a fresh registration, which sendSms does first.
 */
package one.valdelin.sdk

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.widget.ArrayAdapter
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import one.valdelin.sdk.util.SimCardDetail
import one.valdelin.sdk.util.SimDefaultType

/**
 * Sends SMS through a chosen SIM subscription and reports SIM choice, send and delivery results as
 * SDK events through navigator.publisher.
 */
internal class SmsSender(
    val activity: Activity,
    val navigator: SdkNavigator
) {

    /**
     * These action strings are shared by the IntentFilters registered in sendSms and the
     * PendingIntents it builds; a broadcast reaches a receiver only when the two match.
     */
    val sentAction by lazy { "SMS_SENT" }
    val deliveredAction by lazy { "SMS_DELIVERED" }
     /**
      * Set to true in sendSms once both receivers are registered, and reset to false only when the
      * sent report arrives, not the delivery report.
      */
     var isSending = false

    /**
     * Handles the sent report for one message. resultCode is whatever the SMS system set for the
     * sent PendingIntent: RESULT_OK publishes SEND_SMS_SUCCESS, and any other code publishes
     * SEND_SMS_FAILED with status ERROR.
     */
    val sentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Unregistering first makes the receiver one-shot, so the next sendSms call can
            // register it again.
            activity.unregisterReceiver(this)
            isSending = false
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val response = navigator.gson.toJson(mapOf("status" to "SUCCESS"))
                    navigator.publisher.deliver(SdkEvent.SEND_SMS_SUCCESS, response)
                }

                else -> {
                    val response = navigator.gson.toJson(mapOf("status" to "ERROR"))
                    navigator.publisher.deliver(SdkEvent.SEND_SMS_FAILED, response)
                }
            }
        }
    }

    /**
     * Handles the delivery report, which can arrive well after the sent report. A non-OK result
     * publishes status FAILED, not ERROR.
     */
    val deliveredReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            activity.unregisterReceiver(this)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val response = navigator.gson.toJson(mapOf("status" to "SUCCESS"))
                    navigator.publisher.deliver(SdkEvent.DELIVERED_SMS_SUCCESS, response)
                }

                else -> {
                    val response = navigator.gson.toJson(mapOf("status" to "FAILED"))
                    navigator.publisher.deliver(SdkEvent.DELIVERED_SMS_FAILED, response)
                }
            }
        }
    }

     /**
      * Lists the active subscriptions as SimCardDetail. index is the position in the system's
      * list, while slotIndex is the physical slot, so the two can differ.
      */
     fun getSimCards(): List<SimCardDetail> {
        val subscriptionManager =
            activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

        // The list is null when no SIM is active.
        val activeSubscriptions = subscriptionManager.activeSubscriptionInfoList ?: emptyList()

        return activeSubscriptions.mapIndexed { index, info ->
            val subscriptionId = info.subscriptionId

            // On API 24 and later, each SIM's role comes from the default ids. With a default
            // voice id of 3 and a default SMS id of 3, sub 3 is BOTH and sub 4 is NONE. Below API
            // 24, every SIM gets NOT_APPLICABLE.
            val defaultType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val defaultVoiceSubId = SubscriptionManager.getDefaultVoiceSubscriptionId()
                val defaultSmsSubId = SubscriptionManager.getDefaultSmsSubscriptionId()

                when {
                    subscriptionId == defaultVoiceSubId && subscriptionId == defaultSmsSubId -> SimDefaultType.BOTH
                    subscriptionId == defaultVoiceSubId -> SimDefaultType.VOICE
                    subscriptionId == defaultSmsSubId -> SimDefaultType.SMS
                    else -> SimDefaultType.NONE
                }
            } else {
                SimDefaultType.NOT_APPLICABLE
            }

            // Gather other details
            SimCardDetail(
                index = index,
                slotIndex = info.simSlotIndex,
                subscriptionId = info.subscriptionId,
                carrierName = info.carrierName.toString().uppercase(),
                defaultType = defaultType,
                displayName = info.displayName.toString(),
                countryIso = info.countryIso
            )
        }
    }

    /**
     * Only READ_PHONE_STATE is checked, and requestSimSelection relies on this check before it
     * reads the subscription list.
     */
    fun hasPhoneStatePermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            activity.applicationContext,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun requestSimSelection() {
        // Without the permission it returns without publishing any event, so the caller gets no
        // answer.
        if (!hasPhoneStatePermission()) return

            val subscriptionManager =
                activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

            val activeSubscriptions = subscriptionManager.activeSubscriptionInfoList

            if (!activeSubscriptions.isNullOrEmpty()) {
                // A single active SIM is reported at once with simIndex 0, and no dialog is shown.
                if (activeSubscriptions.size == 1) {
                    val soleSubscriptionId = activeSubscriptions[0].subscriptionId
                    notifySimChosen(soleSubscriptionId)
                } else {
                    activeSubscriptions.toString()

                    // Show dialog built from the activeSubscriptions list.
                        showSimPicker(activity, activeSubscriptions) { selectedIndex ->
                        val chosenSubscriptionId =
                            activeSubscriptions[selectedIndex].subscriptionId
                        // The JSON is built by hand. selectedIndex is the dialog row, which equals
                        // the position in activeSubscriptions because the picker lists them in the
                        // same order. Tapping the second row gives simIndex 1 and that entry's
                        // subscriptionId.
                        val jsonResult = """
                        { "simIndex": $selectedIndex, "simSubscriptionId": $chosenSubscriptionId }
                        """.trimIndent()

                        navigator.publisher.deliver(SdkEvent.SIM_SUBSCRIPTION_ID_CHOSEN, jsonResult)
                    }
                }
            } else {
                // With no active subscription list, it falls back to the default voice id and then
                // the default SMS id. For a voice id of INVALID_SUBSCRIPTION_ID and an SMS id of
                // 2, it reports 2 with simIndex 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val voiceSubId = SubscriptionManager.getDefaultVoiceSubscriptionId()
                    val smsSubId = SubscriptionManager.getDefaultSmsSubscriptionId()

                    when {
                        voiceSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID -> {
                            notifySimChosen(voiceSubId)
                        }

                        smsSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID -> {
                            notifySimChosen(smsSubId)
                        }

                        else -> {
                            // With no usable default either, it publishes SIM_NOT_AVAILABLE with
                            // an empty JSON object, the same as on devices below API 24.
                            navigator.publisher.deliver(SdkEvent.SIM_NOT_AVAILABLE, "{}")
                        }
                    }
                } else {
                    navigator.publisher.deliver(SdkEvent.SIM_NOT_AVAILABLE, "{}")
                }
            }

    }

     /**
      * simIndex is fixed at 0 here, whatever list position or slot the subscription has.
      */
     fun notifySimChosen(subscriptionId: Int) {
        val jsonResult = """
        { "simIndex": 0, "simSubscriptionId": $subscriptionId }
        """.trimIndent()

        navigator.publisher.deliver(SdkEvent.SIM_SUBSCRIPTION_ID_CHOSEN, jsonResult)
    }

     /**
      * The receivers are registered before the message is handed to SmsManager, so neither report
      * can arrive before its receiver is listening.
      */
     fun sendSms(
        subscriptionId: Int,
        phoneNumber: String,
        message: String
    ) {
        // Register receivers
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For Android 13+ (TIRAMISU), an export flag must be specified
            activity.registerReceiver(
                sentReceiver,
                IntentFilter(sentAction),
                Context.RECEIVER_NOT_EXPORTED
            )
            // Both receivers are registered as not exported. The broadcasts still reach them
            // because each Intent is limited to this app's package with setPackage.
            activity.registerReceiver(
                deliveredReceiver,
                IntentFilter(deliveredAction),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            // For older versions, register through ContextCompat so the receivers stay app-private
            ContextCompat.registerReceiver(
                activity,
                sentReceiver,
                IntentFilter(sentAction),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            ContextCompat.registerReceiver(
                activity,
                deliveredReceiver,
                IntentFilter(deliveredAction),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        isSending = true

        // Create PendingIntents
        val sentPI = PendingIntent.getBroadcast(
            activity, 0, Intent(sentAction).setPackage(activity.packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Both PendingIntents use request code 0, but their different actions keep them distinct,
        // so the delivered one does not replace the sent one.
        val deliveredPI = PendingIntent.getBroadcast(
            activity, 0, Intent(deliveredAction).setPackage(activity.packageName),
            PendingIntent.FLAG_IMMUTABLE
        )

        // Use SmsManager for specific subscription
        val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later, a subscription-bound SmsManager is derived from the system
            // service; older versions use the static factory that API 31 deprecates.
            activity.applicationContext.getSystemService(SmsManager::class.java)
                .createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }

        // Send the SMS
        smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI)
    }

    /**
     * Shows a list dialog labelled from 1, as in "SIM 1 (carrier)", while onSimPicked gets the
     * 0-based row. The dialog is not cancelable, so the back key and outside taps do not close it,
     * and the only way out is picking a SIM.
     */
    fun showSimPicker(
        activity: Activity,
        activeSubscriptions: List<SubscriptionInfo>,
        onSimPicked: (Int) -> Unit
    ) {
        val builder = AlertDialog.Builder(activity)

        // Create a list of display strings for each SIM
        val simNames = activeSubscriptions.mapIndexed { index, sub ->
            "SIM ${index + 1} (${sub.carrierName})"
        }

        // Show a list dialog
        val adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, simNames)
        builder.setTitle("Select a SIM Card")
            .setAdapter(adapter) { _, which ->
                onSimPicked(which)
            }
            .setCancelable(false)
            .create()
            .show()
    }
}
