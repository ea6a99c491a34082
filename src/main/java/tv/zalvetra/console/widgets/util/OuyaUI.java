/*
 * Reads the typeface and hollow attributes from a TextView's XML and default style, then applies a
 * named font from the shared Typefaces cache and stroke-only text painting.
 */
package tv.zalvetra.console.widgets.util;

import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.zalvetra.console.util.R;

/**
 * Utility class to apply Ouya-specific style attributes to a view
 *
 */
public class OuyaUI
{
    public static void applyAttributes (TextView view, AttributeSet attrs, int defStyle) {

        TypedArray a = view.getContext().obtainStyledAttributes(attrs,
                R.styleable.OuyaTextView, defStyle, defStyle);

        // Set the font
        String font = a.getString(R.styleable.OuyaTextView_typeface);
        if (font != null) {
            Typeface face = Typefaces.getInstance().getFont(view.getContext(), font);
            view.setTypeface(face);
        }

        // Draw only the outline of the text
        boolean outlineOnly = Boolean.valueOf(a.getString(R.styleable.OuyaTextView_hollow));
        if (outlineOnly) {
            view.getPaint().setStyle(Paint.Style.STROKE);
            view.getPaint().setStrokeWidth(2);
        }
        // Recycled only after every read, since the TypedArray must not be used afterwards.
        a.recycle();
    }

}
