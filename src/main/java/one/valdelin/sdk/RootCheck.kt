package one.valdelin.sdk

/**
 * True when the device has an su binary on its PATH.
 */
internal fun RootCheck(): Boolean = KeyAttestationUtils.hasSuBinary()
