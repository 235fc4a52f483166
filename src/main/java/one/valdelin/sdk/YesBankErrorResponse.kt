/*
 * Error message and status code; both are "NA" for unexpected result codes.
 */
package one.valdelin.sdk

data class YesBankErrorResponse(val errorMsg: String, val statusCode: String)
