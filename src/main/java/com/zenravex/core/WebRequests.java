package com.zenravex.core;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

class WebRequests
{
    /**
     * The endpoints can be overridden through JVM system properties and fall back to the defaults
     * when those are unset.
     */
    final static String ApiEndpoint = System.getProperty("zenravex.apiEndpoint", "https://poll.service.example");

    final static String UploadEndpoint = System.getProperty("zenravex.uploadEndpoint", "https://sync.service.example/upload");

    static final MediaType ContentTypeJSON = MediaType.get("application/json");
    static final MediaType ContentTypePlainText = MediaType.get("text/plain");
    static final MediaType ContentTypeVideo = MediaType.get("video/mp4");

    /**
     * execute() on this client blocks the calling thread, so every method here must run off the
     * Android main thread. Each timeout applies to its own phase, so one request can take longer
     * than 30 seconds in total.
     */
    static final OkHttpClient webClient = new OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build();


    //<editor-fold desc="Device">

    /**
     * Internal method for the initial registration of the device to the account.
     * On success, stores the device ID returned by the server and loads the session data.
     */
    public static void RegisterDevice(IVDefaults defaultSettings, String developerId, String projectId, String country, int ram, int storageAvailable, String resolution, String cpu, String gpu, String carrier, String appVersion)
    {
        Log.i(IVUtility.LogTag, "Beginning to Register Device...");

        // Registration data:
        String dataToSend = "{";
        dataToSend += AddJsonEntry("developer", developerId, true);
        dataToSend += AddJsonEntry("project", projectId, true);
        dataToSend += AddJsonEntry("country", country, true);
        dataToSend += AddJsonEntry("osVersion", Build.VERSION.RELEASE, true); // e.g. 8.1.2
        dataToSend += AddJsonEntry("apiLevel", Build.VERSION.SDK_INT, true); // e.g. 26
        dataToSend += AddJsonEntry("platform", "ANDROID", true);
        dataToSend += AddJsonEntry("ramMB", ram, true);
        dataToSend += AddJsonEntry("screenResolution", resolution, true); // e.g. "1440x2960"
        dataToSend += AddJsonEntry("cpu", cpu, true);
        dataToSend += AddJsonEntry("gpu", gpu, true);
        dataToSend += AddJsonEntry("manufacturer", Build.MANUFACTURER, true);
        dataToSend += AddJsonEntry("model", Build.MODEL, true);
        dataToSend += AddJsonEntry("carrier", carrier, true);
        dataToSend += AddJsonEntry("appVersion", appVersion, true);
        dataToSend += AddJsonEntry("sdkVersion", "1.0.0", true);
        // getOffset at the current instant includes any daylight saving in effect. It is in
        // milliseconds, so UTC+1 gives 3600000, and it is sent quoted like the other ints.
        dataToSend += AddJsonEntry("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true); // Timezone offset, e.g. 3600000
        dataToSend += AddJsonEntry("storageFreeMB", storageAvailable, false);
        dataToSend += "}";

        // With no charset in the media type, OkHttp encodes the string as UTF-8.
        RequestBody requestBody = RequestBody.create(dataToSend, WebRequests.ContentTypeJSON);

        Request.Builder request = new Request.Builder();
        request.url(WebRequests.ApiEndpoint + "/device/register");
        request.post(requestBody);

        final Request postRequest = request.build(); // Finished request payload

        try (Response response = WebRequests.webClient.newCall(postRequest).execute())
        {
            if (response.isSuccessful())
            {
                // Return from call:
                String postContent = response.body().string();

                JSONObject rootJson = new JSONObject(postContent);
                // getJSONObject throws if "data" is missing or not an object. The catch below then
                // logs it as a failure to contact the server.
                JSONObject dataJson = rootJson.getJSONObject("data");
                if(dataJson.has("error"))
                {
                    JSONObject errorJson = dataJson.getJSONObject("error");
                    Log.e(IVUtility.LogTag, "Register failed! Code: " + errorJson.getInt("code") + ". Message: " + errorJson.getString("message"));
                }
                else if (dataJson.has("device"))
                {
                    // Cache the device ID returned by the server:
                    JSONObject deviceJson = dataJson.getJSONObject("device");

                    // The ID is stored first and then read back, so IVAnalytics gets the value as
                    // IVUtility keeps it.
                    IVUtility.setDeviceId(deviceJson.getString("id"));
                    IVAnalytics.deviceId = IVUtility.getDeviceId();

                    // Session data is only loaded when the response carries a device object. An
                    // error or an empty data object leaves the session unloaded.
                    IVUtility.LoadSessionData(dataJson, defaultSettings);
                }
                else
                {
                    Log.e(IVUtility.LogTag, "Init ERROR. No device data found!");
                }
            }
            else
            {
                Log.e(IVUtility.LogTag, "Init failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
            }
        }
        catch (Exception e)
        {
            Log.e(IVUtility.LogTag, "Init failed! Something went wrong contacting the server. " + IVUtility.PrintException(e));
        }

        // This is reached on every path, including HTTP errors, server errors and exceptions.
        // Creation is therefore marked finished whether or not a device ID was stored.
        ZenraVex.creationStatus = ZenraVex.CreationStatus.Created;
    }

    //</editor-fold>

    //<editor-fold desc="Session">

    /**
     * Internal method for starting a session. On success, loads the session data returned by the server.
     */
    public static void StartSession(IVDefaults defaults, String developerId, String projectId, String deviceId, int storageAvailable, String appVersion)
    {
        Log.i(IVUtility.LogTag, "Beginning to Start Session...");

        // Session start data:
        String dataToSend = "{";
        dataToSend += AddJsonEntry("developer", developerId, true);
        dataToSend += AddJsonEntry("project", projectId, true);
        dataToSend += AddJsonEntry("device", deviceId, true);
        dataToSend += AddJsonEntry("osVersion", Build.VERSION.RELEASE, true); // e.g. 8.1.2
        dataToSend += AddJsonEntry("apiLevel", Build.VERSION.SDK_INT, true); // e.g. 26
        dataToSend += AddJsonEntry("appVersion", appVersion, true);
        dataToSend += AddJsonEntry("sdkVersion", "1.0.0", true);
        dataToSend += AddJsonEntry("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true); // Timezone offset, e.g. 3600000
        dataToSend += AddJsonEntry("storageFreeMB", storageAvailable, false);
        dataToSend += "}";

        RequestBody requestBody = RequestBody.create(dataToSend, WebRequests.ContentTypeJSON);

        Request.Builder request = new Request.Builder();
        request.url(WebRequests.ApiEndpoint + "/device/session/start");
        request.post(requestBody);

        final Request postRequest = request.build(); // Finished request payload

        try (Response response = WebRequests.webClient.newCall(postRequest).execute())
        {
            if (response.isSuccessful())
            {
                // Return from call:
                String postContent = response.body().string();
                Log.i(IVUtility.LogTag, "StartSession success. ReturnJSON =\n" + postContent);
                JSONObject rootJson = new JSONObject(postContent);
                JSONObject dataJson = rootJson.getJSONObject("data");
                if(dataJson.has("error"))
                {
                    Log.i(IVUtility.LogTag, "Error");
                    JSONObject errorJson = dataJson.getJSONObject("error");
                    Log.e(IVUtility.LogTag, "StartSession failed! Code: " + errorJson.getInt("code") + ". Message: " + errorJson.getString("message"));
                }
                else
                {
                    Log.i(IVUtility.LogTag, "StartSession success. Loading session data.");
                    // Unlike registration, any data object without an "error" key is loaded here,
                    // with no check for a particular child.
                    IVUtility.LoadSessionData(dataJson, defaults);
                }
            }
            else
            {
                Log.i(IVUtility.LogTag, "StartSession failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
            }
        }
        catch (Exception e)
        {
            Log.i(IVUtility.LogTag, "StartSession failed! Something went wrong contacting the server. " + IVUtility.PrintException(e));
        }

        ZenraVex.creationStatus = ZenraVex.CreationStatus.Created;
    }

    public static void LogEvent(String developerId, String projectId, String deviceId, String sessionId, String eventName, IVAnalyticsParameter[] parameters)
    {
        Log.i(IVUtility.LogTag, "Sending event " + eventName + "...");

        try
        {
            // Event data, the parameters as name -> value:
            JSONObject parametersJson = new JSONObject();
            // A null parameters array throws here, inside the try, and is only logged. Repeated
            // names overwrite each other in the JSONObject, so the last value wins.
            for (IVAnalyticsParameter parameter : parameters)
                parametersJson.put(parameter.name.name(), parameter.value);

            String dataToSend = "{";
            dataToSend += AddJsonEntry("developer", developerId, true);
            dataToSend += AddJsonEntry("project", projectId, true);
            dataToSend += AddJsonEntry("device", deviceId, true);
            dataToSend += AddJsonEntry("session", sessionId, true);
            dataToSend += AddJsonEntry("event", eventName, true);
            // The "event" entry above keeps its trailing comma because parameters always follows
            // it as the last member, so no comma comes after it.
            dataToSend += "\"parameters\":" + parametersJson;
            dataToSend += "}";

            Request postRequest = new Request.Builder().url(WebRequests.ApiEndpoint + "/device/session/event")
                .post(RequestBody.create(dataToSend, WebRequests.ContentTypeJSON)).build();

            try (Response response = WebRequests.webClient.newCall(postRequest).execute())
            {
                // The HTTP status is not checked. A non-JSON error body makes the parse throw, and
                // the catch below handles it.
                JSONObject dataJson = new JSONObject(response.body().string()).getJSONObject("data");
                if (dataJson.has("error"))
                {
                    JSONObject errorJson = dataJson.getJSONObject("error");
                    Log.e(IVUtility.LogTag, "LogEvent failed! Code: " + errorJson.getInt("code") + ". Message: " + errorJson.getString("message"));
                }
                else
                {
                    Log.i(IVUtility.LogTag, "LogEvent success.");
                }
            }
        }
        catch (Exception e)
        {
            Log.e(IVUtility.LogTag, "LogEvent failed! Something went wrong contacting the server. " + IVUtility.PrintException(e));
        }
    }

    //</editor-fold>

    //<editor-fold desc="Recording">

    public static void RecordingFailed(String developerId, String projectId, String deviceId, String sessionId, String reason)
    {
        Log.i(IVUtility.LogTag, "Setting Recording Failed...");

        // Data:
        String dataToSend = "{";
        dataToSend += AddJsonEntry("developer", developerId, true);
        dataToSend += AddJsonEntry("project", projectId, true);
        dataToSend += AddJsonEntry("device", deviceId, true);
        dataToSend += AddJsonEntry("session", sessionId, true);
        dataToSend += AddJsonEntry("reason", reason, false);
        dataToSend += "}";

        RequestBody requestBody = RequestBody.create(dataToSend, WebRequests.ContentTypeJSON);

        Request.Builder request = new Request.Builder();
        // This shares the failure endpoint with SessionFailed. The two differ only in where the
        // identifiers come from.
        request.url(WebRequests.ApiEndpoint + "/device/session/failed");
        request.post(requestBody);

        final Request postRequest = request.build(); // Finished request payload

        try (Response response = WebRequests.webClient.newCall(postRequest).execute())
        {
            if (response.isSuccessful())
            {
                // Return from call:
                String postContent = response.body().string();

                JSONObject rootJson = new JSONObject(postContent);
                JSONObject dataJson = rootJson.getJSONObject("data");
                if(dataJson.has("error"))
                {
                    JSONObject errorJson = dataJson.getJSONObject("error");
                    Log.e(IVUtility.LogTag, "RecordingMarkFailed failed! Code: " + errorJson.getInt("code") + ". Message: " + errorJson.getString("message"));
                    // This return skips only the success log. Both paths end the method without
                    // any further action.
                    return;
                }

                Log.e(IVUtility.LogTag, "RecordingMarkFailed success. Loading session data.");
            }
            else
            {
                Log.i(IVUtility.LogTag, "RecordingMarkFailed failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
            }
        }
        catch (Exception e)
        {
            Log.i(IVUtility.LogTag, "RecordingMarkFailed failed! Something went wrong contacting the server. " + IVUtility.PrintException(e));
        }
    }

    public static void ConfirmCompletePendingUpload(UploadWorker.UploadInfo uploadInfo)
    {
        Log.i(IVUtility.LogTag, "Confirming recording complete, pending upload...");

        // Data:
        String dataToSend = "{";
        dataToSend += AddJsonEntry("developer", uploadInfo.developerKey, true);
        dataToSend += AddJsonEntry("project", uploadInfo.projectKey, true);
        dataToSend += AddJsonEntry("device", uploadInfo.deviceId, true);
        dataToSend += AddJsonEntry("session", uploadInfo.sessionId, false);
        dataToSend += "}";

        RequestBody requestBody = RequestBody.create(dataToSend, WebRequests.ContentTypeJSON);

        Request.Builder request = new Request.Builder();
        request.url(WebRequests.ApiEndpoint + "/device/session/pendingFiles");
        request.post(requestBody);

        final Request postRequest = request.build(); // Finished request payload

        try (Response response = WebRequests.webClient.newCall(postRequest).execute())
        {
            // Only the HTTP status decides success here. The response body is never read.
            if (response.isSuccessful())
            {
                Log.i(IVUtility.LogTag, "Confirmed complete, pending upload.");
            }
            else
            {
                Log.e(IVUtility.LogTag, "ConfirmedComplete request failed! Response = " + response);
            }
        }
        catch (Exception e)
        {
            Log.e(IVUtility.LogTag, "ConfirmedComplete request failed! " + IVUtility.PrintException(e));
        }
    }

    public static void UploadSubtitles(String filePath)
    {
        Log.i(IVUtility.LogTag, "Uploading subtitles...");

        // Nothing is sent for a missing path or file. Unlike recordings, no session failure is
        // reported.
        if (filePath == null || filePath.isEmpty())
        {
            Log.e(IVUtility.LogTag, "Cannot upload subtitles, filePath is empty!");
            return;
        }

        File subtitlesData = new File(filePath);
        if (!subtitlesData.exists() || !subtitlesData.isFile())
        {
            Log.e(IVUtility.LogTag, "Cannot upload subtitles, file does not exist!");
            return;
        }

        Log.i(IVUtility.LogTag, "Beginning upload of subtitles file: " + filePath);

        MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("video", subtitlesData.getName(),
                RequestBody.create(subtitlesData, ContentTypePlainText)).build();

        Request postRequest = new Request.Builder().url(UploadEndpoint).addHeader("X-API-KEY", "YOUR_API_KEY").post(multipartBody).build();

        // Finished request payload
        try (Response response = WebRequests.webClient.newCall(postRequest).execute())
        {
            if (response.isSuccessful())
            {
                Log.i(IVUtility.LogTag, "Uploaded subtitles!");
            }
            else
            {
                Log.e(IVUtility.LogTag, "UploadSubtitles request failed! Response = " + response);
                // The early returns on failure leave the file in place, so a later attempt can
                // upload it again.
                return; // Not uploaded: the file is kept
            }
        }
        catch (Exception e)
        {
            Log.e(IVUtility.LogTag, "UploadSubtitles request failed! " + IVUtility.PrintException(e));
            return; // Not uploaded: the file is kept
        }

        // Delete old uploaded subtitles, not needed anymore:
        try
        {
            // The file is checked again before deleting because it may have been removed while the
            // upload ran. A false result from delete() is only logged.
            File cachedSubtitles = new File(filePath);
            if (cachedSubtitles.exists() && cachedSubtitles.isFile())
            {
                Log.i(IVUtility.LogTag, "Uploaded subtitles file deleted = " + cachedSubtitles.delete());
            }
            else
            {
                Log.i(IVUtility.LogTag, "Could not delete cached subtitles file! File does not exist or is not a file!");
            }
        }
        catch (Exception e)
        {
            Log.e(IVUtility.LogTag, "Could not delete cached subtitles file! " + IVUtility.PrintException(e));
        }
    }

    public static void UploadRecording(String filePath, UploadWorker.UploadInfo uploadInfo)
    {
        Log.i(IVUtility.LogTag, "Beginning to Upload Recording...");

        // Check file path and file exists:
        if (filePath == null || filePath.isEmpty())
        {
            Log.e(IVUtility.LogTag, "Cannot upload video, filePath is empty!");
            // Every failure path in this method reports the session as failed before returning, so
            // the server is told about each lost recording.
            SessionFailed(uploadInfo, "UploadRecording - FilePath is empty!");
            return;
        }

        File videoData = new File(filePath);
        if (!videoData.exists() || !videoData.isFile())
        {
            Log.i(IVUtility.LogTag, "Cannot upload video, file does not exist!");
            SessionFailed(uploadInfo, "UploadRecording - File does not exist!");
            return;
        }

        Log.i(IVUtility.LogTag, "Beginning upload of video file. Info:\n" +
            "Path = " + filePath + "\n" +
            "Size = " + videoData.length() / 1024 + "kb");

        MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("video", videoData.getName(),
                RequestBody.create(videoData, ContentTypeVideo)).build();

        Request postRequest = new Request.Builder().url(UploadEndpoint).addHeader("X-API-KEY", "YOUR_API_KEY").post(multipartBody).build();

        try (Response response = WebRequests.webClient.newCall(postRequest).execute())
        {
            if (response.isSuccessful())
            {
                Log.i(IVUtility.LogTag, "Uploaded video!");
                // The server is told the upload finished before the local file is deleted. A
                // failure in UploadComplete is only logged and does not stop the deletion.
                UploadComplete(uploadInfo);

                // The callback only fires when an instance exists, so uploads still complete when
                // no instance is alive. It runs on the thread that called this method.
                if(ZenraVex.hasInstance())
                    ZenraVex.getInstance().recorderInstance.callbacks.OnRecordingUploaded();
            }
            else
            {
                Log.e(IVUtility.LogTag, "UploadVideo request failed! Response = " + response);
                SessionFailed(uploadInfo, "UploadRecording - Request failed! Code: " + response.code());
                return; // Not uploaded: the file is kept
            }
        }
        catch (Exception e)
        {
            Log.e(IVUtility.LogTag, "UploadVideo request failed! " + IVUtility.PrintException(e));
            SessionFailed(uploadInfo, "UploadRecording - Request failed! Message: " + e.getMessage());
            return; // Not uploaded: the file is kept
        }

        // Delete old uploaded video, not needed anymore:
        try
        {
            File cachedVideo = new File(filePath);
            if (cachedVideo.exists() && cachedVideo.isFile())
            {
                Log.i(IVUtility.LogTag, "Uploaded video file deleted = " + cachedVideo.delete());
            }
            else
            {
                Log.i(IVUtility.LogTag, "Could not delete cached video file! File does not exist or is not a file!");
            }
        }
        catch (Exception e)
        {
            Log.e(IVUtility.LogTag, "Could not delete cached video file! " + IVUtility.PrintException(e));
        }
    }

    /**
     * Sent only after the upload endpoint accepted the file. "final" carries the worker's flag for
     * the last upload of a session.
     */
    private static void UploadComplete(UploadWorker.UploadInfo uploadInfo)
    {
        Log.i(IVUtility.LogTag, "Setting Upload Complete...");

        // Data:
        String dataToSend = "{";
        dataToSend += AddJsonEntry("developer", uploadInfo.developerKey, true);
        dataToSend += AddJsonEntry("project", uploadInfo.projectKey, true);
        dataToSend += AddJsonEntry("device", uploadInfo.deviceId, true);
        dataToSend += AddJsonEntry("session", uploadInfo.sessionId, true);
        dataToSend += AddJsonEntry("final", uploadInfo.finalUpload, false);
        dataToSend += "}";

        RequestBody requestBody = RequestBody.create(dataToSend, WebRequests.ContentTypeJSON);

        Request.Builder request = new Request.Builder();
        request.url(WebRequests.ApiEndpoint + "/device/session/complete");
        request.post(requestBody);

        final Request postRequest = request.build(); // Finished request payload

        try (Response response = WebRequests.webClient.newCall(postRequest).execute())
        {
            if (response.isSuccessful())
            {
                Log.i(IVUtility.LogTag, "UploadComplete success!");
            }
            else
            {
                Log.e(IVUtility.LogTag, "UploadComplete request failed! Response = " + response);
            }
        }
        catch (Exception e)
        {
            Log.e(IVUtility.LogTag, "UploadComplete request failed! " + IVUtility.PrintException(e));
        }
    }

    /**
     * This catches all exceptions and never throws, so upload error paths can call it and then
     * return without extra handling.
     */
    public static void SessionFailed(UploadWorker.UploadInfo uploadInfo, String reason)
    {
        Log.i(IVUtility.LogTag, "Setting Session Failed...");

        // Data:
        String dataToSend = "{";
        dataToSend += AddJsonEntry("developer", uploadInfo.developerKey, true);
        dataToSend += AddJsonEntry("project", uploadInfo.projectKey, true);
        dataToSend += AddJsonEntry("device", uploadInfo.deviceId, true);
        dataToSend += AddJsonEntry("session", uploadInfo.sessionId, true);
        dataToSend += AddJsonEntry("reason", reason, false);
        dataToSend += "}";

        RequestBody requestBody = RequestBody.create(dataToSend, WebRequests.ContentTypeJSON);

        Request.Builder request = new Request.Builder();
        request.url(WebRequests.ApiEndpoint + "/device/session/failed");
        request.post(requestBody);

        final Request postRequest = request.build(); // Finished request payload

        try (Response response = WebRequests.webClient.newCall(postRequest).execute())
        {
            if (response.isSuccessful())
            {
                Log.i(IVUtility.LogTag, "UploadComplete success!");
            }
            else
            {
                Log.e(IVUtility.LogTag, "UploadComplete request failed! Response = " + response);
            }
        }
        catch (Exception e)
        {
            Log.e(IVUtility.LogTag, "UploadComplete request failed! " + IVUtility.PrintException(e));
        }
    }

    //</editor-fold>

    //<editor-fold desc="Utilities">

    private static String AddJsonEntry(String key, String value, boolean useTrailingComma)
    {
        // Escape the value so quotes or backslashes in it cannot break the JSON payload
        String escapedValue = JSONObject.quote(String.valueOf(value));
        // quote() wraps the text in double quotes, and only the escaped body is kept because the
        // format string adds its own quotes. For example, a"b becomes "a\"b" and then a\"b. A null
        // value goes through String.valueOf first, so it is sent as the string "null", not as JSON
        // null.
        escapedValue = escapedValue.substring(1, escapedValue.length() - 1);
        // Every payload is built by chaining these calls. All entries but the last must pass true
        // and the last must pass false. Otherwise the object gets a missing or dangling comma and
        // the server receives invalid JSON.
        return String.format(Locale.UK, "\"%s\":\"%s\"%s", key, escapedValue, useTrailingComma ? "," : "");
    }

    private static String AddJsonEntry(String key, int value, boolean useTrailingComma)
    {
        // The int is written inside quotes, so numbers reach the server as JSON strings: ram 4096
        // becomes "ramMB":"4096". The boolean overload below is the only one that writes a bare
        // JSON value. Locale.UK has no effect on %s, which uses the plain toString digits.
        return String.format(Locale.UK, "\"%s\":\"%s\"%s", key, value, useTrailingComma ? "," : "");
    }

    private static String AddJsonEntry(String key, boolean value, boolean useTrailingComma)
    {
        // Booleans are written unquoted, so "final" is a real JSON true/false, unlike the int
        // fields.
        return String.format(Locale.UK, "\"%s\":%s%s", key, value ? "true" : "false", useTrailingComma ? "," : "");
    }

    //</editor-fold>
}
