/*
 * Hosts one WebView screen that loads a fixed site only after an environment check passes and a
 * usable network is found. onCreate binds the views, hardens the WebView settings, and wires the
 * clients, pull-to-refresh and back handling. It then runs checkSecurity and, on success,
 * checkNetworkAndLoad. A failed check calls showSecurityBlock, which sets securityBlocked; from
 * then on checkNetworkAndLoad and showOfflineState return early, so the block screen cannot be
 * replaced. onResume repeats the check every time the activity returns to the foreground.
 */
package com.brivozo.app;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.guard.ActivityCallback;
import app.guard.BackPressCallback;
import app.guard.CheckResult;
import app.guard.ClickHandler;
import app.guard.DownloadHandler;
import app.guard.Encodings;
import app.guard.IntegrityChecker;
import app.guard.PageErrorHandler;
import app.guard.PageEventListener;
import app.guard.SafeWebViewClient;
import app.guard.SecureChromeClient;
import app.guard.StringOps;
import app.guard.WebSettingsHelper;

public final class MainActivity extends ComponentActivity {

    public static final int STABLE;

    /**
     * Both launchers are created in the constructor, each from its own contract and an
     * ActivityCallback with a different selector (1 here, 2 for permissionLauncher).
     */
    public final ActivityResultLauncher<Intent> activityLauncher;
    public final ActivityResultLauncher<String[]> permissionLauncher;
    public LinearLayout securityBlockContainer;
    public TextView securityMessageView;
    public TextView securityCodeView;
    public Button closeSecureButton;
    public WebView webView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ProgressBar progressBar;
    public LinearLayout offlineContainer;
    public ValueCallback<Uri[]> filePathCallback;
    public boolean filePending;
    public PermissionRequest pendingPermissionRequest;
    /**
     * Set only by showSecurityBlock and never cleared in this class; while true,
     * checkNetworkAndLoad and showOfflineState do nothing.
     */
    public boolean securityBlocked;
    /** Numbers the keys of this activity's result launchers. */
    private final AtomicInteger nextLocalRequestCode = new AtomicInteger();

    static { STABLE = 0; }

    /**
     * Registration happens in field initialisation, before onCreate. Each key joins the same
     * prefix with its own nextLocalRequestCode.getAndIncrement() call, so the two launchers are keyed separately.
     */
    public MainActivity() {
        super();
        final ActivityResultContracts.StartActivityForResult activityContract = new ActivityResultContracts.StartActivityForResult();
        final ActivityCallback activityCallback = new ActivityCallback(this, 1);
        final String activityKey = "activity_rq#" + nextLocalRequestCode.getAndIncrement();
        this.activityLauncher = getActivityResultRegistry().register(activityKey, this, activityContract, activityCallback);
        final ActivityResultContracts.RequestMultiplePermissions permissionContract = new ActivityResultContracts.RequestMultiplePermissions();
        final ActivityCallback permissionCallback = new ActivityCallback(this, 2);
        final String permissionKey = "activity_rq#" + nextLocalRequestCode.getAndIncrement();
        this.permissionLauncher = getActivityResultRegistry().register(permissionKey, this, permissionContract, permissionCallback);
    }

    /**
     * Returns true when IntegrityChecker passes. Otherwise it substitutes defaults for missing
     * fields, shows the block screen and returns false. Callers use false to skip loading
     * (onCreate) or resuming the WebView (onResume). For example, a failed result with a null code
     * and a null message shows "CODE: SEC-000" with the security_root_warning text.
     */
    public final boolean checkSecurity() {
        CheckResult security = IntegrityChecker.verify(this);
        if (security.passed) {
            return true;
        }
        String code;
        if ((code = security.code) == null) {
            code = "SEC-000";
        }
        String message;
        if ((message = security.message) == null) {
            message = this.getString(R.string.security_root_warning);
        }
        // The UI switch happens here rather than in callers, so every failing path ends on the
        // block screen.
        this.showSecurityBlock(code, message);
        return false;
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Turns off remote debugging of page contents before any page is loaded.
        WebView.setWebContentsDebuggingEnabled(false);
        this.setContentView(R.layout.activity_main);
        this.webView = (WebView) this.findViewById(R.id.webView);
        this.swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipeRefreshLayout);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        this.offlineContainer = (LinearLayout) this.findViewById(R.id.offlineContainer);
        this.securityBlockContainer = (LinearLayout) this.findViewById(R.id.securityBlockContainer);
        this.securityMessageView = (TextView) this.findViewById(R.id.tvSecurityMessage);
        this.securityCodeView = (TextView) this.findViewById(R.id.tvSecurityCode);
        this.closeSecureButton = (Button) this.findViewById(R.id.btnCloseSecure);
        ((Button) this.findViewById(R.id.btnRetry)).setOnClickListener(new ClickHandler(this, 0));
        closeSecureButton.setOnClickListener(new ClickHandler(this, 1));
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // -1 is WebSettings.LOAD_DEFAULT, the normal cache policy.
        settings.setCacheMode(-1);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // These four calls stop loaded pages from reading local files or content providers.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSaveFormData(false);
        settings.setGeolocationEnabled(false);
        // 1 is MIXED_CONTENT_NEVER_ALLOW, so HTTP subresources on HTTPS pages are blocked.
        settings.setMixedContentMode(1);
        // applyApi26 runs only on API 26 and up.
        if (Build.VERSION.SDK_INT >= 26) {
            WebSettingsHelper.applyApi26(settings);
        }
        final String userAgentString = settings.getUserAgentString();
        // reading the static field initialises IntegrityChecker
        final List<?> allowedHosts = IntegrityChecker.allowedHosts;
        // The stock agent is kept and the app identifier is appended to it, so requests carry
        // both.
        settings.setUserAgentString(userAgentString.concat(" BrivoZoApp/1.1.0 (Android; HardenedContainer; Official)"));
        final CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only.
        instance.setAcceptThirdPartyCookies(webView, true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Page start/finish events and errors are sent back to this activity through
        // PageEventListener selectors 0 and 1 and PageErrorHandler.
        webView.setWebViewClient(new SafeWebViewClient(this, new PageEventListener(this, 0), new PageEventListener(this, 1), new PageErrorHandler(this, 1)));
        webView.setWebChromeClient(new SecureChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        swipeRefreshLayout.setColorSchemeResources(R.color.gold, R.color.gold_dark);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.surface);
        // Pull-to-refresh goes through ActivityCallback selector 0.
        swipeRefreshLayout.setOnRefreshListener(new ActivityCallback(this, 0));
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));
        // When the check fails, the block screen is already visible and nothing is loaded.
        if (this.checkSecurity()) {
            this.checkNetworkAndLoad();
        }
    }

    /**
     * Decides whether the device is online, shows either the offline panel or the WebView, then
     * reloads the current page or loads the start address.
     */
    public final void checkNetworkAndLoad() {
        if (this.securityBlocked) {
            return;
        }
        // "connectivity" is Context.CONNECTIVITY_SERVICE; the instanceof test also turns a null
        // service into a null manager.
        final Object systemService = this.getSystemService("connectivity");
        ConnectivityManager connectivityManager;
        if (systemService instanceof ConnectivityManager) {
            connectivityManager = (ConnectivityManager)systemService;
        }
        else {
            connectivityManager = null;
        }
        boolean hasCapability = false;
        // online = validated internet over Wi-Fi, cellular or Ethernet
        checkNetwork: {
            if (connectivityManager != null) {
                final Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null) {
                        // 12 is NET_CAPABILITY_INTERNET. Transports checked below are 1 Wi-Fi, 0
                        // cellular and 3 Ethernet.
                        hasCapability = networkCapabilities.hasCapability(12);
                        if (hasCapability) {
                            // Any of the three transports counts as online. A network that has
                            // internet capability but uses only Bluetooth (transport 2) ends up
                            // false and shows the offline panel.
                            if (!networkCapabilities.hasTransport(1)) {
                                hasCapability = networkCapabilities.hasTransport(0);
                                if (!hasCapability) {
                                    hasCapability = networkCapabilities.hasTransport(3);
                                    if (!hasCapability) {
                                        hasCapability = false;
                                        break checkNetwork;
                                    }
                                }
                            }
                            hasCapability = true;
                        }
                        break checkNetwork;
                    }
                }
            }
            // Reached when the manager, the active network or its capabilities is null, which
            // leaves the result false.
            hasCapability = false;
        }
        if (!hasCapability) {
            this.showOfflineState(true);
            return;
        }
        this.showOfflineState(false);
        final String url = webView.getUrl();
        // The current page is reloaded only when its URL is non-null and not blank,
        // and it is not about:blank. Otherwise, including the blank page left by
        // showSecurityBlock, the start address is loaded fresh.
        if (url != null && !StringOps.isBlank(url)) {
            if (!"about:blank".equals(webView.getUrl())) {
                webView.reload();
                return;
            }
        }
        // the address is stored XOR-masked with 0x5a
        final byte[] maskedUrl = { 50, 46, 46, 42, 41, 96, 117, 117, 45, 45, 45, 116, 55, 59, 61, 62, 35, 61, 59, 54, 59, 54, 116, 57, 53, 55 };
        // The output buffer matches the masked array length one-for-one.
        final byte[] urlBytes = new byte[maskedUrl.length];
        for (int i = 0; i < maskedUrl.length; i++) {
            urlBytes[i] = (byte) (maskedUrl[i] ^ 0x5a);
        }
        // The unmasked bytes are turned into a String with Encodings.UTF_8 and loaded.
        webView.loadUrl(new String(urlBytes, Encodings.UTF_8));
    }

    /**
     * Switches between the offline panel and the WebView. It is ignored
     * while blocked, so it can never expose the WebView again.
     */
    public final void showOfflineState(final boolean offline) {
        if (this.securityBlocked) {
            return;
        }
        if (offline) {
            offlineContainer.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            // Stops any refresh spinner that triggered this check, since no load will follow.
            swipeRefreshLayout.setRefreshing(false);
        }
        else {
            offlineContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is set first so that any later network or offline callbacks are ignored. The method
     * then wipes page state and replaces the whole UI with the block panel.
     */
    public final void showSecurityBlock(final String code, final String message) {
        this.securityBlocked = true;
        try {
            webView.stopLoading();
            // Blanking the page before clearHistory means no earlier page stays reachable through
            // history.
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearFormData();
            // A null callback means the cookie removal result is not observed.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            WebStorage.getInstance().deleteAllData();
        }
        catch (Throwable ignored) {}
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // Disabled so that a pull gesture cannot trigger a reload behind the block panel.
        swipeRefreshLayout.setEnabled(false);
        offlineContainer.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        securityMessageView.setText(message);
        // For example, code "SEC-000" is shown as "CODE: SEC-000".
        securityCodeView.setText("CODE: ".concat(code));
        securityBlockContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onDestroy() {
        // The WebView is destroyed before super.onDestroy(), while the activity is still alive.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The check runs again on every resume. If it fails, the WebView is left paused and the
        // block panel is shown.
        if (this.checkSecurity()) {
            webView.onResume();
        }
    }
}
