/*
 * Builds the Retrofit client and routes queued calls through a common result check. createRetrofit
 * reads the base URL and three pin values from string resources, pins certificates for that URL's
 * host and sets one-minute timeouts. enqueueRequest requires a connected network, then passes only
 * HTTP 200 responses to the caller's onResponse and sends 401, other codes and body conversion
 * errors to onError.
 */
package one.valdelin.sdk;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClientFactory {

    public static Retrofit createRetrofit(Context context) {

        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // One minute each for reading and connecting, so a stalled server is reported through
        // onFailure only after up to a minute.
        httpClient.readTimeout(1, TimeUnit.MINUTES);
        httpClient.connectTimeout(1, TimeUnit.MINUTES);
        new OkHttpClient.Builder();

        CertificatePinner certPinner = null;
        try {
            // All three pins are added for the same host, taken from the base URL; a connection
            // passes if the server chain matches any one of them.
            certPinner = new CertificatePinner.Builder()
                    .add(new URI(context.getResources().getString(R.string.urls)).getHost(), context.getResources().getString(R.string.sslKey))
                    .add(new URI(context.getResources().getString(R.string.urls)).getHost(), context.getResources().getString(R.string.sslKey2))
                    .add(new URI(context.getResources().getString(R.string.urls)).getHost(), context.getResources().getString(R.string.sslKey3))
                    .build();
        } catch (URISyntaxException e) {
            e.getMessage();
        }

        OkHttpClient client = httpClient.certificatePinner(certPinner).build();

        // Retrofit requires this base URL to end with a slash; the relative paths in ApiService
        // are resolved against it.
        return new Retrofit.Builder()
                .baseUrl(context.getResources().getString(R.string.urls))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }

    public static <T> void enqueueRequest(Context context, Call<T> call, ApiCallback<T> callback) {

        boolean isDeviceCompromised = DeviceUtils.talsecDetected;

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which takes the else branch
        // and calls onError without sending the request.
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isConnected()) {
            call.enqueue(new Callback<T>() {
                @Override
                public void onResponse(Call<T> call, Response<T> response) {
                    try {
                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            callback.onError();
                        } else if (response.code() == HttpURLConnection.HTTP_OK) {
                            try {
                                // The body is converted to JSON text and parsed before the
                                // callback. If that throws, onError runs.
                                Gson gson = new Gson();
                                String myJson = gson.toJson(response.body());
                                JSONObject jsonObject = new JSONObject(myJson);
                                // The caller receives the original Response; if the caller's
                                // onResponse throws, the catch below also calls onError, so both
                                // callbacks can run for one request.
                                callback.onResponse(call,response);
                            } catch (Exception e) {
                                e.getMessage();
                                callback.onError();
                            }
                        } else {
                            callback.onError();
                        }
                    } catch (Exception e) {


                        e.getMessage();

                    }
                }


                @Override
                public void onFailure(Call<T> call, Throwable t) {
                    // Transport failures such as timeouts or pin mismatches go to onFailure, not
                    // onError, so callers must handle both.
                    callback.onFailure(call, t);
                }
            });
        } else {
            callback.onError();
        }
    }
}
