/*
 * A CheckBox whose two-argument constructor supplies the platform checkbox style; the
 * three-argument constructor applies the shared typeface and hollow-text attributes once the base
 * constructor has run.
 */
package tv.zalvetra.console.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import tv.zalvetra.console.widgets.util.OuyaUI;

/**
 * A custom CheckBox view for Ouya
 *
 *
 */
public class OuyaCheckBox extends CheckBox
{
    public OuyaCheckBox(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public OuyaCheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Apply Ouya-specific style attributes
        OuyaUI.applyAttributes(this, attrs, defStyle);
    }
}
