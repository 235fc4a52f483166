package one.valdelin.sdk

/**
 * Result that an [IValdelinInitiateCustomer.initiateCustomer] implementation passes to its callback.
 *
 * * [SuccessCustomerInitiationResponse] carries [SuccessCustomerInitiationResponse.guestSessionToken]
 *   and [SuccessCustomerInitiationResponse.internalCustomerId].
 * * [FailureCustomerInitiationResponse] reports a failed initiation.
 */
sealed class CustomerInitiationResponse
