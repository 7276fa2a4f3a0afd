/*
 * Stand-in for common.util.text.helpers.Strings (no served library holds it): string
 * concatenation.
 */
package common.util.text.helpers;

public class Strings {

    public static String concat(String a, String b) {
        return a + b;
    }
}
