/*
 * Receives text, confirmation, progress, cancellation and integer error-code events.
 */
package app.core;

public interface StatusListener<T> {
    void onTextReady(String text);
    void onConfirmed();
    void onProgress(int progress);
    void onCancelled();
    void onError(int code);
}
