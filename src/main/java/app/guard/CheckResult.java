/*
 * The outcome of IntegrityChecker.verify: the code and the user message of the first check that
 * failed, or a null code and message with passed set when every check passed.
 */
package app.guard;

public final class CheckResult {

    public final String code;
    public final String message;
    public final boolean passed;

    public CheckResult(String code, String message, boolean passed) {
        this.code = code;
        this.message = message;
        this.passed = passed;
    }
}
