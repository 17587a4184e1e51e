/*
 * Decides, for every navigation and subresource request in a WebView, whether the page may load
 * it, hand it to an external app, or block it. Navigations go through handleUrl, which blocks some
 * schemes outright, sends messaging and phone schemes to external apps, and keeps https pages on
 * IntegrityChecker.allowedHosts inside the WebView. Other https links open externally. Subresource
 * requests are filtered separately by shouldInterceptRequest, which answers any non-https request
 * with an empty 403. The page lifecycle callbacks keep the shared loading and error flags current,
 * and SSL failures cancel the load and notify sslHandler.
 */
package app.guard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Locale;

// WebViewClient مخصص يفصل بين نطاقات الصفحة وروابط الروابط الخارجية بأمان.
// Blocks mixed content, file://, content://, javascript: URIs
@SuppressWarnings("deprecation")
public final class SafeWebViewClient extends WebViewClient {

    /**
     * Used only to start external activities; FLAG_ACTIVITY_NEW_TASK is set on those intents so
     * starting them does not depend on this being an Activity context.
     */
    public final Context context;
    /**
     * Set true when a page starts and false when it finishes, so it reflects whether a main page
     * load is in progress.
     */
    public final BoolState loading;
    public final BoolState error;
    /**
     * Notified after every SSL error, once the handler has already been cancelled.
     */
    public final SslFailureSink sslHandler;

    public SafeWebViewClient(
            Context context,
            PageEventListener loading,
            PageEventListener error,
            PageErrorHandler sslHandler
    ) {
        this.context = context;
        this.loading = loading;
        this.error = error;
        this.sslHandler = sslHandler;
    }

    /**
     * Returning true tells the WebView not to load the URL itself, so a null URL is blocked.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) return true;
        
        return handleUrl(url);
    }

    /**
     * Newer overload: it takes the URL string from the request and blocks the load when the
     * request or its URL is missing.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request == null) return true;
        String url = null;
        Uri uriObj = request.getUrl();
        if (uriObj != null) {
            url = uriObj.toString();
        }

        if (url == null) return true;

        return handleUrl(url);
    }

    public boolean handleUrl(String url) {
        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            // An unparsable URL is blocked.
            return true;
        }
        String scheme = uri.getScheme();

        if (scheme != null) {
            String s = scheme.toLowerCase(Locale.ROOT);
            switch (s) {
                case "javascript":
                case "file":
                case "content":
                case "intent":
                    // منع — تهديد أمني محتمل
                    return true;
                case "mailto":
                case "tg":
                case "whatsapp":
                case "tel":
                    // The external app is launched if present. If the launch fails, the navigation
                    // is still consumed by returning true.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startActivity(intent);
                    } catch (Exception e) {
                        // تطبيق غير مثبّت — تجاهل بصمت
                    }
                    return true;
            }

            // النطاقات المسموح بها عبر https فقط (تطابق تام أو نطاق فرعي)
            if (url != null && !StringOps.isBlank(url)) {
                // The URL is parsed again with java.net.URI to get the host. A parse failure skips
                // the allow-list check and falls through to the external-handling path.
                try {
                    URI parsed = new URI(url);
                    String host = parsed.getHost();
                    if (host != null) {
                        String h = host.toLowerCase(Locale.ROOT);
                        String parsedScheme = parsed.getScheme();
                        if (parsedScheme != null && parsedScheme.toLowerCase(Locale.ROOT).equals("https")) {
                            for (String allowed : IntegrityChecker.allowedHosts) {
                                // Matches the exact host or any subdomain:
                                // "api.tradingdesk.example" ends with ".tradingdesk.example". The
                                // leading dot stops "eviltradingdesk.example" from matching.
                                if (h.equals(allowed) || h.endsWith("." + allowed)) {
                                    return false; // السماح بالملاحة داخل الـ WebView
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Only https links that are not on the allow list reach an external viewer. Schemes
            // such as http fall through and are blocked silently.
            if (s.equals("https")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                } catch (Exception e) {
                    // تطبيق خارجي غير متوفر
                }
            }
        }

        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Clears any earlier error so that a previous failure does not persist once a new page
        // starts.
        super.onPageStarted(view, url, favicon);
        this.loading.set(true);
        this.error.set(false);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.loading.set(false);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        this.error.set(true);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only flag the error screen for the main page, not for blocked/aborted subresources
        if (request != null && request.isForMainFrame()) {
            this.error.set(true);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling aborts the load instead of continuing with the rejected certificate.
        if (handler != null) {
            handler.cancel(); // قطع الاتصال فوريًا لاعتراض الوسيط (MiTM)
        }
        this.sslHandler.onSslError();
    }

    /**
     * مصفاة لطلبات الصفحة.
     * تسمح بروابط HTTPS و data: و blob: و about:blank وتحجب ما عداها، ومنها HTTP غير المشفر.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = null;
        if (request != null && request.getUrl() != null) {
            url = request.getUrl().toString();
        }

        if (url != null && !StringOps.isBlank(url)) {
            String lowerUrl = StringOps.trim(url.toLowerCase(Locale.ROOT)).toString();
            if (lowerUrl.startsWith("https://") || 
                lowerUrl.startsWith("data:") || 
                lowerUrl.startsWith("blob:") ||
                lowerUrl.startsWith("about:blank")) {
                return super.shouldInterceptRequest(view, request);
            }
        }

        // حجب فوري
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                403,
                "Blocked by Security Policy",
                ResponseHeaders.EMPTY,
                new ByteArrayInputStream(new byte[0])
        );
    }
}
