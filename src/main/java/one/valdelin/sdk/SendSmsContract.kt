/*
 * Activity result contract that launches SendOutwardSMSActivity with the request fields as
 * string-keyed extras, then maps the returned result code and extras into a YesBankResult.
 */
package one.valdelin.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.pritavan.ypp.sdk.SendOutwardSMSActivity

class SendSmsContract : ActivityResultContract<YesBankRequestDataWrapper, YesBankResult<YesBankSendOutwardSMSResponse>>() {

    override fun createIntent(context: Context, input: YesBankRequestDataWrapper): Intent {
        val args = Intent(context, SendOutwardSMSActivity::class.java)
        args.putExtra("key", input.key)
        args.putExtra("encryptionkey", input.encryptionKey)
        args.putExtra("simslot", input.simSlot)
        args.putExtra("PartnerReferenceNumber", input.partnerReferenceNumber)
        args.putExtra("mobileNumber", input.mobileNumber)
        args.putExtra("servicename", input.serviceName)
        // showLoader travels as the string "true" or "false", not as a boolean extra, so the
        // receiving screen must read a string.
        args.putExtra("showProgressDialog",if(input.showLoader) "true" else "false")
        return args
    }

    override fun parseResult(resultCode: Int, intent: Intent?): YesBankResult<YesBankSendOutwardSMSResponse> {
       return when(resultCode){
           Activity.RESULT_OK -> {
              // Missing intent or extras become empty strings, so Success never holds null fields.
              YesBankResult.Success(YesBankSendOutwardSMSResponse(intent?.getStringExtra("result") ?: "",intent?.getStringExtra("status_code") ?: ""))
           }
           Activity.RESULT_CANCELED -> {
               // RESULT_CANCELED is also what Android delivers when the activity finishes without
               // setting a result, and that case yields empty strings here.
               YesBankResult.Error(YesBankErrorResponse(intent?.getStringExtra("error_msg")?:"",intent?.getStringExtra("status_code")?: ""))
           }
           else -> {
               // Any other code, such as RESULT_FIRST_USER, yields an error with "NA" in both
               // fields.
               YesBankResult.Error(YesBankErrorResponse("NA","NA"))
           }
       }
    }
}
