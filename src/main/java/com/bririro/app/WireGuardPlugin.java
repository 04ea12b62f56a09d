/*
 * Lets the Capacitor web layer start, stop and query a VPN run by IpvanishVpnService, using
 * intents to drive the service and its static isUp() flag to read state. connect resolves at once
 * if the tunnel is already up; otherwise it gets system VPN consent if needed, starts the service,
 * then polls isUp() every 250 ms on the WebView's thread until it succeeds or times out.
 * disconnect sends a "stop" intent and resolves without waiting.
 */
package com.bririro.app;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge for the embedded WireGuard VPN.
 * <p>
 * JS side:
 *  WireGuard.connect()    -> Promise<{ connected: true }>
 *  WireGuard.disconnect() -> Promise<{ connected: false }>
 *  WireGuard.status()     -> Promise<{ connected: bool }>
 */
@CapacitorPlugin(name = "WireGuard")
public class WireGuardPlugin extends Plugin {

    @PluginMethod
    public void connect(PluginCall call) {
        if (IpvanishVpnService.isUp()) {
            JSObject ret = new JSObject();
            ret.put("connected", true);
            call.resolve(ret);
            return;
        }
        // VpnService.prepare returns null when consent is already granted, so startVpn runs
        // directly; a non-null intent shows the consent dialog.
        Intent prepare = VpnService.prepare(getContext());
        if (prepare != null) {
            // User must approve the system VPN dialog first.
            startActivityForResult(call, prepare, "vpnPermissionResult");
            return;
        }
        startVpn(call);
    }

    @ActivityCallback
    private void vpnPermissionResult(PluginCall call, ActivityResult result) {
        // Any code other than RESULT_OK, such as the user cancelling the dialog, rejects the call.
        if (result.getResultCode() != android.app.Activity.RESULT_OK) {
            call.reject("VPN permission denied");
            return;
        }
        startVpn(call);
    }

    private void startVpn(PluginCall call) {
        try {
            Intent svc = new Intent(getContext(), IpvanishVpnService.class);
            // API 26 and later use startForegroundService; older releases only have startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(svc);
            } else {
                getContext().startService(svc);
            }
            // Wait up to ~10s for the tunnel to come up.
            waitForUp(call, 0);
        } catch (SecurityException e) {
            call.reject("VPN start blocked: " + e.getMessage());
        } catch (Exception e) {
            call.reject("VPN start failed: " + e.getMessage());
        }
    }

    private void waitForUp(PluginCall call, int attempt) {
        if (IpvanishVpnService.isUp()) {
            JSObject ret = new JSObject();
            ret.put("connected", true);
            call.resolve(ret);
            return;
        }
        // Attempts 0 through 40 make 41 checks, the last about 40 × 250 ms = 10 s after the first.
        if (attempt >= 40) { // ~10s @ 250ms
            call.reject("VPN connect timeout");
            return;
        }
        // Retries are posted to the WebView's handler rather than sleeping, so its thread is not
        // blocked while waiting.
        getBridge().getWebView().postDelayed(() -> waitForUp(call, attempt + 1), 250L);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("connected", IpvanishVpnService.isUp());
        call.resolve(ret);
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        Intent svc = new Intent(getContext(), IpvanishVpnService.class);
        svc.setAction("stop");
        getContext().startService(svc);
        JSObject ret = new JSObject();
        // Resolves false without checking isUp() after the stop intent.
        ret.put("connected", false);
        call.resolve(ret);
    }
}
