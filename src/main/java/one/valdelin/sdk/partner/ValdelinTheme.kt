/*
 * Theme choices the partner store can hold; SYSTEM follows device night mode.
 */
package one.valdelin.sdk.partner

enum class ValdelinTheme {
    DARK,
    LIGHT,
    SYSTEM
}
