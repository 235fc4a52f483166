package com.pritavan.ypp.sdk.Modules;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CustomerConsentList {

    @SerializedName("consentText")
    @Expose
    public String consentText;
    @SerializedName("consentTitle")
    @Expose
    public String consentTitle;
    /**
     * Arrives as a String, not a boolean, so callers must compare its text rather than test it as
     * a flag.
     */
    @SerializedName("isCheckboxRequired")
    @Expose

    public String isCheckboxRequired;
    /**
     * A primitive, so it stays false when the key is absent or null in the JSON.
     */
    @SerializedName("ischecked")
    @Expose
    public boolean ischecked;
    @SerializedName("languageCode")
    @Expose
    public String languageCode;
    @SerializedName("msg")
    @Expose
    public String msg;
    @SerializedName("title")
    @Expose
    public String title;

    /**
     * @return The consentText
     */
    public String getConsentText() {
        return consentText;
    }

    /**
     * @param consentText The consentText
     */
    public void setConsentText(String consentText) {
        this.consentText = consentText;
    }

    /**
     * @return The consentTitle
     */
    public String getConsentTitle() {
        return consentTitle;
    }

    /**
     * @param consentTitle The consentTitle
     */
    public void setConsentTitle(String consentTitle) {
        this.consentTitle = consentTitle;
    }

    /**
     * @return The isCheckboxRequired
     */
    public String getIsCheckboxRequired() {
        return isCheckboxRequired;
    }

    /**
     * @param isCheckboxRequired The isCheckboxRequired
     */
    public void setIsCheckboxRequired(String isCheckboxRequired) {
        this.isCheckboxRequired = isCheckboxRequired;
    }

    /**
     * @return The ischecked
     */
    public boolean isIschecked() {
        return ischecked;
    }

    /**
     * @param ischecked The ischecked
     */
    public void setIschecked(boolean ischecked) {
        this.ischecked = ischecked;
    }

    /**
     * @return The languageCode
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * @param languageCode The languageCode
     */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * @return The msg
     */
    public String getMsg() {
        return msg;
    }

    /**
     * @param msg The msg
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * @return The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title The title
     */
    public void setTitle(String title) {
        this.title = title;
    }

}
