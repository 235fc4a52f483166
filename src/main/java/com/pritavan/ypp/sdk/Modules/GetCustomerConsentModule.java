/*
 * Holds a response whose only mapped member is result, with status text, a status message and a
 * consent token. Unlike the envelope classes beside it, it declares no exception or pagination
 * fields, so Gson skips those keys if the server sends them.
 */
package com.pritavan.ypp.sdk.Modules;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetCustomerConsentModule {

    @SerializedName("result")
    @Expose
    public Result result;

    /**
     * @return The result
     */
    public Result getResult() {
        return result;
    }

    /**
     * @param result The result
     */
    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Inner class, so code that builds one needs an enclosing instance; Gson fills it from the
     * result object.
     */
    public class Result {

        @SerializedName("api_status")
        @Expose
        public String apiStatus;
        @SerializedName("api_status_message")
        @Expose
        public String apiStatusMessage;
        /**
         * Left null whenever the JSON lacks this key, so callers should check it before use.
         */
        @SerializedName("customerConsentToken")
        @Expose
        public String customerConsentToken;

        /**
         * @return The apiStatus
         */
        public String getApiStatus() {
            return apiStatus;
        }

        /**
         * @param apiStatus The api_status
         */
        public void setApiStatus(String apiStatus) {
            this.apiStatus = apiStatus;
        }

        /**
         * @return The apiStatusMessage
         */
        public String getApiStatusMessage() {
            return apiStatusMessage;
        }

        /**
         * @param apiStatusMessage The api_status_message
         */
        public void setApiStatusMessage(String apiStatusMessage) {
            this.apiStatusMessage = apiStatusMessage;
        }

        /**
         * @return The customerConsentToken
         */
        public String getCustomerConsentToken() {
            return customerConsentToken;
        }

        /**
         * @param customerConsentToken The customerConsentToken
         */
        public void setCustomerConsentToken(String customerConsentToken) {
            this.customerConsentToken = customerConsentToken;
        }

    }

}
