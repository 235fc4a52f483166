/*
 * Kinds of request failure carried in NetworkErrorData.
 */
package one.valdelin.sdk

enum class NetworkErrorType {
    HTTPError,
    NetworkError,
    GotException,
    InvalidError,
    ServerError,
}
