package app.core;

/**
 * Called when a server request has been answered with success or failure.
 */
public interface FetchCallback {
    void onSuccess();
    /**
     * Carries no detail, so the caller learns only that the request failed.
     */
    void onFailure();
}
