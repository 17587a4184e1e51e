/*
 * Runs a fixed sequence of environment checks at startup and reports the first one that fails. The
 * sequence is: package name, signing certificate digest, debugging state, hook frameworks, root
 * indicators, network proxy. Each failure maps to a code and an Arabic user message in a
 * CheckResult. A successful result carries no code. Expected values for the package name, the
 * certificate digest and several paths are rebuilt at run time by XORing byte tables with 0x5A.
 * The allowedHosts list is public and is also read by SafeWebViewClient to decide which https
 * hosts stay inside the WebView.
 */
package app.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("ConstantConditions")
public abstract class IntegrityChecker {

    // ⚠️ قائمة النطاقات المسموح بها
    public static final List<String> allowedHosts = Arrays.asList(
            "tradingdesk.example",
            "www.tradingdesk.example",
            "your-project-ref.supabase.co",
        	"s.tradingview.com",
        	"www.tradingview.com",
        	"images.unsplash.com",
        	"maps.google.com",
        	"www.google.com"
    );

    // تنفيذ الفحوصات بالترتيب وإرجاع أول فحص فاشل، أو نتيجة ناجحة إن اجتازها الجميع
    public static CheckResult verify(Context ctx) {
        // The expected package name is rebuilt by XORing each table byte with 0x5A and decoding
        // the result as UTF-8. Any mismatch with the running package stops verification with
        // SEC-101.
        String packageName = ctx.getPackageName();
        byte[] encoded = new byte[]{57, 53, 55, 116, 55, 59, 61, 62, 35, 61, 59, 54, 59, 54, 116, 59, 42, 42};
        byte[] decoded = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) decoded[i] = (byte) (encoded[i] ^ 0x5A);
        String expectedPackage = new String(decoded, Encodings.UTF_8);
        if (!expectedPackage.equals(packageName)) {
            return new CheckResult("SEC-101",
                    "\u062a\u0645 \u0627\u0643\u062a\u0634\u0627\u0641 \u0627\u0633\u062a\u0646\u0633\u0627\u062e \u0623\u0648 \u062a\u0639\u062f\u064a\u0644 \u063a\u064a\u0631 \u0645\u0635\u0631\u062d \u0628\u0647 \u0644\u062d\u0632\u0645\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642.",
                    false);
        }
        // The checks run in order, and the first failure returns at once, so later checks never
        // run on a device that fails an earlier one.
        if (!isOfficialSignatureValid(ctx)) {
            return new CheckResult("SEC-102",
                    "\u0641\u0634\u0644 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u062a\u0648\u0642\u064a\u0639 \u0627\u0644\u0631\u0642\u0645\u064a \u0627\u0644\u0623\u0635\u0644\u064a \u0644\u0644\u062a\u0637\u0628\u064a\u0642. \u064a\u0631\u062c\u0649 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0631\u0633\u0645\u064a\u0629 \u0641\u0642\u0637.",
                    false);
        }
        if (isBeingDebugged(ctx)) {
            return new CheckResult("SEC-103",
                    "\u062a\u0645 \u0627\u0643\u062a\u0634\u0627\u0641 \u0623\u062f\u0627\u0629 \u0641\u062d\u0635 \u0623\u0648 \u062a\u062a\u0628\u0639 \u0628\u0631\u0645\u062c\u064a \u0646\u0634\u0637\u0629 (Debugger). \u062a\u0645 \u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u062c\u0644\u0633\u0629 \u0644\u062d\u0645\u0627\u064a\u062a\u0643.",
                    false);
        }
        if (isHookFrameworkPresent()) {
            return new CheckResult("SEC-104",
                    "\u062a\u0645 \u0627\u0643\u062a\u0634\u0627\u0641 \u0623\u062f\u0627\u0629 \u062d\u0642\u0646 \u0623\u0648 \u0627\u062e\u062a\u0631\u0627\u0642 \u0646\u0634\u0637\u0629 (Frida / Xposed). \u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0641\u064a \u0647\u0630\u0647 \u0627\u0644\u0628\u064a\u0626\u0629.",
                    false);
        }
        if (isDeviceRooted(ctx)) {
            return new CheckResult("SEC-105",
                    "\u062a\u0645 \u0627\u0643\u062a\u0634\u0627\u0641 \u0635\u0644\u0627\u062d\u064a\u0627\u062a Root \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632. \u062d\u0641\u0627\u0638\u0627\u064b \u0639\u0644\u0649 \u0623\u0645\u0627\u0646 \u062d\u0633\u0627\u0628\u0627\u062a\u0643 \u0648\u0628\u064a\u0627\u0646\u0627\u062a\u0643\u060c \u0644\u0627 \u064a\u064f\u0633\u0645\u062d \u0628\u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0639\u0644\u0649 \u0627\u0644\u0623\u062c\u0647\u0632\u0629 \u0627\u0644\u0645\u0639\u062f\u0651\u0644\u0629.",
                    false);
        }
        if (isProxyConfigured(ctx)) {
            return new CheckResult("SEC-106",
                    "\u062a\u0645 \u0627\u0643\u062a\u0634\u0627\u0641 \u0648\u0643\u064a\u0644 \u0634\u0628\u0643\u0629 (HTTP Proxy) \u064a\u0639\u062a\u0631\u0636 \u0627\u0644\u0627\u062a\u0635\u0627\u0644. \u064a\u0631\u062c\u0649 \u062a\u0639\u0637\u064a\u0644 \u0627\u0644\u0628\u0631\u0648\u0643\u0633\u064a \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0634\u0628\u0643\u0629 \u0648\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.",
                    false);
        }
        // The pass result has a null code and message, so callers must check the boolean flag
        // before reading either.
        return new CheckResult(null, null, true);
    }

    // ── فحص ١: التوقيع الرقمي ─────────────────────────────────────────
    private static boolean isOfficialSignatureValid(Context ctx) {
        try {
            // The expected hex digest is rebuilt from its table with the same 0x5A XOR and
            // compared case-insensitively to the SHA-256 of each certificate.
            byte[] sigEnc = new byte[]{25, 111, 109, 30, 106, 111, 108, 27, 24, 31, 30, 109, 107, 30, 108, 27, 30, 24, 107, 109, 24, 24, 104, 28, 107, 105, 24, 111, 107, 108, 111, 104, 25, 31, 104, 107, 111, 105, 109, 108, 25, 109, 108, 31, 107, 110, 24, 98, 105, 31, 107, 111, 31, 105, 31, 107, 110, 111, 110, 110, 28, 30, 99, 107};
            byte[] sigDec = new byte[sigEnc.length];
            for (int i = 0; i < sigEnc.length; i++) sigDec[i] = (byte) (sigEnc[i] ^ 0x5A);
            String expected = new String(sigDec, Encodings.UTF_8);
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = info.signingInfo;
                if (si == null) return false;
                // With several signers, only the current APK signers are tested. With one signer,
                // the whole certificate history is tested, so a match on any certificate in that
                // history passes.
                sigs = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
                sigs = info.signatures;
            }
            if (sigs == null) return false;
            // digest() resets the MessageDigest after each call, so one instance is reused across
            // the loop.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature sig : sigs) {
                byte[] digest = md.digest(sig.toByteArray());
                if (Hex.toHex(digest).equalsIgnoreCase(expected)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // ── فحص ٢: تتبع البيئة البرمجية ────────────────────────────────────
    private static boolean isBeingDebugged(Context ctx) {
        // A debuggable build counts as being debugged before any runtime probe.
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return true;
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true;
        try {
            // A line prefix and a file path are rebuilt from byte tables with the same XOR.
            byte[] prefixEnc = new byte[]{14, 40, 59, 57, 63, 40, 10, 51, 62, 96};
            byte[] prefixDec = new byte[prefixEnc.length];
            for (int i = 0; i < prefixEnc.length; i++) prefixDec[i] = (byte) (prefixEnc[i] ^ 0x5A);
            String prefix = new String(prefixDec, Encodings.UTF_8);
            byte[] pEnc = new byte[]{117, 42, 40, 53, 57, 117, 41, 63, 54, 60, 117, 41, 46, 59, 46, 47, 41};
            byte[] pDec = new byte[pEnc.length];
            for (int i = 0; i < pEnc.length; i++) pDec[i] = (byte) (pEnc[i] ^ 0x5A);
            String path = new String(pDec, Encodings.UTF_8);
            try (BufferedReader r = new BufferedReader(new FileReader(path))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Only the first line that starts with the prefix is used. The method returns
                    // from inside the loop, and the rest of the file is not read.
                    if (line.startsWith(prefix)) {
                        String value = StringOps.trim(StringOps.removePrefix(line, prefix)).toString();
                        Checks.verifyRadix();
                        // تحويل القيمة إلى عدد صحيح عشري، أو null إن لم تكن عددًا صالحًا
                        Integer parsed = null;
                        int length = value.length();
                        parse:
                        if (length != 0) {
                            char first = value.charAt(0);
                            int limit = -Integer.MAX_VALUE;
                            int index;
                            boolean negative;
                            if (first < '0') {
                                if (length == 1) break parse;
                                if (first == '-') {
                                    negative = true;
                                    limit = Integer.MIN_VALUE;
                                    index = 1;
                                } else if (first == '+') {
                                    negative = false;
                                    index = 1;
                                } else {
                                    break parse;
                                }
                            } else {
                                negative = false;
                                index = 0;
                            }
                            // Initial cutoff for multiplying by 10. The first time result drops
                            // below it, the cutoff is recomputed once as limit / 10. A second
                            // crossing ends the parse as overflow.
                            final int limitForMaxRadix = -59652323;
                            int limitBeforeMul = limitForMaxRadix;
                            int result = 0;
                            for (; index < length; index++) {
                                int digit = Character.digit((int) value.charAt(index), 10);
                                if (digit < 0) break parse;
                                if (result < limitBeforeMul) {
                                    if (limitBeforeMul != limitForMaxRadix) break parse;
                                    limitBeforeMul = limit / 10;
                                    if (result < limitBeforeMul) break parse;
                                }
                                result *= 10;
                                // If subtracting the digit would pass limit, the value overflows
                                // and parsing stops with null.
                                if (result < limit + digit) break parse;
                                result -= digit;
                            }
                            parsed = negative ? result : -result;
                        }
                        // Only a strictly positive value counts as being debugged. Zero, negative
                        // values and unparsable text do not.
                        return parsed != null && parsed > 0;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // ── فحص ٣: صلاحيات الروت ———————————————————————————————————————
    // Detect common root indicators.
    @SuppressWarnings("deprecation")
    private static boolean isDeviceRooted(Context ctx) {
        // 1. فحص مسارات ملفات الروت المعروفة (`su` binary, Magisk, KernelSU, Superuser)
        for (String path : rootPaths) {
            // Any listed path that exists marks the device as rooted.
            if (new File(path).exists()) return true;
        }
        // 2. فحص الحزم المعروفة المرتبطة بإدارة الروت (Magisk Manager, SuperSU, Xposed, LSPosed, Substrate).
        PackageManager pm = ctx.getPackageManager();
        for (String pkg : rootPackages) {
            try {
                // getPackageInfo throws when the package is not installed, so reaching the return
                // means a listed package is installed.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (Throwable ignored) {}
        }
        // 3. البحث عن `su` عبر الأمر `which`.
        Process process = null;
        try {
            // Any line of output from which means su was found. A failure to start the process
            // counts as not rooted, and the process is destroyed in every case.
            process = Runtime.getRuntime().exec(new String[] {"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), Encodings.UTF_8));
            return in.readLine() != null;
        } catch (Throwable ignored) {
        } finally {
            if (process != null) process.destroy();
        }
        return false;
    }

    // كشف أدوات الحقن النشطة
    private static boolean isHookFrameworkPresent() {
        // فحص ١: محاولة تحميل صنف معروف لأداة حقن
        try {
            // The class name comes from a byte table with the 0x5A XOR. If the class loads, a hook
            // framework counts as present; a load failure moves on to the next check.
            byte[] classEnc = new byte[]{62, 63, 116, 40, 53, 56, 44, 116, 59, 52, 62, 40, 53, 51, 62, 116, 34, 42, 53, 41, 63, 62, 116, 2, 42, 53, 41, 63, 62, 24, 40, 51, 62, 61, 63};
            byte[] classDec = new byte[classEnc.length];
            for (int i = 0; i < classEnc.length; i++) classDec[i] = (byte) (classEnc[i] ^ 0x5A);
            String className = new String(classDec, Encodings.UTF_8);
            Class.forName(className);
            return true;
        } catch (Throwable ignored) {
        }

        // فحص ٢: البحث عن علامات أدوات الحقن في سطور الملف
        try {
            List<String> markers = Helpers.hookMarkers();
            // Each line of the file is lowercased and searched for every marker. The first hit
            // returns true, and a read failure counts as no hook found.
            try (BufferedReader reader = new BufferedReader(new FileReader(Helpers.xorDecode(new byte[]{117, 42, 40, 53, 57, 117, 41, 63, 54, 60, 117, 55, 59, 42, 41})))) {
                String mapLine;
                while ((mapLine = reader.readLine()) != null) {
                    String lowerLine = mapLine.toLowerCase(Locale.ROOT);
                    if (!markers.isEmpty()) {
                        for (String marker : markers) {
                            if (StringOps.indexOf(lowerLine, marker, false, 2) >= 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        return false;
    }

    // ── فحص ٤: وكيل الشبكة (Proxy) ───────────────────────────────────
    private static boolean isProxyConfigured(Context ctx) {
        // The https property is read only when the http property is null. A non-blank value from
        // either counts as a proxy.
        String property = System.getProperty("http.proxyHost");
        if (property == null) {
            property = System.getProperty("https.proxyHost");
        }
        if (property != null && !StringOps.isBlank(property)) return true;
        try {
            // The ConnectivityManager's default proxy is also checked, and a non-blank host counts
            // as a configured proxy.
            Object systemService = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager manager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            ProxyInfo defaultProxy = manager != null ? manager.getDefaultProxy() : null;
            if (defaultProxy != null) {
                String host = defaultProxy.getHost();
                if (host != null && !StringOps.isBlank(host)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Checked in order by isDeviceRooted, which stops at the first existing path.
     */
    public static final String[] rootPaths = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su",
            "/sbin/.magisk", "/data/adb/magisk", "/data/adb/ksu", "/data/adb/ksud"
    };
    /**
     * Each name is looked up with PackageManager, and an installed match marks the device as
     * rooted.
     */
    public static final String[] rootPackages = {
            "com.topjohnwu.magisk", "io.github.huskydg.magisk", "me.weishu.kernelsu",
            "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.noshufou.android.su",
            "de.robv.android.xposed.installer", "org.lsposed.manager", "com.saurik.substrate"
    };
    
}
