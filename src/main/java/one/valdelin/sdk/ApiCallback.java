/*
 * Retrofit callback plus onError, which enqueueRequest calls for unsuccessful outcomes.
 */
package one.valdelin.sdk;

import retrofit2.Callback;

public interface ApiCallback<T> extends Callback<T> {
    void onError();
}
