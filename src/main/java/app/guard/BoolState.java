/*
 * A flag that SafeWebViewClient sets as a page loads or fails (PageEventListener).
 */
package app.guard;

public interface BoolState {

    void set(boolean value);
}
