package com.zenravex.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers. SetUp must run before IsInternetAvailable or the preference methods, because
 * they read mainActivity.
 */
final class IVUtility {

    static final String LogTag = "ZenraVex.Core";

    static final int StopRecordingModeChunkComplete = -1;
    static final int StopRecordingModeAtMaxLength = 0;
    static final int StopRecordingModeOnSurfaceDestroyed = 1;
    static final int StopRecordingModeOnFocusLost = 2;

    private static Activity mainActivity;
    private static SharedPreferences sharedPrefs;

    /**
     * Initialise this class with the main activity to use in generic functions.
     * @param mainActivity
     */
    public static void SetUp(Activity mainActivity) {
        IVUtility.mainActivity = mainActivity;
    }

    /**
     * Check if internet is available, which is needed for many actions within this library.
     * @return Returns true if internet is available (Wifi or Cellular), false otherwise.
     */
    public static boolean IsInternetAvailable() {
        // Only Wi-Fi and cellular count. Any other transport, or null capabilities when there is
        // no active network, reads as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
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
     * The unique ID assigned to this device. Use to identify players/devices for the server uploading of recordings.
     * @return string unique ID of device. If left empty, the device ID needs to be registered in the "RegisterDevice" function.
     */
    public static String getDeviceId() {
        // An empty result means no ID is stored. ZenraVex.ICreate uses that to choose between
        // registering the device and starting a session.
        return PrefsGetString("AVClearViewDeviceId", "");
    }

    /**
     * Registers a new unique device ID. This should be done if the device does not have an ID yet (getDeviceId is empty)
     * @param newDeviceId A unique new deviceId, which could be anything, preferably something unique to whatever device the app is registered to.
     */
    public static void setDeviceId(String newDeviceId) {
        PrefsSetString("AVClearViewDeviceId", newDeviceId);
    }

    public static String PrefsGetString(String keyId, String defaultValue) {
        // Fetched once from the activity given to SetUp and then cached. getPreferences is scoped
        // to that activity's class, so a later SetUp with another activity still uses the first
        // file.
        if (sharedPrefs == null)
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        return sharedPrefs.getString(keyId, defaultValue);
    }

    public static void PrefsSetString(String keyId, String value) {
        if (sharedPrefs == null)
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(keyId, value);
        // apply writes in the background. The new value is visible to PrefsGetString at once.
        editor.apply();
    }

    /**
     * Reads a session response. It appends startingEvents to the analytics start names, then, only
     * if "session" is present, sets the session ID, overrides defaults from "request", and
     * prepares and starts recording.
     */
    public static void LoadSessionData(JSONObject jsonObject, IVDefaults defaults) {

        //Load up the session start names
        if (jsonObject.has("startingEvents")) {
            try {
                JSONArray eventArray = jsonObject.getJSONArray("startingEvents");

                // Names are appended. Entries from earlier calls are kept.
                for(int i =0; i< eventArray.length(); i++)
                    IVAnalytics.sessionStartNames.add(eventArray.getString(i));
            } catch (Exception e) {
                Log.i(IVUtility.LogTag, "LoadSessionData: Could not find the \"startingEvents\" array!");
            }
        }

        //Find information on the session
        if (jsonObject.has("session")) {
            Log.i(IVUtility.LogTag, "StartSession success! Start recording the session");
            try {
                //Retrieve the session info
                JSONObject sessionInfo = jsonObject.getJSONObject("session");
                ZenraVex.getInstance().sessionId = sessionInfo.getString("id");
                IVAnalytics.sessionKey = ZenraVex.getInstance().sessionId;
                
                // Once "request" exists, all four keys are required. A missing one throws
                // JSONException after the earlier fields have already been changed, and recording
                // is not started.
                if (jsonObject.has("request"))
                {
                    JSONObject request = jsonObject.getJSONObject("request");
                    defaults.bitRate = request.getInt("bitrate");
                    defaults.frameRate = request.getInt("framerate");
                    defaults.maxRecordingLength = request.getInt("seconds");
                    defaults.chunkTime = request.getInt("chunkTime");
                }

                Log.i(IVUtility.LogTag, "RecorderInstance is null = " + (ZenraVex.getInstance().recorderInstance == null));
                // Needs recorderInstance from ZenraVex.ICreate. A NullPointerException here is not
                // caught by the JSONException handler below.
                ZenraVex.getInstance().recorderInstance.PrepareRecording(getDeviceId(), ZenraVex.getInstance().sessionId, defaults, defaults.chunkTime);
                ZenraVex.getInstance().recorderInstance.TryStartRecording();
            } catch (JSONException e) {
                Log.i(IVUtility.LogTag, "StartSession failed. Could not find session info.");
            }
        }
        // Didn't get a session. Don't record.
        else
        {
            Log.i(LogTag, "StartSession success! Do NOT record session.");
        }
    }

    public static String PrintException(Exception e) {
        // A null message is printed as "null".
        return "Message = " + e.getMessage() + "\n" + GetStackTrace(e.getStackTrace());
    }
    /**
     * Joins frames with ",\n". An empty array gives an empty string.
     */
    public static String GetStackTrace(StackTraceElement[] stackTraceElements) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (StackTraceElement stackTrace : stackTraceElements)
        {
            if (!isFirst)
                sb.append(",\n");
            sb.append(stackTrace.toString());
            isFirst = false;
        }
        return sb.toString();
    }


}
