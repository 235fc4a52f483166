package one.valdelin.sdk

/**
 * Idle marks that no request has been made yet; the Error payload may be null.
 */
sealed class ApiResponse<out T> {
    object Idle: ApiResponse<Nothing>()
    data class Success<out T>(val item: T) : ApiResponse<T>()
    data class Error(val errorResponse: NetworkErrorData?): ApiResponse<Nothing>()
}

/**
 * Why a request failed: its kind and message.
 */
data class NetworkErrorData(val errorStatus: NetworkErrorType, val message: String)
