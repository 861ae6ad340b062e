// Stand-in for Google Play services' API exception (a sign-in service, not rebuilt).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super("Status " + statusCode);
        this.statusCode = statusCode;
    }

    // The status code: 12501 cancelled, 12502 in progress, 12500 failed.
    public int getStatusCode() {
        return statusCode;
    }
}
