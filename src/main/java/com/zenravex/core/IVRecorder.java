package com.zenravex.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Records the session: frames of the root SurfaceView, with the touches drawn on them, encoded as H.264 and muxed
 * with a silent AAC track into .mp4 chunks, each with a WebVTT file of the events logged meanwhile.
 * Each finished chunk is handed to WorkManager as an UploadWorker.
 */
class IVRecorder {

    /**
     * The game's callbacks for the recording and its touches.
     */
    final ZenraVexCallbacks callbacks;
    /**
     * Set once an event named in the session's starting events has been logged.
     */
    boolean startingEventLogged = false;

    private final Activity activity;
    private final SurfaceView rootSurfaceView;
    private final String developerKey;
    private final String projectKey;
    /**
     * Keyed by pointer id. The UI thread writes it and the recorder thread reads it, so every use
     * locks on touches.
     */
    private final Map<Integer, IVTouchEvent> touches = new HashMap<>();
    private final Paint touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String deviceId;
    private String sessionId;
    private IVDefaults defaults;
    private int chunkTime;
    private boolean prepared = false;
    private boolean started = false;

    // The recording's own thread: every step of the recording runs on it, one at a time.
    private ScheduledExecutorService recorderThread;
    private ScheduledFuture<?> frameTask;
    private IVSilentAudioHelper.EncodedSilentFrame silentFrame;
    private int framesRecorded = 0;

    // The chunk being recorded.
    private int chunkIndex = 0;
    private long chunkCreated;
    private File videoFile;
    private File subtitlesFile;
    private StringBuilder subtitles;
    private MediaCodec videoEncoder;
    private MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private int framesInChunk = 0;
    private Bitmap frame;
    private byte[] frameYuv;

    IVRecorder(Activity activity, SurfaceView rootSurfaceView, ZenraVexCallbacks callbacks, String developerKey, String projectKey, IVDefaults defaults) {
        this.activity = activity;
        this.rootSurfaceView = rootSurfaceView;
        this.callbacks = callbacks;
        this.developerKey = developerKey;
        this.projectKey = projectKey;
        this.defaults = defaults;

        touchPaint.setColor(Color.WHITE);
        touchPaint.setStrokeWidth(8f);

        // Returning true consumes the touch, so the view keeps getting the gesture's MOVE and UP
        // events.
        rootSurfaceView.setOnTouchListener((view, event) -> {
            UpdateTouches(event);
            callbacks.OnTouchEvent(activity, event);
            return true;
        });
        rootSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) { }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Does nothing before the recorder thread exists or after it has shut down,
                // because RunOnRecorderThread drops the task.
                StopRecording(IVUtility.StopRecordingModeOnSurfaceDestroyed);
            }
        });
        rootSurfaceView.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
            if (!hasFocus)
                StopRecording(IVUtility.StopRecordingModeOnFocusLost);
        });
    }

    /**
     * Keeps the device, session and settings to record with.
     */
    void PrepareRecording(String deviceId, String sessionId, IVDefaults defaults, int chunkTime) {
        // chunkTime is taken from the argument, not from defaults.chunkTime. Preparing does not
        // start the recording; TryStartRecording does.
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.defaults = defaults;
        this.chunkTime = chunkTime;
        prepared = true;
        Log.i(IVUtility.LogTag, "Recording prepared. Session = " + sessionId + ", chunkTime = " + chunkTime + "s, frameRate = " + defaults.frameRate + ", bitRate = " + defaults.bitRate);
        callbacks.OnRecordingInitialised();
    }

    /**
     * Starts the recording when it is prepared and not yet started, and either the session named no starting
     * events or one of them has been logged.
     */
    synchronized void TryStartRecording() {
        // started is set under the lock, so repeated calls start at most one recording per
        // recorder, even after it finishes.
        if (!prepared || started)
            return;
        // An empty list of starting events lets recording start as soon as it is prepared.
        if (!IVAnalytics.sessionStartNames.isEmpty() && !startingEventLogged) {
            Log.i(IVUtility.LogTag, "Recording waits for a starting event.");
            return;
        }
        started = true;
        // A single thread, so frames, cues, stops and chunk changes never overlap.
        recorderThread = Executors.newSingleThreadScheduledExecutor();
        recorderThread.execute(() -> {
            try {
                // The silent frame and the first chunk must exist before any frame is recorded; if
                // either fails, OnRecordingFailed is sent instead of OnRecordingStarted.
                silentFrame = IVSilentAudioHelper.GenerateEncodedSilentFrame();
                StartChunk();
            } catch (Exception e) {
                FailRecording(e);
                return;
            }
            Log.i(IVUtility.LogTag, "Recording started.");
            callbacks.OnRecordingStarted();
            // The period is integer milliseconds: 10 fps gives 100 ms. Timestamps come from the
            // frame count, not the clock.
            frameTask = recorderThread.scheduleAtFixedRate(this::RecordFrame, 0, 1000 / defaults.frameRate, TimeUnit.MILLISECONDS);
        });
    }

    /**
     * Adds the event as a cue at the current time of the chunk being recorded.
     */
    void AddEventCue(String eventName, IVAnalyticsParameter[] parameters) {
        // parameters must not be null; an empty array gives just the name. The cue text is built
        // on the caller's thread.
        StringBuilder cue = new StringBuilder(eventName);
        for (IVAnalyticsParameter parameter : parameters)
            cue.append(' ').append(parameter.name).append('=').append(parameter.value);
        RunOnRecorderThread(() -> {
            // Events before the first chunk opens are dropped.
            if (subtitles == null)
                return;
            // At 10 fps, 25 frames into the chunk gives "00:00:02.500 --> 00:00:03.500"; each cue
            // lasts 1 s.
            long startMs = framesInChunk * 1000L / defaults.frameRate;
            subtitles.append(CueTime(startMs)).append(" --> ").append(CueTime(startMs + 1000)).append('\n').append(cue).append("\n\n");
        });
    }

    /**
     * Stops the recording for the reason given (IVUtility's StopRecordingMode codes): the chunk being recorded is
     * the last one.
     */
    void StopRecording(int stopRecordingMode) {
        // Runs after the frames already queued.
        RunOnRecorderThread(() -> FinishRecording(stopRecordingMode));
    }

    /**
     * Synchronized with ShutDownRecorderThread, so no task is handed to a thread that is shutting
     * down.
     */
    private synchronized void RunOnRecorderThread(Runnable task) {
        if (recorderThread != null && !recorderThread.isShutdown())
            recorderThread.execute(task);
    }

    private synchronized void ShutDownRecorderThread() {
        recorderThread.shutdown();
    }

    private void StartChunk() throws IOException {
        // Rounds down to even sizes because 4:2:0 halves both dimensions; 1081 becomes 1080.
        int width = rootSurfaceView.getWidth() & ~1;
        int height = rootSurfaceView.getHeight() & ~1;
        if (width <= 0 || height <= 0)
            throw new IOException("The root SurfaceView has no size to record.");

        chunkCreated = System.currentTimeMillis();
        File cacheDir = activity.getCacheDir();
        // The chunk index keeps each chunk's files apart within the session.
        videoFile = new File(cacheDir, "ZenraVex_" + sessionId + "_" + chunkIndex + ".mp4");
        subtitlesFile = new File(cacheDir, "ZenraVex_" + sessionId + "_" + chunkIndex + ".vtt");
        subtitles = new StringBuilder("WEBVTT\n\n");
        framesInChunk = 0;
        // Sized when the chunk starts, so a change in view size applies only from the next chunk.
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The Y plane plus quarter-size U and V planes: 1280x720 gives 921,600 + 2 × 230,400 =
        // 1,382,400 bytes.
        frameYuv = new byte[width * height * 3 / 2];

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, defaults.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, defaults.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameYuv.length);
        videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        videoEncoder.start();

        muxer = new MediaMuxer(videoFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The tracks are added, and the muxer started, only in DrainEncoder once the output format
        // is known.
        videoTrack = -1;
        audioTrack = -1;
        Log.i(IVUtility.LogTag, "Recording chunk " + chunkIndex + " (" + width + "x" + height + ") to " + videoFile.getPath());
    }

    private void RecordFrame() {
        try {
            // Copy the frame of the root SurfaceView
            CountDownLatch copied = new CountDownLatch(1);
            int[] copyResult = { PixelCopy.ERROR_UNKNOWN };
            // The copy completes on the main looper. If the main thread is blocked for 1 s, the
            // frame is skipped, and framesInChunk does not advance, so the timestamps stay
            // contiguous.
            PixelCopy.request(rootSurfaceView, frame, result -> {
                copyResult[0] = result;
                copied.countDown();
            }, new Handler(Looper.getMainLooper()));
            if (!copied.await(1, TimeUnit.SECONDS) || copyResult[0] != PixelCopy.SUCCESS) {
                Log.i(IVUtility.LogTag, "Frame copy failed, frame skipped. Result = " + copyResult[0]);
                return;
            }

            // Touches are drawn only on the copy, not on screen.
            DrawTouches(new Canvas(frame));
            // Frame 15 at 10 fps is stamped 1,500,000 µs.
            EncodeFrame(framesInChunk * 1000000L / defaults.frameRate, 0);
            framesInChunk++;
            framesRecorded++;

            // The whole-recording limit is checked first, so the last chunk ends as final. With 60
            // s at 10 fps that is 600 frames in all; 10 s chunks hold 100 frames each.
            if (framesRecorded >= defaults.maxRecordingLength * defaults.frameRate)
                FinishRecording(IVUtility.StopRecordingModeAtMaxLength);
            else if (framesInChunk >= chunkTime * defaults.frameRate)
                FinishRecording(IVUtility.StopRecordingModeChunkComplete);
        } catch (Exception e) {
            FailRecording(e);
        }
    }

    /**
     * Runs once per frame. A lifted touch stays drawn while frameCooldown, counted in frames, is
     * above zero, and is then removed; active touches are never removed here.
     */
    private void DrawTouches(Canvas canvas) {
        synchronized (touches) {
            Iterator<IVTouchEvent> iterator = touches.values().iterator();
            while (iterator.hasNext()) {
                IVTouchEvent touch = iterator.next();
                if (touch.isActive || touch.frameCooldown > 0) {
                    touchPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(touch.path, touchPaint);
                    touchPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(touch.xPos, touch.yPos, 20f, touchPaint);
                }
                if (touch.frameCooldown > 0)
                    touch.frameCooldown--;
                if (!touch.isActive && touch.frameCooldown <= 0)
                    iterator.remove();
            }
        }
    }

    /**
     * A DOWN replaces any touch with the same pointer id, and a MOVE for an unknown id is ignored.
     * UP and CANCEL only mark touches inactive, leaving their removal to DrawTouches.
     */
    private void UpdateTouches(MotionEvent event) {
        synchronized (touches) {
            int index = event.getActionIndex();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    IVTouchEvent touch = new IVTouchEvent(event.getPointerId(index));
                    touch.UpdateTouch(event.getX(index), event.getY(index));
                    touches.put(touch.pointerId, touch);
                    break;
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        IVTouchEvent moved = touches.get(event.getPointerId(i));
                        if (moved != null)
                            moved.UpdateTouch(event.getX(i), event.getY(i));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    IVTouchEvent lifted = touches.get(event.getPointerId(index));
                    if (lifted != null)
                        lifted.isActive = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    for (IVTouchEvent cancelled : touches.values())
                        cancelled.isActive = false;
                    break;
            }
        }
    }

    // Converts the frame to YUV 4:2:0 planar and queues it (or, with no frame, the end of the stream) to the encoder.
    private void EncodeFrame(long presentationTimeUs, int flags) {
        // The end of stream is queued as an empty buffer.
        int size = 0;
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            int width = frame.getWidth();
            int height = frame.getHeight();
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            // The U plane starts after Y and the V plane a quarter further on: in a 4x2 frame, Y
            // takes bytes 0-7, U 8-9 and V 10-11.
            int uIndex = width * height;
            int vIndex = uIndex + uIndex / 4;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[y * width + x];
                    int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
                    // The weights sum to 256, so white gives (256 × 255) >> 8 = 255 and black
                    // gives 0.
                    frameYuv[y * width + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                    // One U and one V sample per 2x2 block, taken from its top-left pixel.
                    if ((y & 1) == 0 && (x & 1) == 0) {
                        // Grey has equal r, g and b, so the weighted sum is 0 and the +128 centres
                        // it at 128.
                        frameYuv[uIndex++] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                        frameYuv[vIndex++] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    }
                }
            }
            size = frameYuv.length;
        }

        // Waits up to 100 ms; the exception reaches FailRecording.
        int inputIndex = videoEncoder.dequeueInputBuffer(100000);
        if (inputIndex < 0)
            throw new IllegalStateException("The video encoder has no input buffer free.");
        ByteBuffer input = videoEncoder.getInputBuffer(inputIndex);
        input.clear();
        input.put(frameYuv, 0, size);
        videoEncoder.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, flags);
        // Draining after every frame keeps the encoder's output buffers free.
        DrainEncoder((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
    }

    // Writes what the encoder has made to the muxer, which starts once the video's format is known.
    private void DrainEncoder(boolean toEndOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // While recording, the poll does not wait; at end of stream it polls in 10 ms waits
            // until the end-of-stream buffer arrives.
            int outputIndex = videoEncoder.dequeueOutputBuffer(info, toEndOfStream ? 10000 : 0);
            // Both tracks are added before start, since a started MediaMuxer takes no new tracks.
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                videoTrack = muxer.addTrack(videoEncoder.getOutputFormat());
                audioTrack = muxer.addTrack(silentFrame.outputFormat);
                muxer.start();
            } else if (outputIndex >= 0) {
                ByteBuffer output = videoEncoder.getOutputBuffer(outputIndex);
                // Codec config buffers are skipped because the track format carries them; output
                // that comes before the muxer starts is dropped.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && videoTrack >= 0)
                    muxer.writeSampleData(videoTrack, output, info);
                videoEncoder.releaseOutputBuffer(outputIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return;
            } else if (!toEndOfStream) {
                return;
            }
        }
    }

    // Ends the chunk being recorded: on a chunk's completion the next one starts, otherwise the recording ends.
    private void FinishRecording(int stopRecordingMode) {
        // With no open chunk this does nothing, so a stop after the final chunk or before the
        // first one has no effect.
        if (videoEncoder == null)
            return;
        // Only a completed chunk continues; every other mode ends the recording.
        boolean finalChunk = stopRecordingMode != IVUtility.StopRecordingModeChunkComplete;
        Log.i(IVUtility.LogTag, "Finishing chunk " + chunkIndex + ". StopRecordingMode = " + stopRecordingMode);
        try {
            if (finalChunk)
                frameTask.cancel(false);
            // 100 frames at 10 fps gives 10,000,000 µs.
            long videoLengthUs = framesInChunk * 1000000L / defaults.frameRate;
            EncodeFrame(videoLengthUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

            // The silent audio track, as long as the video
            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
            int audioFrames = IVSilentAudioHelper.CalculateSilentAudioFrameCount(videoLengthUs);
            for (int i = 0; i < audioFrames; i++) {
                // Each sample clears the end-of-stream flag; duplicate gives each write its own
                // position over the same bytes.
                audioInfo.set(silentFrame.offset, silentFrame.size, i * IVSilentAudioHelper.GetFrameDurationUs(), silentFrame.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                muxer.writeSampleData(audioTrack, silentFrame.buffer.duplicate(), audioInfo);
            }
            // The mp4 is finalised by the muxer's stop before the worker can read it.
            ReleaseChunk();

            try (FileWriter writer = new FileWriter(subtitlesFile)) {
                writer.write(subtitles.toString());
            }
            if (finalChunk) {
                // Later stops and cues are dropped by RunOnRecorderThread from now on.
                ShutDownRecorderThread();
                Log.i(IVUtility.LogTag, "Recording finished.");
                callbacks.OnRecordingFinished();
            }
            // Queued after both files are written; chunkIndex is raised only afterwards, so the
            // log names this chunk.
            EnqueueUpload(finalChunk);
            chunkIndex++;
            // The frame task shares this thread, so no frame runs between releasing this chunk and
            // starting the next.
            if (!finalChunk)
                StartChunk();
        } catch (Exception e) {
            FailRecording(e);
        }
    }

    /**
     * Each chunk gets its own UUID, and only the last is marked final.
     */
    private void EnqueueUpload(boolean finalUpload) {
        Data inputData = new Data.Builder()
                .putString(UploadWorker.UuidKey, UUID.randomUUID().toString())
                .putString(UploadWorker.VttPathKey, subtitlesFile.getPath())
                .putString(UploadWorker.FilePathKey, videoFile.getPath())
                .putLong(UploadWorker.TimestampKey, chunkCreated)
                .putString(UploadWorker.DeveloperKey, developerKey)
                .putString(UploadWorker.ProjectKey, projectKey)
                .putString(UploadWorker.SessionKey, sessionId)
                .putString(UploadWorker.DeviceKey, deviceId)
                .putBoolean(UploadWorker.FinalKey, finalUpload)
                .build();
        WorkManager.getInstance(activity.getApplicationContext())
                .enqueue(new OneTimeWorkRequest.Builder(UploadWorker.class).setInputData(inputData).build());
        Log.i(IVUtility.LogTag, "Chunk " + chunkIndex + " queued for upload. Final = " + finalUpload);
    }

    // Releases the encoder and the muxer even when stopping one of them throws.
    private void ReleaseChunk() {
        try {
            if (videoEncoder != null) {
                try {
                    videoEncoder.stop();
                } finally {
                    videoEncoder.release();
                    videoEncoder = null;
                }
            }
        } finally {
            if (muxer != null) {
                try {
                    if (videoTrack >= 0)
                        muxer.stop();
                } finally {
                    muxer.release();
                    muxer = null;
                }
            }
        }
    }

    /**
     * A failed release is only logged, so the game and the server still hear of the failure.
     * frameTask is null when the start itself failed.
     */
    private void FailRecording(Exception e) {
        String message = "Recording failed! " + e;
        Log.e(IVUtility.LogTag, message + "\n" + IVUtility.PrintException(e));
        if (frameTask != null)
            frameTask.cancel(false);
        try {
            ReleaseChunk();
        } catch (Exception releaseException) {
            Log.i(IVUtility.LogTag, "Could not release the failed recording. " + releaseException);
        }
        ShutDownRecorderThread();
        callbacks.OnRecordingFailed(message);
        WebRequests.RecordingFailed(developerKey, projectKey, deviceId, sessionId, message);
    }

    private static String CueTime(long milliseconds) {
        // 3,723,004 ms formats as "01:02:03.004"; Locale.UK keeps the digits ASCII.
        return String.format(Locale.UK, "%02d:%02d:%02d.%03d", milliseconds / 3600000, (milliseconds / 60000) % 60, (milliseconds / 1000) % 60, milliseconds % 1000);
    }
}
