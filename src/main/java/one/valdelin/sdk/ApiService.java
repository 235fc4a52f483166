/*
 * Declares the four POST endpoints the SDK calls; each takes a JSON body and a version header and
 * returns a Call to pass to enqueueRequest.
 */
package one.valdelin.sdk;

import com.google.gson.JsonObject;
import com.pritavan.ypp.sdk.Modules.GetTokenModule;
import com.pritavan.ypp.sdk.Modules.SMSOutwardModules;
import com.pritavan.ypp.sdk.Modules.StatusModule;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ApiService {

    @POST("system/v2/sdk/mobile/check-sms-status")
    Call<StatusModule> checkSmsStatus(@Body JsonObject body, @Header("version") String version);

    @POST("system/v2/sdk/mobile/get-token")
    Call<GetTokenModule> getToken(@Body JsonObject body, @Header("version") String version);

    @POST("system/v2/sdk/mobile/outward-sms-initiation")
    Call<SMSOutwardModules> outwardSmsInitiation(@Body JsonObject body, @Header("version") String version);

    /**
     * De-registration reuses the token response model, so its reply is read through
     * GetTokenModule.
     */
    @POST("system/v2/sdk/mobile/de-register")
    Call<GetTokenModule> deRegister(@Body JsonObject body, @Header("version") String version);

}
