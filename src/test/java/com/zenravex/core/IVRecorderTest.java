package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.sytera.hospitalmanager.TestHost;
import com.zenravex.server.ZenraVexServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Each test builds its own host, and TearDown stops its server and closes WorkManager's database.
 */
@RunWith(RobolectricTestRunner.class)
public class IVRecorderTest {

    private ZenraVexHost host;

    @After
    public void TearDown() {
        host.Stop();
    }

    private List<JSONObject> Completes() {
        return host.server.Received("/device/session/complete");
    }

    /**
     * A byte of 0xFF in an upload counts as the white of a drawn touch, and a chunk recorded
     * without a touch has none.
     */
    private boolean HasWhite(int upload) {
        for (byte value : host.server.uploads.get(upload).bytes)
            if (value == (byte) 0xFF) return true;
        return false;
    }

    @Test
    public void TheSessionIsRecordedInChunksAndEachIsUploaded() throws Exception {
        host = new ZenraVexHost(new ZenraVexServer.RecordingRequest(500000, 5, 2, 1));
        host.Create(ZenraVexHost.Developer);
        ZenraVex.LogEvent("PatientTreated", IVParameterName.Level, 3);
        // Five callbacks: one Uploaded for each of the two chunks, with Finished before the last
        // upload.
        TestHost.AwaitTrue(() -> host.calls.size() == 5);

        assertEquals(List.of("Initialised", "Started", "Uploaded", "Finished", "Uploaded"), host.calls);
        // Only the last chunk's complete is marked final.
        assertFalse(Completes().get(0).getBoolean("final"));
        assertTrue(Completes().get(1).getBoolean("final"));
        // One pendingFiles call for each chunk.
        assertEquals(2, host.server.Received("/device/session/pendingFiles").size());
        // Each chunk: its subtitles, then its video of 5 frames (YUV 4:2:0, passed through) and a second of silent audio.
        int frameBytes = (host.playerView.getWidth() & ~1) * (host.playerView.getHeight() & ~1) * 3 / 2;
        int audioBytes = IVSilentAudioHelper.CalculateSilentAudioFrameCount(1000000) * 2048;
        for (int chunk = 0; chunk < 2; chunk++) {
            // Uploads alternate: an even index is a chunk's subtitles, ending in _<chunk>.vtt, and
            // the odd index after it is that chunk's video.
            assertTrue(host.server.uploads.get(2 * chunk).name.endsWith("_" + chunk + ".vtt"));
            // The length must match exactly, since the host's encoders copy their input to their
            // output unchanged.
            assertEquals(5 * frameBytes + audioBytes, host.server.uploads.get(2 * chunk + 1).bytes.length);
            assertFalse(HasWhite(2 * chunk + 1));
        }
        // The cue starts at a whole tenth within the first second and ends at a whole tenth in the
        // next. A parameter is written as Name=value.
        assertTrue(new String(host.server.uploads.get(0).bytes).matches("WEBVTT\n\n00:00:00\\.\\d00 --> 00:00:01\\.\\d00\nPatientTreated Level=3\n\n"));
        // Uploaded files are removed, so no ZenraVex_ file stays in the cache.
        TestHost.AwaitTrue(() -> host.FilesLeft().isEmpty());
    }

    @Test
    public void ASessionWithStartingEventsRecordsOnceOneIsLogged() throws Exception {
        host = new ZenraVexHost(new ZenraVexServer.RecordingRequest(500000, 5, 1, 1, "TutorialDone"));
        host.Create(ZenraVexHost.Developer);
        ZenraVex.LogEvent("GameStarted");
        // An event that isn't a starting event doesn't start the recording, which is checked
        // without waiting.
        assertEquals(List.of("Initialised"), host.calls);

        ZenraVex.LogEvent("TutorialDone");
        TestHost.AwaitTrue(() -> host.calls.size() == 4);
        // A single chunk, so it finishes before its only upload.
        assertEquals(List.of("Initialised", "Started", "Finished", "Uploaded"), host.calls);
    }

    // A start of the game, whose recording the stop given ends early: its only chunk is the last.
    private void RecordUntil(Runnable stop) throws Exception {
        // Resetting the status lets Create run again on the same host. Clearing the calls lets the
        // four-call check hold for each run.
        ZenraVex.creationStatus = ZenraVex.CreationStatus.NotCreated;
        host.calls.clear();
        host.Create(ZenraVexHost.Developer);
        TestHost.AwaitTrue(() -> host.calls.contains("Started"));
        stop.run();
        TestHost.AwaitTrue(() -> host.calls.size() == 4);
        assertEquals(List.of("Initialised", "Started", "Finished", "Uploaded"), host.calls);
        // The chunk the stop ends is reported as final.
        assertTrue(Completes().get(Completes().size() - 1).getBoolean("final"));
    }

    @Test
    public void LosingFocusOrTheSurfaceStopsTheRecordingWithAFinalChunk() throws Exception {
        // A request long enough that only the stop given ends the recording.
        host = new ZenraVexHost(new ZenraVexServer.RecordingRequest(500000, 5, 60, 30));
        RecordUntil(() -> Shadow.<ShadowViewRootImpl>extract(host.playerView.getViewRootImpl()).callWindowFocusChanged(false));
        RecordUntil(() -> {
            // Every callback of the player's surface hears that it is destroyed.
            for (SurfaceHolder.Callback callback : shadowOf(host.playerView).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceDestroyed(host.playerView.getHolder());
        });
        // One complete for each run, since each run ended in a single chunk.
        assertEquals(2, Completes().size());
    }

    @Test
    public void ATouchIsDrawnOnTheFramesAndHandedOn() throws Exception {
        host = new ZenraVexHost(new ZenraVexServer.RecordingRequest(500000, 5, 2, 2));
        host.Create(ZenraVexHost.Developer);
        TestHost.AwaitTrue(() -> host.calls.contains("Started"));
        host.Touch(MotionEvent.ACTION_DOWN, 100, 200);
        // Waiting for the first chunk's complete before lifting keeps the press in chunk 0, whose
        // video is upload 1.
        TestHost.AwaitTrue(() -> Completes().size() == 1);
        host.Touch(MotionEvent.ACTION_UP, 100, 200);

        // Both touches reach the game's callback as well.
        assertTrue(host.calls.containsAll(List.of("Touch ACTION_DOWN", "Touch ACTION_UP")));
        assertTrue(HasWhite(1));
    }

    private File ChunkFile(String extension) {
        // The cache file of chunk 0 of session-1: the prefix ZenraVex_, the session, then the
        // chunk index.
        return new File(host.activity.getCacheDir(), "ZenraVex_session-1_0" + extension);
    }

    private ListenableWorker.Result Upload(long createdMillis) {
        Data chunk = new Data.Builder()
                .putLong(UploadWorker.TimestampKey, createdMillis)
                .putString(UploadWorker.DeveloperKey, ZenraVexHost.Developer)
                .putString(UploadWorker.ProjectKey, ZenraVexHost.Project)
                .putString(UploadWorker.SessionKey, "session-1")
                .putString(UploadWorker.DeviceKey, "device-1")
                .putString(UploadWorker.VttPathKey, ChunkFile(".vtt").getPath())
                .putString(UploadWorker.FilePathKey, ChunkFile(".mp4").getPath())
                .build();
        // doWork runs in the calling thread, so the worker's result is returned directly.
        return TestWorkerBuilder.from(host.activity, UploadWorker.class, Executors.newSingleThreadExecutor()).setInputData(chunk).build().doWork();
    }

    @Test
    public void AChunkOlderThanADayFailsTheSessionAFailedUploadKeepsItsFilesAndNoInternetRetries() throws Exception {
        // No recording is granted; the session is known to the server by hand.
        host = new ZenraVexHost(null);
        host.server.sessions.put("session-1", "device-1");
        // Two days old: the worker returns success, so it isn't run again. It reports the session
        // failed and sends no pendingFiles.
        assertEquals(ListenableWorker.Result.success(), Upload(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("UploadWorker - Too much time has passed!", host.server.Received("/device/session/failed").get(0).getString("reason"));
        assertTrue(host.server.Received("/device/session/pendingFiles").isEmpty());

        // With the server gone, the upload fails: neither file is lost.
        Files.write(ChunkFile(".vtt").toPath(), "WEBVTT\n\n".getBytes());
        Files.write(ChunkFile(".mp4").toPath(), new byte[] { 1, 2, 3 });
        host.server.Stop();
        // The result isn't checked here, only that both files are kept.
        Upload(System.currentTimeMillis());
        assertTrue(ChunkFile(".vtt").exists() && ChunkFile(".mp4").exists());

        host.Offline();
        // With no network the worker asks for a retry and reports no second failure.
        assertEquals(ListenableWorker.Result.retry(), Upload(System.currentTimeMillis()));
        assertEquals(1, host.server.Received("/device/session/failed").size());
    }

    @Test
    public void ACodecFailureIsReportedToTheGameAndTheServer() throws Exception {
        host = new ZenraVexHost(new ZenraVexServer.RecordingRequest(500000, 5, 1, 1));
        // Video buffers of 512 bytes, far below the 1 << 18 the host gives, make the recording
        // fail once it has started.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> out.put(in)));
        host.Create(ZenraVexHost.Developer);
        TestHost.AwaitTrue(() -> host.server.Received("/device/session/failed").size() == 1);

        assertTrue(host.server.Received("/device/session/failed").get(0).getString("reason").startsWith("Recording failed!"));
        assertEquals(List.of("Initialised", "Started", "Failed"), host.calls);
        // A failed recording sends no complete.
        assertTrue(Completes().isEmpty());

        // An audio encoder that ends with no frame fails the recording before it starts.
        ZenraVex.creationStatus = ZenraVex.CreationStatus.NotCreated;
        host.calls.clear();
        // The video encoder is restored, so only the audio encoder, which writes nothing, fails.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {}));
        host.Create(ZenraVexHost.Developer);
        TestHost.AwaitTrue(() -> host.calls.contains("Failed"));
        // No Started: the failure comes before recording begins.
        assertEquals(List.of("Initialised", "Failed"), host.calls);
    }
}
