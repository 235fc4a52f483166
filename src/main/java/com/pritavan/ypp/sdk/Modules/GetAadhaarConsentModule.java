/*
 * Holds the parsed response of a consent-related call: an envelope with exception, pagination and
 * result, where result carries status text and string values such as a consent token, keys, local
 * times and a reference number. Gson fills the public fields by their @SerializedName keys, and
 * the getters and setters only read and write those same fields. Nothing is parsed or checked
 * after mapping, so any key missing from the JSON leaves its field null.
 */
package com.pritavan.ypp.sdk.Modules;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetAadhaarConsentModule {

    /**
     * Declared as Object, so default Gson maps whatever JSON appears here to maps, lists, strings,
     * booleans or Double numbers; a JSON value of 5 arrives as 5.0.
     */
    @SerializedName("exception")
    @Expose
    public Object exception;
    @SerializedName("pagination")
    @Expose
    public Object pagination;
    /**
     * Null when the response has no result key, so check it before reading any Result field.
     */
    @SerializedName("result")
    @Expose
    public Result result;

    /**
     * @return The exception
     */
    public Object getException() {
        return exception;
    }

    /**
     * @param exception The exception
     */
    public void setException(Object exception) {
        this.exception = exception;
    }

    /**
     * @return The pagination
     */
    public Object getPagination() {
        return pagination;
    }

    /**
     * @param pagination The pagination
     */
    public void setPagination(Object pagination) {
        this.pagination = pagination;
    }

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
     * An inner (non-static) class, so building one in code needs an enclosing instance, as in
     * outer.new Result().
     */
    public class Result {

        /**
         * The JSON key api_status fills apiStatus; the getter and setter names keep the underscore
         * form of the key rather than the field name.
         */
        @SerializedName("api_status")
        @Expose
        public String apiStatus;
        @SerializedName("api_status_message")
        @Expose
        public String apiStatusMessage;
        @SerializedName("certificate")
        @Expose
        public String certificate;
        @SerializedName("customerConsentToken")
        @Expose
        public String customerConsentToken;
        /**
         * Kept as the raw text sent by the server; no date parsing or format check happens here.
         */
        @SerializedName("expiryDate")
        @Expose
        public String expiryDate;
        @SerializedName("yppRefNum")
        @Expose
        public String yppRefNum;
        @SerializedName("hashKey")
        @Expose
        public String hashKey;
        @SerializedName("msKey")
        @Expose
        public String msKey;
        /**
         * Both local-time values stay strings, so any comparison or arithmetic needs parsing by
         * the caller.
         */
        @SerializedName("msLocalTime")
        @Expose
        public String msLocalTime;
        @SerializedName("uidiaKey")
        @Expose
        public String uidiaKey;
        @SerializedName("uidiaLocalTime")
        @Expose
        public String uidiaLocalTime;
        /**
         * Like every field of Result, this one is filled only if the JSON uses exactly this key;
         * matching is case-sensitive, so a key of Key would leave it null.
         */
        @SerializedName("key")
        @Expose
        public String key;
        @SerializedName("random")
        @Expose
        public String random;
        /**
         * @return The apiStatus
         */
        public String getApi_status() {
            return apiStatus;
        }

        /**
         * @param apiStatus The api_status
         */
        public void setApi_status(String apiStatus) {
            this.apiStatus = apiStatus;
        }

        /**
         * @return The apiStatusMessage
         */
        public String getApi_status_message() {
            return apiStatusMessage;
        }

        /**
         * @param apiStatusMessage The api_status_message
         */
        public void setApi_status_message(String apiStatusMessage) {
            this.apiStatusMessage = apiStatusMessage;
        }

        /**
         * @return The certificate
         */
        public String getCertificate() {
            return certificate;
        }

        /**
         * @param certificate The certificate
         */
        public void setCertificate(String certificate) {
            this.certificate = certificate;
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

        /**
         * @return The expiryDate
         */
        public String getExpiryDate() {
            return expiryDate;
        }

        /**
         * @param expiryDate The expiryDate
         */
        public void setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
        }

        /**
         * @return The yppRefNum
         */
        public String getYppRefNum() {
            return yppRefNum;
        }

        /**
         * @param yppRefNum The yppRefNum
         */
        public void setYppRefNum(String yppRefNum) {
            this.yppRefNum = yppRefNum;
        }

        /**
         * The accessors from here on have no doc comments but follow the same pattern: each reads
         * or writes one public field with no conversion.
         */
        public String getHashKey() {
            return hashKey;
        }

        public void setHashKey(String hashKey) {
            this.hashKey = hashKey;
        }

        public String getMsKey() {
            return msKey;
        }

        public void setMsKey(String msKey) {
            this.msKey = msKey;
        }

        public String getMsLocalTime() {
            return msLocalTime;
        }

        public void setMsLocalTime(String msLocalTime) {
            this.msLocalTime = msLocalTime;
        }

        public String getUidiaKey() {
            return uidiaKey;
        }

        public void setUidiaKey(String uidiaKey) {
            this.uidiaKey = uidiaKey;
        }

        public String getUidiaLocalTime() {
            return uidiaLocalTime;
        }

        public void setUidiaLocalTime(String uidiaLocalTime) {
            this.uidiaLocalTime = uidiaLocalTime;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getRandom() {
            return random;
        }

        public void setRandom(String random) {
            this.random = random;
        }
    }

}
