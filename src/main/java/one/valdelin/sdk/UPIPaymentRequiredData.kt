/*
 * Pairs a UPI intent deep link with a UPI app package name.
 */
package one.valdelin.sdk

import android.net.Uri

data class UPIPaymentRequiredData(val upiIntentDeepLink: Uri, val UpiAppPackageName: String)
