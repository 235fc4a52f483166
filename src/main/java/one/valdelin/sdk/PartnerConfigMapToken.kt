/*
 * Gson type token that captures Map<String, PartnerConfig>, so deserialization keeps the generic
 * types.
 */
package one.valdelin.sdk

import com.google.gson.reflect.TypeToken

import one.valdelin.sdk.partnerprefconfig.domain.model.PartnerConfig

class PartnerConfigMapToken : TypeToken<Map<String, PartnerConfig>>()
