package core.network.api.callback;

import retrofit2.Callback;

/**
 * The base of the app's Retrofit callbacks: subclasses override onResponse and onFailure.
 */
public abstract class ApiResponseCallback<T> implements Callback<T> {
}
