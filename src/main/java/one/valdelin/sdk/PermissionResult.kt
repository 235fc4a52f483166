/*
 * The outcome of a permission request as reported to the web page.
 */
package one.valdelin.sdk

enum class PermissionResult {
    GRANTED,
    DENIED,
    NEVER_ASK;
}
