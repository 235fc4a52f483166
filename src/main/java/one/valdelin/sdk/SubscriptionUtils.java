/*
 * Reads the device's active SIM subscriptions, falling back to an empty list when READ_PHONE_STATE
 * is not granted or the lookup throws.
 */
package one.valdelin.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class SubscriptionUtils {

   /**
    * Returns a raw List whose elements are SubscriptionInfo, so callers must cast them.
    */
   public static List getActiveSubscriptions(Context applicationContext) {
      List<SubscriptionInfo> subscriptions = new ArrayList<>();
      SubscriptionManager subscriptionManager;

      TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);

      if (ActivityCompat.checkSelfPermission(applicationContext,
              Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
         try {
            subscriptionManager = SubscriptionManager.from(applicationContext);
            // The manager's result replaces the empty list, so a null from
            // getActiveSubscriptionInfoList, which it gives when there are no active
            // subscriptions, is returned as null.
            subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            Objects.toString(subscriptions);
         } catch (Exception ex) {
            // A SecurityException or any other failure is swallowed, and the empty list is
            // returned.
            ex.getMessage();
         }

      }
      return subscriptions;
   }
}
