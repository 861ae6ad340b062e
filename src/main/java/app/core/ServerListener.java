package app.core;

/**
 * Called with a server's answer, or with the error that stopped it.
 */
public interface ServerListener {
    void onSuccess(String s);
    /**
     * Errors come back as text, like answers, not as exceptions.
     */
    void onError(String s);
}
