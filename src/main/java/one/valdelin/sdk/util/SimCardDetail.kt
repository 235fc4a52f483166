package one.valdelin.sdk.util

/**
 * One active SIM subscription as the web app sees it.
 */
data class SimCardDetail(
    val index: Int,
    val slotIndex: Int,
    val subscriptionId: Int,
    val carrierName: String,
    val defaultType: SimDefaultType,
    val displayName: String,
    val countryIso: String?
)
