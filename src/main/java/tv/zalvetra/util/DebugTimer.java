/*
 * Measures wall-clock time between start() and end() and logs it in seconds, optionally wrapping
 * the span in Android method tracing. Every call does nothing unless debug mode was reported when
 * the latest timer was built. Call start(), then end(), then log().
 */
package tv.zalvetra.util;

import android.os.Debug;
import android.util.Log;

import tv.zalvetra.console.util.OuyaConfiguration;

/**
 * A simple DebugTimer that only logs when OuyaConfiguration reports debug mode.
 */
public class DebugTimer {

    private long startTime;
    private long endTime;
    private String name;
    private boolean doTracing;

    /**
     * Static and overwritten by each constructor, so the newest timer decides for all.
     */
    private static boolean sEnabled = false;

    public DebugTimer(String name, boolean doTracing) {
        sEnabled = OuyaConfiguration.debug();
        this.name = name;
        this.doTracing = doTracing;
    }

    public DebugTimer(String name) {
        this(name, false);
    }

    public void start() {
        if (sEnabled) {
            // A repeated start() ends the running span first, closing any open trace.
            if (startTime != 0) {
                end();
            }
            startTime = System.currentTimeMillis();
            if (doTracing) {
                Debug.startMethodTracing(name);
            }
        }
    }

    public DebugTimer end() {
        if (sEnabled) {
            endTime = System.currentTimeMillis();
            if (doTracing) {
                Debug.stopMethodTracing();
            }
        }
        return this;
    }

    public float timeInSeconds() {
        // For example, 1500 ms gives 1.5.
        return (endTime - startTime) / 1000f;
    }

    public void log() {
        if (sEnabled) {
            Log.d("DebugTimer", "[" + name + "] took " + timeInSeconds());
        }
    }
}
