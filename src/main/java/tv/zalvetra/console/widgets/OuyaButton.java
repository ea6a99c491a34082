package tv.zalvetra.console.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import tv.zalvetra.console.sfx.OuyaSFX;
import tv.zalvetra.console.widgets.util.OuyaUI;

/**
 * A custom Button view for Ouya
 *
 *
 */
public class OuyaButton extends Button
{

    public OuyaButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public OuyaButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Apply Ouya-specific style attributes
        OuyaUI.applyAttributes(this, attrs, defStyle);

        // A released touch calls the click listener directly, so the wrapped listener (sound, then
        // the caller's) runs on ACTION_UP.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                // Returning true only when a click listener ran consumes the release, so the base
                // touch handling does not fire a second click; the press and a pending long press
                // end here instead. Other events, and a release outside the button, return false and
                // pass through.
                if (event.getAction() == MotionEvent.ACTION_UP && v == OuyaButton.this) {
                    boolean inside = event.getX() >= 0 && event.getX() < v.getWidth()
                            && event.getY() >= 0 && event.getY() < v.getHeight();
                    if (inside && v.hasOnClickListeners()) {
                        v.setPressed(false);
                        v.cancelLongPress();
                        ret = v.callOnClick();
                    }
                }

                return ret;
            }
        });
    }
    /**
     * Override {@link #setOnClickListener} to play the button click sound
     * effect before passing the click on to the user provided listener.
     */
    @Override
    public void setOnClickListener(final View.OnClickListener l)
    {
        // A wrapper is installed even when l is null, so the button stays clickable and still
        // plays the click sound.
        super.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OuyaSFX.getInstance(v.getContext()).playSoundEffect(OuyaSFX.Effect.BUTTON_CLICK);
                if (l != null) {
                    l.onClick(v);
                }
            }
        });
    }

    /**
     * Override {@link #setOnFocusChangeListener} to play the focus sound
     * effect when focus is gained, before passing the change on to the user
     * provided listener.
     */
    @Override
    public void setOnFocusChangeListener(final View.OnFocusChangeListener l)
    {
        super.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The sound plays only on gaining focus, but the caller's listener gets both gains
                // and losses.
                if (hasFocus) {
                    OuyaSFX.getInstance(v.getContext()).playSoundEffect(OuyaSFX.Effect.BUTTON_FOCUS);
                }
                if (l != null) {
                    l.onFocusChange(v, hasFocus);
                }
            }
        });
    }
}
