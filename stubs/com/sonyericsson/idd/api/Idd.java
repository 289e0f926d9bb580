// Stand-in for com.sonyericsson.idd.api.Idd, the usage counters of a device library (outside code
// not served by any registry). There is no device service to report to: each count goes to the log.
package com.sonyericsson.idd.api;

import android.util.Log;

public final class Idd {

    private Idd() {
    }

    public static void incCounter(String packageName, String counter, int delta) {
        Log.d("Idd", packageName + " " + counter + " +" + delta);
    }
}
