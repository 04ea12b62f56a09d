package com.bririro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ApkAssets;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.Headers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowArscApkAssets9;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on this machine: MainActivity launched in its host, Robolectric, on a device with
 * a WebView package; then the device, the web layer and the user are played from a JSON step file.
 * <pre>
 * mvn -B -q test -Dtest=AppStart [-Dsteps=FILE] [-Dserve=DIR,...] [-Dport=8765]
 *     [-Dqualifiers=television] [-Dmanufacturer=Amazon] [-Dvpn.consent=ask] [-Dunknown.sources=allow]
 *     [-Ddecoders=avc:1920x1080,hevc:3840x2160] [-Dhdr=hdr10] [-Dcast=receiver]
 * </pre>
 * Each resolve, reject, event, script run in the page, key that reaches the page, request that the
 * served folders answer, picture-in-picture change, started activity or service, notification, log
 * of the app's tunnel and dumped window, view or dialog is printed as one JSON line. Tests drive the
 * app through the same class; robolectric.properties gives them and the start its shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The WebView as Robolectric shadows it, keeping every script that the app runs in the page and
     * every key that reaches the page (which leaves them unhandled). Each page that it loads starts
     * and finishes loading, as on a device.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());
        public static final List<Integer> KEYS = new ArrayList<>();

        {
            performSuccessfulPageLoadClientCallbacks();
        }

        /** A loaded page is loaded whole. */
        @Implementation
        protected int getProgress() {
            return 100;
        }

        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent event) {
            KEYS.add(event.getKeyCode());
            return false;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * APK signatures as the device reads them: a downloaded file carries no v4 (IncFS) signature,
     * which Robolectric can't tell, so the v3/v2/v1 schemes are read.
     */
    @Implements(className = "android.util.apk.ApkSignatureSchemeV4Verifier", isInAndroidSdk = false)
    public static class PlainApkFile {
        @Implementation
        protected static android.util.Pair<?, ?> extractSignature(String apk)
                throws android.util.apk.SignatureNotFoundException {
            throw new android.util.apk.SignatureNotFoundException("no v4 signature: " + apk);
        }
    }

    /**
     * The device reads an APK's signed contents by plain reads: Robolectric's JVM can't map them as
     * Android does (java.nio.DirectByteBuffer is not open to it).
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ReadApkFile {
        @RealObject
        Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                long offset, int size) throws Exception {
            ByteBuffer buf = ByteBuffer.allocate(size);
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long start = ReflectionHelpers.<Long>getField(real, "mFilePosition");
            new FileInputStream(fd).getChannel().read(buf, start + offset);
            buf.flip();
            Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, buf);
        }
    }

    /**
     * The device parses an APK afresh each time that it loads one, as a device does: Robolectric
     * keeps each parsed APK by its path, so a file rewritten in place (the app's downloaded update)
     * would be judged by its first contents. The framework's own resources stay cached.
     */
    @Implements(value = ApkAssets.class, isInAndroidSdk = false)
    public static class FreshApkFile extends ShadowArscApkAssets9 {
        @Implementation
        protected static long nativeLoad(int format, String path, int flags,
                @ClassName("android.content.res.loader.AssetsProvider") Object assets) throws IOException {
            if ((flags & ApkAssets.PROPERTY_SYSTEM) == 0) {
                ReflectionHelpers.<Map<?, ?>>getStaticField(ApkAssetsCache.class, "cachedApkAssetsPtrs")
                        .remove(ApkAssetsCache.Key.newInstance(path, false, 0));
            }
            return ShadowArscApkAssets9.nativeLoad(format, path, flags, assets);
        }
    }

    /** The system's VPN consent dialog, which VpnService.prepare hands out until it is accepted. */
    static final ComponentName VPN_CONSENT =
            new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    private static final List<String> LOG_TAGS =
            List.of("IpvanishVpn", "WireGuard/GoBackend", "PlayerCast", "ExoPlayerPlugin", "DebridHttp");

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** Scripts that the app ran in the page, other than plugin results. */
    public final List<String> scripts = new ArrayList<>();
    /** Event payloads by event name, for the events listened to. */
    public final Map<String, List<JSObject>> events = new HashMap<>();
    /** Each call's resolve or reject, by callback id. */
    public final Map<String, JSObject> responses = new HashMap<>();
    public final List<Intent> startedActivities = new ArrayList<>();
    public final List<Intent> startedServices = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<Integer, String> notifications = new HashMap<>();
    /** The device's video decoders, MIME subtype and largest size each (-Ddecoders). */
    public String decoders = "avc:1920x1080";
    /** Off: the device starts none of the services that the app asks for. */
    public boolean runServices = true;
    /** The network of a run (-Dserve): its requests are printed. */
    private LocalServer server;
    /** The Cast receiver of a run (-Dcast=receiver): the loads that it gets are printed. */
    private CastReceiver castReceiver;
    private int castLoadsSeen;
    private boolean print;
    private boolean inPip;
    private int keysSeen;
    private int requestsSeen;
    private int nextCallback;
    private int scriptsSeen;
    private int logsSeen;
    private int serviceStarts;

    public AppStart start() {
        for (String decoder : decoders.split(",")) {
            String[] d = decoder.split("[:x]");
            addVideoDecoder("video/" + d[0], Integer.parseInt(d[1]), Integer.parseInt(d[2]));
        }
        RecordingWebView.SCRIPTS.clear();
        RecordingWebView.KEYS.clear();
        // Robolectric gives each test a new platform media router and app data folder; AndroidX's
        // router and FileProvider's roots, kept across tests, start anew with them.
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        // This device has given the app its VPN consent (-Dvpn.consent=ask takes it back).
        ShadowVpnService.setPrepareResult(null);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pump();
        return this;
    }

    /**
     * Gives the device a video decoder up to a size, as Robolectric stand-ins: an entry in the codec
     * list and a decoder that copies its input to its output, as no frame is looked at.
     */
    public static void addVideoDecoder(String mime, int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setString("size-range", "16x16-" + width + "x" + height);
        boolean hevc = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime);
        int[] profiles = hevc ? new int[] {CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCProfileMain10}
                : new int[] {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain,
                        CodecProfileLevel.AVCProfileHigh};
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = hevc ? CodecProfileLevel.HEVCMainTierLevel51 : CodecProfileLevel.AVCLevel52;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.start." + mime + "." + height)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in)));
        // Android and Media3 read the codec list once; the device may get more codecs as it goes.
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
        MediaCodecUtil.clearDecoderInfoCache();
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Sends a plugin call as the web layer does, through the bridge's androidBridge interface. */
    public String send(String plugin, String method, JSONObject options) {
        String id = String.valueOf(++nextCallback);
        JSObject msg = new JSObject();
        msg.put("callbackId", id);
        msg.put("pluginId", plugin);
        msg.put("methodName", method);
        msg.put("options", options != null ? options : new JSObject());
        if ("addListener".equals(method)) listeners.put(id, options.optString("eventName"));
        MessageHandler handler =
                (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(msg.toString());
        return id;
    }

    public void listen(String plugin, String event) {
        send(plugin, "addListener", new JSObject().put("eventName", event));
    }

    /**
     * Calls a plugin method and waits up to 20 s for its resolve or reject, or until it has started
     * an activity for a result (which a later answer() ends).
     */
    public JSObject call(String plugin, String method, JSONObject options) {
        String id = send(plugin, method, options);
        for (int i = 0; i < 400 && !responses.containsKey(id); i++) {
            if (pendingForResult() != null) return null;
            advance(50);
        }
        if (!responses.containsKey(id)) print(new JSObject().put("timeout", plugin + "." + method));
        return responses.get(id);
    }

    /** The message of a call's reject. */
    public static String error(JSObject res) {
        return res.getJSObject("error").getString("message");
    }

    public List<JSObject> events(String name) {
        return events.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Lets time pass: real time for the app's threads and the same on the device clock. */
    public void advance(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pump();
        }
    }

    public void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        pump();
    }

    public View view(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
    }

    public void click(String idName) {
        View v = view(idName);
        if (v == null) throw new IllegalArgumentException("no view " + idName);
        v.performClick();
        pump();
    }

    /** Taps item N of the list of the dialog showing. */
    public void choose(int which) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        pump();
    }

    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView list = find(((ViewGroup) v).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** Answers the latest activity that the app started for a result. */
    public void answer(int resultCode) {
        ShadowActivity.IntentForResult started = pendingForResult();
        if (started == null) throw new IllegalStateException("no activity waits for a result");
        shadowOf(activity).getNextStartedActivityForResult();
        // Like the system, VpnService.prepare asks no more once its consent is given.
        if (resultCode == Activity.RESULT_OK && VPN_CONSENT.equals(started.intent.getComponent())) {
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        pump();
    }

    /** The next activity started for a result; plain starts (request code -1) are passed over. */
    private ShadowActivity.IntentForResult pendingForResult() {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).peekNextStartedActivityForResult()) != null && next.requestCode < 0) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        return next;
    }

    /** Runs what is due on the main thread and takes in what the app did meanwhile. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        while (scriptsSeen < RecordingWebView.SCRIPTS.size()) {
            onScript(RecordingWebView.SCRIPTS.get(scriptsSeen++));
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            startedActivities.add(intent);
            print(describe("activity", intent));
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startedServices.add(intent);
            print(describe("service", intent));
            if (runServices) runService(intent);
        }
        services.values().removeIf(c -> {
            if (!shadowOf(c.get()).isStoppedBySelf()) return false;
            c.destroy();
            return true;
        });
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            String s = String.valueOf(text);
            if (!s.equals(notifications.put(sbn.getId(), s))) print(new JSObject().put("notification", s));
        }
        while (keysSeen < RecordingWebView.KEYS.size()) {
            int code = RecordingWebView.KEYS.get(keysSeen++);
            for (java.lang.reflect.Field f : KeyEvent.class.getFields()) {
                if (f.getName().startsWith("KEYCODE_")
                        && ReflectionHelpers.<Integer>getStaticField(f) == code) {
                    print(new JSObject().put("pageKey", f.getName().substring(8)));
                }
            }
        }
        while (server != null && requestsSeen < server.requests.size()) {
            Map.Entry<String, Headers> request = server.requests.get(requestsSeen++);
            JSObject line = new JSObject().put("request", request.getKey());
            for (String h : List.of("Referer", "Origin", "Cookie", "Authorization", "X-Guest-Id", "User-Agent")) {
                line.put(h, request.getValue().getFirst(h));
            }
            print(line);
        }
        while (castReceiver != null && castLoadsSeen < castReceiver.loads.size()) {
            print(CastReceiver.describe(castReceiver.loads.get(castLoadsSeen++)));
        }
        // The app entered picture-in-picture: the device tells the activity.
        if (activity.isInPictureInPictureMode() && !inPip) pip(true);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        while (logsSeen < logs.size()) {
            ShadowLog.LogItem item = logs.get(logsSeen++);
            if (LOG_TAGS.contains(item.tag)) print(new JSObject().put("log", item.tag).put("msg", item.msg));
        }
    }

    /** The window enters or leaves picture-in-picture, and the activity hears of it as on a device. */
    public void pip(boolean on) {
        inPip = on;
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", on);
        print(new JSObject().put("pip", on));
        activity.onPictureInPictureModeChanged(on, activity.getResources().getConfiguration());
        pump();
    }

    private void runService(Intent intent) {
        try {
            Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService(cls, intent).create();
                services.put(cls, c);
            } else {
                c.withIntent(intent);
            }
            c.startCommand(0, ++serviceStarts);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void onScript(String script) {
        String prefix = "window.Capacitor.fromNative(";
        if (!script.startsWith(prefix)) {
            scripts.add(script);
            print(new JSObject().put("js", script));
            return;
        }
        try {
            JSObject res = new JSObject(script.substring(prefix.length(), script.length() - 1));
            String id = res.getString("callbackId");
            JSObject line = new JSObject().put("plugin", res.getString("pluginId"));
            String event = listeners.get(id);
            if (event != null) {
                JSObject data = res.getJSObject("data", new JSObject());
                events(event).add(data);
                line.put("event", event).put("data", data);
            } else {
                responses.put(id, res);
                line.put("method", res.getString("methodName"));
                if (res.getBool("success")) line.put("resolve", res.getJSObject("data", new JSObject()));
                else line.put("reject", error(res));
            }
            print(line);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(script, e);
        }
    }

    private static JSObject describe(String kind, Intent intent) {
        JSObject o = new JSObject().put(kind, intent.getComponent() != null
                ? intent.getComponent().getClassName() : "");
        o.put("action", intent.getAction()).put("data", intent.getDataString()).put("type", intent.getType());
        return o;
    }

    /**
     * The window (requested orientation, keep-screen-on, the WebView's user agent), each view on
     * screen and the dialog showing, if any: one JSON line each.
     */
    public void dump() {
        print(new JSObject().put("window", new JSObject()
                .put("orientation", activity.getRequestedOrientation())
                .put("keepScreenOn", (activity.getWindow().getAttributes().flags
                        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                .put("userAgent", webView().getSettings().getUserAgentString())));
        dump(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print(new JSObject().put("dialog", dialog.getClass().getSimpleName()));
            dump(dialog.getWindow().getDecorView());
        }
    }

    /**
     * One JSON line for each view on screen that has an id, a text or list items: its content
     * description, focus, highlight scale, progress, items and checked item too where it has them.
     */
    public void dump(View v) {
        String id = v.getId() != View.NO_ID && v.getId() > 0x7f000000
                ? activity.getResources().getResourceEntryName(v.getId()) : null;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (id != null || (text != null && text.length() > 0) || v instanceof ListView) {
            JSObject line = new JSObject().put("view", id).put("class", v.getClass().getSimpleName())
                    .put("text", text != null ? text.toString() : null)
                    .put("visibility", v.getVisibility() == View.VISIBLE ? "visible"
                            : v.getVisibility() == View.GONE ? "gone" : "invisible");
            if (v.getContentDescription() != null) line.put("description", v.getContentDescription().toString());
            if (v.isFocused()) line.put("focused", true);
            if (v.getScaleX() != 1f) line.put("scale", Double.parseDouble(Float.toString(v.getScaleX())));
            if (v instanceof Checkable && ((Checkable) v).isChecked()) line.put("checked", true);
            if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
                line.put("progress", ((ProgressBar) v).getProgress());
            }
            if (v instanceof ListView) {
                ListView list = (ListView) v;
                JSONArray items = new JSONArray();
                for (int i = 0; i < list.getCount(); i++) items.put(String.valueOf(list.getItemAtPosition(i)));
                line.put("items", items).put("checked", list.getCheckedItemPosition());
            }
            print(line);
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
        }
    }

    private void print(JSONObject line) {
        if (print) System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        print = true;
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        String manufacturer = System.getProperty("manufacturer", "");
        if (!manufacturer.isEmpty()) ShadowBuild.setManufacturer(manufacturer);
        decoders = System.getProperty("decoders", decoders);
        if ("receiver".equals(System.getProperty("cast"))) {
            castReceiver = new CastReceiver(RuntimeEnvironment.getApplication());
        }
        try {
            start();
            // The display's HDR types: dolbyvision, hdr10, hlg (Display.HdrCapabilities 1 to 3).
            int[] hdr = Arrays.stream(System.getProperty("hdr", "").split(",")).filter(h -> !h.isEmpty())
                    .mapToInt(h -> List.of("dolbyvision", "hdr10", "hlg").indexOf(h) + 1).toArray();
            if (hdr.length > 0) shadowOf(activity.getWindowManager().getDefaultDisplay())
                    .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0f, hdr);
            if ("ask".equals(System.getProperty("vpn.consent"))) {
                ShadowVpnService.setPrepareResult(new Intent().setComponent(VPN_CONSENT));
            }
            if ("allow".equals(System.getProperty("unknown.sources"))) {
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            }
            Map<String, ?> plugins = ReflectionHelpers.getField(activity.getBridge(), "plugins");
            print(new JSObject().put("plugins", new JSONArray(plugins.keySet())));
            String steps = System.getProperty("steps", "");
            String serve = System.getProperty("serve", "");
            if (!serve.isEmpty()) server = new LocalServer(Integer.getInteger("port", 8765),
                    Arrays.stream(serve.split(",")).map(Path::of).toArray(Path[]::new));
            if (!steps.isEmpty()) play(new JSONArray(Files.readString(Path.of(steps))));
        } finally {
            if (server != null) server.close();
            if (castReceiver != null) castReceiver.close();
        }
    }

    private void play(JSONArray list) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject step = list.getJSONObject(i);
            if (step.has("plugin")) {
                String plugin = step.getString("plugin");
                String method = step.getString("method");
                JSONObject options = step.optJSONObject("options");
                if ("addListener".equals(method)) send(plugin, method, options);
                else call(plugin, method, options);
            } else if (step.has("key")) {
                key(KeyEvent.keyCodeFromString("KEYCODE_" + step.getString("key")));
            } else if (step.has("click")) {
                click(step.getString("click"));
            } else if (step.has("result")) {
                answer("OK".equals(step.getString("result")) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            } else if (step.has("wait")) {
                advance(step.getLong("wait"));
            } else if (step.has("dump")) {
                dump();
            } else if (step.has("choose")) {
                choose(step.getInt("choose"));
            } else if (step.has("pip")) {
                pip(step.getBoolean("pip"));
            } else if (step.has("cast")) {
                String cast = step.getString("cast");
                if ("start".equals(cast)) castReceiver.start();
                else if ("resume".equals(cast)) castReceiver.resume();
                else castReceiver.end(step.getLong("positionMs"));
                pump();
            } else if (step.has("finish")) {
                activity.finish();
                controller.pause().stop().destroy();
                pump();
            }
        }
    }
}
