// Stand-in for the outside runtime's argument check: refuses a null argument, naming the parameter.
package w3;

public final class i_2 {
    public static void d(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + paramName);
        }
    }
}
