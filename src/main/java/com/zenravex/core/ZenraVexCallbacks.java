/*
 * Hooks a host app implements to hear of recording initialisation, start, finish, failure and
 * upload, and of touch events.
 */
package com.zenravex.core;

import android.app.Activity;
import android.view.MotionEvent;

public interface ZenraVexCallbacks {

    void OnRecordingInitialised();

    void OnRecordingStarted();

    void OnRecordingFinished();

    void OnRecordingFailed(String errorMessage);

    void OnRecordingUploaded();

    void OnTouchEvent(final Activity activity, MotionEvent event);

}
