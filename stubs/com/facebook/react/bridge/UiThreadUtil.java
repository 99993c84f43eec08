// Stand-in for React Native's bridge: the real one needs its native libraries, which cannot
// load on a JVM. Only the members that the project and its host call are here.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
    /** Posts the runnable to the main looper. */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
