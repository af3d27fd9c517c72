package io.agora.rtm;

/** Stand-in for the Agora RTM 1.x SDK (served by no registry here): the outcome of an asynchronous request. */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(ErrorInfo errorInfo);
}
