package one.valdelin.sdk

/**
 * Holds one process-wide IValdelinInitiateCustomer; it stays null until something assigns it.
 */
object InitiateCustomerHolder {
    var initiateCustomer: IValdelinInitiateCustomer? = null
}
