package tv.zalvetra.console.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioButton;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.zalvetra.console.util.R;
import tv.zalvetra.console.widgets.util.Typefaces;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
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
        assertSame(bold, text.getTypeface());
        assertEquals(Paint.Style.STROKE, text.getPaint().getStyle());
        assertEquals(2f, text.getPaint().getStrokeWidth(), 0f);

        OuyaCheckBox check = new OuyaCheckBox(activity, attributes(false));
        assertSame(bold, check.getTypeface());
        assertEquals(Paint.Style.FILL, check.getPaint().getStyle());
        OuyaRadioButton radio = new OuyaRadioButton(activity, attributes(false));
        assertSame(bold, radio.getTypeface());
        assertEquals(shadowOf(new RadioButton(activity).getButtonDrawable()).getCreatedFromResId(),
                shadowOf(radio.getButtonDrawable()).getCreatedFromResId());
        assertSame(bold, new OuyaButton(activity, attributes(false)).getTypeface());
    }

    @Test
    public void layoutsInflateTheWidgets() {
        View dialog = LayoutInflater.from(activity).inflate(R.layout.dialog_wifi_password, null);
        OuyaEditText password = (OuyaEditText) dialog.findViewById(R.id.password_edit);
        assertTrue((password.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0);
        assertEquals("CONNECT", ((OuyaButton) dialog.findViewById(R.id.ok_button)).getText().toString());
        assertTrue(dialog.findViewById(R.id.title) instanceof OuyaTextView);
    }

    @Test
    public void textViewShowsHtmlImagesAndReportsSelection() {
        OuyaTextView text = new OuyaTextView(activity);
        text.setText("Signal <img src=\"wifi_good/\"> strong");
        ImageSpan[] images = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertNotNull(images[0].getDrawable());
        assertEquals(24, images[0].getDrawable().getBounds().width());

        text.setText("<img src=\"no_such_drawable\">");
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);

        text.setText("plain <b>text</b>");
        assertEquals("plain <b>text</b>", text.getText().toString());

        final AtomicInteger selections = new AtomicInteger();
        text.setOnSetSelectedListener(new OuyaTextView.OnSetSelectedListener() {
            public void onSelected() {
                selections.incrementAndGet();
            }
        });
        text.setSelected(true);
        text.setSelected(true);
        text.setSelected(false);
        assertEquals(2, selections.get());
    }
}
