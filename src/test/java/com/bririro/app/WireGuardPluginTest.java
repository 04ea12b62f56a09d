/*
 * Tests for the WireGuard plugin and IpvanishVpnService: connect, status and disconnect through
 * bridge calls, the VPN consent flow, the connect timeout, a stop sent during bring-up, task
 * removal, and activity recreation versus a final finish. The service's static UP flag is reset
 * before each app start because it outlives a test. Tunnel activity is read back from the
 * GoBackend log tag, which holds one "<name> peer <key> AllowedIPs=[...]" line per peer on UP and
 * one "<name> <STATE>" line per applied state.
 */
package com.bririro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WireGuardPluginTest {

    private AppStart app;

    @Before
    public void setUp() {
        // The tunnel flag is static and outlives one test's app.
        ((AtomicBoolean) ReflectionHelpers.getStaticField(IpvanishVpnService.class, "UP")).set(false);
        app = new AppStart().start();
    }

    /**
     * Returns just the message texts, oldest first, so the last element is the most recent state
     * line.
     */
    private List<String> backendLog() {
        return ShadowLog.getLogsForTag("WireGuard/GoBackend").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    private void assertConnects() {
        JSObject res = app.call("WireGuard", "connect", null);
        // The full response is the failure message, so a rejection shows its error.
        assertTrue(res.toString(), res.getBool("success"));
        assertTrue(res.getJSObject("data").getBool("connected"));
    }

    @Test
    public void connectBringsUpTheSplitTunnelThenStatusAndDisconnect() {
        assertConnects();
        IpvanishVpnService service = (IpvanishVpnService) app.services.get(IpvanishVpnService.class).get();
        // The first foreground notification is the connecting one; after 100 ms the active one
        // reads connected.
        Notification first = shadowOf(service).getLastForegroundNotification();
        assertEquals("Connecting VPN…", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        app.advance(100);
        Notification now = app.activity.getSystemService(android.app.NotificationManager.class)
                .getActiveNotifications()[0].getNotification();
        assertEquals("VPN connected (AllDebrid)", now.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No DNS line is left and AllowedIPs hold the fallback /32 routes, as the AllDebrid hosts
        // don't resolve here.
        assertTrue(backendLog().stream().anyMatch(
                m -> m.startsWith("ipvanish peer ") && m.endsWith(" AllowedIPs=[104.20.39.51/32, 172.66.171.3/32]")));
        assertTrue(ShadowLog.getLogsForTag("IpvanishVpn").stream().anyMatch(
                i -> i.msg.equals("split tunnel AllowedIPs=104.20.39.51/32, 172.66.171.3/32")));
        Object backend = ReflectionHelpers.getField(service, "backend");
        // The backend's map of tunnels that are up, keyed by tunnel name, holds the applied
        // config.
        java.util.Map<String, com.wireguard.config.Config> up = ReflectionHelpers.getField(backend, "up");
        assertTrue(up.get("ipvanish").getInterface().getDnsServers().isEmpty());

        assertTrue(app.call("WireGuard", "status", null).getJSObject("data").getBool("connected"));
        assertFalse(app.call("WireGuard", "disconnect", null).getJSObject("data").getBool("connected"));
        // Disconnect makes GoBackend log its final "ipvanish DOWN" line.
        assertEquals("ipvanish DOWN", backendLog().get(backendLog().size() - 1));
        assertFalse(app.call("WireGuard", "status", null).getJSObject("data").getBool("connected"));
        // The service no longer appears among the app's running services.
        assertFalse(app.services.containsKey(IpvanishVpnService.class));
    }

    @Test
    public void consentIsAskedFirstAndItsRefusalRejects() {
        // A non-null prepare result means the app must ask for VPN consent before connecting.
        ShadowVpnService.setPrepareResult(new Intent().setComponent(AppStart.VPN_CONSENT));
        // send returns the call id under which the response is later stored in app.responses.
        String id = app.send("WireGuard", "connect", null);
        app.advance(200);
        assertEquals(AppStart.VPN_CONSENT, app.startedActivities.get(0).getComponent());
        app.answer(Activity.RESULT_CANCELED);
        assertEquals("VPN permission denied", AppStart.error(app.responses.get(id)));
        // After refusal no service was started.
        assertTrue(app.startedServices.isEmpty());

        app.send("WireGuard", "connect", null);
        app.advance(200);
        app.answer(Activity.RESULT_OK);
        app.advance(500);
        assertTrue(IpvanishVpnService.isUp());
    }

    @Test
    public void connectTimesOutWhenTheTunnelNeverComesUp() {
        // Services are recorded but not run, so the tunnel never reports up.
        app.runServices = false;
        String id = app.send("WireGuard", "connect", null);
        app.advance(100);
        assertEquals(1, app.startedServices.size());
        // After 9 s there is still no response; 2 s more brings the timeout error, so the limit
        // lies between 9 and 11 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        app.pump();
        assertFalse(app.responses.containsKey(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.pump();
        assertEquals("VPN connect timeout", AppStart.error(app.responses.get(id)));
    }

    @Test
    public void aStopDuringBringUpLeavesTheTunnelDown() {
        app.runServices = false;
        app.send("WireGuard", "connect", null);
        app.send("WireGuard", "disconnect", null);
        // Waits up to 40 × 50 = 2000 ms for both the connect and the stop intents to be started.
        for (int i = 0; i < 40 && app.startedServices.size() < 2; i++) app.advance(50);
        ServiceController<IpvanishVpnService> service =
                Robolectric.buildService(IpvanishVpnService.class, app.startedServices.get(0)).create();
        service.startCommand(0, 1);
        service.withIntent(app.startedServices.get(1)).startCommand(0, 2);
        app.advance(500);
        assertFalse(IpvanishVpnService.isUp());
        List<String> log = backendLog();
        // Either the backend never applied a state or its last one is DOWN.
        assertTrue(log.toString(), log.isEmpty() || log.get(log.size() - 1).equals("ipvanish DOWN"));
    }

    @Test
    public void removingTheTaskTearsTheTunnelDown() {
        assertConnects();
        app.services.get(IpvanishVpnService.class).get().onTaskRemoved(new Intent());
        app.pump();
        assertFalse(IpvanishVpnService.isUp());
        assertEquals("ipvanish DOWN", backendLog().get(backendLog().size() - 1));
        assertFalse(app.services.containsKey(IpvanishVpnService.class));
    }

    @Test
    public void onlyAFinalFinishStopsTheVpn() {
        assertConnects();
        // A recreate, such as one caused by a configuration change, is not a final finish and
        // keeps the tunnel up.
        app.controller.recreate();
        app.pump();
        assertTrue(IpvanishVpnService.isUp());
        assertNotNull(app.services.get(IpvanishVpnService.class));

        // After recreate the controller holds the new activity, so the field is refreshed before
        // finishing it.
        app.activity = app.controller.get();
        app.activity.finish();
        app.controller.pause().stop().destroy();
        app.pump();
        // A final finish sends the service an intent with the action "stop".
        assertEquals("stop", app.startedServices.get(app.startedServices.size() - 1).getAction());
        assertFalse(IpvanishVpnService.isUp());
        assertFalse(app.services.containsKey(IpvanishVpnService.class));
    }
}
