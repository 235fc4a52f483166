package one.valdelin.sdk

/**
 * Indicates the /initiate call went through and a session token is now available for the current
 * user.
 *
 * @param internalCustomerId Unique string ID to reference a customer
 * @param guestSessionToken Session token received from the initiate call (for this current user)
 */
data class SuccessCustomerInitiationResponse(val internalCustomerId: String, val guestSessionToken: String) :
    CustomerInitiationResponse()
