package one.valdelin.sdk

import android.content.Context
import one.valdelin.sdk.partnerprefconfig.domain.model.FeaturePref

/**
 * What the SDK's features read: the partner's feature preferences.
 */
internal interface SdkComponent {
    val featurePref: FeaturePref
}

/**
 * Creates the SDK's shared parts: the partner preference store, the remote config source and the
 * feature component.
 */
internal class ServiceLocator private constructor(context: Context) : SdkComponent {

    /**
     * This is read once at construction, and a missing stored preference gives a default
     * FeaturePref. Later changes to the store are not seen by this component.
     */
    override val featurePref: FeaturePref =
        getSdkPartnerPrefStore(context).getFeaturePref() ?: FeaturePref()

    companion object {
        val factory: LazyValue<SecurePreferences, Context> = SecurePreferences

        val remoteConfigSource: RemoteConfigSource
            get() = SdkHolder.remoteConfigFetcherLazy.value

        // Every call builds a new component. FeatureRegistry keeps one per registry through its
        // lazy.
        fun create(context: Context): SdkComponent = ServiceLocator(context)

        fun getSdkPartnerPrefStore(context: Context): PartnerPrefStore = factory.getValue(context)
    }
}
