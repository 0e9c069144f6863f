package com.zenravex.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.sytera.hospitalmanager.TestHost;
import com.zenravex.server.ZenraVexServer;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The game and the host around ZenraVex in the tests: the player, WorkManager, the encoders, the server
 * replacement, and the game's callbacks, each recorded by name.
 */
class ZenraVexHost implements ZenraVexCallbacks {

    /**
     * The developer key the server knows, and Project is its project.
     */
    static final String Developer = "sytera-dev";
    static final String Project = "hospitalmanager";

    final Activity activity = TestHost.LaunchPlayer();
    /**
     * The player's view is taken as the first child of the content view, and the cast fails if it
     * isn't a SurfaceView.
     */
    final SurfaceView playerView = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    /**
     * The game's callbacks come from the recorder's threads while the test thread reads the list.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    ZenraVexServer server;

    // A fresh install of the game, its keys known to a server that grants the session the request given.
    ZenraVexHost(ZenraVexServer.RecordingRequest request) throws IOException {
        WorkManagerTestInitHelper.initializeTestWorkManager(activity);
        // Both encoders copy input to output, so uploads hold the raw frames and audio. The video
        // buffers are 1 << 18 = 262144 bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // WebRequests reads its endpoints once: each server takes the port of the one before.
        String endpoint = System.getProperty("zenravex.apiEndpoint");
        server = new ZenraVexServer(endpoint == null ? 0 : Integer.parseInt(endpoint.substring(endpoint.lastIndexOf(':') + 1)),
                Map.of(Developer, Project), request);
        System.setProperty("zenravex.apiEndpoint", server.ApiEndpoint());
        System.setProperty("zenravex.uploadEndpoint", server.UploadEndpoint());

        IVUtility.SetUp(activity);
        IVUtility.setDeviceId("");
        IVAnalytics.sessionStartNames.clear();
        // The status and the starting names are static and would carry over from the previous
        // test.
        ZenraVex.creationStatus = ZenraVex.CreationStatus.NotCreated;
    }

    void Create(String developerKey) {
        ZenraVex.Create(activity, playerView, this, developerKey, Project, new IVDefaults(1000000, 10, 60, 30));
    }

    void Offline() {
        // Only the default network is made inactive.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
    }

    void Touch(int action, float x, float y) {
        playerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Only files with the recorder's ZenraVex_ prefix are counted.
     */
    List<String> FilesLeft() {
        List<String> files = new ArrayList<>();
        for (String name : activity.getCacheDir().list())
            if (name.startsWith("ZenraVex_")) files.add(name);
        return files;
    }

    void Stop() {
        server.Stop();
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    public void OnRecordingInitialised() { calls.add("Initialised"); }
    public void OnRecordingStarted() { calls.add("Started"); }
    public void OnRecordingFinished() { calls.add("Finished"); }
    /**
     * The message is dropped here; the tests read the reason from the server.
     */
    public void OnRecordingFailed(String errorMessage) { calls.add("Failed"); }
    public void OnRecordingUploaded() { calls.add("Uploaded"); }
    public void OnTouchEvent(Activity activity, MotionEvent event) { calls.add("Touch " + MotionEvent.actionToString(event.getAction())); }
}
