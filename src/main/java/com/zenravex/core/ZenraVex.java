package com.zenravex.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLES10;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;

/**
 * Entry point holding the session ID and recorder. Create wires up the utility, defaults, recorder
 * and analytics.
 */
public class ZenraVex {

    /**
     * Creation status for when calling the Creation method
     */
    public enum CreationStatus {
        NotCreated,
        InProgress,
        Created
    }
    /**
     * Current status of the library intialisation
     */
    public static CreationStatus creationStatus = CreationStatus.NotCreated;


    /**
     * The singleton instance of this class
     */
    private static ZenraVex instance;
    /**
     * Gets the singleton instance of this class
     */
    static ZenraVex getInstance() {
        if (instance == null) {
            Log.i(IVUtility.LogTag, "ZenraVex create instance.");
            instance = new ZenraVex();
        }
        return instance;
    }
    static boolean hasInstance() {
        return instance != null;
    }

    /**
     * The default settings to use for new sessions
     */
    static IVDefaults defaults;

    /**
     * The current session ID of the game running. Used for recording the game.
     */
    String sessionId;
    /**
     * The recorder instance reference to the current recorder that is being used.
     */
    IVRecorder recorderInstance;

    /**
     * The current main activity instance to use for generic checks that require the Android Context
     */
    private Activity mainActivity;

    /**
     * Starts the creation of the ZenraVex library.
     * @param mainActivity The current activity of this application.
     * @param developerKey The developer key used for the web requests and analytics.
     * @param projectKey The project key used for the web requests and analytics.
     * @param defaults the default settings to record with. These will be over-written with web settings if any are found for this session/device.
     */
    public static void Create(Activity mainActivity, SurfaceView rootSurfaceView, ZenraVexCallbacks callbacks, String developerKey, String projectKey, IVDefaults defaults) {
        Log.i(IVUtility.LogTag, "Creation started");
        // Initialise the utility
        IVUtility.SetUp(mainActivity);
        // Set up the default settings
        ZenraVex.defaults = defaults;
        // Execute the actual creation wrapper
        ZenraVex.getInstance().ICreate(mainActivity, rootSurfaceView, callbacks, developerKey, projectKey, defaults);
        // Set up the analytics
        IVAnalytics.developerKey = developerKey;
        IVAnalytics.projectKey = projectKey;
        // Read once here. An ID stored later does not reach this field through this method.
        IVAnalytics.deviceId = IVUtility.getDeviceId();
    }

    /**
     * The actual creation method wrapped by Create(...)
     * @param mainActivity The current activity of this application.
     * @param developerKey The developer key used for the web requests.
     * @param projectKey The project key used for the web requests.
     * @param defaults the default settings to record with. These will be over-written with web settings if any are found for this session/device.
     */
    private void ICreate(Activity mainActivity, SurfaceView rootSurfaceView, ZenraVexCallbacks callbacks, String developerKey, String projectKey, IVDefaults defaults) {
        Log.i(IVUtility.LogTag, "Creation in progress");
        // Initialise the main activity. We store this for future use its Java context for android stuff.
        this.mainActivity = mainActivity;
        // Do not continue with initialisation if it has already be done (or in progress)
        if (creationStatus != CreationStatus.NotCreated)
            return;

        //If no internet detected, then set status as created but do nothing.
        if(!IVUtility.IsInternetAvailable()) {
            Log.i(IVUtility.LogTag, "No internet available! Short-circuiting to CreationStatus.Created and exiting.");
            // With no network, no recorder is made and no request is sent. recorderInstance stays
            // null, and later Create calls do not try again.
            creationStatus = CreationStatus.Created;
            return;
        }

        // Set the creation status to InProgress and continue
        creationStatus = CreationStatus.InProgress;
        // Create the recorder
        recorderInstance = new IVRecorder(mainActivity, rootSurfaceView, callbacks, developerKey, projectKey, defaults);
        Log.i(IVUtility.LogTag, "Recorder Instance created.");
        Log.i(IVUtility.LogTag, "Initialisation complete. Collecting device stats.");

        // Current version of the game
        String appVersion = "Unknown";
        try {
            // Any failure leaves "Unknown".
            appVersion = ZenraVex.getInstance().mainActivity.getPackageManager().getPackageInfo(ZenraVex.getInstance().mainActivity.getPackageName(), 0).versionName;
        } catch (Exception e) { }

        //Get the amount of memory/ram on the device
        ActivityManager activityManager = (ActivityManager) ZenraVex.getInstance().mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // 1048576 bytes = 1 MiB, so 4294967296 bytes gives 4096.
        int totalMemoryMB = (int) (memoryInfo.totalMem / 1048576L);
        int availMemoryMB = (int) (memoryInfo.availMem / 1048576L);

        // With no stored ID, the device is registered with full stats. Otherwise a session starts
        // with the ID and available memory only.
        if (IVUtility.getDeviceId().isEmpty())
        {
            // If device ID is empty, register the device with its stats
            //Get the resolution of the screen
            DisplayMetrics displayMetrics = ZenraVex.getInstance().mainActivity.getResources().getDisplayMetrics();
            String resolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
            String deviceModel = Build.HARDWARE;

            // The first supported ABI, so deviceModel reads like the Build.HARDWARE value followed
            // by " (arm64-v8a)".
            String deviceType = " (" + Build.SUPPORTED_ABIS[0] + ")";

            deviceModel += deviceType;
            // glGetString needs a current GL context on this thread and can return null without
            // one.
            String GPU = GLES10.glGetString(GLES10.GL_VENDOR);

            String country = "";
            String simOperator = "";
            // Without telephony, country and simOperator stay empty. A failed read is logged and
            // also leaves the value empty.
            if (mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            {
                TelephonyManager telephonyManager = (TelephonyManager)mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    country = telephonyManager.getNetworkCountryIso();
                } catch (Exception e) { Log.i(IVUtility.LogTag, "Can't get Country ISO." + IVUtility.PrintException(e)); }
                try {
                    simOperator = telephonyManager.getSimOperatorName();
                } catch (Exception e) { Log.i(IVUtility.LogTag, "Can't get Sim Operator Name." + IVUtility.PrintException(e)); }
            }

            //Collect data on the session
            WebRequests.RegisterDevice(defaults,  developerKey, projectKey, country, totalMemoryMB, availMemoryMB, resolution, deviceModel, GPU, simOperator, appVersion);
        }
        else
        {
            //Collect data on the session
            WebRequests.StartSession(defaults, developerKey, projectKey, IVUtility.getDeviceId(), availMemoryMB, appVersion);
        }
    }

    // ************************************
    // ********** Static Methods **********
    // ************************************

    /**
     * Simple log event with no associated parameter.
     * @param eventName The name of the event to log. This will be used as a Key later in any statistics boards.
     */
    public static void LogEvent(String eventName) {
        // Passes an empty array, not null.
        IVAnalytics.LogEvent(eventName, new IVAnalyticsParameter[] {});
    }

    /**
     * Log event with an associated string value.
     * @param eventName The name of the event to log. This will be used as a Key later in any statistics boards.
     * @param value The string value associated with this event.
     */
    public static void LogEvent(String eventName, String value) {
        // The single-value overloads tag their value as IVParameterName.Value.
        ZenraVex.LogEvent(eventName, IVParameterName.Value, value);
    }

    /**
     * Log event with an associated int value.
     * @param eventName The name of the event to log. This will be used as a Key later in any statistics boards.
     * @param value The int value associated with this event.
     */
    public static void LogEvent(String eventName, int value) { ZenraVex.LogEvent(eventName, IVParameterName.Value, value); }

    /**
     * Log event with an associated float value.
     * @param eventName The name of the event to log. This will be used as a Key later in any statistics boards.
     * @param value The float value associated with this event.
     */
    public static void LogEvent(String eventName, float value) { ZenraVex.LogEvent(eventName, IVParameterName.Value, value); }

    /**
     * Log event with an associated string value.
     * @param eventName The name of the event to log. This will be used as a Key later in any statistics boards.
     * @param value The string value associated with this event.
     */
    public static void LogEvent(String eventName, IVParameterName parameterName, String value) {
        IVAnalytics.LogEvent(eventName, new IVAnalyticsParameter[] {
                new IVAnalyticsParameter(parameterName, value)
        });
    }

    /**
     * Log event with an associated int value.
     * @param eventName The name of the event to log. This will be used as a Key later in any statistics boards.
     * @param value The int value associated with this event.
     */
    public static void LogEvent(String eventName, IVParameterName parameterName, int value) {
        IVAnalytics.LogEvent(eventName, new IVAnalyticsParameter[] {
                new IVAnalyticsParameter(parameterName, value)
        });
    }

    /**
     * Log event with an associated float value.
     * @param eventName The name of the event to log. This will be used as a Key later in any statistics boards.
     * @param value The float value associated with this event.
     */
    public static void LogEvent(String eventName, IVParameterName parameterName, float value) {
        IVAnalytics.LogEvent(eventName, new IVAnalyticsParameter[] {
                new IVAnalyticsParameter(parameterName, value)
        });
    }

    /**
     * Log event with an associated value.
     * @param eventName The name of the event to log. This will be used as a Key later in any statistics boards.
     * @param parameters The list of parameters to attach to this event.
     */
    public static void LogEvent(String eventName, IVAnalyticsParameter[] parameters) {
        IVAnalytics.LogEvent(eventName, parameters);
    }

}
