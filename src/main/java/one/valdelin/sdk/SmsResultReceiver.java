/*
 * Receives the sent-SMS result broadcast and records on the activity whether the registration SMS
 * went out. On RESULT_OK isMsgSent is set. When DeviceUtils.talsecDetected is true and READ_SMS is
 * granted, the five newest sent messages are scanned to confirm one has the expected body,
 * recipient and creator package; otherwise RESULT_OK alone marks isSmsSent. Any other result code
 * clears both flags, and in every case the raw code is stored as a string.
 */
package one.valdelin.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import androidx.core.content.ContextCompat;

import com.pritavan.ypp.sdk.SendOutwardSMSActivity;

public final class SmsResultReceiver extends BroadcastReceiver {
   public final SendOutwardSMSActivity activity;

   public SmsResultReceiver(SendOutwardSMSActivity activity) {
      this.activity = activity;
   }

   @SuppressLint("Range")
   @Override
   public void onReceive(Context context, Intent intent) {
      switch (this.getResultCode()) {
         case Activity.RESULT_OK: {
            activity.isMsgSent = true;

            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_SMS);
            // Verification is skipped, and the send accepted, unless talsecDetected is true and
            // READ_SMS is granted; if either condition fails, isSmsSent is set directly.
            if (!DeviceUtils.talsecDetected || permissionCheck != PackageManager.PERMISSION_GRANTED) {
               activity.isSmsSent = true;
               break;
            }

            Cursor cursor = null;
            activity.isRead = false;
            try {
               // Reads the sent box newest first, limited to 5 rows by appending LIMIT to the sort
               // order. A missing column makes getColumnIndex return -1 and getString throw, which
               // the catch treats as not read.
               cursor = activity.activity.getContentResolver().query(SendOutwardSMSActivity.SENT_SMS_URI, null, null, null, "date DESC LIMIT " +
                       5);
               cursor.getCount();
               if (cursor.moveToFirst()) {
                  do {
                     String address = cursor.getString(cursor
                             .getColumnIndex("address"));

                     String msg = cursor.getString(cursor.getColumnIndex("body"));
                     cursor.getString(cursor
                             .getColumnIndex("_id"));

                     cursor.getString(cursor
                             .getColumnIndex("date"));
                     String creator = cursor.getString(cursor
                             .getColumnIndex("creator"));
                     // Keeps the last 10 characters, e.g. "+919876543210" gives "9876543210"; a
                     // shorter address, such as a short code, is kept whole.
                     String mobileNumber = address.substring(Math.max(0, address.length() - 10), address.length());

                     // The message only counts as sent when it went to the expected number from this app
                     if (msg.equals(activity.smsContent)) {
                        // Rows are checked newest first and the loop continues after a match, so
                        // an older row with the same body but another number or creator resets
                        // isRead to false and stops the scan; a null address or creator throws and
                        // ends the same way.
                        if (!mobileNumber.equals(activity.virtualMobileNumber) || !creator.equals(activity.applicationPackageName)) {
                           activity.isRead = false;
                           break;
                        }
                        activity.isRead = true;
                     }

                     cursor.getString(cursor
                             .getColumnIndex("read"));
                  } while (cursor.moveToNext());
               }
            } catch (Exception exception) {
               exception.getMessage();
               activity.isRead = false;
            } finally {
               if (cursor != null) {
                  cursor.close();
               }
            }
            // isRead is reset before the scan, so it stays false if no matching message is found.
            activity.isSmsSent = activity.isRead;
            break;
         }
         default:
            // Every result code other than RESULT_OK clears both flags.
            activity.isSmsSent = false;
            activity.isMsgSent = false;
            break;

      }
      // Example: RESULT_OK, which is -1, is stored as "-1".
      activity.smsSentResultCode = "" + this.getResultCode();
   }
}
