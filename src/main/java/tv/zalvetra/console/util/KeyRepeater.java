/*
 * Static state shared by all dialogs holds at most one pending repeat on the main looper. Start
 * schedules the first repeat after the key-repeat timeout, each run reposts itself after the
 * repeat delay, and stop removes it.
 */
package tv.zalvetra.console.util;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

/**
 * Repeats a held key's down event to a dialog until the key is released.
 */
public class KeyRepeater {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable repeat;
    private static int repeatingKeyCode = KeyEvent.KEYCODE_UNKNOWN;

    public static void startKeyRepeatIfNecessary(final Dialog dialog, final KeyEvent event) {
        // Another down of the key already repeating is ignored, so the timer does not restart.
        if (repeat != null && repeatingKeyCode == event.getKeyCode()) {
            return;
        }
        stopKeyRepeat();
        repeatingKeyCode = event.getKeyCode();
        repeat = new Runnable() {
            int repeatCount = event.getRepeatCount();

            @Override
            public void run() {
                // The count goes up before use, so from an original count of 0 the first synthetic
                // event carries 1.
                KeyEvent repeated = KeyEvent.changeTimeRepeat(event, SystemClock.uptimeMillis(), ++repeatCount);
                dialog.onKeyDown(repeated.getKeyCode(), repeated);
                // A run that fires after stop, or after a newer start replaced it, does not
                // reschedule itself.
                if (repeat == this) {
                    handler.postDelayed(this, ViewConfiguration.getKeyRepeatDelay());
                }
            }
        };
        handler.postDelayed(repeat, ViewConfiguration.getKeyRepeatTimeout());
    }

    public static void stopKeyRepeat() {
        if (repeat != null) {
            handler.removeCallbacks(repeat);
            repeat = null;
        }
        repeatingKeyCode = KeyEvent.KEYCODE_UNKNOWN;
    }
}
