package one.valdelin.sdk.util

/**
 * Which default role a SIM subscription holds; NOT_APPLICABLE before API 24.
 */
enum class SimDefaultType {
    /**
     * BOTH means default for voice and SMS at once; NONE means default for neither.
     */
    BOTH,
    VOICE,
    SMS,
    NONE,
    NOT_APPLICABLE
}
