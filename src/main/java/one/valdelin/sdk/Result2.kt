package one.valdelin.sdk

/**
 * Result of a device-token request, either data or a YesBankErrorResponse.
 */
sealed class Result2<out T> {
    data class Success<out T>(val data: T) : Result2<T>()
    data class Error(val errorResponse: YesBankErrorResponse) : Result2<Nothing>()
}
