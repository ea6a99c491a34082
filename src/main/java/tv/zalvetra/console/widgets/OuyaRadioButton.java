/*
 * A RadioButton whose two-argument constructor supplies the platform radio button style; the
 * three-argument constructor applies the shared typeface and hollow-text attributes after the base
 * constructor.
 */
package tv.zalvetra.console.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import tv.zalvetra.console.widgets.util.OuyaUI;

/**
 * A custom RadioButton view for Ouya
 *
 *
 */
public class OuyaRadioButton extends RadioButton
{
    public OuyaRadioButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public OuyaRadioButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Apply Ouya-specific style attributes
        OuyaUI.applyAttributes(this, attrs, defStyle);
    }
}
