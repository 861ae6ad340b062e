// Stand-in for the Facebook SDK's sign-in callback (a sign-in service, not rebuilt).
package com.facebook;

public interface FacebookCallback<T> {
    void onCancel();

    void onError(FacebookException error);

    void onSuccess(T result);
}
