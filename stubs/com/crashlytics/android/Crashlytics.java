/*
 * Plain stand-in for the crash-report service's client: no reports leave the device; uncaught
 * exceptions still reach the app's ExceptionHandler and logcat.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        Log.i("Crashlytics", "crash reports are not sent: " + context.getPackageName());
    }
}
