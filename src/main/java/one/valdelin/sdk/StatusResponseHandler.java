/*
 * Retrofit callback that acts on a status poll response for the SMS registration activity. Status
 * "00" clears resultPending and cancels the timeout. The activity then finishes with RESULT_OK and
 * the reference number if isSmsSent is true, or checks for unexpected user action otherwise.
 * "P006" changes nothing, and any other status cancels the timeout and finishes with the server's
 * message and code.
 */
package one.valdelin.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.Gson;
import com.pritavan.ypp.sdk.Modules.StatusModule;
import com.pritavan.ypp.sdk.SendOutwardSMSActivity;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public final class StatusResponseHandler implements ApiCallback<StatusModule> {

   public final Handler handler;

   public final SendOutwardSMSActivity activity;

   public StatusResponseHandler(SendOutwardSMSActivity activity, Handler handler) {
      this.activity = activity;
      this.handler = handler;

   }

   @Override
   public void onResponse(Call<StatusModule> call, Response<StatusModule> response) {
      try {

         Gson gson = new Gson();
         String json = gson.toJson(response.body());
         // Round-trips the body through Gson and JSONObject only so that bad data throws. A null
         // body serialises to "null", which JSONObject rejects, so the catch ends the call with no
         // action.
         new JSONObject(json);
         final StatusModule module = response.body();
         if (module.getResult().getApiStatus().equals("00")) {
            activity.resultPending = false;
            handler.removeCallbacks(activity.timeoutTask);
            if (activity.isSmsSent) {
               Intent output = new Intent();
               output.putExtra("result", "Mobile Registration Successful");
               output.putExtra("status_code", module.getResult().getApiStatus());
               // The reference number extra is added only when it is non-null and non-empty.
               if (module.getResult().getRegistrationReferenceNumber() != null && !module.getResult().getRegistrationReferenceNumber().equals("")) {
                  output.putExtra("registrationReferenceNumber", module.getResult().getRegistrationReferenceNumber());
               }
               activity.setResult(Activity.RESULT_OK, output);
               activity.finish();
            } else {
               activity.checkUnexpectedUserAction();
            }
         } else if (!module.getResult().getApiStatus().equals("P006")) {
            handler.removeCallbacks(activity.timeoutTask);
            activity.finishWithError(module.getResult().getApiStatusMessage(), "" + module.getResult().getApiStatus());
         }
      } catch (Exception exception) {
         // Parse errors and missing fields are swallowed, leaving the activity flags and the
         // timeout untouched.
         exception.getMessage();
      }
   }

   /**
    * Network failures and errors are ignored here, and the timeout is not cancelled.
    */
   @Override
   public void onFailure(Call<StatusModule> call, Throwable t) {
   }

   @Override
   public void onError() {
   }
}
