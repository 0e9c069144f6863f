package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.zenravex.server.ZenraVexServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Creation and event logging against the local server. Create is checked without waiting, so it
 * must have registered and started the session by the time it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenraVexTest {

    private ZenraVexHost host;

    // A session that waits for an event the game never logs: prepared, never recorded.
    private static ZenraVexServer.RecordingRequest WaitingSession() {
        // A starting event the game never logs, so the session is prepared but never recorded.
        return new ZenraVexServer.RecordingRequest(500000, 5, 1, 1, "NeverLogged");
    }

    @After
    public void TearDown() {
        host.Stop();
    }

    @Test
    public void CreateOnAFreshInstallRegistersTheDeviceAndPreparesTheRecording() throws Exception {
        host = new ZenraVexHost(WaitingSession());
        host.Create(ZenraVexHost.Developer);

        assertEquals(ZenraVex.CreationStatus.Created, ZenraVex.creationStatus);
        String deviceId = IVUtility.getDeviceId();
        // The device is registered under the id stored on it.
        assertEquals("ANDROID", host.server.devices.get(deviceId).getString("platform"));
        // The session is started for that device.
        assertEquals(deviceId, host.server.sessions.get(IVAnalytics.sessionKey));
        assertEquals(List.of("Initialised"), host.calls);
    }

    @Test
    public void CreateOnALaterStartStartsASessionForTheStoredDevice() throws Exception {
        host = new ZenraVexHost(WaitingSession());
        host.server.devices.put("device-1", new JSONObject());
        IVUtility.setDeviceId("device-1");
        host.Create(ZenraVexHost.Developer);

        assertEquals(ZenraVex.CreationStatus.Created, ZenraVex.creationStatus);
        // A device that is already stored isn't registered a second time.
        assertEquals(1, host.server.devices.size());
        assertEquals("device-1", host.server.sessions.get(IVAnalytics.sessionKey));
    }

    @Test
    public void AnUnknownKeyOrNoInternetCreatesWithoutRecording() throws Exception {
        host = new ZenraVexHost(new ZenraVexServer.RecordingRequest(500000, 5, 1, 1));
        // The server refuses the key with 401, yet creation still completes.
        host.Create("unknown-developer");
        assertEquals(ZenraVex.CreationStatus.Created, ZenraVex.creationStatus);
        assertTrue(ShadowLog.getLogsForTag(IVUtility.LogTag).stream().anyMatch(log -> log.type == Log.ERROR && log.msg.startsWith("Register failed! Code: 401")));
        // No device id is stored after a failed registration.
        assertEquals("", IVUtility.getDeviceId());

        // Resetting the status lets Create run a second time.
        ZenraVex.creationStatus = ZenraVex.CreationStatus.NotCreated;
        host.Offline();
        host.Create(ZenraVexHost.Developer);
        assertEquals(ZenraVex.CreationStatus.Created, ZenraVex.creationStatus);
        assertTrue(host.server.devices.isEmpty());
        // Offline, nothing is registered and no callback is called, not even Initialised.
        assertTrue(host.calls.isEmpty());
    }

    @Test
    public void EveryLogEventReachesTheServerUnderTheDeviceAndSession() throws Exception {
        host = new ZenraVexHost(WaitingSession());
        host.Create(ZenraVexHost.Developer);
        ZenraVex.LogEvent("Opened");
        // A value without a parameter name goes under "Value".
        ZenraVex.LogEvent("Named", "Ward A");
        ZenraVex.LogEvent("Levelled", 3);
        ZenraVex.LogEvent("Rated", 4.5f);
        ZenraVex.LogEvent("Screen", IVParameterName.ScreenName, "Shop");
        ZenraVex.LogEvent("Bought", IVParameterName.Amount, 2);
        ZenraVex.LogEvent("Paid", IVParameterName.Price, 0.5f);
        // Parameters given as an array keep their order in the JSON.
        ZenraVex.LogEvent("Spent", new IVAnalyticsParameter[] {
                new IVAnalyticsParameter(IVParameterName.VirtualCurrencyName, "coins"), new IVAnalyticsParameter(IVParameterName.Amount, 10) });

        String[] names = { "Opened", "Named", "Levelled", "Rated", "Screen", "Bought", "Paid", "Spent" };
        String[] parameters = { "{}", "{\"Value\":\"Ward A\"}", "{\"Value\":3}", "{\"Value\":4.5}", "{\"ScreenName\":\"Shop\"}",
                "{\"Amount\":2}", "{\"Price\":0.5}", "{\"VirtualCurrencyName\":\"coins\",\"Amount\":10}" };
        List<JSONObject> events = host.server.Received("/device/session/event");
        // One event reaches the server for each LogEvent, in the order logged.
        assertEquals(names.length, events.size());
        for (int i = 0; i < names.length; i++) {
            JSONObject event = events.get(i);
            assertEquals(names[i], event.getString("event"));
            assertEquals(parameters[i], event.getJSONObject("parameters").toString());
            assertEquals(IVUtility.getDeviceId(), event.getString("device"));
            assertEquals(IVAnalytics.sessionKey, event.getString("session"));
            // Every event carries the developer key and project given to Create.
            assertEquals(ZenraVexHost.Developer + "/" + ZenraVexHost.Project, event.getString("developer") + "/" + event.getString("project"));
        }
    }
}
