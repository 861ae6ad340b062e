// Stand-in for Google Play services' task (a sign-in service, not rebuilt): already complete,
// with a result or an error.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    // Calls the listener now: the task is complete.
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    // The result, or the error when it is of the given type.
    public <X extends Throwable> T getResult(Class<X> errorType) throws X {
        if (error != null && errorType.isInstance(error)) throw errorType.cast(error);
        if (error != null) throw new IllegalStateException(error);
        return result;
    }
}
