/*
 * Turns an ampersand-separated key=value response into UpiTransactionDetailsResult.
 */
package one.valdelin.sdk

object UpiResultParser {
    fun parseUpiResponse(response: String): UpiTransactionDetailsResult {
        // Pieces without exactly one '=' are dropped, a repeated key keeps its last value, and
        // absent keys become null: "txnId=T1&x" yields txnId T1 and nulls for the rest.
        return response.split("&")
            .map { it.split("=") }
            .mapNotNull { pair -> if (pair.size == 2) Pair(pair[0], pair[1]) else null }
            .toMap()
            .let {
                UpiTransactionDetailsResult(
                    it["txnId"],
                    it["responseCode"],
                    it["ApprovalRefNo"],
                    it["txnRef"],
                )
            }
    }
}
