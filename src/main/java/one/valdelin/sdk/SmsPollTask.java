/*
 * Repeating Runnable that polls SMS registration status on a Handler. Each run increments the main
 * activity's requestCode as an attempt counter and posts itself again after intervalMillis. While
 * requestCode is below maxAttempts it calls SendOutwardSMSActivity.reportSmsStatus. Once the limit
 * is reached it cancels the activity's timeoutTask and finishes with error DB101.
 */
package one.valdelin.sdk;

import android.os.Build;
import android.os.Handler;

import com.pritavan.ypp.sdk.SendOutwardSMSActivity;

public final class SmsPollTask implements Runnable {
   public final SendOutwardSMSActivity mainActivity;

   public final SendOutwardSMSActivity windowActivity;

   public final Handler handler;

   public final int intervalMillis;

   public final int maxAttempts;

   public SmsPollTask(SendOutwardSMSActivity mainActivity, SendOutwardSMSActivity windowActivity, Handler handler, int intervalMillis, int maxAttempts) {
      this.mainActivity = mainActivity;
      this.windowActivity = windowActivity;
      this.handler = handler;
      this.intervalMillis = intervalMillis;
      this.maxAttempts = maxAttempts;
   }

   @Override
   public void run() {
      try {
         // isInMultiWindowMode exists from Android 7 (N). A split-screen window activity makes the
         // main activity check for unexpected user action, and errors here are ignored so polling
         // continues.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && windowActivity.isInMultiWindowMode()) {
            mainActivity.checkUnexpectedUserAction();
         }
      } catch (Exception ignored) {
      }

      try {

         mainActivity.requestCode += 1;
         this.handler.postDelayed(this, this.intervalMillis);
         // Example: with maxAttempts 5 and requestCode starting at 0, runs one to four request a
         // status and the fifth finishes with the error.
         if (mainActivity.requestCode < this.maxAttempts) {
            SendOutwardSMSActivity.reportSmsStatus(this.mainActivity, this.windowActivity, this.handler);
         } else {
            this.handler.removeCallbacks(this.mainActivity.timeoutTask);
            this.mainActivity.finishWithError("Unable to validate SMS, please try again later", "DB101");
         }
      } catch (Exception exception) {
         exception.getMessage();
         this.handler.removeCallbacks(this.mainActivity.timeoutTask);
         // Any other failure also cancels the timeout and finishes with DB011, appending the
         // exception message to the text.
         this.mainActivity.finishWithError(StringBuilders.newStringBuilder("Unknown Error - ").append(exception.getMessage()).toString(), "DB011");
      }
   }
}
