/*
 * Reacts to the customer-initiation result for a web view fragment. A failure publishes
 * PCI_FETCH_FAILED with an empty JSON object and tracks a FAILED step with blank ids. A success
 * first asks for customer auth. It then stores a fresh Ed25519 key pair and the guest session
 * token on the fragment and tracks SUCCESS. Finally it publishes PUBLIC_KEY_CREATED carrying the
 * encoded public key and token.
 */
package one.valdelin.sdk

import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.intellij.lang.annotations.Language

internal class CustomerInitiationHandler(
    private val fragment: ValdelinWebViewFragment
) : (CustomerInitiationResponse) -> Unit {

    override fun invoke(response: CustomerInitiationResponse) {
        when (response) {
            is FailureCustomerInitiationResponse -> {
                fragment.publishEventHandler.publisher.deliver(
                    SdkEvent.PCI_FETCH_FAILED,
                    "{}"
                )
                fragment.valdelinEventTrackerProvider.analytics.track(
                    status = "FAILED",
                    step = "AFTER",
                    customerId = "",
                    guestSessionToken = ""
                )
            }

            is SuccessCustomerInitiationResponse -> {
                fragment.publishEventHandler.requestCustomerAuth()

                // The private key is a random value. The prvate key generates the public key. The public key can't generate the private key.
                val privateKey = Ed25519PrivateKeyParameters(SecureRandom())
                // Both keys are set on the fragment before publicKeyEncoded reads publicKey with
                // !!, which keeps that read from throwing.
                fragment.privateKey = privateKey
                fragment.publicKey = privateKey.generatePublicKey()

                val guestSessionToken = response.guestSessionToken
                fragment.guestSessionToken = guestSessionToken

                // Both values shoud be base-64 encoded and ready to share.
                val guestSessionTokenEncoded = guestSessionToken.encodeToByteArray().encodeBase64()
                val publicKeyEncoded = fragment.publicKey!!.encoded.encodeBase64()

                fragment.valdelinEventTrackerProvider.analytics.track(
                    customerId = response.internalCustomerId,
                    guestSessionToken = response.guestSessionToken,
                    status = "SUCCESS",
                    step = "AFTER"
                )

                // The payload carries the guest token twice, once raw and once base-64 encoded.
                // Next to it are the encoded public key and the internal customer id.
                @Language("JSON") val keysJson = """{
               "publicKeyEncoded": "$publicKeyEncoded",
               "guestSessionTokenEncoded": "$guestSessionTokenEncoded",
               "guestSessionToken": "${response.guestSessionToken}",
               "internalCustomerId": "${response.internalCustomerId}"
            }"""
                fragment.publishEventHandler.publisher.deliver(SdkEvent.PUBLIC_KEY_CREATED, keysJson)
            }
        }
    }
}
