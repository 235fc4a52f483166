package one.valdelin.sdk

import com.google.gson.annotations.SerializedName

/**
 * <code>{
</code> * <br></br>    &quot;status&quot;: &quot;string&quot;,
 * <br></br>    &quot;statusCode&quot;: &quot;string&quot;,
 * <br></br>    &quot;deviceToken&quot;: &quot;string&quot;,
 * <br></br>    &quot;yppReferenceNumber&quot;: &quot;string&quot;,
 * <br></br>    &quot;isBindingComplete&quot;: true,
 * <br></br>    &quot;msg&quot;: &quot;string&quot;
 * <br></br><code>}</code>
 */
data class JsResponseYesBankDeviceToken(
    @SerializedName("status") val status: String,
    @SerializedName("statusCode") val mspCode: String,
    @SerializedName("deviceToken") val deviceToken: String?,
    @SerializedName("yppReferenceNumber") val yppReferenceNumber: String?,
    @SerializedName("isBindingComplete") val upiInitiationRequired: Boolean,
    @SerializedName("msg") val result: String
)
