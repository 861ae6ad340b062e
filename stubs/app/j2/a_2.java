// Stand-in for Google Play services' API exception (a sign-in service, not rebuilt).
package j2;

public class a_2 extends Exception {
    private final int statusCode;

    public a_2(int statusCode) {
        super("Status " + statusCode);
        this.statusCode = statusCode;
    }

    // The status code: 12501 cancelled, 12502 in progress, 12500 failed.
    public int b() {
        return statusCode;
    }
}
