package one.upswing.sdk

import com.google.gson.reflect.TypeToken

import one.upswing.sdk.partnerprefconfig.domain.model.PartnerConfig

/**
 * Subclassed so that Gson keeps the generic Map<String, PartnerConfig> type for deserialization.
 */
class PartnerConfigMapToken : TypeToken<Map<String, PartnerConfig>>()
