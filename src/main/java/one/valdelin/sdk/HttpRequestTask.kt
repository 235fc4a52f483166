/*
 * Runs one HTTP request off the main thread and reports the outcome on the main thread to an
 * optional callback. doInBackground picks GET or POST from the method field, the request helpers
 * set up the connection, and readResponse turns it into an HttpResult. Any exception becomes a
 * Failure that carries its message. The target URL comes from a system property, with a default
 * when the property is unset.
 */
package one.valdelin.sdk

import android.os.AsyncTask
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal class HttpRequestTask(
    private val params: Map<String, String>,
    private val callback: ResponseCallback?
) : AsyncTask<Void, Void, HttpResult>() {

    /**
     * The URL is read once, when the task is built, so changing the system property later does not
     * affect an existing task.
     */
    private val url = System.getProperty("valdelin.config.url") ?: "https://config.example/partnerPreferenceConfig.json"
    /**
     * doInBackground compares this value without regard to case. Any value other than GET or POST
     * ends as a Failure.
     */
    private val method: String = "GET"

    override fun doInBackground(vararg params: Void?): HttpResult {
        return try {
            when (method.uppercase()) { // Normalize to uppercase
                "POST" -> postRequest(url, this.params)
                "GET" -> getRequest(url)
                else -> throw IllegalArgumentException("Invalid HTTP method: $method")
            }
        } catch (e: Exception) {
            // A null exception message is replaced here, so the callback always gets a non-null
            // string.
            HttpResult.Failure(e.localizedMessage ?: "Unknown error occurred")
        }
    }

    /**
     * This runs on the main thread. When the callback is null, the result is dropped.
     */
    override fun onPostExecute(result: HttpResult) {
        when (result) {
            is HttpResult.Success -> callback?.onSuccess(result.response)
            is HttpResult.Failure -> callback?.onError(result.exceptionMessage)
        }
    }

    private fun getRequest(requestUrl: String) =
        try {
            val url = URL(requestUrl)
            val conn = url.openConnection() as HttpURLConnection
            configureConnection(conn, "GET")
            readResponse(conn)

        } catch (e: Exception) {
            HttpResult.Failure("Error during GET request: ${e.localizedMessage}")
        }

    private fun postRequest(requestUrl: String, params: Map<String, String>) =
        try {
            // 1. Open and configure connection
            val url = URL(requestUrl)
            val conn = url.openConnection() as HttpURLConnection
            configureConnection(conn, "POST") // Ensure POST has doOutput=true

            // 2. Prepare POST parameters
            val postData = params.entries.joinToString("&") {
                "${encodeUtf8(it.key)}=${encodeUtf8(it.value)}"
            }

            // 3. Write POST parameters to the connection
            conn.outputStream.use { outputStream ->
                outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(postData)
                    writer.flush()
                }
            }

            // 4. Read and return the server response
            readResponse(conn)
        } catch (e: Exception) {
            e.localizedMessage

            HttpResult.Failure("Error during GET request: ${e.localizedMessage}")
        }

    private fun encodeUtf8(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Only 200 and 500 responses have their body read, and a 500 body comes from the error stream.
     * Every other code gives Success with a null body, so a 404 gives Success(404, null).
     */
    private fun readResponse(conn: HttpURLConnection): HttpResult {
        val response = if (conn.responseCode == HttpURLConnection.HTTP_OK || conn.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            // A 500 response delivers its body on the error stream
            val stream = if (conn.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) conn.errorStream else conn.inputStream
            stream?.bufferedReader()?.use { it.readText() }
        } else {
            null
        }
        return HttpResult.Success(conn.responseCode, response)
    }

    private fun configureConnection(conn: HttpURLConnection, httpMethod: String) {
        // Both timeouts are in milliseconds. A stalled connect or read throws and ends as a
        // Failure.
        conn.readTimeout = 5000 // 5 seconds
        conn.connectTimeout = 5000 // 5 seconds
        conn.requestMethod = httpMethod
        conn.doInput = true
        if (httpMethod.equals("POST", ignoreCase = true)) {
            conn.doOutput = true
        }
    }
}
