/*
 * Wraps a call's outcome: typed data on success, a message string on error.
 */
package one.valdelin.sdk

sealed class ApiResult<T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error<T>(val errorResponse: String) : ApiResult<T>()
}
