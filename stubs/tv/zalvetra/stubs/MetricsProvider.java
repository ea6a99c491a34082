/*
 * Stand-in for the console's metrics provider (MetricsUtil.AUTHORITY): it keeps each event's name
 * and data, and answers the call "time_since_last_input" with the seconds since the last input it
 * was told of. The host registers it under that authority and reports input to it.
 */
package tv.zalvetra.stubs;

import android.os.Bundle;
import android.os.SystemClock;

public class MetricsProvider extends TableProvider {
    private static final String TIME_SINCE_LAST_INPUT = "time_since_last_input";
    private long lastInputMillis = -1;

    public MetricsProvider() {
        super("event", "name", "data");
    }

    public void reportInput() {
        lastInputMillis = SystemClock.elapsedRealtime();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!TIME_SINCE_LAST_INPUT.equals(method) || lastInputMillis < 0) {
            return null;
        }
        Bundle answer = new Bundle();
        answer.putInt(TIME_SINCE_LAST_INPUT, (int) ((SystemClock.elapsedRealtime() - lastInputMillis) / 1000));
        return answer;
    }
}
