/*
 * Partner configs keyed by string; the deserializer leaves it empty on failure.
 */
package one.valdelin.sdk.partnerprefconfig.domain.model

class SDKRemoteConfigData(
    val configMap: Map<String, PartnerConfig>
)
