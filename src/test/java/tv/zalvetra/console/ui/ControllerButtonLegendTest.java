/*
 * Checks the controller button legend view. It is invisible with no buttons and visible once any
 * button is chosen. It fades in to full opacity and takes its height from the background
 * drawable's padding plus a 32-pixel glyph. Touches on a drawn button become key down and up
 * events sent to the activity. A recording activity captures every key the legend dispatches.
 * Native graphics mode gives real text measurements, which the test uses to work out where each
 * button lies.
 */
package tv.zalvetra.console.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.zalvetra.console.util.R;

@RunWith(RobolectricTestRunner.class)
public class ControllerButtonLegendTest {

    /**
     * Logs each key as "down N" or "up N" and consumes it, so the log holds exactly what the
     * legend sent.
     */
    public static class KeyRecordingActivity extends Activity {
        final List<String> keys = new ArrayList<String>();

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
            return true;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsChosenButtonsFadesAndSendsTouchedKeys() {
        KeyRecordingActivity activity = Robolectric.setupActivity(KeyRecordingActivity.class);
        ControllerButtonLegend legend = new ControllerButtonLegend(activity);
        activity.setContentView(legend, new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With no buttons chosen, the legend starts invisible.
        assertEquals(View.INVISIBLE, legend.getVisibility());

        legend.setVisibleButtons(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y);
        legend.setButtonText(KeyEvent.KEYCODE_BUTTON_A, R.string.connect_allcaps);
        legend.setButtonText(KeyEvent.KEYCODE_BUTTON_Y, R.string.network_settings_allcaps);
        assertEquals(View.VISIBLE, legend.getVisibility());
        assertTrue(legend.isButtonVisible(KeyEvent.KEYCODE_BUTTON_Y));
        assertFalse(legend.isButtonVisible(KeyEvent.KEYCODE_BUTTON_X));

        legend.fadeIn();
        // One second of main-looper time lets the fade-in animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1f, legend.getAlpha(), 0f);
        android.graphics.Rect padding = new android.graphics.Rect();
        legend.getResources().getDrawable(R.drawable.button_legend).getPadding(padding);
        // Height is top padding + 32 for the glyph + bottom padding.
        assertEquals(padding.top + 32 + padding.bottom, legend.getHeight());

        // The buttons are drawn centred, each glyph 32 wide followed by its label.
        float aWidth = 32 + textWidth(legend, "CONNECT") + 16;
        // The legend's width is the padding plus both buttons. Each button is a 32-pixel glyph and
        // its label, and A also has a 16-pixel gap after it.
        float legendWidth = padding.left + aWidth + 32 + textWidth(legend, "NETWORK SETTINGS") + padding.right;
        // The content is centred in the 400-wide layout, so the first button starts at 200 minus
        // half the legend width, plus the left padding.
        float left = 200 - legendWidth / 2 + padding.left;
        // The first touch lands inside A and the second inside Y. The third is 20 pixels left of
        // the first button, so it sends nothing. The log therefore holds only the Android key
        // codes 96 (A) and 100 (Y).
        touch(legend, left + 10);
        touch(legend, left + aWidth + 10);
        touch(legend, left - 20);
        assertEquals("[down 96, up 96, down 100, up 100]", activity.keys.toString());

        // Removing one of two buttons keeps the legend visible; removing the last hides it; adding
        // one shows it again.
        legend.removeVisibleButtons(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(View.VISIBLE, legend.getVisibility());
        legend.removeVisibleButtons(KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals(View.INVISIBLE, legend.getVisibility());
        legend.addVisibleButton(KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(View.VISIBLE, legend.getVisibility());
        // A button shown before its label is set draws without one.
        legend.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 100, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    private static float textWidth(ControllerButtonLegend legend, String text) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTypeface(tv.zalvetra.console.widgets.util.Typefaces.getInstance().getFont(legend.getContext(), "Effra-Bold"));
        paint.setTextSize(legend.getResources().getDimensionPixelSize(R.dimen.button_small_text_size));
        // The cast truncates the measured width to whole pixels.
        return (int) paint.measureText(text);
    }

    private static void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 10 pixels from the top, form one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
    }
}
