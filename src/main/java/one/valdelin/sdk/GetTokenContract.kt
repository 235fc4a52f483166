/*
 * Activity-result contract that launches GetTokenActivity with the request fields as string
 * extras. It turns the reply into a Success holding the device-token response or into an Error.
 * The result code picks the branch, and missing extras become empty strings.
 */
package one.valdelin.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

import com.pritavan.ypp.sdk.GetTokenActivity

internal class GetTokenContract :
    ActivityResultContract<YesBankRequestDataWrapper, YesBankResult<YesBankDeviceTokenResponse>>() {

    override fun createIntent(context: Context, request: YesBankRequestDataWrapper): Intent {
        return Intent(context, GetTokenActivity::class.java).apply {
            putExtra("key", request.key)
            putExtra("encryptionkey", request.encryptionKey)
            putExtra("PartnerReferenceNumber", request.partnerReferenceNumber)
            putExtra("mobileNumber", request.mobileNumber)
            putExtra("servicename", request.serviceName)
            // Sent as the string "true" or "false", not as a boolean extra, so getBooleanExtra
            // would not read it.
            putExtra("showProgressDialog", if (request.showLoader) "true" else "false")
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): YesBankResult<YesBankDeviceTokenResponse> {
        // Any code other than OK or CANCELED becomes an Error with "NA" for both fields.
        return when (resultCode) {

            Activity.RESULT_OK -> {
                // A null intent or an absent extra yields "", so a success always carries four
                // non-null strings.
                val result = intent?.getStringExtra("result").orEmpty()
                val statusCode = intent?.getStringExtra("status_code").orEmpty()
                val deviceToken = intent?.getStringExtra("device_token").orEmpty()
                val yppReferenceNumber = intent?.getStringExtra("ypp_reference_number").orEmpty()

                YesBankResult.Success(
                    YesBankDeviceTokenResponse(
                        result = result,
                        statusCode = statusCode,
                        deviceToken = deviceToken,
                        yppReferenceNumber = yppReferenceNumber
                    )
                )
            }

            // Cancellation carries the activity's error message and status code, each empty when
            // missing.
            Activity.RESULT_CANCELED -> {
                val msg = intent?.getStringExtra("error_msg").orEmpty()
                val code = intent?.getStringExtra("status_code").orEmpty()

                YesBankResult.Error(
                    YesBankErrorResponse(
                        errorMsg = msg,
                        statusCode = code
                    )
                )
            }

            else -> YesBankResult.Error(
                YesBankErrorResponse(
                    errorMsg = "NA",
                    statusCode = "NA"
                )
            )
        }
    }
}
