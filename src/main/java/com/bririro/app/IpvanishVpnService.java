/*
 * Foreground VpnService that brings up a user-space WireGuard tunnel through GoBackend. Its config
 * comes from the ipvanish.conf asset, rewritten so that only the IPv4 addresses of the hosts in
 * AD_HOSTS go through the tunnel. onStartCommand either tears down on a "stop" action, or promotes
 * the service to foreground and runs bringUp on a new thread. bringUp and tearDown are
 * synchronized on the service and share the stopped flag, so a stop that takes the lock first
 * makes a queued bring-up return at once. The static UP flag mirrors tunnel state for isUp
 * callers, and the foreground notification is replaced with connected or failed text.
 */
package com.bririro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * User-space WireGuard (wireguard-android {@link GoBackend}) split tunnel that routes
 * AllDebrid traffic through the bundled IPVanish config.
 */
public class IpvanishVpnService extends VpnService {

    private static final String TAG = "IpvanishVpn";
    private static final String CHANNEL = "ipvanish_vpn";
    private static final int NOTIF_ID = 77001;
    /**
     * Static, so isUp can report tunnel state without a service reference; atomic because the
     * bring-up thread, the tunnel callback and tearDown all write it.
     */
    private static final AtomicBoolean UP = new AtomicBoolean(false);

    /** Hosts whose IPv4 addresses are routed through the tunnel. */
    private static final String[] AD_HOSTS = {
            "api.alldebrid.com",
            "www.alldebrid.com",
    };

    /** Routes used when none of {@link #AD_HOSTS} can be resolved. */
    private static final String[] AD_FALLBACK_IPS = {"104.20.39.51/32", "172.66.171.3/32"};

    /**
     * Both are created lazily by the first bringUp and reused by later starts; tearDown only acts
     * once both are non-null.
     */
    private GoBackend backend;
    private Tunnel tunnel;
    /** Set by tearDown, so that a bring-up still queued after a stop leaves the tunnel down. */
    private volatile boolean stopped;

    public static boolean isUp() {
        return UP.get();
    }

    /**
     * Stops through a "stop" intent handled in onStartCommand rather than touching the tunnel
     * here; a null context returns quietly and any exception from startService is only logged.
     */
    public static void requestStop(Context ctx) {
        if (ctx == null) return;
        try {
            Intent i = new Intent(ctx, IpvanishVpnService.class);
            i.setAction("stop");
            ctx.startService(i);
        } catch (Exception e) {
            Log.w(TAG, "requestStop", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action other than "stop", takes the bring-up path.
        String act = intent != null ? intent.getAction() : null;
        if ("stop".equals(act)) {
            tearDown();
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        promoteForeground("Connecting VPN…");
        // Cleared before the thread starts so that an earlier stop does not cancel this new
        // bring-up; a stop arriving before bringUp takes the lock still wins.
        stopped = false;
        // Off the main thread because bringUp reads an asset, does DNS lookups and calls setState.
        new Thread(this::bringUp, "wg-up").start();
        return START_NOT_STICKY;
    }

    /** Shut the tunnel down when the user swipes the task away. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        tearDown();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Runs as a foreground service; on Android 14+ with the
     * {@link ServiceInfo#FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED} type.
     */
    private void promoteForeground(String text) {
        Notification n = buildNotification(text);
        // Android 14 and later get the system-exempted service type passed explicitly; older
        // versions use the plain two-argument startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(this, NOTIF_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    /** Synchronized with tearDown, so that a stop waits for a bring-up under way. */
    private synchronized void bringUp() {
        // Checked under the lock, so a tearDown that ran first leaves the tunnel down.
        if (stopped) return;
        try {
            if (backend == null) backend = new GoBackend(this);
            if (tunnel == null) {
                tunnel = new Tunnel() {
                    @Override
                    public String getName() {
                        return "ipvanish";
                    }

                    @Override
                    public void onStateChange(State newState) {
                        // Keeps UP in step with states the backend reports after bring-up, such as
                        // a later DOWN.
                        UP.set(newState == State.UP);
                        Log.i(TAG, "tunnel state=" + newState);
                    }
                };
            }
            Config config = loadSplitConfig();
            backend.setState(tunnel, Tunnel.State.UP, config);
            // Set only after setState returns without throwing; the state callback may already
            // have set it.
            UP.set(true);
            updateNotification("VPN connected (AllDebrid)");
        } catch (BackendException e) {
            Log.e(TAG, "wireguard backend", e);
            // Failure clears UP, shows failed text and stops the service; the resulting onDestroy
            // runs tearDown once this method releases the lock.
            UP.set(false);
            updateNotification("VPN failed");
            stopSelf();
        } catch (Exception e) {
            Log.e(TAG, "vpn bringUp", e);
            UP.set(false);
            updateNotification("VPN failed");
            stopSelf();
        }
    }

    /**
     * Split tunnel: strip DNS= lines and replace AllowedIPs with AllDebrid IPv4 /32s only.
     */
    private Config loadSplitConfig() throws Exception {
        String raw;
        try (InputStream in = getAssets().open("ipvanish.conf")) {
            raw = readAll(in);
        }
        // Multiline mode removes each whole DNS line with its terminator; because \R needs a line
        // break, a DNS line at the very end of the file with no trailing newline is left in place.
        String stripped = raw.replaceAll("(?m)^DNS\\s*=.*\\R", "");
        String allowed = buildAllDebridAllowedIps();
        stripped = stripped.replaceAll("(?m)^AllowedIPs\\s*=.*$", "AllowedIPs = " + allowed);
        Log.i(TAG, "split tunnel AllowedIPs=" + allowed);
        // A parse error propagates as an exception to bringUp's generic catch.
        return Config.parse(new ByteArrayInputStream(stripped.getBytes(StandardCharsets.UTF_8)));
    }

    private static String buildAllDebridAllowedIps() {
        // The set drops addresses that both hosts resolve to and keeps first-seen order.
        LinkedHashSet<String> ips = new LinkedHashSet<>();
        for (String host : AD_HOSTS) {
            try {
                for (InetAddress addr : InetAddress.getAllByName(host)) {
                    // IPv6 results are skipped, so only IPv4 /32 routes are built.
                    if (addr instanceof Inet4Address) ips.add(addr.getHostAddress() + "/32");
                }
            } catch (Exception e) {
                Log.w(TAG, "resolve " + host, e);
            }
        }
        // The fallback routes are used only when no host yielded any IPv4 address.
        if (ips.isEmpty()) {
            Log.w(TAG, "AllDebrid DNS failed — using Cloudflare fallback IPs");
            for (String ip : AD_FALLBACK_IPS) ips.add(ip);
        }
        if (ips.isEmpty()) {
            throw new IllegalStateException("No AllDebrid routes available for split tunnel");
        }
        return String.join(", ", ips);
    }

    private static String readAll(InputStream in) {
        // The \A delimiter makes the whole stream one token; an empty stream yields "".
        java.util.Scanner s = new java.util.Scanner(in, StandardCharsets.UTF_8.name())
                .useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private synchronized void tearDown() {
        // Set first, under the lock, so any bring-up still waiting returns without starting the
        // tunnel.
        stopped = true;
        UP.set(false);
        try {
            if (backend != null && tunnel != null) {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
            }
        } catch (Exception e) {
            Log.w(TAG, "tearDown", e);
        }
    }

    @Override
    public void onDestroy() {
        // Brings the tunnel down however the service is destroyed, including after stopSelf.
        tearDown();
        super.onDestroy();
    }

    private Notification buildNotification(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Notification channels exist only from Android 8; creating an existing channel again
        // leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "VPN",
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        int icon = getApplicationInfo().icon;
        // Falls back to a system lock icon when the application declares no icon.
        if (icon == 0) icon = android.R.drawable.ic_lock_lock;
        return new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle("Nflix VPN")
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    private void updateNotification(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Reusing NOTIF_ID replaces the foreground notification in place.
        nm.notify(NOTIF_ID, buildNotification(text));
    }
}
