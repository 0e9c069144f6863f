/*
 * A WorkManager job that uploads one finished recording and its subtitle file when the device is
 * on Wi-Fi or cellular. Session, device and path details come from the job's input Data, filled in
 * under the keys declared below. Without a connection the job asks to be retried. With one, it
 * either runs the upload sequence or, if a day has passed since the recording's timestamp, reports
 * the session as failed.
 */
package com.zenravex.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.Date;

public class UploadWorker extends Worker {

    /**
     * Keys for the input Data that doWork reads. Whoever enqueues this worker must use these same
     * strings.
     */
    public static final String UuidKey = "videoUUID";
    public static final String VttPathKey = "vttPath";
    public static final String FilePathKey = "filePath";
    public static final String TimestampKey = "Timestamp";
    public static final String DeveloperKey = "DeveloperKey";
    public static final String ProjectKey = "ProjectKey";
    public static final String SessionKey = "SessionId";
    public static final String DeviceKey = "DeviceId";
    public static final String FinalKey = "FinalUpload";

    public UploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        if (IsInternetAvailable()) {

            Log.i(IVUtility.LogTag, "UploadWorker.doWork with Internet available!");

            // The recording may only be uploaded within one day of its creation
            long createTime = getInputData().getLong(TimestampKey, 0);
            // The deadline is the creation time plus one calendar day. A missing Timestamp
            // defaults to 0, which puts the deadline one day after the epoch, so such jobs always
            // take the failure branch.
            Calendar createCal = Calendar.getInstance();
            createCal.setTime(new Date(createTime));
            createCal.add(Calendar.DAY_OF_MONTH, 1);
            Calendar nowCal = Calendar.getInstance();
            nowCal.setTime(new Date());

            // Get Upload Data
            Data logData = getInputData();
            // A missing string key yields null here. A missing FinalUpload flag defaults to true.
            UploadInfo info = new UploadInfo(
                    logData.getString(DeveloperKey),
                    logData.getString(ProjectKey),
                    logData.getString(SessionKey),
                    logData.getString(DeviceKey),
                    logData.getBoolean(FinalKey, true)
            );

            // Check if we are still within the alloted time
            if (nowCal.before(createCal)) {
                //Confirm the pending upload
                WebRequests.ConfirmCompletePendingUpload(info);
                //Upload subtitles, if any
                WebRequests.UploadSubtitles(logData.getString(VttPathKey));
                //Start uploading the file
                WebRequests.UploadRecording(logData.getString(FilePathKey), info);
            }
            // Too late to upload; report the session as failed.
            else {
                Log.e(IVUtility.LogTag, "Cannot upload file! Too much time has passed since recording has ended");
                WebRequests.SessionFailed(info, "UploadWorker - Too much time has passed!");
            }

            // Success is returned after either branch, so WorkManager will not rerun this job once
            // a connection was found, whatever the web requests did.
            return Result.success();
        }
        else {
            Log.i(IVUtility.LogTag, "UploadWorker.doWork does not have internet!");
        }

        // Retry makes WorkManager schedule the job again later under its backoff policy.
        return Result.retry();
    }

    /**
     * Uses the worker's application context, so it needs no activity. Only Wi-Fi or cellular
     * transports count; a network offering neither gives false.
     */
    private boolean IsInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            );
        }
        return false;
    }

    /**
     * An immutable bundle of the identifiers that the WebRequests calls share for one upload.
     */
    public static class UploadInfo {
        public final String developerKey;
        public final String projectKey;
        public final String sessionId;
        public final String deviceId;
        public final boolean finalUpload;

        public UploadInfo(String developerKey, String projectKey, String sessionId, String deviceId, boolean finalUpload) {
            this.developerKey = developerKey;
            this.projectKey = projectKey;
            this.sessionId = sessionId;
            this.deviceId = deviceId;
            this.finalUpload = finalUpload;
        }
    }
}
