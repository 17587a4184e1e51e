/*
 * Told by SafeWebViewClient after it has cancelled a load for an SSL error (PageErrorHandler).
 */
package app.guard;

public interface SslFailureSink {

    void onSslError();
}
