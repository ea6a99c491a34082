/*
 * An EditText that applies the shared typeface and hollow-text attributes after construction, like
 * the other widgets here.
 */
package tv.zalvetra.console.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import tv.zalvetra.console.widgets.util.OuyaUI;

public class OuyaEditText extends EditText
{
    public OuyaEditText(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public OuyaEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        OuyaUI.applyAttributes(this, attrs, defStyle);

        // OR-ing keeps any IME options already set by XML or style and adds the flag that stops
        // the input method from using its full-screen extracted editor.
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }
}
