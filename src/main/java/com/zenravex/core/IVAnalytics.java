package com.zenravex.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static state shared by every caller; the keys stay null until ZenraVex.Create and the server's
 * answers set them.
 */
final class IVAnalytics {

    /**
     * The keys used for the web requests and analytics, set by ZenraVex.Create and the server's answers.
     */
    static String developerKey;
    static String projectKey;
    static String deviceId;
    static String sessionKey;

    /**
     * The events of this session that start its recording (the session's "startingEvents").
     */
    static final List<String> sessionStartNames = new CopyOnWriteArrayList<>();

    /**
     * Logs an event: a starting event tries to start the recording, a running recording takes it as a cue
     * in its subtitles, and the event is sent to the server.
     * @param eventName The name of the event. This will be used as a Key later in any statistics boards.
     * @param parameters The parameters attached to this event.
     */
    static void LogEvent(String eventName, IVAnalyticsParameter[] parameters) {
        Log.i(IVUtility.LogTag, "LogEvent: " + eventName);

        // With no instance or no recorder, the event is only sent to the server.
        IVRecorder recorder = ZenraVex.hasInstance() ? ZenraVex.getInstance().recorderInstance : null;
        if (recorder != null) {
            // The flag is set before TryStartRecording, which checks it.
            if (sessionStartNames.contains(eventName)) {
                recorder.startingEventLogged = true;
                recorder.TryStartRecording();
            }
            // Cues are added even before recording starts; AddEventCue drops them until a chunk is
            // open.
            recorder.AddEventCue(eventName, parameters);
        }

        WebRequests.LogEvent(developerKey, projectKey, deviceId, sessionKey, eventName, parameters);
    }
}
