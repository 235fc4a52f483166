/*
 * Response model for the outward-sms-initiation call in ApiService. Its result carries two status
 * pairs, one for the API call and one for registration, plus the values a client needs to send an
 * SMS and then poll: message text, content, a virtual number, a token, a check frequency, a wait
 * time and a flag for multiple account selection. Every value is kept as Gson maps it, with no
 * checks or conversion, so absent keys come back as null.
 */
package com.pritavan.ypp.sdk.Modules;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SMSOutwardModules {

    /**
     * Object-typed, so default Gson turns whatever JSON is here into maps, lists, strings,
     * booleans or Double numbers.
     */
    @SerializedName("exception")
    @Expose
    public Object exception;
    @SerializedName("pagination")
    @Expose
    public Object pagination;
    /**
     * Null when the response carries no result key.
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
     * Inner class; creating one outside Gson needs an enclosing SMSOutwardModules instance.
     */
    public class Result {

        @SerializedName("api_status")
        @Expose
        public String apiStatus;
        @SerializedName("api_status_message")
        @Expose
        public String apiStatusMessage;
        /**
         * Separate from api_status: the call and the registration are reported in independent
         * fields, and each has its own message key.
         */
        @SerializedName("registration_status")
        @Expose
        public String registrationStatus;
        @SerializedName("registration_message")
        @Expose
        public String registrationMessage;
        /**
         * The two text fields come from keys in different styles, sms_message and smsContent; each
         * key must match exactly or its field stays null.
         */
        @SerializedName("sms_message")
        @Expose
        public String smsMessage;
        @SerializedName("smsContent")
        @Expose
        public String smsContent;
        /**
         * Both timing values are stored as strings with no unit recorded here, so the caller must
         * parse them; a JSON number such as 5 is still accepted and kept as the text 5, and a
         * non-numeric value fails only at the caller's parse.
         */
        @SerializedName("smsStatusCheckFreq")
        @Expose
        public String smsStatusCheckFreq;
        @SerializedName("outwardSmsWaitTime")
        @Expose


        public String outwardSmsWaitTime;
        /**
         * Stored as text, so leading zeros or a plus sign in the number survive unchanged.
         */
        @SerializedName("virtualMobileNumber")
        @Expose
        public String virtualMobileNumber;
        @SerializedName("token")
        @Expose
        public String token;


        /**
         * Boxed Boolean: null when the key is absent, so unboxing it, as in if
         * (getMultipleAccountSelection()), throws a NullPointerException in that case.
         */
        @SerializedName("multiple_account_selection")
        @Expose
        public Boolean multipleAccountSelection;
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
         * @return The multipleAccountSelection
         */
        public Boolean getMultipleAccountSelection() {
            return multipleAccountSelection;
        }

        /**
         * @param multipleAccountSelection The multiple_account_selection
         */
        public void setMultipleAccountSelection(Boolean multipleAccountSelection) {
            this.multipleAccountSelection = multipleAccountSelection;
        }



        /**
         * @return The registrationStatus
         */
        public String getRegistrationStatus() {
            return registrationStatus;
        }

        /**
         * @param registrationStatus The registration_status
         */
        public void setRegistrationStatus(String registrationStatus) {
            this.registrationStatus = registrationStatus;
        }

        /**
         * @return The registrationMessage
         */
        public String getRegistrationMessage() {
            return registrationMessage;
        }

        /**
         * @param registrationMessage The registration_message
         */
        public void setRegistrationMessage(String registrationMessage) {
            this.registrationMessage = registrationMessage;
        }

        /**
         * @return The smsMessage
         */
        public String getSmsMessage() {
            return smsMessage;
        }

        /**
         * @param smsMessage The sms_message
         */
        public void setSmsMessage(String smsMessage) {
            this.smsMessage = smsMessage;
        }

        /**
         * @return The smsContent
         */
        public String getSmsContent() {
            return smsContent;
        }

        /**
         * @param smsContent The smsContent
         */
        public void setSmsContent(String smsContent) {
            this.smsContent = smsContent;
        }

        /**
         * @return The smsStatusCheckFreq
         */
        public String getSmsStatusCheckFreq() {
            return smsStatusCheckFreq;
        }

        /**
         * @param smsStatusCheckFreq The smsStatusCheckFreq
         */
        public void setSmsStatusCheckFreq(String smsStatusCheckFreq) {
            this.smsStatusCheckFreq = smsStatusCheckFreq;
        }

        /**
         * @return The outwardSmsWaitTime
         */
        public String getOutwardSmsWaitTime() {
            return outwardSmsWaitTime;
        }

        /**
         * @param outwardSmsWaitTime The outwardSmsWaitTime
         */
        public void setOutwardSmsWaitTime(String outwardSmsWaitTime) {
            this.outwardSmsWaitTime = outwardSmsWaitTime;
        }

        /**
         * @return The virtualMobileNumber
         */
        public String getVirtualMobileNumber() {
            return virtualMobileNumber;
        }

        /**
         * @param virtualMobileNumber The virtualMobileNumber
         */
        public void setVirtualMobileNumber(String virtualMobileNumber) {
            this.virtualMobileNumber = virtualMobileNumber;
        }

        /**
         * The token accessors have no doc comment but work like the rest: plain reads and writes
         * of the public field.
         */
        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

}
