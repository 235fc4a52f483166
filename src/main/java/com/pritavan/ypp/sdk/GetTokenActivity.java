/*
 * Runs a token-request flow that returns a device token and reference number to the calling
 * activity through setResult. onCreate secures the window, may show the progress dialog and checks
 * the phone-state and SMS permissions. Once both permissions are granted, validateInputs checks
 * the intent extras, loadSimIds builds the SIM id list, and sendGetToken encrypts and posts the
 * request. Every error branch ends in finishWithError, while the success branch builds its own
 * RESULT_OK intent. The deviceId, packageName and deviceOS fields are written during validation
 * and read when the request body is built.
 */
package com.pritavan.ypp.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.util.Base64;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pritavan.ypp.sdk.Modules.GetTokenModule;

import java.security.SecureRandom;
import java.util.List;

import one.valdelin.sdk.ApiCallback;
import one.valdelin.sdk.ApiClientFactory;
import one.valdelin.sdk.ApiService;
import one.valdelin.sdk.DeviceUtils;
import one.valdelin.sdk.KeyAttestationUtils;
import one.valdelin.sdk.ProgressDialogManager;
import one.valdelin.sdk.R;
import one.valdelin.sdk.SubscriptionUtils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GetTokenActivity extends AppCompatActivity  {

    /**
     * Set by validateInputs right before loadSimIds and read by sendGetToken. It is still null if
     * validation fails earlier.
     */
    public String deviceId;
    public String packageName;
    public String deviceOS;
    /**
     * finishWithError and the success branch of onResponse both dismiss this same instance.
     */
    public ProgressDialogManager progressDialog = ProgressDialogManager.getInstance();
    public List<SubscriptionInfo> subscriptionInfos;
    /**
     * Filled by loadSimIds as a comma-separated list. The empty start value marks where the first
     * entry goes without a comma.
     */
    public String simIds = "";
    /**
     * Used as the Context and host for the dialog, the permission checks and the API factory
     * calls.
     */
    public GetTokenActivity activity = this;
    /**
     * onRequestPermissionsResult tests the literal 1, so this field and that check must be changed
     * together.
     */
    public int requestCode = 1;
    /**
     * Becomes true only inside validateInputs, and only for an exact "true" extra backed by
     * DeviceUtils.hasTalsecClasses. It is then passed to the key attestation check.
     */
    public boolean talsecImported = false;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait lock is skipped only on API level 26; every other level gets it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays for
        // as long as this screen is up.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_get_token);
        
        // The dialog appears unless the extra equals "false", ignoring case. A missing extra,
        // "true" or any other text such as "no" still shows it.
        if (getIntent().getStringExtra("showProgressDialog") != null) {
            if (getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("true")) {
                progressDialog.show(activity, R.raw.clockwithborders);
            } else if (!getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("false")) {
                progressDialog.show(activity, R.raw.clockwithborders);
            }
        } else {
            progressDialog.show(activity, R.raw.clockwithborders);
        }

        // With both permissions already granted, validation runs now. Otherwise it waits for the
        // user's answer in onRequestPermissionsResult.
        int phoneStatePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        int sendSmsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS);

        if (phoneStatePermission == PackageManager.PERMISSION_GRANTED && sendSmsPermission == PackageManager.PERMISSION_GRANTED) {
            validateInputs();
        } else {
            ActivityCompat.requestPermissions(GetTokenActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS}, requestCode);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code is ignored, and the activity stays open with its dialog.
        if (requestCode == 1) {
            // Indexes follow the permission order requested in onCreate: READ_PHONE_STATE first,
            // then SEND_SMS. An interrupted request brings no results, which count as denied.
            int readPhoneStateGrant = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
            int smsGrant = grantResults.length > 1 ? grantResults[1] : PackageManager.PERMISSION_DENIED;
            // If both are denied, finishWithError runs twice.
            if (readPhoneStateGrant == PackageManager.PERMISSION_DENIED) {
                finishWithError("READ_PHONE_STATE access denied","DB017");
            }

            if (smsGrant == PackageManager.PERMISSION_DENIED) {
                finishWithError("SEND_SMS access denied","DB018");
            }

            // Validation continues only when both grants succeed. A single denial has already
            // finished the activity above.
            if (readPhoneStateGrant == PackageManager.PERMISSION_GRANTED && smsGrant == PackageManager.PERMISSION_GRANTED) {
                validateInputs();
            }

        }
    }

    /**
     * Checks the extras in a fixed order and stops at the first failure. The order is key,
     * PartnerReferenceNumber, mobileNumber, encryptionkey, servicename, the key attestation check,
     * then the device id and package name. Passing all of them leads to loadSimIds.
     */
    public final void validateInputs() {

        try {

            // The extra must be exactly "true" (case-sensitive), and DeviceUtils.hasTalsecClasses
            // must also return true.
            if (getIntent().hasExtra("isTalsecImported")){
                if (!getIntent().getStringExtra("isTalsecImported").equals("") && getIntent().getStringExtra("isTalsecImported").equals("true") && DeviceUtils.hasTalsecClasses(activity)) {
                    talsecImported = true;
                }
            }

            DeviceUtils deviceUtils = new DeviceUtils();

            if (getIntent().getStringExtra("key") != null) {
                if (!getIntent().getStringExtra("key").trim().equals("")) {

                    // The length is measured on the untrimmed string, so spaces count toward the
                    // required 10 characters. "abcdefghij" passes, while "abcdefghi" fails with
                    // P001.
                    if (getIntent().getStringExtra("key").length() == 10) {
                        // The partner reference number only needs to be present and non-empty; its
                        // content is not checked here.
                        if (getIntent().getStringExtra("PartnerReferenceNumber") != null) {
                            if (!getIntent().getStringExtra("PartnerReferenceNumber").equals("")) {

                                if (getIntent().getStringExtra("mobileNumber") != null) {
                                    if (!getIntent().getStringExtra("mobileNumber").equals("")) {

                                        // Only the length is tested, from 8 to 10 characters
                                        // inclusive. A 12-character value fails with DB005.
                                        if (getIntent().getStringExtra("mobileNumber").length() >= 8 && getIntent().getStringExtra("mobileNumber").length() <= 10) {
                                            if (getIntent().getStringExtra("encryptionkey") != null) {
                                                if (!getIntent().getStringExtra("encryptionkey").equals("")) {

                                                    if (getIntent().getStringExtra("servicename") != null) {
                                                        if (!getIntent().getStringExtra("servicename").equals("")) {

                                                            // When the check reports blocked, the flow ends with
                                                            // DB010 before the device id is read.
                                                            if (!KeyAttestationUtils.isKeyAttestationBlocked(activity, talsecImported)){

                                                                deviceId = deviceUtils.getAndroidId(this);
                                                                deviceOS = "Android " + Build.VERSION.RELEASE;
                                                                packageName = getApplicationContext().getPackageName();
                                                                DeviceUtils.getDeviceName();

                                                                // Both an empty device id and an empty package name
                                                                // map to the same DB011 code.
                                                                if (!deviceId.equals("")) {
                                                                    if (!packageName.equals("")) {

                                                                        loadSimIds(activity);

                                                                    }else {
                                                                        finishWithError("Unknown Error","DB011");
                                                                    }
                                                                }else {
                                                                    finishWithError("Unknown Error","DB011");
                                                                }
                                                            }else{
                                                                finishWithError("Device not supported","DB010");
                                                            }

                                                        } else {
                                                            finishWithError("Please Provide service name","P006");
                                                        }
                                                    } else {
                                                        finishWithError("Please Provide service name","P006");
                                                    }
                                                } else {
                                                    finishWithError("Please Provide encryption key","P006");
                                                }
                                            } else {
                                                finishWithError("Please Provide encryption key","P006");
                                            }
                                        } else {
                                            finishWithError("Please Provide correct mobile number","DB005");
                                        }
                                    } else {
                                        finishWithError("Please Provide mobile number","P006");
                                    }
                                } else {
                                    finishWithError("Please Provide mobile number","P006");
                                }
                            } else {
                                finishWithError("Please Provide partner reference number","P006");
                            }
                        } else {
                            finishWithError("Please Provide partner reference number","P006");
                        }
                    } else {
                        finishWithError("Please Provide correct partner key","P001");
                    }
                } else {
                    finishWithError("Please Provide partner key","P006");
                }
            } else {
                finishWithError("Please Provide partner key","P006");
            }

        } catch (Exception e) {
            // An exception thrown anywhere in the checks is reported with its message and DB011.
            finishWithError("Unknown Error - "+e.getMessage(),"DB011");
        }
    }

    /**
     * Dismisses the dialog and returns RESULT_CANCELED with "status_code" and "error_msg". Every
     * failure path in this activity, including the callbacks, goes through here.
     */
    public final void finishWithError(String message, String status_code) {
        progressDialog.dismiss();
        Intent data = new Intent();
        data.putExtra("status_code", status_code);
        data.putExtra("error_msg", message);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Joins one entry per active subscription into the simIds field, checks the service name and
     * calls sendGetToken. A null list ends with DB116, an empty list with DB008. Here an exception
     * is reported as DB116, where the other methods use DB011.
     */
    @SuppressLint("MissingPermission")
    public final void loadSimIds(Context context) {

        try {
            subscriptionInfos = SubscriptionUtils.getActiveSubscriptions(context);
            if (subscriptionInfos != null){
                if (subscriptionInfos.size() > 0) {

                    DeviceUtils deviceUtils = new DeviceUtils();

                    // Each entry is the Android id followed directly by the subscription id. With
                    // an Android id written as X and one subscription numbered 2, simIds is "X2".
                    for (SubscriptionInfo data : subscriptionInfos) {
                        if (simIds.equals("")) {
                            simIds = deviceUtils.getAndroidId(context) +String.valueOf(data.getSubscriptionId());
                        } else {
                            simIds = simIds + "," + deviceUtils.getAndroidId(context) +String.valueOf(data.getSubscriptionId());
                        }
                    }

                    // This service name is refused only after at least one SIM is found, so a
                    // device with no SIM gets DB008 for it instead.
                    if (!getIntent().getStringExtra("servicename").equals("TPT_BANKING_SERVICES_CONSENT")) {
                        if (!simIds.equals("")) {
                            sendGetToken(simIds);
                        } else {
                            finishWithError("Unable to send SMS due to issue detected with selected sim - subscriptionId empty","DB116");
                        }
                    } else {
                        finishWithError("Unknown Error - Service Not Allowed","DB011");
                    }

                } else {
                    finishWithError("SIM not present","DB008");
                }
            } else {
                finishWithError("Unable to send SMS due to issue detected with selected sim - send sim details empty","DB116");
            }


        } catch (Exception e) {
            e.getMessage();
            // This catch also receives exceptions that sendGetToken throws before its own try
            // block, such as while it reads the registrationReferenceNumber extra.
            finishWithError("Unable to send SMS due to issue detected with selected sim - "+e.getMessage(),"DB116");
        }
    }


    /**
     * Builds the plaintext body, encrypts it under the caller's encryptionkey with a fresh IV,
     * wraps it in an envelope and sends it through ApiService.getToken. The callbacks turn the
     * server's status into the activity result.
     */
    public final void sendGetToken(String simIds) {

        JsonObject Input = new JsonObject();
        JsonObject encrypted_request = new JsonObject();
        // Input is the plaintext that gets encrypted; encrypted_request is the envelope that is
        // sent.
        Input.addProperty("partnerReferenceNumber", getIntent().getStringExtra("PartnerReferenceNumber"));
        Input.addProperty("deviceId", deviceId);
        Input.addProperty("simId", simIds);
        Input.addProperty("applicationPackageName", packageName);
        Input.addProperty("deviceOS", deviceOS);
        Input.addProperty("mobileNumber", getIntent().getStringExtra("mobileNumber"));
        Input.addProperty("serviceName", getIntent().getStringExtra("servicename"));
        Input.addProperty("sdkValidationCheck", "true");
        Input.addProperty("udf1", "");
        Input.addProperty("udf2", "");
        Input.addProperty("udf3", "");
        Input.addProperty("udf4", "");

        // The registration reference number is added only when the extra is present and non-empty.
        // Otherwise the body has no such field at all.
        if (getIntent().hasExtra("registrationReferenceNumber")){
            if (!getIntent().getStringExtra("registrationReferenceNumber").equals("")){
                Input.addProperty("registrationReferenceNumber",getIntent().getStringExtra("registrationReferenceNumber"));
            }
        }

        try {

            // Each call draws a new 16-byte IV. It travels in the envelope, since the receiver
            // cannot know it otherwise.
            byte[] iv = new byte[16];
            SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
            rand.nextBytes(iv);
            String ciphertext = DeviceUtils.encryptGcm(Input.toString(), getIntent().getStringExtra("encryptionkey"), iv);

            // An empty ciphertext is reported as an invalid encryption key (DB117), and no network
            // call is made.
            if (!ciphertext.equals("")) {

                // NO_WRAP keeps the Base64 IV free of line breaks inside the JSON value.
                encrypted_request.addProperty("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                encrypted_request.addProperty("key", getIntent().getStringExtra("key"));
                encrypted_request.addProperty("serviceName", getIntent().getStringExtra("servicename"));
                encrypted_request.addProperty("body", ciphertext);

                Retrofit retrofit = ApiClientFactory.createRetrofit(activity);
                ApiService apiService = retrofit.create(ApiService.class);
                Call<GetTokenModule> call = apiService.getToken(encrypted_request,"3.17");

                // The activity finishes only from inside one of these callbacks.
                ApiClientFactory.enqueueRequest(activity, call, new ApiCallback<GetTokenModule>() {
                    @Override
                    public void onResponse(Call<GetTokenModule> call, Response<GetTokenModule> response) {
                        try {

                            Gson gson = new Gson();
                            // Serialising the body and parsing it into a JSONObject rejects a null
                            // body: Gson writes "null", which the JSONObject constructor refuses,
                            // so the catch reports DB011.
                            String json = gson.toJson(response.body());
                            new JSONObject(json);

                            GetTokenModule responsedata = response.body();

                            // On "00", the dialog is dismissed here directly, because this branch
                            // builds its own intent instead of calling finishWithError. The result
                            // carries the server message, the status code, the device token and
                            // the reference number.
                            if (responsedata.getResult().getApi_status().equals("00")) {

                                progressDialog.dismiss();
                                Intent data = new Intent();
                                data.putExtra("result", responsedata.getResult().getApi_status_message());
                                data.putExtra("status_code",responsedata.getResult().getApi_status());
                                data.putExtra("device_token",responsedata.getResult().getDeviceToken());
                                data.putExtra("ypp_reference_number",responsedata.getResult().getYppReferenceNumber());
                                setResult(RESULT_OK, data);
                                finish();

                            } else if (responsedata.getResult().getApi_status().equals("DB109")) {

                                finishWithError("Send SMS Outward","DB109");

                            } else if (responsedata.getResult().getApi_status().equals("DB113")) {

                                finishWithError("Send SMS Outward","DB009");

                            } else {
                                // Any other status returns the server's own message and status
                                // code.
                                finishWithError(responsedata.getResult().getApi_status_message(),responsedata.getResult().getApi_status());
                            }

                        } catch (Exception e) {
                            e.getMessage();
                            finishWithError("Unknown Error - "+e.getMessage(),"DB011");
                        }
                    }

                    @Override
                    public void onFailure(Call<GetTokenModule> call, Throwable t) {
                        // A transport failure and onError below both give the caller the same
                        // DB118 result.
                        finishWithError("Server not reachable","DB118");
                    }

                    @Override
                    public void onError() {
                        finishWithError("Server not reachable","DB118");
                    }
                });

            }else {
                finishWithError("Invalid encryption key passed","DB117");
            }
        } catch (Exception e) {
            e.getMessage();
            finishWithError("Unknown Error - "+e.getMessage(),"DB011");
        }
    }

    /**
     * The empty override does not call super, so the back button cannot close the screen during
     * the request.
     */
    @Override
    public final void onBackPressed() {

    }
}
