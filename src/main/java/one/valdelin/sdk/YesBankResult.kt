/*
 * A result that is either a Success with its data or an Error with a YesBankErrorResponse.
 */
package one.valdelin.sdk

sealed class YesBankResult<out T> {
    data class Success<out T>(val data: T) : YesBankResult<T>()
    data class Error(val errorResponse: YesBankErrorResponse) : YesBankResult<Nothing>()
}
