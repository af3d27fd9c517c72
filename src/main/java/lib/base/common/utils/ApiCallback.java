/*
 * Any HTTP reply goes to onSuccess, 4xx and 5xx included, so subclasses check
 * response.isSuccessful() themselves; network and conversion failures go to onError.
 */
package lib.base.common.utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback told as onSuccess (any HTTP reply) and onError (no reply).
 */
public abstract class ApiCallback<T> implements Callback<T> {
    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onError(Call<T> call, Throwable t);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onSuccess(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onError(call, t);
    }
}
