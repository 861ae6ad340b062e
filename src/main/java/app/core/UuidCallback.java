package app.core;

/**
 * Results of the one-device check requests: write, check and finish of the device's UUID.
 */
public interface UuidCallback {
    /**
     * Each of the three steps reports through its own method with an int code.
     */
    void onWriteResult(int r);
    void onCheckResult(int r);
    void onFinishResult(int r);
}
