/*
 * Declares persistent storage for partner setup, session data, remote config, permission denials,
 * feature preferences and the signing key. ValdelinSdk fills it through savePartnerConfig when it
 * is built. SdkRemoteConfigViewModel saves a fetched config and then calls markRemoteConfigLoaded.
 * RemoteConfigRefreshJob checks isRemoteConfigLoaded to skip refetching, and valdelinSdkLogout
 * calls clearSession.
 */
package one.valdelin.sdk

import one.valdelin.sdk.partner.ValdelinTheme
import one.valdelin.sdk.partnerprefconfig.domain.model.FeaturePref
import one.valdelin.sdk.partnerprefconfig.domain.model.SDKRemoteConfigData
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/**
 * Partner settings, session state, remote config, feature preferences, permission denials and the Ed25519 signing key.
 */
interface PartnerPrefStore {
    // Remote configs
    fun saveRemoteConfig(remoteConfig: SDKRemoteConfigData)
    /**
     * This is a separate step from saveRemoteConfig, and refreshConfig calls it right after
     * saving. The loaded flag therefore follows a stored config, and the refresh job relies on it
     * to skip the network.
     */
    fun markRemoteConfigLoaded()
    fun isRemoteConfigLoaded(): Boolean
    fun savePermissionDenials(denials: Map<String, Boolean>)
    fun getPermissionDenials(): Map<String, Boolean>

    fun getPartnerCode(): String

    fun savePartnerConfig(partnerCode: String, statusBarColor: Int, valdelinTheme: ValdelinTheme)
    fun getTextColor(theme: ValdelinTheme): Int
    fun getButtonTextColor(theme: ValdelinTheme): Int
    fun getButtonBackgroundColor(theme: ValdelinTheme): Int
    fun getBackgroundColor(theme: ValdelinTheme): Int
    fun getTheme(): ValdelinTheme
    fun savePref(key: String, value: String)
    fun getPref(key: String) : String?
    fun removePref(key: String)
    fun isLoggedIn(): Boolean
    fun getGuestSessionToken(): String
    fun getStatusBarColor(): Int
    fun getSigningKey(): Ed25519PrivateKeyParameters?
    fun saveSigningKey(key: Ed25519PrivateKeyParameters)
    /**
     * Used by valdelinSdkLogout; clearSigningKey removes only the signing key.
     */
    fun clearSession()
    fun clearSigningKey()
    fun getFeaturePref(): FeaturePref?
}
