/*
 * Three levels any feature preference in partner config can take.
 */
package one.valdelin.sdk.partnerprefconfig.domain.model

enum class FeaturePrefEnum {
    MANDATORY, OPTIONAL, DISABLED
}
