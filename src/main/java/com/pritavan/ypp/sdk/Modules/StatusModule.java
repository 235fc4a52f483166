/*
 * Response model for the check-sms-status call in ApiService: an envelope of exception, pagination
 * and result, where result holds the API status and message, a status value and a registration
 * reference number. Gson maps each field by its @SerializedName key and the accessors copy values
 * in and out unchanged. Missing keys leave fields null, so a poller should check result and status
 * for null before comparing them.
 */
package com.pritavan.ypp.sdk.Modules;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusModule {

    /**
     * As Object, this field receives default Gson's generic mapping: maps, lists, strings,
     * booleans or Double numbers.
     */
    @SerializedName("exception")
    @Expose
    public Object exception;
    @SerializedName("pagination")
    @Expose
    public Object pagination;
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
     * Inner class; Gson fills it from the result object, and code that builds one needs an
     * enclosing StatusModule.
     */
    public class Result {

        @SerializedName("api_status")
        @Expose
        public String apiStatus;
        @SerializedName("api_status_message")
        @Expose
        public String apiStatusMessage;
        /**
         * Kept as raw text; no set of allowed values is defined here, so comparisons belong to the
         * caller.
         */
        @SerializedName("status")
        @Expose
        public String status;
        /**
         * Filled from the snake_case key registration_reference_number, unlike the camelCase
         * reference keys in the other models.
         */
        @SerializedName("registration_reference_number")
        @Expose
        public String registrationReferenceNumber;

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
         * @return The status
         */
        public String getStatus() {
            return status;
        }

        /**
         * @param status The status
         */
        public void setStatus(String status) {
            this.status = status;
        }

        /**
         * @return The registrationReferenceNumber
         */
        public String getRegistrationReferenceNumber() {
            return registrationReferenceNumber;
        }

        /**
         * @param registrationReferenceNumber The registration_reference_number
         */
        public void setRegistrationReferenceNumber(String registrationReferenceNumber) {
            this.registrationReferenceNumber = registrationReferenceNumber;
        }

    }

}
