/*
 * Callback for the deactivation-report request. onError and onFailure do nothing. onResponse
 * converts the response body to JSON text with Gson and parses it into a JSONObject that is then
 * dropped. Any exception during that step is caught.
 */
package com.pritavan.ypp.sdk;

import com.google.gson.Gson;
import com.pritavan.ypp.sdk.Modules.GetTokenModule;

import one.valdelin.sdk.ApiCallback;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public final class DeactivationReportCallback implements ApiCallback<GetTokenModule> {

    @Override
    public void onError() {
    }

    @Override
    public void onResponse(Call<GetTokenModule> call, Response<GetTokenModule> response) {


        try
        {
            Gson gson = new Gson();
            String json = gson.toJson(response.body());

            new JSONObject(json);
        }
        catch (Exception e)
        {
            e.getMessage();
        }

    }

    @Override
    public void onFailure(Call<GetTokenModule> call, Throwable t) {

    }
}
