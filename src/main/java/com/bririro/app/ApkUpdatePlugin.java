/*
 * Exposes a Capacitor plugin that reports the installed app's version and updates the app from a
 * downloaded APK. downloadAndInstall first makes sure the app may request package installs. It
 * then downloads into a fixed cache file on a worker thread and runs the size, header, package,
 * signature and version checks. Only after that does it post to the main thread to open the system
 * installer through a FileProvider URI. openCachedInstall reuses the same cache file and repeats
 * the checks before launching. Progress events are sent while bytes arrive, whenever the server
 * reports a length.
 */
package com.bririro.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.util.InternalUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

@CapacitorPlugin(name = "ApkUpdate")
public class ApkUpdatePlugin extends Plugin {

    /**
     * Fixed cache file name shared by downloadAndInstall and openCachedInstall, so each new
     * download replaces the previous one and the cached-install path finds it.
     */
    private static final String APK_NAME = "nflix-update.apk";

    @PluginMethod
    public void getVersionInfo(PluginCall call) {
        try {
            PackageInfo pinfo = InternalUtils.getPackageInfo(
                getContext().getPackageManager(),
                getContext().getPackageName()
            );
            JSObject ret = new JSObject();
            // The long version code is narrowed to int before it goes to the JS side.
            ret.put("versionCode", (int) PackageInfoCompat.getLongVersionCode(pinfo));
            ret.put("versionName", pinfo.versionName != null ? pinfo.versionName : "");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "version read failed");
        }
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        // A missing url defaults to an empty string, so it is rejected before any permission check
        // or network work.
        String url = call.getString("url", "").trim();
        if (url.isEmpty()) {
            call.reject("Missing download URL");
            return;
        }
        if (getActivity() == null) {
            call.reject("Activity not available");
            return;
        }
        // From API 26, installing packages needs a per-app permission. Without it, the user is
        // sent to this package's settings screen and the call is rejected so the JS side can retry
        // after granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName())
            );
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(settings);
            call.reject("Allow installs from this app, then tap Download again");
            return;
        }

        // The result arrives only after the download thread finishes, so the call is kept alive
        // past this method's return.
        call.setKeepAlive(true);
        new Thread(() -> {
            try {
                File out = new File(getContext().getCacheDir(), APK_NAME);
                // A previous update file that cannot be deleted fails the call instead of
                // downloading next to it.
                if (out.exists() && !out.delete()) {
                    rejectOnMain(call, "Could not clear old update file");
                    return;
                }
                // Order matters: the file must be fully written before verifyDownloadedApk reads
                // it, and nothing launches unless verification returns without throwing.
                downloadFile(url, out);
                verifyDownloadedApk(out);
                // Launching and resolving are posted to the main thread, like every other result
                // of the download path.
                getBridge().executeOnMainThread(() -> {
                    try {
                        launchInstaller(out);
                        JSObject ret = new JSObject();
                        ret.put("ok", true);
                        call.resolve(ret);
                    } catch (Exception e) {
                        call.reject(e.getMessage() != null ? e.getMessage() : "Install failed");
                    }
                });
            } catch (Exception e) {
                rejectOnMain(call, e.getMessage() != null ? e.getMessage() : "Download failed");
            }
        }).start();
    }

    /** Re-open installer for a valid APK left in cache. */
    @PluginMethod
    public void openCachedInstall(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Activity not available");
            return;
        }
        File out = new File(getContext().getCacheDir(), APK_NAME);
        // Uses the same 1024-byte floor as the download checks, so a tiny or truncated file counts
        // as no download.
        if (!out.exists() || out.length() < 1024) {
            call.reject("No downloaded update — tap Download first");
            return;
        }
        // Repeats the install-permission check from downloadAndInstall, since the permission may
        // have been revoked since the download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName())
            );
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(settings);
            call.reject("Allow installs from this app, then try again");
            return;
        }
        try {
            // A download that failed its checks stays in the cache: it is checked again.
            verifyDownloadedApk(out);
            launchInstaller(out);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Install failed");
        }
    }

    /**
     * Posts a rejection to the main thread; the download worker uses it for its failures.
     */
    private void rejectOnMain(PluginCall call, String msg) {
        getBridge().executeOnMainThread(() -> call.reject(msg));
    }

    /**
     * Verifies file size, ZIP header, package id, signature and version order
     * before the installer is ever launched.
     */
    private void verifyDownloadedApk(File apk) throws Exception {
        // Checks run from cheapest to most expensive. An APK is a ZIP archive, so its first two
        // bytes must be the ZIP magic 0x50 0x4b ("PK"), and an HTML error page fails at that
        // point.
        if (apk.length() < 1024) {
            throw new Exception("Download failed — file is empty. Try again or install from updates.example/downloads/app-beta.apk on a phone first.");
        }
        try (FileInputStream fis = new FileInputStream(apk)) {
            byte[] head = new byte[4];
            int n = fis.read(head);
            if (n < 4 || head[0] != 0x50 || head[1] != 0x4b) {
                throw new Exception("Download was not a real APK (server may have returned a web page). Clear app cache or download manually from updates.example/downloads/app-beta.apk");
            }
        }
        PackageManager pm = getContext().getPackageManager();
        // Parses the archive's manifest; a null result or missing applicationInfo means Android
        // could not read the file as a package.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || archive.applicationInfo == null) {
            throw new Exception("Downloaded file is not a valid APK — ask staff to republish the latest build.");
        }
        // The update must carry the same package name as the running app, otherwise it would
        // install as a separate app instead of replacing this one.
        if (!getContext().getPackageName().equals(archive.packageName)) {
            throw new Exception(
                "Wrong app package in update — this update is for \"" + archive.packageName
                + "\" but you have \"" + getContext().getPackageName()
                + "\" installed. Uninstall the current app, then reinstall the latest from updates.example/downloads/app-beta.apk"
            );
        }
        // Point the archive's application paths at the downloaded file.
        archive.applicationInfo.sourceDir = apk.getAbsolutePath();
        archive.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        // signaturesDiffer reads both certificate sets itself and returns true only on a proven
        // mismatch.
        if (signaturesDiffer(pm, getContext().getPackageName(), apk.getAbsolutePath())) {
            throw new Exception(
                "SIGNATURE_MISMATCH: This update is signed with a different key than your installed app, "
                + "so Android can't update it in place. Uninstall the current app first, then reinstall the "
                + "latest from updates.example/downloads/app-beta.apk (your local settings will reset)."
            );
        }
        // Only a strictly higher version code passes. For example, with installed build 42, a
        // downloaded 42 or 41 is rejected and 43 is accepted.
        long newCode = PackageInfoCompat.getLongVersionCode(archive);
        PackageInfo current = InternalUtils.getPackageInfo(pm, getContext().getPackageName());
        long curCode = PackageInfoCompat.getLongVersionCode(current);
        if (newCode <= curCode) {
            throw new Exception("Downloaded build " + newCode + " is not newer than installed build " + curCode
                + ". Clear cache or download manually from updates.example/downloads/app-beta.apk");
        }
    }

    /**
     * GET_SIGNING_CERTIFICATES exists only from API 28; older releases offer GET_SIGNATURES.
     */
    private static int signingInfoFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    }

    /**
     * Flattens a PackageInfo's certificates into raw byte arrays so the installed and downloaded
     * sets can be compared with Arrays.equals. On API 28 and later with signingInfo present, a
     * multi-signer package yields its current signers and a single-signer package its certificate
     * history, which includes rotated earlier keys. Otherwise the legacy signatures array is used,
     * and null is returned when nothing is readable.
     */
    private static byte[][] signingCerts(PackageInfo pi) {
        if (pi == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null) {
            Signature[] sigs = pi.signingInfo.hasMultipleSigners()
                ? pi.signingInfo.getApkContentsSigners()
                : pi.signingInfo.getSigningCertificateHistory();
            if (sigs == null) return null;
            byte[][] out = new byte[sigs.length][];
            for (int i = 0; i < sigs.length; i++) out[i] = sigs[i].toByteArray();
            return out;
        }
        if (pi.signatures != null) {
            byte[][] out = new byte[pi.signatures.length][];
            for (int i = 0; i < pi.signatures.length; i++) out[i] = pi.signatures[i].toByteArray();
            return out;
        }
        return null;
    }

    /**
     * Reports a mismatch only when both sides have at least one certificate and none of them
     * match. Null or empty sets and any exception count as no mismatch.
     */
    private boolean signaturesDiffer(PackageManager pm, String pkg, String apkPath) {
        try {
            byte[][] installed = signingCerts(pm.getPackageInfo(pkg, signingInfoFlag()));
            byte[][] update = signingCerts(pm.getPackageArchiveInfo(apkPath, signingInfoFlag()));
            if (installed == null || update == null || installed.length == 0 || update.length == 0) {
                // Unreadable signatures don't block the update.
                return false;
            }
            // One shared certificate is enough to pass, for example an installed key that appears
            // in the update's rotation history.
            for (byte[] a : installed) {
                for (byte[] b : update) if (Arrays.equals(a, b)) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Streams the URL into the given file and fails on any non-2xx status. HttpURLConnection
     * follows redirects only within the same protocol, even with this flag set.
     */
    private void downloadFile(String urlStr, File out) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setInstanceFollowRedirects(true);
        // Allows 45 s to connect and 5 minutes for each read, so a slow link can stall for a while
        // without failing.
        conn.setConnectTimeout(45000);
        conn.setReadTimeout(300000);
        conn.setRequestProperty(
            "User-Agent",
            "NflixMovies-APK-Updater/1.9"
        );
        conn.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
        conn.connect();

        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("Download HTTP " + code);
        }

        // getContentLength returns -1 when the server sends no length; in that case no progress
        // events are sent.
        int total = conn.getContentLength();
        try (InputStream in = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[16384];
            int read;
            int done = 0;
            while ((read = in.read(buf)) != -1) {
                fos.write(buf, 0, read);
                done += read;
                if (total > 0) {
                    // The product is computed as a long to avoid int overflow, since 30,000,000 *
                    // 100 exceeds int range. For total 40,000,000 and done 10,000,000 the event
                    // carries 25; min caps the value at 100 if more bytes arrive than announced.
                    int pct = Math.min(100, (int) ((done * 100L) / total));
                    JSObject ev = new JSObject();
                    ev.put("percent", pct);
                    notifyListeners("progress", ev);
                }
            }
        } finally {
            conn.disconnect();
        }

        // A 2xx response with an empty or tiny body fails here, before verification runs.
        if (!out.exists() || out.length() < 1024) {
            throw new Exception("Downloaded file is empty");
        }
    }

    /**
     * Builds a content URI through the app's FileProvider, whose authority is the package name
     * plus ".fileprovider". Besides setting the intent flag, it explicitly grants read access to
     * every activity that can handle the install intent.
     */
    private void launchInstaller(File apk) {
        Context ctx = getContext();
        Uri uri = FileProvider.getUriForFile(
            ctx,
            ctx.getPackageName() + ".fileprovider",
            apk
        );

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> targets = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : targets) {
            String pkg = ri.activityInfo.packageName;
            ctx.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // With no Activity attached this throws, and both callers turn the exception into a
        // rejection.
        if (getActivity() == null) {
            throw new IllegalStateException("Activity not available");
        }
        getActivity().startActivity(intent);
    }
}
