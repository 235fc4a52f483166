/*
 * Response model for the get-token and de-register calls in ApiService: an envelope of exception,
 * pagination and result, where result gives status text, a device token and a reference number.
 * Gson fills the fields by their @SerializedName keys, and the plain accessors read and write them
 * unchanged.
 */
package com.pritavan.ypp.sdk.Modules;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetTokenModule {

    /**
     * Typed as Object, so default Gson yields maps, lists, strings, booleans or Double numbers for
     * whatever JSON is here.
     */
    @Expose
    @SerializedName("exception")
    public Object exception;
    @Expose
    @SerializedName("pagination")
    public Object pagination;
    @Expose
    @SerializedName("result")
    public Result result;


    public Object getException() {
        return exception;
    }


    public void setException(Object exception) {
        this.exception = exception;
    }


    public Object getPagination() {
        return pagination;
    }


    public void setPagination(Object pagination) {
        this.pagination = pagination;
    }


    public Result getResult() {
        return result;
    }


    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Inner class filled by Gson from the result object; keys missing from a response, such as
     * deviceToken, leave their fields null.
     */
    public class Result {

        @Expose
        @SerializedName("api_status")
        public String apiStatus;
        @Expose
        @SerializedName("api_status_message")
        public String apiStatusMessage;
        @Expose
        @SerializedName("deviceToken")
        public String deviceToken;
        @Expose
        @SerializedName("yppReferenceNumber")
        public String yppReferenceNumber;


        /**
         * Named after the JSON key rather than the field, as in the other response models.
         */
        public String getApi_status() {
            return apiStatus;
        }


        public void setApi_status(String apiStatus) {
            this.apiStatus = apiStatus;
        }


        public String getApi_status_message() {
            return apiStatusMessage;
        }


        public void setApi_status_message(String apiStatusMessage) {
            this.apiStatusMessage = apiStatusMessage;
        }


        public String getDeviceToken() {
            return deviceToken;
        }


        public void setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
        }


        public String getYppReferenceNumber() {
            return yppReferenceNumber;
        }


        public void setYppReferenceNumber(String yppReferenceNumber) {
            this.yppReferenceNumber = yppReferenceNumber;
        }


    }

}
