/*
 * Tests the ApkUpdate plugin through AppStart, which starts the app under Robolectric, calls
 * plugin methods and records the activities they start and the events they send. A LocalServer
 * serves update files from target/update and, in one test, also from a temporary folder. The tests
 * cover version info, a download that ends in an install intent for the cached file, a reopen of
 * that file, and the error text for each input that cannot be installed.
 */
package com.bririro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdatePluginTest {

    @Rule
    public TemporaryFolder web = new TemporaryFolder();
    private AppStart app;

    @Before
    public void setUp() {
        // A new AppStart per test keeps its recorded activities and events apart from other tests.
        app = new AppStart().start();
    }

    private JSObject download(String url) {
        return app.call("ApkUpdate", "downloadAndInstall", new JSObject().put("url", url));
    }

    private Intent lastActivity() {
        // Returns the most recently started activity. It throws when none has started yet.
        return app.startedActivities.get(app.startedActivities.size() - 1);
    }

    @Test
    public void getVersionInfoGivesTheManifestVersion() {
        JSObject data = app.call("ApkUpdate", "getVersionInfo", null).getJSObject("data");
        assertEquals(1, (int) data.getInteger("versionCode"));
        assertEquals("1.0", data.getString("versionName"));
    }

    @Test
    public void downloadsChecksAndOpensTheInstallerThenAgainFromTheCache() throws Exception {
        // Makes the package manager report that this app may request installs, so the download is
        // not refused for permission.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Before any download there is no cached file to open, so the call fails with this text.
        assertEquals("No downloaded update — tap Download first",
                AppStart.error(app.call("ApkUpdate", "openCachedInstall", null)));
        // target/update is resolved against the working directory and has to hold update.apk
        // already.
        try (LocalServer server = new LocalServer(0, Path.of("target/update"))) {
            // Starts listening before the download, so its progress events are recorded.
            app.listen("ApkUpdate", "progress");
            JSObject res = download(server.url("update.apk"));
            assertTrue(res.toString(), res.getBool("success"));
            // The last progress event must report 100 percent.
            assertEquals(100, (int) app.events("progress").get(app.events("progress").size() - 1).getInteger("percent"));
        }
        Intent installer = lastActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a FileProvider content URI for the cached file, not a file path. Read
        // permission is granted through the intent flag checked next.
        assertEquals("content://com.bririro.app.fileprovider/updates/nflix-update.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A second open uses the cached file and must start an installer for the same URI.
        assertTrue(app.call("ApkUpdate", "openCachedInstall", null).getBool("success"));
        assertEquals(installer.getData(), lastActivity().getData());
    }

    @Test
    public void refusesWhatItCannotInstall() throws Exception {
        assertEquals("Missing download URL", AppStart.error(download("")));
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without install permission the download fails. Instead the plugin opens the settings
        // screen where the user can allow installs from this package.
        assertEquals("Allow installs from this app, then tap Download again", AppStart.error(download("http://127.0.0.1/x.apk")));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, lastActivity().getAction());
        assertEquals("package:com.bririro.app", lastActivity().getDataString());

        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A web page saved under an .apk name, plus a two-byte file. LocalServer serves both with
        // the APK content type, so the plugin has to refuse them for their content.
        Files.writeString(web.getRoot().toPath().resolve("page.apk"), "<html>" + "x".repeat(2000) + "</html>");
        Files.writeString(web.getRoot().toPath().resolve("tiny.apk"), "PK");
        // update.apk, other-package.apk and same-version.apk come from target/update. page.apk and
        // tiny.apk come from the temporary folder. missing.apk is in neither, so the server
        // answers 404.
        try (LocalServer server = new LocalServer(0, Path.of("target/update"), web.getRoot().toPath())) {
            Map<String, String> refusals = Map.of(
                    "page.apk", "Download was not a real APK (server may have returned a web page)",
                    "tiny.apk", "Downloaded file is empty",
                    "other-package.apk", "Wrong app package in update — this update is for \"com.example.other\"",
                    "same-version.apk", "Downloaded build 1 is not newer than installed build 1",
                    "missing.apk", "Download HTTP 404");
            refusals.forEach((file, message) -> {
                String got = AppStart.error(download(server.url(file)));
                // startsWith allows a message to carry more detail after the expected text.
                assertTrue(file + ": " + got, got.startsWith(message));
            });
            // A valid update still succeeds after all the refusals.
            JSObject res = download(server.url("update.apk"));
            assertTrue(res.toString(), res.getBool("success"));
        }
    }
}
