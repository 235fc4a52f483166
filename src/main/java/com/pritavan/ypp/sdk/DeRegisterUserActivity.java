/*
 * Runs a de-registration flow that returns its outcome to the calling activity through setResult.
 * onCreate secures the window, may show the progress dialog and checks the phone-state and SMS
 * permissions. Once both permissions are granted, validateInputs checks the intent extras in a
 * fixed order. loadSimIds then builds the SIM id list, and sendDeRegistration encrypts the request
 * and posts it. The result and error branches of this chain end in finishWithResult, which
 * dismisses the dialog and finishes the activity. The deviceId, packageName and deviceOS fields
 * are set during validation and read later, when the request body is built.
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

public class DeRegisterUserActivity extends AppCompatActivity  {

    /**
     * Filled by validateInputs just before loadSimIds runs, and read by sendDeRegistration. It
     * stays null if validation stops earlier.
     */
    public String deviceId;
    public String packageName;
    public String deviceOS;
    /**
     * The instance shown in onCreate is the one finishWithResult and onResponse dismiss.
     */
    public ProgressDialogManager progressDialog = ProgressDialogManager.getInstance();
    public List<SubscriptionInfo> subscriptionInfos;
    /**
     * Built up by loadSimIds as a comma-separated list. It starts empty, so the first entry is
     * written without a leading comma.
     */
    public String simIds = "";
    /**
     * Used as the Context and host wherever the dialog, permission checks and API factory need
     * this activity.
     */
    public DeRegisterUserActivity activity = this;
    /**
     * onRequestPermissionsResult compares against the literal 1, not this field, so changing this
     * value alone makes permission results go unhandled.
     */
    public int requestCode = 1;
    /**
     * Set only by validateInputs and passed to KeyAttestationUtils.isKeyAttestationBlocked; it
     * stays false unless the intent opts in.
     */
    public boolean talsecImported = false;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API level 26 the requested orientation is left as it is; on every other level the
        // screen is locked to portrait.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays for
        // the whole flow.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_de_register_user);

        // The dialog is skipped only when the extra equals "false", ignoring case. For example, a
        // missing extra, "TRUE" or "yes" all show it, while "False" does not.
        if (getIntent().getStringExtra("showProgressDialog") != null) {
            if (getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("true")) {
                progressDialog.show(activity, R.raw.clockwithborders);
            } else if (!getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("false")) {
                progressDialog.show(activity, R.raw.clockwithborders);
            }
        } else {
            progressDialog.show(activity, R.raw.clockwithborders);
        }

        // If both permissions are already held, validation starts at once. Otherwise the flow
        // pauses until the system calls onRequestPermissionsResult with the user's answer.
        int phoneStatePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        int sendSmsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS);

        if (phoneStatePermission == PackageManager.PERMISSION_GRANTED && sendSmsPermission == PackageManager.PERMISSION_GRANTED) {
            validateInputs();
        } else {
            ActivityCompat.requestPermissions(DeRegisterUserActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS}, requestCode);
        }

    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored and leave the activity open with its
        // dialog.
        if (requestCode == 1) {
            // Indexes 0 and 1 follow the order of the array passed to requestPermissions in
            // onCreate. Changing that order swaps these two checks. An interrupted request brings no
            // results, which count as denied.
            int readPhoneStateGrant = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
            int smsGrant = grantResults.length > 1 ? grantResults[1] : PackageManager.PERMISSION_DENIED;
            // If both permissions are denied, finishWithResult runs twice, once with DB017 and
            // once with DB018.
            if (readPhoneStateGrant == PackageManager.PERMISSION_DENIED) {
                finishWithResult("error", "READ_PHONE_STATE access denied", "DB017");
            }

            if (smsGrant == PackageManager.PERMISSION_DENIED) {
                finishWithResult("error", "SEND_SMS access denied", "DB018");
            }

            // Validation starts only when both are granted. Any other result leaves the activity
            // to the finish calls above.
            if (readPhoneStateGrant == PackageManager.PERMISSION_GRANTED && smsGrant == PackageManager.PERMISSION_GRANTED) {
                validateInputs();
            }

        }
    }

    /**
     * Checks the intent extras one after another and stops at the first failure with its own
     * message and status code. The order is key, mobileNumber, encryptionkey, servicename, the key
     * attestation check, then the device id and package name. Only when all of them pass does it
     * hand on to loadSimIds.
     */
    public final void validateInputs() {

        try {

            // talsecImported turns true only if the extra is exactly "true" (case-sensitive) and
            // DeviceUtils.hasTalsecClasses also agrees.
            if (getIntent().hasExtra("isTalsecImported")) {
                if (!getIntent().getStringExtra("isTalsecImported").equals("") && getIntent().getStringExtra("isTalsecImported").equals("true") && DeviceUtils.hasTalsecClasses(activity)) {
                    talsecImported = true;
                }
            }

            DeviceUtils deviceUtils = new DeviceUtils();

            // The key must be present, non-blank after trimming, and exactly 10 characters long,
            // with spaces counted. For example, " abcdefghi" passes the blank test and the length
            // test, while "abcdefghij " (11 characters) fails with P001.
            if (getIntent().getStringExtra("key") != null) {
                if (!getIntent().getStringExtra("key").trim().equals("")) {
                    if (getIntent().getStringExtra("key").length() == 10) {

                        if (getIntent().getStringExtra("mobileNumber") != null) {

                            if (!getIntent().getStringExtra("mobileNumber").equals("")) {
                                // Only the character count is tested, from 8 to 10 inclusive. A
                                // 7-character number gets DB005, while a missing or empty one gets
                                // P006.
                                if (getIntent().getStringExtra("mobileNumber").length() >= 8 && getIntent().getStringExtra("mobileNumber").length() <= 10) {

                                    if (getIntent().getStringExtra("encryptionkey") != null) {

                                        if (!getIntent().getStringExtra("encryptionkey").equals("")) {

                                            if (getIntent().getStringExtra("servicename") != null) {

                                                if (!getIntent().getStringExtra("servicename").equals("")) {

                                                    // A blocked result ends the flow with DB010 before
                                                    // any device data is read.
                                                    if (!KeyAttestationUtils.isKeyAttestationBlocked(activity, talsecImported)) {

                                                        deviceId = deviceUtils.getAndroidId(this);
                                                        deviceOS = "Android " + Build.VERSION.RELEASE;
                                                        packageName = getApplicationContext().getPackageName();
                                                        DeviceUtils.getDeviceName();

                                                        // An empty device id or package name both end with
                                                        // the same DB011 error, so the status code alone
                                                        // cannot tell them apart.
                                                        if (!deviceId.equals("")) {
                                                            if (!packageName.equals("")) {

                                                                loadSimIds(activity);

                                                            } else {
                                                                finishWithResult("error", "Unknown Error", "DB011");
                                                            }
                                                        } else {
                                                            finishWithResult("error", "Unknown Error", "DB011");
                                                        }

                                                    } else {
                                                        finishWithResult("error", "Device not supported", "DB010");
                                                    }

                                                } else {
                                                    finishWithResult("error", "Please Provide service name", "P006");
                                                }
                                            } else {
                                                finishWithResult("error", "Please Provide service name", "P006");
                                            }
                                        } else {
                                            finishWithResult("error", "Please Provide encryption key", "P006");
                                        }

                                    } else {
                                        finishWithResult("error", "Please Provide encryption key", "P006");
                                    }
                                } else {
                                    finishWithResult("error", "Please Provide correct mobile number", "DB005");
                                }
                            } else {
                                finishWithResult("error", "Please Provide mobile number", "P006");
                            }
                        } else {
                            finishWithResult("error", "Please Provide mobile number", "P006");
                        }
                    } else {
                        finishWithResult("error", "Please Provide correct partner key", "P001");
                    }
                } else {
                    finishWithResult("error", "Please Provide partner key", "P006");
                }
            } else {
                finishWithResult("error", "Please Provide partner key", "P006");
            }

        } catch (Exception e) {
            // Any exception thrown during validation ends the flow with the exception message and
            // an empty status code.
            finishWithResult("error", e.getMessage(), "");
        }
    }

    /**
     * Builds the plaintext request and encrypts it with the caller's encryptionkey extra. It then
     * wraps the ciphertext in an envelope with the IV, partner key and service name and sends it
     * through ApiService.deRegister. The response callbacks decide the final result.
     */
    public final void sendDeRegistration(String simIds) {

        // Input is the plaintext that gets encrypted; encrypted_request is the outer envelope that
        // is actually sent.
        JsonObject Input = new JsonObject();
        JsonObject encrypted_request = new JsonObject();
        Input.addProperty("deviceId", deviceId);
        Input.addProperty("simId", simIds);
        Input.addProperty("applicationPackageName", packageName);
        Input.addProperty("deviceOS", deviceOS);
        Input.addProperty("mobileNumber", getIntent().getStringExtra("mobileNumber"));
        Input.addProperty("serviceName", getIntent().getStringExtra("servicename"));
        Input.addProperty("deactivationReason", "PARTNER_INITIATED"); //Hard coded
        Input.addProperty("udf1", "");
        Input.addProperty("udf2", "");
        Input.addProperty("udf3", "");
        Input.addProperty("udf4", "");

        try {

            // A fresh 16-byte IV is drawn for each request and sent along in Base64, so the
            // receiver must read the IV from the envelope rather than assume a fixed one.
            byte[] iv = new byte[16];
            SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
            rand.nextBytes(iv);
            String ciphertext = DeviceUtils.encryptGcm(Input.toString(), getIntent().getStringExtra("encryptionkey"), iv);

            // An empty ciphertext from encryptGcm is treated as a bad encryption key and ends with
            // DB117, and no request is made.
            if (!ciphertext.equals("")) {

                // NO_WRAP keeps the Base64 IV on one line, with no line breaks inside the JSON
                // value.
                encrypted_request.addProperty("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                encrypted_request.addProperty("key", getIntent().getStringExtra("key"));
                encrypted_request.addProperty("serviceName", getIntent().getStringExtra("servicename"));
                encrypted_request.addProperty("body", ciphertext);

                Retrofit retrofit = ApiClientFactory.createRetrofit(activity);
                ApiService apiService = retrofit.create(ApiService.class);
                Call<GetTokenModule> call = apiService.deRegister(encrypted_request, "3.17");

                // The outcome arrives only through these callbacks. Each of them ends the activity
                // through finishWithResult.
                ApiClientFactory.enqueueRequest(activity, call, new ApiCallback<GetTokenModule>() {
                    @Override
                    public void onResponse(Call<GetTokenModule> call, Response<GetTokenModule> response) {
                        try {

                            // The dialog is dismissed before the body is inspected, so it also
                            // closes when parsing fails below.
                            progressDialog.dismiss();
                            Gson gson = new Gson();
                            // Serialising the body and parsing it back into a JSONObject acts as a
                            // check. A null body becomes the text "null", which the JSONObject
                            // constructor rejects, so the flow ends in the catch with DB011.
                            String json = gson.toJson(response.body());
                            new JSONObject(json);

                            GetTokenModule responsedata = response.body();

                            // Only status "00" counts as success. Any other status passes the
                            // server's message and status code back as an error.
                            if (responsedata.getResult().getApi_status().equals("00")) {
                                // The status code is passed, but the "result" branch of
                                // finishWithResult never reads it, so a successful result carries
                                // only the message.
                                finishWithResult("result", "De Registration Successful", responsedata.getResult().getApi_status());
                            } else {
                                finishWithResult("error", responsedata.getResult().getApi_status_message(), responsedata.getResult().getApi_status());
                            }

                        } catch (Exception e) {
                            e.getMessage();
                            finishWithResult("error", "Unknown Error - " + e.getMessage(), "DB011");
                        }
                    }

                    @Override
                    public void onFailure(Call<GetTokenModule> call, Throwable t) {
                        // A transport failure and the onError callback below both give the caller
                        // the same DB118 result.
                        finishWithResult("error", "Server not reachable", "DB118");
                    }
                    @Override
                    public void onError() {
                        finishWithResult("error", "Server not reachable", "DB118");
                    }
                });

            } else {
                finishWithResult("error", "Invalid encryption key passed", "DB117");
            }
        } catch (Exception e) {
            e.getMessage();
            finishWithResult("error", "Unknown Error - " + e.getMessage(), "DB011");
        }
    }

    /**
     * The empty override does not call super, so the back button cannot close the screen while the
     * request is running.
     */
    @Override
    public final void onBackPressed() {

    }


    /**
     * A "result" type returns RESULT_OK with the message under "result". An "error" type returns
     * RESULT_CANCELED with "status_code" and "error_msg". Any other type only dismisses the dialog
     * and leaves the activity open.
     */
    public final void finishWithResult(String type, String value, String error_code) {
        progressDialog.dismiss();
        if (type.equals("result")) {
            Intent data = new Intent();
            data.putExtra("result", value);
            setResult(RESULT_OK, data);
            finish();

        } else if (type.equals("error")) {
            Intent data = new Intent();
            data.putExtra("status_code", error_code);
            data.putExtra("error_msg", value);
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }

    /**
     * Reads the active subscriptions and joins one id per SIM into the simIds field. It then
     * checks the service name and calls sendDeRegistration. A null list ends with DB116, an empty
     * list with DB008, and any exception with DB011.
     */
    @SuppressLint("MissingPermission")
    public final void loadSimIds(Context context) {

        try {
            subscriptionInfos = SubscriptionUtils.getActiveSubscriptions(context);
            if (subscriptionInfos != null) {
                if (subscriptionInfos.size() > 0) {

                    DeviceUtils deviceUtils = new DeviceUtils();

                    // Each entry is the Android id followed directly by the subscription id. For
                    // example, with an Android id written as X and subscriptions 1 and 3, simIds
                    // becomes "X1,X3".
                    for (SubscriptionInfo data : subscriptionInfos) {
                        if (simIds.equals("")) {
                            simIds = deviceUtils.getAndroidId(context) + String.valueOf(data.getSubscriptionId());
                        } else {
                            simIds = simIds + "," + deviceUtils.getAndroidId(context) + String.valueOf(data.getSubscriptionId());
                        }
                    }

                    // This service name is rejected only after at least one SIM is found. With no
                    // SIM, that service gets DB008, not DB011.
                    if (!getIntent().getStringExtra("servicename").equals("TPT_BANKING_SERVICES_CONSENT")) {
                        if (!simIds.equals("")) {
                            sendDeRegistration(simIds);
                        } else {
                            finishWithResult("error", "Unable to send SMS due to issue detected with selected sim", "DB116");
                        }
                    } else {
                        finishWithResult("error", "Unknown Error - Service Not Allowed", "DB011");
                    }

                } else {
                    finishWithResult("error", "SIM not present", "DB008");
                }
            } else {
                finishWithResult("error", "Unable to send SMS due to issue detected with selected sim", "DB116");
            }


        } catch (Exception e) {
            e.getMessage();
            finishWithResult("error", "Unknown Error - " + e.getMessage(), "DB011");
        }
    }
}
