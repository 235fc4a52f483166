/*
 * Treats each message as a URL and reports it, with the partner code, when it does not start with
 * the allowed URL. The prefix test ignores case.
 */
package one.valdelin.sdk

internal class JsInterfaceUrlChecker(private val crashReporterHolder: CrashReporterHolder, private val allowedUrl: String, private val partnerCode: String): MessageSink {
    override fun log(message: String) {

        if(!message.startsWith(allowedUrl, ignoreCase = true)){
            crashReporterHolder.crashReporter.log("JS interface cannot be accessed, PARTNER_CODE: $partnerCode on this url: $message")
        }
    }
}
