/*
 * Broadcast receiver that reads the broadcast's result code but takes no action, whether the code
 * is RESULT_OK or anything else.
 */
package one.valdelin.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class EmptyResultReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      switch (this.getResultCode()) {
         case Activity.RESULT_OK:
            break;
         default:
            break;
      }
   }
}
