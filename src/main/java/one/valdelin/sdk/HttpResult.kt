package one.valdelin.sdk

/**
 * A sealed class to represent the result of an API call.
 * It can either be Success, holding the response code and data,
 * or Failure, holding error details.
 */
internal sealed class HttpResult {

    /**
     * Represents a successful API call.
     *
     * @property responseCode The HTTP response code.
     * @property response The response data as a string, or null if there is no response body.
     */
    internal data class Success(val responseCode: Int, val response: String?) :
        HttpResult()

    /**
     * Represents a failed API call.
     *
     * @property errorStatus The kind of error, always [NetworkErrorType.GotException].
     * @property exceptionMessage The exception message describing the error.
     */
    internal data class Failure(
        val errorStatus: NetworkErrorType,
        val exceptionMessage: String
    ) : HttpResult() {
        /**
         * Shorthand for the only error kind built here, GotException.
         */
        constructor(exceptionMessage: String) : this(NetworkErrorType.GotException, exceptionMessage)
    }
}
