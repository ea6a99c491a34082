/*
 * A TextView that applies the shared style attributes on construction, renders text holding image
 * or line-break tags as HTML, and reports selection to an optional listener. setText spots the
 * tags and passes the text to setHtml. setHtml parses it with Html.fromHtml and an ImageGetter
 * that loads inline images from the app's drawable resources by name, then sets the spanned result
 * back through setText.
 */
package tv.zalvetra.console.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import tv.zalvetra.console.widgets.util.OuyaUI;

/**
 * A custom TextView view for Ouya
 *
 *
 */
public class OuyaTextView extends TextView
{
    public interface OnSetSelectedListener
    {
        public void onSelected();
    }

    /**
     * Only one listener is held; a new one replaces the old, and null turns the callback off.
     */
    private OnSetSelectedListener listener;

    public void setOnSetSelectedListener(OnSetSelectedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        // Fires after the base state change, only for true, and on every such call even if the
        // view was already selected.
        if (selected && listener != null) {
            listener.onSelected();
        }
    }

    public OuyaTextView(Context context)
    {
        this(context, null);
    }

    public OuyaTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public OuyaTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Apply Ouya-specific style attributes
        OuyaUI.applyAttributes(this, attrs, defStyle);
    }

    public void setHtml(int resourceId)
    {
        setHtml(getResources().getString(resourceId));
    }

    public void setHtml(String html)
    {
        Spanned spannable = Html.fromHtml(html, new ImageGetter(), null);
        setText(spannable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setText(CharSequence text, BufferType type)
    {
        // Only these two substrings trigger HTML parsing; other tags stay literal text. setHtml
        // calls setText again with the parsed spans, which re-enters here and reaches the base
        // setter once neither marker remains.
        if (text != null && (text.toString().contains("<img ") || text.toString().contains("<br>"))) {
            setHtml(text.toString());
        } else {
            super.setText(text, type);
        }
    }

    private class ImageGetter implements Html.ImageGetter
    {
        @Override
        public Drawable getDrawable(String source)
        {
            // One trailing slash is dropped, so src "star/" looks up the resource named "star".
            if (source.endsWith("/")) {
                source = source.substring(0, source.length()-1);
            }

            Drawable drawable = null;
            // getIdentifier returns 0 when no drawable of that name exists in the app package;
            // getDrawable(0) then throws, the catch logs it, and null is returned.
            int id = getResources().getIdentifier(
                    source,
                    "drawable",
                    getContext().getPackageName());

            try {
                drawable = getResources().getDrawable(id);
                // Bounds are set to the intrinsic size so the image span has an area to draw in.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            } catch (Exception e) {
                Log.e("OuyaTextView", "Source: " + source + " error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            return drawable;
        }
    }
}
