/*
 * Transaction fields parsed from a UPI response; each is null when absent.
 */
package one.valdelin.sdk

data class UpiTransactionDetailsResult(
  val transactionId: String?,
  val responseCode: String?,
  val approvalRefNo: String?,
  val transactionRefId: String?,
)
