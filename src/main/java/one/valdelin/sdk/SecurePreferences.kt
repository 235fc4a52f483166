/*
 * Keeps the SDK's partner settings, theme, feature preferences, signing key and permission state
 * in an EncryptedSharedPreferences file, and serialises structured values to JSON with Gson. The
 * file is opened at construction. If opening fails, the keystore master key and the file are
 * deleted and opening is retried once, which loses every stored value. Colour getters read the
 * stored partner theme, pick a slot through ThemeColorMapper, and fall back to fixed hex values on
 * parse errors. saveRemoteConfig selects its entry by the stored partner code, so
 * savePartnerConfig must run first.
 */
package one.valdelin.sdk

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.KeyStore
import one.valdelin.sdk.partner.ValdelinTheme
import one.valdelin.sdk.partnerprefconfig.domain.model.FeaturePref
import one.valdelin.sdk.partnerprefconfig.domain.model.FeaturePrefEnum
import one.valdelin.sdk.partnerprefconfig.domain.model.PartnerConfig
import one.valdelin.sdk.partnerprefconfig.domain.model.PartnerTheme
import one.valdelin.sdk.partnerprefconfig.domain.model.SDKRemoteConfigData
import one.valdelin.sdk.partnerprefconfig.domain.model.Theme
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/**
 * Encrypted storage for the SDK's partner config, theme, signing key and session state.
 */
internal class SecurePreferences(private val context: Context) : PartnerPrefStore {

    companion object Factory : LazyValue<SecurePreferences, Context>(::SecurePreferences)

    // Keys that the generic getPref/savePref/removePref accessors may not touch
    private val keys = arrayOf("pvtKey")

    private val gson: Gson by lazy { Gson() }
    /**
     * Lazy, so CrashReporterHolder is built only when a colour fails to parse, not when the
     * preferences are opened.
     */
    private val crashReporterLazy =
        lazy { CrashReporterHolder.getValue(context.applicationContext) }
    private val crashReporter get() = crashReporterLazy.value.crashReporter

    /**
     * If creating the encrypted file throws, the key and the file are wiped and creation is
     * retried. A second failure propagates out of the constructor.
     */
    private val prefs: SharedPreferences = try {
        createEncryptedPrefs()
    } catch (e: Exception) {
        e.message
        resetKeystore()
        createEncryptedPrefs()
    }

    /**
     * Wipes the in-memory cache, WebView storage, cookies and every stored preference. That
     * includes the signing key, so isLoggedIn turns false, along with the theme, feature prefs and
     * the remote-config flag. The partner code is read before the clear and written back after it,
     * so it is the only value kept.
     */
    override fun clearSession() {
        val cache = SdkRegistry.cache
        cache.clear()
        cache.isEmpty()
        val savedPartnerCode = getPartnerCode()
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        prefs.edit().clear().apply()
        putString("partner_code", savedPartnerCode)
    }

    override fun clearSigningKey() {
        prefs.edit().remove("pvtKey").apply()
    }

    /**
     * Preference names are encrypted with deterministic AES256-SIV, so the same name always maps
     * to the same stored entry and lookups work. Values use AES256-GCM. The file name must match
     * the one that resetKeystore deletes.
     */
    private fun createEncryptedPrefs(): SharedPreferences {
        val masterKeyAlias = MasterKey.Builder(
            context.applicationContext,
            MasterKey.DEFAULT_MASTER_KEY_ALIAS
        )
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context.applicationContext, "valdelin_pref_storage",
            masterKeyAlias,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Removes the master key entry and the prefs file, so that createEncryptedPrefs starts from an
     * empty file with a new key.
     */
    private fun resetKeystore() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        // Delete only the encryption key from Keystore
        keyStore.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)

        // Delete corrupted shared preferences
        val fileName = "valdelin_pref_storage"
        // deleteSharedPreferences exists only from API 24. Older versions clear the file's
        // contents instead, using commit so the clear is written before the retry opens the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(fileName)
        } else {
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    private fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * Falls back to default when the stored value is null as well as when the key is missing.
     */
    private fun getString(key: String, default: String): String {
        return prefs.getString(key, default) ?: default
    }

    /**
     * Stored as Base64 of the raw private key bytes; getSigningKey reverses this.
     */
    override fun saveSigningKey(key: Ed25519PrivateKeyParameters) {
        putString("pvtKey", AppUtils.encodeBase64(key.encoded))
    }

    /**
     * Reads the 32-byte Ed25519 key from offset 0 of the decoded bytes, so a key must first have
     * been saved with saveSigningKey.
     */
    override fun getSigningKey(): Ed25519PrivateKeyParameters {
        return Ed25519PrivateKeyParameters(AppUtils.decodeBase64(getString("pvtKey", "")), 0)
    }

    /**
     * Logged-in state is defined solely by a non-blank stored signing key.
     */
    override fun isLoggedIn(): Boolean {
        return getString("pvtKey", "").isNotBlank()
    }

    override fun getPartnerCode(): String {
        return getString("partner_code", "")
    }

    /**
     * If no entry matches the stored partner code, nothing is written, and the theme and feature
     * getters keep their defaults or earlier values. A null theme or feature pref likewise leaves
     * the earlier stored value in place.
     */
    override fun saveRemoteConfig(data: SDKRemoteConfigData) {
        data.configMap.get(getPartnerCode())?.let { config ->
            config.partnerTheme?.let { theme ->
                putString("partner_theme_valdelin", gson.toJson(theme))
            }
            config.featurePref?.let { pref ->
                putString("feature_pref_valdelin", gson.toJson(pref))
            }
        }
    }

    /**
     * Each value is written in its own edit. The theme is stored by its enum name so that getTheme
     * can read it back with valueOf.
     */
    override fun savePartnerConfig(
        partnerCode: String,
        statusBarColor: Int,
        uiTheme: ValdelinTheme
    ) {
        putString("partner_code", partnerCode)
        prefs.edit().putInt("status_bar_color", statusBarColor).apply()
        putString("valdelin_web_ui_theme_mode", uiTheme.name)
    }

    /**
     * The default is serialised to JSON and parsed back, so the stored path and the default path
     * share one Gson decode.
     */
    override fun getFeaturePref(): FeaturePref {
        val type = object : TypeToken<FeaturePref>() {}.type
        return gson.fromJson(
            getString(
                "feature_pref_valdelin", gson.toJson(
                    FeaturePref(
                        FeaturePrefEnum.OPTIONAL,
                        FeaturePrefEnum.DISABLED,
                        FeaturePrefEnum.OPTIONAL,
                        FeaturePrefEnum.OPTIONAL
                    )
                )
            ), type
        )
    }

    override fun savePermissionDenials(denials: Map<String, Boolean>) {
        putString("temp_permission_denied_list_valdelin", gson.toJson(denials))
    }

    /**
     * When nothing is stored, "{}" parses to an empty map.
     */
    override fun getPermissionDenials(): Map<String, Boolean> {
        val type = object : TypeToken<Map<String, Boolean>>() {}.type
        return gson.fromJson(
            getString("temp_permission_denied_list_valdelin", "{}"),
            type
        )
    }

    override fun isRemoteConfigLoaded(): Boolean {
        return prefs.getBoolean("is_sdk_config_already_fetched", false)
    }

    /**
     * When remote config never stored a theme, this falls back to a PartnerTheme built from two
     * identical Theme values.
     */
    private fun getPartnerTheme(): PartnerTheme {
        val type = object : TypeToken<PartnerTheme>() {}.type
        return gson.fromJson(
            getString(
                "partner_theme_valdelin",
                gson.toJson(
                    PartnerTheme(
                        Theme(
                            "#373084",
                            "#FFFFFF",
                            "#FFFFFF",
                            "#000000"
                        ), Theme("#373084", "#FFFFFF", "#FFFFFF", "#000000")
                    )
                )
            ), type
        )
    }

    override fun getStatusBarColor(): Int {
        // Returns the stored status bar colour, Color.BLACK if none.
        return prefs.getInt("status_bar_color", Color.BLACK)
    }

    override fun getButtonBackgroundColor(theme: ValdelinTheme): Int {
        // The ThemeColorField picks the colour slot in ThemeColorMapper. Each fallback matches the
        // default theme's value.
        return parseColorOrDefault(
            ThemeColorMapper.resolveThemeColor(getPartnerTheme(), theme, ThemeColorField.BtnBgColor), "#373084"
        )
    }

    override fun getButtonTextColor(theme: ValdelinTheme): Int {
        return parseColorOrDefault(
            ThemeColorMapper.resolveThemeColor(getPartnerTheme(), theme, ThemeColorField.BtnTextColor), "#FFFFFF"
        )
    }

    override fun getBackgroundColor(theme: ValdelinTheme): Int {
        return parseColorOrDefault(
            ThemeColorMapper.resolveThemeColor(getPartnerTheme(), theme, ThemeColorField.Background), "#FFFFFF"
        )
    }

    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB or a known colour name. Anything else, for
     * example "#12345", throws. The bad value is then reported along with the partner code, and
     * the fixed default is parsed instead.
     */
    private fun parseColorOrDefault(color: String, default: String): Int = try {
        Color.parseColor(color)
    } catch (e: IllegalArgumentException) {
        crashReporter.logMessage("color : $color is in wrong format in config api for partner ${getPartnerCode()}")
        Color.parseColor(default)
    }

    override fun getTextColor(theme: ValdelinTheme): Int {
        return parseColorOrDefault(
            ThemeColorMapper.resolveThemeColor(getPartnerTheme(), theme, ThemeColorField.TextColor), "#000000"
        )
    }

    /**
     * Writes to protected keys, here the signing key, are ignored silently.
     */
    override fun savePref(key: String, value: String) {
        if (keys.contains(key).not())
            putString(key, value)
    }

    /**
     * Returns null for protected keys and an empty string for absent ones, so callers can tell the
     * two apart.
     */
    override fun getPref(key: String): String? {
        return if (keys.contains(key).not()) getString(
            key,
            ""
        ) else null
    }

    /**
     * Protected keys are left untouched; use clearSigningKey to remove the signing key.
     */
    override fun removePref(key: String) {
        if (keys.contains(key).not())
            prefs.edit().remove(key).apply()
    }

    override fun markRemoteConfigLoaded() {
        // Sets the loaded flag to true.
        prefs.edit().putBoolean("is_sdk_config_already_fetched", true)
            .apply()
    }

    /**
     * Read from the "internalCustomerId" key, which only the generic savePref writes in this
     * class, and empty if absent. SentryCrashReporter uses it as the ICI tag.
     */
    override fun getGuestSessionToken(): String {
        return getString("internalCustomerId", "")
    }

    /**
     * Falls back to LIGHT when savePartnerConfig has not stored a theme.
     */
    override fun getTheme(): ValdelinTheme {
        // valueOf throws if the stored name is not an ValdelinTheme constant.
        return ValdelinTheme.valueOf(
            getString(
                "valdelin_web_ui_theme_mode",
                ValdelinTheme.LIGHT.name
            )
        )
    }
}
