// Stand-in for Google Play services' task (a sign-in service, not rebuilt): already complete,
// with a result or an error.
package z2;

import android.app.Activity;

public class d_2<T> {
    private final T result;
    private final Exception error;

    public d_2(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    // Calls the listener now: the task is complete.
    public d_2<T> a(Activity activity, b_2<T> listener) {
        listener.a(this);
        return this;
    }

    // The result, or the error when it is of the given type.
    public <X extends Throwable> T f(Class<X> errorType) throws X {
        if (error != null && errorType.isInstance(error)) throw errorType.cast(error);
        if (error != null) throw new IllegalStateException(error);
        return result;
    }
}
