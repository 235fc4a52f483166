package one.valdelin.sdk

import kotlin.coroutines.suspendCoroutine

/**
 * Runs the request on HttpRequestTask and suspends until its callback answers with the response
 * body or the error message. HttpRequestTask GETs its own address, the config server's
 * partnerPreferenceConfig.json (the system property valdelin.config.url where set); [url] and the
 * other arguments are not passed on.
 */
@Suppress("UNUSED_PARAMETER", "DEPRECATION")
internal suspend fun makeApiRequest(
    url: String,
    method: String,
    headers: Map<String, String>,
    body: Map<String, String>?,
    requireAuth: Boolean,
    accessToken: String,
    refreshToken: String,
    tenantID: String
): String = suspendCoroutine<String?> { continuation ->
    HttpRequestTask(body ?: emptyMap(), ResponseContinuationCallback(continuation)).execute()
} ?: ""
