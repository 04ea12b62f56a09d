/*
 * Stand-in for wireguard-android's GoBackend, the device tunnel. The real one runs wg-go, an Android
 * native library that can't load on the JVM, over a VPN device that this machine doesn't have.
 * This one keeps the tunnels that are up with their configs, applies each requested state,
 * reports it through Tunnel.onStateChange and logs the peers' AllowedIPs of an applied config.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;
import android.util.Log;

import androidx.annotation.Nullable;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import java.util.HashMap;
import java.util.Map;

public final class GoBackend {
    private static final String TAG = "WireGuard/GoBackend";

    private final Context context;
    private final Map<String, Config> up = new HashMap<>();

    public GoBackend(Context context) {
        this.context = context;
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, @Nullable Config config)
            throws Exception {
        boolean isUp = up.containsKey(tunnel.getName());
        if (state == Tunnel.State.TOGGLE) state = isUp ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (VpnService.prepare(context) != null) {
                throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            }
            for (Peer peer : config.getPeers()) {
                Log.i(TAG, tunnel.getName() + " peer " + peer.getPublicKey().toBase64()
                        + " AllowedIPs=" + peer.getAllowedIps());
            }
            up.put(tunnel.getName(), config);
        } else {
            up.remove(tunnel.getName());
        }
        Log.i(TAG, tunnel.getName() + " " + state);
        tunnel.onStateChange(state);
        return state;
    }
}
