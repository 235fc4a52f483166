package one.valdelin.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Opens the chosen UPI app with the payment deep link and reads the transaction response it
 * returns in its "response" extra.
 */
internal class UpiPaymentContract : ActivityResultContract<UPIPaymentRequiredData, UpiTransactionResult>() {
    /**
     * setPackage limits the view intent to the one chosen app, so no chooser appears. If that app
     * is not installed, launch throws ActivityNotFoundException.
     */
    override fun createIntent(context: Context, input: UPIPaymentRequiredData): Intent =
        Intent(Intent.ACTION_VIEW, input.upiIntentDeepLink).setPackage(input.UpiAppPackageName)

    override fun parseResult(resultCode: Int, intent: Intent?): UpiTransactionResult {
        val response = intent?.getStringExtra("response")
        // A cancel and an OK without the "response" extra both become the same Failed result.
        return if (resultCode == Activity.RESULT_OK && response != null) {
            UpiTransactionResult.Success(UpiResultParser.parseUpiResponse(response))
        } else {
            UpiTransactionResult.Failed("No response from the UPI app")
        }
    }
}
