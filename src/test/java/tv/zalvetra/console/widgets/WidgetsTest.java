/*
 * Checks the custom text, check box, radio and button widgets: each takes its typeface and hollow
 * style from XML attributes, and the shared wifi password layout inflates into them. The button
 * test checks that a press and release over the button clicks exactly once and releases the
 * pressed state, while a release after moving off the button does not click. The text view test
 * covers turning img tags into image spans and a selection listener.
 */
package tv.zalvetra.console.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioButton;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.zalvetra.Host;
import tv.zalvetra.console.util.R;
import tv.zalvetra.console.widgets.util.Typefaces;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * The activity is created through its lifecycle so the widgets have a real context for fonts,
     * drawables and layout.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AttributeSet attributes(boolean hollow) {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.typeface, "Effra-Bold")
                .addAttribute(R.attr.hollow, String.valueOf(hollow))
                .build();
    }

    @Test
    public void widgetsApplyTypefaceAndHollowFromTheirAttributes() {
        Object bold = Typefaces.getInstance().getFont(activity, "Effra-Bold");
        OuyaTextView text = new OuyaTextView(activity, attributes(true));
        // assertSame requires the widget to hold the very object Typefaces hands out for the name,
        // not a font loaded separately.
        assertSame(bold, text.getTypeface());
        assertEquals(Paint.Style.STROKE, text.getPaint().getStyle());
        // A hollow widget draws its text outline with a stroke 2 px wide.
        assertEquals(2f, text.getPaint().getStrokeWidth(), 0f);

        OuyaCheckBox check = new OuyaCheckBox(activity, attributes(false));
        assertSame(bold, check.getTypeface());
        assertEquals(Paint.Style.FILL, check.getPaint().getStyle());
        OuyaRadioButton radio = new OuyaRadioButton(activity, attributes(false));
        assertSame(bold, radio.getTypeface());
        // The radio button is compared with a plain RadioButton by the resource its button
        // drawable came from, so it must keep the platform default.
        assertEquals(shadowOf(new RadioButton(activity).getButtonDrawable()).getCreatedFromResId(),
                shadowOf(radio.getButtonDrawable()).getCreatedFromResId());
        assertSame(bold, new OuyaButton(activity, attributes(false)).getTypeface());
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, y is 10 and there is no meta state, so only the
        // action and x differ between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void buttonClicksOnceOnAReleaseOverItAndLetsGoOfThePress() {
        Host.configureMedia();
        OuyaButton button = new OuyaButton(activity, null);
        // The button is laid out 200 by 100, so x = 50 lands inside it and x = 500 lands outside.
        activity.setContentView(button, new ViewGroup.LayoutParams(200, 100));
        shadowOf(Looper.getMainLooper()).idle();
        final AtomicInteger clicks = new AtomicInteger();
        final AtomicInteger longClicks = new AtomicInteger();
        button.setOnClickListener(v -> clicks.incrementAndGet());
        button.setOnLongClickListener(v -> longClicks.incrementAndGet() > 0);

        touch(button, MotionEvent.ACTION_DOWN, 50);
        touch(button, MotionEvent.ACTION_UP, 50);
        // Idling a full second runs the posted click and any long-press still pending, so zero
        // long clicks shows the release cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, clicks.get());
        assertFalse(button.isPressed());
        assertEquals(0, longClicks.get());

        touch(button, MotionEvent.ACTION_DOWN, 50);
        // Moving to x = 500 leaves the 200 px wide button, so the release that follows must not
        // count as a click.
        touch(button, MotionEvent.ACTION_MOVE, 500);
        touch(button, MotionEvent.ACTION_UP, 500);
        assertEquals("a release off the button is no click", 1, clicks.get());
    }

    @Test
    public void layoutsInflateTheWidgets() {
        View dialog = LayoutInflater.from(activity).inflate(R.layout.dialog_wifi_password, null);
        OuyaEditText password = (OuyaEditText) dialog.findViewById(R.id.password_edit);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from taking over the screen with its own
        // full-screen editor while the password is typed.
        assertTrue((password.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0);
        assertEquals("CONNECT", ((OuyaButton) dialog.findViewById(R.id.ok_button)).getText().toString());
        assertTrue(dialog.findViewById(R.id.title) instanceof OuyaTextView);
    }

    @Test
    public void textViewShowsHtmlImagesAndReportsSelection() {
        OuyaTextView text = new OuyaTextView(activity);
        // The src with a trailing slash still resolves to a drawable, which is sized to a width of
        // 24.
        text.setText("Signal <img src=\"wifi_good/\"> strong");
        ImageSpan[] images = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertNotNull(images[0].getDrawable());
        assertEquals(24, images[0].getDrawable().getBounds().width());

        // A src naming no drawable still produces one image span.
        text.setText("<img src=\"no_such_drawable\">");
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);

        text.setText("plain <b>text</b>");
        // Text with no img tag is kept as written, so the b tags stay literal characters.
        assertEquals("plain <b>text</b>", text.getText().toString());

        final AtomicInteger selections = new AtomicInteger();
        text.setOnSetSelectedListener(new OuyaTextView.OnSetSelectedListener() {
            public void onSelected() {
                selections.incrementAndGet();
            }
        });
        // The listener fires on each setSelected(true), the repeated one included, and never on
        // false, giving 2.
        text.setSelected(true);
        text.setSelected(true);
        text.setSelected(false);
        assertEquals(2, selections.get());
    }
}
