package one.valdelin.sdk

/**
 * Implemented by the host app; the SDK stores the instance in InitiateCustomerHolder when
 * launching and reports the outcome through the callback.
 */
fun interface IValdelinInitiateCustomer {
    /**
     * In this function, we expect the consumer of the SDK to call their backend,
     * and initiate a customer along with creating a unique session for this customer visit.
     *
     * @param responseCallback notify the SDK of the response of the operations done in this
     * function body. Pass in a [CustomerInitiationResponse] object as a parameter to the callback.
     */
    fun initiateCustomer(responseCallback: (CustomerInitiationResponse) -> Unit)
}
