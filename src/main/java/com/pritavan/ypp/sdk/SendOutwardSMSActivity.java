/*
 * Runs a device check that sends an outward SMS. onCreate checks declared and granted permissions,
 * then validateAndStart checks the intent extras and device facts. loadSimInfo picks a SIM,
 * requestVirtualNumber asks the server for the SMS text and target number, and sendSms sends it
 * and schedules an SmsPollTask. Every request body is encrypted with DeviceUtils.encryptGcm, using
 * the caller's "encryptionkey" extra and a fresh 16-byte IV, and is wrapped with the partner key
 * and service name. Each failure path ends in finishWithError. If the activity stops while
 * resultPending is still true, a deactivation report is sent and the activity finishes with DB104.
 */
package com.pritavan.ypp.sdk;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Base64;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pritavan.ypp.sdk.Modules.GetTokenModule;
import com.pritavan.ypp.sdk.Modules.SMSOutwardModules;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import one.valdelin.sdk.ApiCallback;
import one.valdelin.sdk.ApiClientFactory;
import one.valdelin.sdk.ApiService;
import one.valdelin.sdk.DeviceUtils;
import one.valdelin.sdk.EmptyResultReceiver;
import one.valdelin.sdk.KeyAttestationUtils;
import one.valdelin.sdk.LocationTracker;
import one.valdelin.sdk.ProgressDialogManager;
import one.valdelin.sdk.R;
import one.valdelin.sdk.SmsPollTask;
import one.valdelin.sdk.SmsResultReceiver;
import one.valdelin.sdk.StatusResponseHandler;
import one.valdelin.sdk.SubscriptionUtils;

import retrofit2.Call;
import retrofit2.Response;

public class SendOutwardSMSActivity extends AppCompatActivity {
    public static final Uri SENT_SMS_URI = Uri.parse("content://sms/sent");
    /**
     * Set to this in onCreate. Anonymous callbacks and the static helpers use it as both the
     * activity and the Context.
     */
    public SendOutwardSMSActivity activity;
    public String deviceOS="";
    public String applicationPackageName="";
    public String deviceMake="";
    public String deviceId="";
    /**
     * Android ID followed by the chosen subscription id as text: an Android ID "a1b2" with
     * subscription 3 gives "a1b23". It stays empty until loadSimInfo picks a SIM and is sent as
     * simId.
     */
    public String simSubscriptionKey="";
    public List<SubscriptionInfo> subscriptionInfos;

    /**
     * These stay 0.0 unless fine location is granted and the LocationTracker reports
     * canGetLocation. They are sent as text, so a missing fix goes out as "0.0".
     */
    public double latitude=0.0;
    public double longitude=0.0;

    /**
     * Created and first posted by sendSms. Its catch block removes it from the handler on failure.
     */
    public SmsPollTask timeoutTask;
    public PendingIntent sentPendingIntent;
    /**
     * Subscription of the chosen SIM; sendSms sends through the SmsManager for this id.
     */
    public int subscriptionId;
    public PendingIntent deliveredPendingIntent;
    public SmsResultReceiver  sentReceiver;
    public EmptyResultReceiver  deliveredReceiver;
    public LocationTracker locationTracker;
    public int requestCode = 1;
    /**
     * Broadcast actions shared by the PendingIntents and the IntentFilters in sendSms. The two
     * must match for the receivers to fire.
     */
    public String sentActionName="SMS_SENT_ACTION";
    public String deliveredActionName="SMS_DELIVERED_ACTION";
    /**
     * Value 1, matching the only case handled in onRequestPermissionsResult.
     */
    public int PERMISSION_REQUEST_CODE=1;
    /**
     * Empty until the server returns the SMS text. checkUnexpectedUserAction uses this to choose a
     * delayed or immediate report, and the deactivation report sends it as udf1.
     */
    public String smsContent="";
    public String virtualMobileNumber="";
    /**
     * True until finishWithError runs. onStop treats a stop while this is still true as an
     * unexpected user action.
     */
    public boolean resultPending = true;
    /**
     * Shared singleton dialog, shown in onCreate unless suppressed and dismissed in
     * finishWithError.
     */
    public ProgressDialogManager progressDialog = ProgressDialogManager.getInstance();
    /**
     * reportSmsStatus sends these three flags as the strings "true" or "false", together with
     * smsSentResultCode.
     */
    public boolean isSmsSent = false;
    public boolean isRead = false;
    public boolean isMsgSent = false;
    public String smsSentResultCode = "";
    /**
     * Set only in validateAndStart, and passed to KeyAttestationUtils.isKeyAttestationBlocked.
     */
    public boolean isTalsecImported=false;

    public SendOutwardSMSActivity() {
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked on every API level except 26, where the orientation is left as it is.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_s_m_s_send);
        activity = this;


        applicationPackageName = getApplicationContext().getPackageName();

        // Mark whether the host application declares READ_SMS in its manifest
        Context context = activity;
        try {
            // These are the permissions the host app lists in its manifest, not runtime grants.
            String[] requestedPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requestedPermissions != null) {
                for (String permission : requestedPermissions) {
                    permission.contains(context.getResources().getString(R.string.location_permission));
                    // The match uses contains against a string resource, so any declared name
                    // containing that text sets the static flag. Nothing in this class sets it
                    // back to false.
                    if (permission.contains(context.getResources().getString(R.string.read_sms_permission))) {
                        DeviceUtils.talsecDetected = true;
                    }
                }
            }
        } catch (Exception e) {
            // If the package info cannot be read, the flag is left as it was and the checks
            // continue.
            e.getMessage();
        }

        // Applications listed by the SHA-256 hash of their package name must declare READ_SMS
        String packageHash;
        try {
            // The package name is hashed with SHA-256 and hex-encoded for lookup in
            // DeviceUtils.knownHashes.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(applicationPackageName.getBytes());
            byte[] hashBytes = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < hashBytes.length; index++) {
                // Each byte is masked to 0–255 and written as two lowercase hex digits: byte -1
                // becomes 0xff, giving "ff". The 32 digest bytes give 64 characters.
                builder.append(String.format("%02x", Integer.valueOf(hashBytes[index] & 0xff)));
            }
            packageHash = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.getMessage();
            packageHash = null;
        }
        // This blocks only listed packages that lack the declaration. Returning here skips the
        // progress dialog and the permission requests.
        if (DeviceUtils.knownHashes.contains(packageHash) && !DeviceUtils.talsecDetected) {
            finishWithError("READ_SMS permission not added in application", "DB119");
            return;
        }


        // Only the value "false" (in any case) suppresses the dialog; a missing extra or any other
        // value shows it.
        if(getIntent().getStringExtra("showProgressDialog")!=null)
        {
            if(getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("true"))
            {
                progressDialog.show(activity, R.raw.clockwithborders);
            }
            else if(getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("false"))
            {

            }
            else
            {
                progressDialog.show(activity, R.raw.clockwithborders);
            }
        }
        else
        {
            progressDialog.show(activity, R.raw.clockwithborders);
        }
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        // Runtime grant states, checked before anything is requested.
        int phoneStatePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        int sendSmsPermission  = ContextCompat.checkSelfPermission(activity,Manifest.permission.SEND_SMS);
        int readSmsPermission = ContextCompat.checkSelfPermission(activity,Manifest.permission.READ_SMS);




        // The request order is READ_PHONE_STATE, SEND_SMS, then READ_SMS, and
        // onRequestPermissionsResult reads the results by those indexes. READ_SMS is included only
        // when the manifest declared it. When everything needed is already granted, no dialog
        // appears and startup continues at once.
        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED || sendSmsPermission != PackageManager.PERMISSION_GRANTED)
        {
            if(DeviceUtils.talsecDetected)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.SEND_SMS,Manifest.permission.READ_SMS},PERMISSION_REQUEST_CODE);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.SEND_SMS},PERMISSION_REQUEST_CODE);
            }
        }
        else if(DeviceUtils.talsecDetected &&  readSmsPermission != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.SEND_SMS,Manifest.permission.READ_SMS},PERMISSION_REQUEST_CODE);
        }

        else
        {
            // The return value is not used here; validateAndStart calls this again to set
            // isTalsecImported.
            DeviceUtils.hasTalsecClasses(activity);
            validateAndStart();
        }
    }



    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled; any other code leaves the activity waiting.
        switch (requestCode) {
            case 1:
                // An interrupted request brings no results, which count as denied.
                int read_phone_state = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
                int send_sms = grantResults.length > 1 ? grantResults[1] : PackageManager.PERMISSION_DENIED;
                // When READ_SMS was not requested, 101 is used. It equals neither
                // PERMISSION_GRANTED (0) nor PERMISSION_DENIED (-1), so the READ_SMS denial check
                // below cannot fire.
                int read_sms = DeviceUtils.talsecDetected?(grantResults.length > 2 ? grantResults[2] : PackageManager.PERMISSION_DENIED):101;
                // Each denial finishes with its own message. A READ_SMS denial reuses code DB018.
                if (read_phone_state == PackageManager.PERMISSION_DENIED)
                {
                    finishWithError("READ_PHONE_STATE access denied", "DB017");

                }
                if (send_sms == PackageManager.PERMISSION_DENIED)
                {
                    finishWithError("SEND_SMS access denied", "DB018");
                }
                if (read_sms == PackageManager.PERMISSION_DENIED)
                {
                    finishWithError("READ_SMS access denied", "DB018");
                }


                // Startup continues only when every requested permission is granted. With READ_SMS
                // requested and results [0, 0, -1], the activity finishes with DB018 and
                // validateAndStart is not called.
                if(DeviceUtils.talsecDetected)
                {
                    if(read_phone_state==PackageManager.PERMISSION_GRANTED && send_sms==PackageManager.PERMISSION_GRANTED && read_sms==PackageManager.PERMISSION_GRANTED)
                    {
                        validateAndStart();
                    }
                }
                else {
                    if(read_phone_state==PackageManager.PERMISSION_GRANTED && send_sms==PackageManager.PERMISSION_GRANTED)
                    {
                        validateAndStart();
                    }
                }



                break;

        }
    }

    @Override
    public final void onDestroy() {
        // Receivers registered in sendSms, and the location updates, are released here so they do
        // not outlive the activity. Each reference is nulled so it cannot be released twice.
        if (sentReceiver != null) {
            activity.unregisterReceiver(sentReceiver);
            sentReceiver = null;
        }
        if (deliveredReceiver != null) {
            activity.unregisterReceiver(deliveredReceiver);
            deliveredReceiver = null;
        }
        if (locationTracker != null) {
            // The tracker is registered with its own LocationManager, so updates are removed
            // through that manager.
            locationTracker.locationManager.removeUpdates(locationTracker);
            locationTracker = null;
        }
        super.onDestroy();
    }






    @Override
    public final void onStop() {
        super.onStop();
        // finishWithError clears resultPending before calling finish. The stop that comes with a
        // normal error finish therefore sends no report.
        if(resultPending)
        {
            checkUnexpectedUserAction();
        }
    }

    public final void checkUnexpectedUserAction()
    {
        // Before the server has returned SMS text, the report and finish run after 4000 ms, using
        // whatever simSubscriptionKey and smsContent hold by then. Once the text is known, they
        // run at once.
        if(smsContent.equals(""))
        {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    sendDeactivationReport(simSubscriptionKey);
                    finishWithError("Unexpected user action detected, device registration terminated", "DB104");
                }
            },4000);
        }
        else
        {
            sendDeactivationReport(simSubscriptionKey);
            finishWithError("Unexpected user action detected, device registration terminated", "DB104");
        }
    }

    /**
     * Sends a TOGGLING_DETECTED deactivation for the given SIM key, using the same encrypted
     * envelope as the other requests. The response goes to DeactivationReportCallback, which does
     * not act on it. Exceptions are swallowed, so the caller cannot observe a failure.
     */
    public final void sendDeactivationReport(String simId)
    {

        JsonObject jsonRequested = new JsonObject();
        JsonObject jsonSend = new JsonObject();
        jsonRequested.addProperty("deviceId",deviceId);
        jsonRequested.addProperty("simId",simId);
        jsonRequested.addProperty("applicationPackageName",applicationPackageName);
        jsonRequested.addProperty("deviceOS",deviceOS);

        // Mobile number and service name come straight from the intent extras; validateAndStart
        // has already checked them for null and empty.
        jsonRequested.addProperty("mobileNumber",getIntent().getStringExtra("mobileNumber"));
        jsonRequested.addProperty("serviceName",getIntent().getStringExtra("servicename"));
        jsonRequested.addProperty("deactivationReason","TOGGLING_DETECTED");

        jsonRequested.addProperty("udf1",smsContent);
        jsonRequested.addProperty("udf2","");
        jsonRequested.addProperty("udf3", "");
        jsonRequested.addProperty("udf4", "");

        try {
            byte[] iv = new byte[16];
            // A fresh 16-byte IV from SHA1PRNG is used for each request. It is sent Base64-encoded
            // without line breaks alongside the ciphertext.
            SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
            String ciphertext = DeviceUtils.encryptGcm(jsonRequested.toString(), getIntent().getStringExtra("encryptionkey"),iv);
            // encryptGcm signals an unusable key with an empty string, and the request ends with
            // DB117 instead of being sent.
            if(ciphertext.equals(""))
            {
                finishWithError("Invalid encryption key passed","DB117");
                return;
            }
            else
            {
                jsonSend.addProperty("iv",Base64.encodeToString(iv,Base64.NO_WRAP));
                jsonSend.addProperty("key",getIntent().getStringExtra("key"));
                jsonSend.addProperty("serviceName",getIntent().getStringExtra("servicename"));
                jsonSend.addProperty("body",ciphertext);

                ApiService apiService = ApiClientFactory.createRetrofit(activity).create(ApiService.class);
                // The same "3.17" argument goes with every request in this class.
                Call<GetTokenModule> call = apiService.deRegister(jsonSend, "3.17");
                ApiClientFactory.enqueueRequest(activity, call, new DeactivationReportCallback());
            }

        }
        catch (Exception e)
        {
            e.getMessage();
        }
    }


    public final void finishWithError(String message,String statusCode)
    {
        // This is cleared before finish so that onStop, which follows finish, sends no
        // deactivation report.
        resultPending = false;
        progressDialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("status_code",statusCode);
        intent.putExtra("error_msg",message);
        // The caller receives RESULT_CANCELED, with the code under "status_code" and the text
        // under "error_msg".
        setResult(RESULT_CANCELED,intent);
        finish();
    }


    public final void loadSimInfo(Context context)
    {



        // The airplane-mode setting defaults to 0 when absent, which counts as off.
        if(Settings.System.getInt(this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON , 0)==1)
        {
            finishWithError("Phone is on flight mode", "DB105");
        }
        else
        {
            try {
                // A null list ends with DB116, and an empty list ends with DB008.
                subscriptionInfos = SubscriptionUtils.getActiveSubscriptions(context);
                if(subscriptionInfos!=null)
                {
                    if(subscriptionInfos.size()>0)
                    {

                        DeviceUtils deviceUtils = new DeviceUtils();
                        String mobileOprName = "";
                        String mobileOprCode = "";
                        SubscriptionManager systemService = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                        // With exactly one active SIM, the "simslot" extra is ignored. The slot
                        // lookup confirms the subscription is still active before its data is
                        // used.
                        if (subscriptionInfos.size() == 1) {

                            SubscriptionInfo info = systemService.getActiveSubscriptionInfoForSimSlotIndex(subscriptionInfos.get(0).getSimSlotIndex());
                            if (info != null) {

                                simSubscriptionKey = deviceUtils.getAndroidId(context) + String.valueOf(subscriptionInfos.get(0).getSubscriptionId());
                                subscriptionId = subscriptionInfos.get(0).getSubscriptionId();
                                mobileOprName = String.valueOf(subscriptionInfos.get(0).getCarrierName());
                                // MCC and MNC are joined as decimal ints: MCC 404 with MNC 45
                                // gives "40445". Because the values are ints, an MNC of 05 appears
                                // as 5.
                                mobileOprCode = String.valueOf(subscriptionInfos.get(0).getMcc())+String.valueOf(subscriptionInfos.get(0).getMnc());

                            } else {
                                finishWithError("Unable to send SMS due to issue detected with selected sim - " +
                                        "infoSim empty", "DB116");

                            }

                            // requestVirtualNumber runs only once a key has been built.
                            if (!simSubscriptionKey.equals("")) {
                                requestVirtualNumber(simSubscriptionKey, mobileOprName, mobileOprCode);

                            } else {
                                finishWithError("Unable to send SMS due to issue detected with selected sim - " +
                                        "subscriptionId empty (single sim)", "DB116");
                            }
                        }
                        else
                        {
                            // With two or more SIMs, "0" and "1" index the active-subscription
                            // list, not physical slots, so only the first two entries can be
                            // chosen. Any other value ends with DB013.
                            if(getIntent().getStringExtra("simslot").equalsIgnoreCase("0")) {

                                simSubscriptionKey = deviceUtils.getAndroidId(context) + String.valueOf(subscriptionInfos.get(0).getSubscriptionId());
                                subscriptionId = subscriptionInfos.get(0).getSubscriptionId();
                                mobileOprName = String.valueOf(subscriptionInfos.get(0).getCarrierName());
                                mobileOprCode = String.valueOf(subscriptionInfos.get(0).getMcc())+String.valueOf(subscriptionInfos.get(0).getMnc());

                            }

                            else if(getIntent().getStringExtra("simslot").equalsIgnoreCase("1")) {

                                simSubscriptionKey = deviceUtils.getAndroidId(context) + String.valueOf(subscriptionInfos.get(1).getSubscriptionId());
                                subscriptionId = subscriptionInfos.get(1).getSubscriptionId();
                                mobileOprName = String.valueOf(subscriptionInfos.get(1).getCarrierName());
                                mobileOprCode = String.valueOf(subscriptionInfos.get(1).getMcc())+String.valueOf(subscriptionInfos.get(1).getMnc());
                            }
                            else
                            {
                                finishWithError("Pass correct sim slot", "DB013");
                                return;
                            }

                            if (!simSubscriptionKey.equals("")) {
                                requestVirtualNumber(simSubscriptionKey, mobileOprName, mobileOprCode);

                            } else {
                                finishWithError("Unable to send SMS due to issue detected with selected sim - " +
                                        "subscriptionId empty (dual sim)", "DB116");

                            }


                        }
                    }
                    else
                    {
                        finishWithError("SIM not present / SIM Disabled", "DB008");
                    }

                }
                else {
                    finishWithError("Unable to send SMS due to issue detected with selected sim - " +
                            "send sim details empty", "DB116");
                }
            }
            catch (Exception e)
            {
                // The exception text is carried into the DB011 message.
                e.getMessage();
                finishWithError("Unknown Sim Error - "+e.getMessage(), "DB011");
            }
        }
    }

    public final void requestVirtualNumber(String simId,String operatorName,String operatorCode)
    {
        JsonObject jsonRequested = new JsonObject();
        JsonObject jsonSend = new JsonObject();
        // The request carries the caller's reference and mobile number, the device and SIM facts
        // gathered earlier, the coordinates, and the operator chosen in loadSimInfo.
        jsonRequested.addProperty("partnerReferenceNumber",getIntent().getStringExtra("PartnerReferenceNumber"));
        jsonRequested.addProperty("deviceId",deviceId);
        jsonRequested.addProperty("simId",simId);
        jsonRequested.addProperty("applicationPackageName",applicationPackageName);
        jsonRequested.addProperty("deviceOS",deviceOS);
        jsonRequested.addProperty("requestedMobileNumber",getIntent().getStringExtra("mobileNumber"));
        // Prefixing with "" turns the doubles into text, for example "0.0" when no fix was taken.
        jsonRequested.addProperty("lat",""+latitude);
        jsonRequested.addProperty("lon",""+longitude);
        jsonRequested.addProperty("serviceName",getIntent().getStringExtra("servicename"));
        jsonRequested.addProperty("udf1","");
        jsonRequested.addProperty("udf2","");
        jsonRequested.addProperty("udf3", "");
        jsonRequested.addProperty("udf4", "");
        jsonRequested.addProperty("deviceMake",deviceMake);
        jsonRequested.addProperty("operatorCode",operatorCode);
        jsonRequested.addProperty("operatorName",operatorName);


        try {

            byte[] iv = new byte[16];
            SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
            String ciphertext = DeviceUtils.encryptGcm(jsonRequested.toString(), getIntent().getStringExtra("encryptionkey"),iv);
            if(ciphertext.equals(""))
            {
                finishWithError("Invalid encryption key passed","DB117");
                return;
            }
            else
            {
                jsonSend.addProperty("iv",Base64.encodeToString(iv,Base64.NO_WRAP));
                jsonSend.addProperty("key",getIntent().getStringExtra("key"));
                jsonSend.addProperty("serviceName",getIntent().getStringExtra("servicename"));
                jsonSend.addProperty("body",ciphertext);

                ApiService apiService = ApiClientFactory.createRetrofit(activity).create(ApiService.class);
                Call<SMSOutwardModules> call = apiService.outwardSmsInitiation(jsonSend, "3.17");
                ApiClientFactory.enqueueRequest(activity, call, new ApiCallback<SMSOutwardModules>() {
                    @Override
                    public void onError() {
                        // Both onError and onFailure end with DB118, so a network failure and an
                        // error reported by the client factory look the same to the caller.
                        finishWithError("Server not reachable", "DB118");
                    }

                    @Override
                    public void onResponse(Call<SMSOutwardModules> call, Response<SMSOutwardModules> response) {


                        try {
                            Gson gson = new Gson();
                            String json = gson.toJson(response.body());
                            // A null body makes getResult throw. The catch below turns that into
                            // DB011.
                            SMSOutwardModules responseModule = response.body();
                            // "00" means success. For any other status, the server's own message
                            // and status code are passed through as the result.
                            if(responseModule.getResult().getApi_status().equals("00"))
                            {
                                smsContent = responseModule.getResult().getSmsContent();
                                // The check frequency is in seconds, since it is multiplied by
                                // 1000 for the poll delay. A non-numeric value ends in DB011
                                // through the catch.
                                int statusCheckFreq = Integer.parseInt(responseModule.getResult().getSmsStatusCheckFreq());
                                int smsWaitTime = Integer.parseInt(responseModule.getResult().getOutwardSmsWaitTime());
                                virtualMobileNumber = responseModule.getResult().getVirtualMobileNumber();
                                // Integer division sets the poll count: a wait time of 60 with a
                                // frequency of 5 gives 12 attempts, 5000 ms apart. A frequency of
                                // 0 throws ArithmeticException and ends with DB011.
                                int attempts = smsWaitTime / statusCheckFreq;



                                // The activity is passed both as the state holder and as the
                                // Context.
                                sendSms(SendOutwardSMSActivity.this, smsContent, activity,(statusCheckFreq*1000), attempts,virtualMobileNumber);

                            }
                            else
                            {
                                finishWithError(responseModule.getResult().getApi_status_message(), responseModule.getResult().getApi_status());
                                return;
                            }
                        }
                        catch (Exception e)
                        {
                            e.getMessage();
                            finishWithError("Unknown Error - "+e.getMessage(), "DB011");
                        }
                    }

                    @Override
                    public void onFailure(Call<SMSOutwardModules> call, Throwable t) {
                        finishWithError("Server not reachable", "DB118");
                    }
                });
            }


        }
        catch (Exception e)
        {
            e.getMessage();
            finishWithError("Unknown Error - "+e.getMessage(), "DB011");
        }

    }

    public final void validateAndStart()
    {
        try
        {
            // Only the exact, case-sensitive string "true", together with the classes being
            // present, sets isTalsecImported.
            if(getIntent().hasExtra("isTalsecImported")&&!getIntent().getStringExtra("isTalsecImported").equals("") && getIntent().getStringExtra("isTalsecImported").equals("true"))
            {
                if(DeviceUtils.hasTalsecClasses(activity))
                {
                    isTalsecImported=true;
                }
            }
            DeviceUtils deviceUtils = new DeviceUtils();


            // The key is checked in this order: null, then whitespace-only, then a length of
            // exactly 10. Length is measured on the untrimmed value, so spaces count toward the
            // 10.
            if(getIntent().getStringExtra("key")==null)
            {
                finishWithError("Please Provide partner key", "P006");
                return;
            }
            else
            {
                if(getIntent().getStringExtra("key").trim().equals(""))
                {
                    finishWithError("Please Provide partner key", "P006");
                    return;

                }

                if(getIntent().getStringExtra("key").length()!=10)
                {
                    finishWithError("Please Provide correct partner key", "P006");
                    return;
                }
            }



            // Only presence is checked here. The value is checked in loadSimInfo, and only when
            // two or more SIMs are active.
            if(getIntent().getStringExtra("simslot")==null)
            {
                finishWithError("Please Provide sim slot", "P006");
                return;
            }
            else
            {
                if(getIntent().getStringExtra("simslot").equals(""))
                {
                    // An empty slot uses code DB008, while a missing slot uses P006.
                    finishWithError("Please Provide sim slot", "DB008");
                    return;
                }


            }

            if(getIntent().getStringExtra("PartnerReferenceNumber")==null)
            {
                finishWithError("Please Provide partner reference number", "P006");
                return;
            }
            else
            {
                if(getIntent().getStringExtra("PartnerReferenceNumber").equals(""))
                {
                    finishWithError("Please Provide partner reference number", "P006");
                    return;

                }

            }

            if(getIntent().getStringExtra("mobileNumber")==null)
            {
                finishWithError("Please Provide mobile number", "P006");
                return;
            }
            else
            {
                if(getIntent().getStringExtra("mobileNumber").equals(""))
                {
                    finishWithError("Please Provide mobile number", "P006");
                    return;

                }
                else
                {
                    // The length must be between 8 and 10 inclusive. The characters themselves are
                    // not checked.
                    if(getIntent().getStringExtra("mobileNumber").length()<8 || getIntent().getStringExtra("mobileNumber").length()>10)
                    {
                        finishWithError("Please Provide correct mobile number", "P006");
                        return;
                    }
                }


            }

            if(getIntent().getStringExtra("encryptionkey")==null)
            {
                finishWithError("Please Provide encryption key", "P006");
                return;
            }
            else
            {
                if(getIntent().getStringExtra("encryptionkey").equals(""))
                {
                    finishWithError("Please Provide encryption key", "P006");
                    return;

                }

            }

            if(getIntent().getStringExtra("servicename")==null)
            {
                finishWithError("Please Provide service name", "P006");
                return;
            }
            else
            {
                if(getIntent().getStringExtra("servicename").equals(""))
                {
                    finishWithError("Please Provide service name", "P006");
                    return;
                }
            }

            // The attestation check runs only after every required extra has passed.
            if (KeyAttestationUtils.isKeyAttestationBlocked(this, isTalsecImported)) {
                finishWithError("Device not supported", "DB010");
                return;
            }

            try
            {
                // Without fine location, SIM loading starts at once with coordinates 0.0. With it,
                // startup waits 2000 ms, then creates a LocationTracker and uses its coordinates
                // if canGetLocation.
                int locationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                    deviceId  = deviceUtils.getAndroidId(activity);
                    deviceOS = "Android " + android.os.Build.VERSION.RELEASE;
                    deviceMake = DeviceUtils.getDeviceName();

                    // An empty Android ID or package name ends with DB011 before any SIM access.
                    if (!deviceId.equals("")) {


                        if (!applicationPackageName.equals("")) {
                            loadSimInfo(this);
                        } else {
                            finishWithError("Unknown Error", "DB011");
                        }
                    }
                    else
                    {
                        finishWithError("Unknown Error", "DB011");
                    }

                }
                else
                {
                    deviceId  = deviceUtils.getAndroidId(activity);
                    deviceOS = "Android " + android.os.Build.VERSION.RELEASE;
                    deviceMake = DeviceUtils.getDeviceName();

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (!deviceId.equals("")) {


                                if (!applicationPackageName.equals("")) {
                                    // The tracker is kept in the field so onDestroy can remove its
                                    // location updates.
                                    locationTracker = new LocationTracker(SendOutwardSMSActivity.this);
                                    if (locationTracker.canGetLocation) {
                                        latitude = locationTracker.latitude;
                                        longitude = locationTracker.longitude;
                                        loadSimInfo(SendOutwardSMSActivity.this);

                                    } else {
                                        loadSimInfo(SendOutwardSMSActivity.this);

                                    }


                                } else {
                                    finishWithError("Unknown Error", "DB011");
                                }
                            }
                            else
                            {
                                finishWithError("Unknown Error", "DB011");
                            }
                        }
                    },2000);
                }
            }
            catch (Exception e)
            {
                e.getMessage();
                finishWithError("Unknown Error - "+e.getMessage(), "DB011");
            }
        }
        catch (Exception e)
        {
            // This outer catch also covers failures in the extra checks and the attestation call,
            // reported as DB011.
            finishWithError("Unknown Error - "+e.getMessage(), "DB011");
        }
    }



    /**
     * This reports the send outcome held in the activity's flags, using the same encrypted
     * envelope. The reply goes to a StatusResponseHandler given the activity and the caller's
     * handler.
     */
    public static void reportSmsStatus(SendOutwardSMSActivity activity, Context context, Handler handler)
    {

        JsonObject jsonRequested = new JsonObject();
        JsonObject jsonSend = new JsonObject();
        jsonRequested.addProperty("partnerReferenceNumber",activity.getIntent().getStringExtra("PartnerReferenceNumber"));
        jsonRequested.addProperty("smsSentResultCode",activity.smsSentResultCode);
        jsonRequested.addProperty("isSmsSent",""+activity.isSmsSent);
        jsonRequested.addProperty("isRead",""+activity.isRead);
        jsonRequested.addProperty("isMsgSent",""+activity.isMsgSent);

        try {
            byte[] iv = new byte[16];
            SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
            // An empty ciphertext finishes with DB117. Any other exception is caught below without
            // finishing the activity.
            String ciphertext = DeviceUtils.encryptGcm(jsonRequested.toString(), activity.getIntent().getStringExtra("encryptionkey"),iv);
            if(ciphertext.equals(""))
            {
                activity.finishWithError("Invalid encryption key passed","DB117");
                return;
            }
            else
            {
                jsonSend.addProperty("iv",Base64.encodeToString(iv,Base64.NO_WRAP));
                jsonSend.addProperty("key",activity.getIntent().getStringExtra("key"));
                jsonSend.addProperty("serviceName",activity.getIntent().getStringExtra("servicename"));
                jsonSend.addProperty("body",ciphertext);
                ApiService apiService = ApiClientFactory.createRetrofit(context).create(ApiService.class);
                // The call is built without a type argument, so the response type is left to
                // StatusResponseHandler.
                Call call = apiService.checkSmsStatus(jsonSend, "3.17");
                ApiClientFactory.enqueueRequest(context, call, new StatusResponseHandler(activity, handler));
            }

        }
        catch (Exception e)
        {
            e.getMessage();
        }
    }


    public static void sendSms(SendOutwardSMSActivity activity,String message, SendOutwardSMSActivity context, int pollDelay,
                                  int maxAttempts,String virtualMobileNumber)
    {
        // If SEND_SMS is not granted, nothing is sent, registered or scheduled here.
        int hasPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {


            // This Handler is bound to the Looper of the calling thread. The poll task is posted
            // on it and removed from it on error.
            Handler handler = new Handler();
            try
            {
                // Receivers from an earlier call are unregistered first, so a repeated call does
                // not leave two pairs registered.
                if (activity.sentReceiver != null) {
                    context.unregisterReceiver(activity.sentReceiver);
                    activity.sentReceiver = null;
                }
                if (activity.deliveredReceiver != null) {
                    context.unregisterReceiver(activity.deliveredReceiver);
                    activity.deliveredReceiver = null;
                }



                // Request codes 100 and 200 keep the sent and delivered PendingIntents distinct.
                // setPackage limits each broadcast to this app, and FLAG_IMMUTABLE gives the
                // explicit mutability that API 31 and above require.
                activity.sentPendingIntent = PendingIntent.getBroadcast(context, 100,
                        new Intent(activity.sentActionName).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
                activity.deliveredPendingIntent = PendingIntent.getBroadcast(context, 200,
                        new Intent(activity.deliveredActionName).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

                // The sent receiver is given the activity and can update its state. The delivered
                // receiver gets no reference to it.
                activity.sentReceiver = new SmsResultReceiver(activity);
                // RECEIVER_NOT_EXPORTED is passed only above API 33. API 33 and below use the
                // two-argument form.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(activity.sentReceiver, new IntentFilter(activity.sentActionName), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(activity.sentReceiver, new IntentFilter(activity.sentActionName));
                }

                activity.deliveredReceiver = new EmptyResultReceiver();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(activity.deliveredReceiver, new IntentFilter(activity.deliveredActionName), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(activity.deliveredReceiver, new IntentFilter(activity.deliveredActionName));
                }


                // The message goes to the server-provided number from the SIM chosen in
                // loadSimInfo, with broadcasts when it is sent and when it is delivered.
                SmsManager smsMgrObj = SmsManager.getSmsManagerForSubscriptionId(activity.subscriptionId);
                smsMgrObj.sendTextMessage(virtualMobileNumber, null, message, activity.sentPendingIntent,
                        activity.deliveredPendingIntent);


                // The first poll runs pollDelay ms after sending, and the task is given
                // maxAttempts as its limit.
                activity.timeoutTask = new SmsPollTask(activity, context, handler, pollDelay, maxAttempts);
                handler.postDelayed(activity.timeoutTask, pollDelay);
            }
            catch (Exception e)
            {
                e.getMessage();
                // Any scheduled poll is cancelled before the activity finishes with DB011.
                handler.removeCallbacks(activity.timeoutTask);
                activity.finishWithError("Unknown Error - "+e.getMessage(), "DB011");
            }

        }

    }







}
