/*
 * Mutable two-string pair whose toString gives "left | right".
 */
package app.otp;

public class LabelPair {
    public String left;
    public String right;

    @Override
    public String toString() {
        // A null left makes the StringBuffer constructor throw, while a null right is appended as
        // "null".
        return new StringBuffer(left).append(" | ").append(right).toString();
    }
}
