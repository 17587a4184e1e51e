/*
 * Argument checks that IntegrityChecker makes before it parses a number.
 */
package app.guard;

public final class Checks {

    /** The radix that IntegrityChecker parses with. */
    public static final int RADIX = 10;

    private Checks() {}

    /** Throws IllegalArgumentException when RADIX lies outside Character's radix range. */
    public static void verifyRadix() {
        if (RADIX < Character.MIN_RADIX || RADIX > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + RADIX + " was not in valid range "
                    + Character.MIN_RADIX + ".." + Character.MAX_RADIX);
        }
    }
}
