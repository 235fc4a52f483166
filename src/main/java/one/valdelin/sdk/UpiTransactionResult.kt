/*
 * Outcome of a UPI transaction: details on success, a message on failure.
 */
package one.valdelin.sdk

sealed class UpiTransactionResult {
    data class Success(val upiTransactionDetailsResult: UpiTransactionDetailsResult) : UpiTransactionResult()
    data class Failed(val errorMessage: String) : UpiTransactionResult()
}
