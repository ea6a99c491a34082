/*
 * Shows a horizontal strip of controller button icons with text labels on a nine-patch background,
 * centered within the view's measured width; tapping an icon sends a key down/up pair for that
 * button to the hosting Activity. The public visibility methods change which buttons show and then
 * call redraw, which lays out click areas, background bounds and the centering offset. onDraw and
 * onTouch walk the same fixed order with the same spacing, so drawn icons line up with their tap
 * areas. Labels stay empty until setButtonText is called.
 */
package tv.zalvetra.console.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import tv.zalvetra.console.util.R;
import tv.zalvetra.console.widgets.util.Typefaces;

public class ControllerButtonLegend extends View implements View.OnTouchListener {

    private static final String TAG = ControllerButtonLegend.class.getSimpleName();
    /**
     * Left-to-right order used for layout, drawing and hit-testing; every key listed here needs an
     * entry in mButtons, because the loops use each get result directly.
     */
    private static final Integer[] BUTTON_ORDER = new Integer[] {
        KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y,
        KeyEvent.KEYCODE_BUTTON_B,
        KeyEvent.KEYCODE_BUTTON_THUMBL,
        KeyEvent.KEYCODE_BUTTON_THUMBR,
        KeyEvent.KEYCODE_BUTTON_R2};

    /**
     * Keyed by KeyEvent key code and holding only the eight keys added in init, so the public
     * methods expect one of those codes.
     */
    private SparseArray<Button> mButtons;
    private int mButtonSpacing;
    /**
     * Horizontal shift that centers the strip; onDraw translates by it and onTouch subtracts it so
     * both use the same coordinates.
     */
    private float mCenterOffsetX;
    private int mFadeDuration;
    private Rect mBGPadding;
    private NinePatchDrawable mBackground;
    private Paint mTextPaint;
    /**
     * Half the bounds height of "X", used as the baseline offset below the vertical middle so
     * labels sit roughly centered on the icons.
     */
    private float mTextHeight;
    /**
     * Fixed view height, for example top padding 10 plus icon height 40 plus bottom padding 10
     * gives 60.
     */
    private int mHeight;
    private Resources mRes;

    public ControllerButtonLegend(Context context) {
        super(context);
        init();
    }

    public ControllerButtonLegend(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ControllerButtonLegend(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mButtons = new SparseArray<Button>();
        mRes = getResources();
        mButtonSpacing = mRes.getDimensionPixelSize(R.dimen.button_legend_button_spacing);
        mFadeDuration = mRes.getInteger(R.integer.button_legend_fade_time_ms);

        mBackground = (NinePatchDrawable)mRes.getDrawable(R.drawable.button_legend);
        mBGPadding = new Rect();
        mBackground.getPadding(mBGPadding);
        
        mButtons.put(KeyEvent.KEYCODE_BUTTON_L2, new Button(
                mRes.getDrawable(R.drawable.trigger_left)));
        mButtons.put(KeyEvent.KEYCODE_BUTTON_A, new Button(
                mRes.getDrawable(R.drawable.button_o)));
        mButtons.put(KeyEvent.KEYCODE_BUTTON_X, new Button(
                mRes.getDrawable(R.drawable.button_u)));
        mButtons.put(KeyEvent.KEYCODE_BUTTON_Y, new Button(
                mRes.getDrawable(R.drawable.button_y)));
        mButtons.put(KeyEvent.KEYCODE_BUTTON_B, new Button(
                mRes.getDrawable(R.drawable.button_a)));
        mButtons.put(KeyEvent.KEYCODE_BUTTON_THUMBL, new Button(
                mRes.getDrawable(R.drawable.button_l3)));
        mButtons.put(KeyEvent.KEYCODE_BUTTON_THUMBR, new Button(
                mRes.getDrawable(R.drawable.button_r3)));
        mButtons.put(KeyEvent.KEYCODE_BUTTON_R2, new Button(
                mRes.getDrawable(R.drawable.trigger_right)));
        
        float height = mRes.getDimensionPixelSize(R.dimen.button_small_text_size);
        mTextPaint = new Paint();
        Typeface effra = Typefaces.getInstance().getFont(getContext(),"Effra-Bold");
        mTextPaint.setTypeface(effra);
        mTextPaint.setTextSize(height);
        mTextPaint.setColor(mRes.getColor(R.color.white));
        
        // The A icon's intrinsic height sets the strip height for every icon.
        int drawableHeight = mButtons.get(KeyEvent.KEYCODE_BUTTON_A).height;
        mHeight = mBGPadding.top + drawableHeight + mBGPadding.bottom;

        Rect r = new Rect();
        mTextPaint.getTextBounds("X", 0, 1, r);
        // r.height() / 2 is integer division before the float assignment, so a bounds height of 15
        // gives 7.
        mTextHeight = r.height() / 2;

        setOnTouchListener(this);
        // Hidden until at least one button is made visible.
        setVisibility(View.INVISIBLE);
    }
    
    public void addVisibleButton(int button) {
        mButtons.get(button).visible = true;
        setVisibility(View.VISIBLE);
        redraw();
    }
    
    /**
     * Replaces the whole visible set; calling it with no arguments hides every button and the
     * view.
     */
    public void setVisibleButtons(int... buttons) {
        for (int button : BUTTON_ORDER) {
            mButtons.get(button).visible = false;
        }
        for (int button : buttons) {
            mButtons.get(button).visible = true;
        }
        setVisibility((buttons != null && buttons.length > 0) ? View.VISIBLE : View.INVISIBLE);
        redraw();
    }

    /**
     * Visibility is recomputed by scanning every button, so the view stays shown while any button
     * remains visible.
     */
    public void removeVisibleButtons(int... buttons) {
        for (int button : buttons) {
            mButtons.get(button).visible = false;
        }
        // Loop through the buttons to see if any of them are still visible
        boolean visible = false;
        for (int button : BUTTON_ORDER) {
            if (mButtons.get(button).visible) {
                visible = true;
            }
        }
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        redraw();
    }
    
    public void setButtonText(int button, int stringResId) {
        mButtons.get(button).setText(mRes.getString(stringResId));
        redraw();
    }
    
    public boolean isButtonVisible(int button) {
        return mButtons.get(button).visible;
    }

    public void fadeIn() {
        fade(0f, 1f);
    }

    public void fadeOut() {
        fade(1f, 0f);
    }

    /**
     * Alpha jumps to start at once, then animates to end; visibility itself is not changed, so
     * fadeOut leaves the view VISIBLE at alpha 0.
     */
    private void fade(float start, float end) {
        setAlpha(start);
        ViewPropertyAnimator anim = animate();
        if(anim != null) {
            anim.alpha(end);
            anim.setDuration(mFadeDuration);
            anim.start();
        }        
    }

    /**
     * Example with left and right padding 8, spacing 20 and two visible buttons each 30 wide with
     * 50 of text: areas span 8–88 and 108–188, width becomes 208 and then 208 + 8 − 20 = 196.
     */
    private void redraw() {
        // Change the pressable areas for the buttons and the overall width
        // of the widget given the current number of visible buttons.
        int width = mBGPadding.left;
        int visibleCount = 0;
        for (int key : BUTTON_ORDER) {
            Button button = mButtons.get(key);
            if (button.visible) {
                // The area covers icon and label but not the spacing, in coordinates before
                // centering.
                button.clickArea.set(width, mBGPadding.top,
                        width + button.width + button.textWidth, mBGPadding.top + button.height);
                visibleCount++;
                width += button.width + button.textWidth + mButtonSpacing;
            }
        }
        // If there are no visible buttons, hide this widget
        if (visibleCount == 0) {
            setVisibility(View.INVISIBLE);
        } else {
            // Removes the spacing added after the last button and adds the right padding.
            width += mBGPadding.right - mButtonSpacing;
    
            // Setup the background bounds
            mBackground.setBounds(0, 0, width, mHeight);
            
            // Set the center offset for the widget
            mCenterOffsetX = (getMeasuredWidth() / 2f) - (width / 2f);
        
            invalidate();
        }
    }
    
    /**
     * The down and up events go through the Activity's dispatchKeyEvent, so a tap reaches the same
     * key handling as a controller press; any context other than an Activity instance sends
     * nothing.
     */
    private void sendKey(int keyCode) {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity)getContext();
            KeyEvent key;

            key = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            activity.dispatchKeyEvent(key);
            key = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
            activity.dispatchKeyEvent(key);
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is tested, and true is returned only on a hit, so misses and other
        // actions are not consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            for (int key : BUTTON_ORDER) {
                Button button = mButtons.get(key);
                int x = (int)(event.getX() - mCenterOffsetX);
                int y = (int)event.getY();
                if (button.visible && button.clickArea.contains(x, y)) {
                    sendKey(key);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width comes from the spec's size whatever its mode, and height is always mHeight.
        setMeasuredDimension(width, mHeight);
        redraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This x follows the same running total as redraw, starting at the left padding, so drawn
        // buttons match their click areas.
        int x = mBGPadding.left;

        // Translate the widget so that it is horizontally centered
        canvas.translate(mCenterOffsetX, 0);
        mBackground.draw(canvas);
        
        for (int key : BUTTON_ORDER) {
            Button button = mButtons.get(key);
            if (button.visible) {
                canvas.save();
                // Translate so we're drawing at the center of the height-axis
                canvas.translate(x, mHeight / 2);
                button.drawable.draw(canvas);

                // Draw text
                canvas.save();
                // The label starts right after the icon, with its baseline mTextHeight below the
                // middle line.
                canvas.translate(button.width, mTextHeight);
                canvas.drawText(button.text, 0f, 0f, mTextPaint);
                canvas.restore();
    
                canvas.restore();
                
                x += button.width + button.textWidth + mButtonSpacing;
            }
        }
    }
    
    /**
     * Holds one icon's drawable, size, label, visibility and tap rectangle; textWidth is 0 until
     * setText, so an unlabeled button takes only its icon's width.
     */
    private class Button {
        public int width;
        public int height;
        public int textWidth;
        public Rect clickArea;
        public Drawable drawable;
        public boolean visible = false;
        /**
         * Stays empty until setText is called.
         */
        public String text = "";

        public Button(Drawable d) {
            drawable = d;
            width = d.getIntrinsicWidth();
            height = d.getIntrinsicHeight();
            clickArea = new Rect();
            
            // Draw the drawable at the center of the height-axis
            d.setBounds(0, -d.getIntrinsicHeight() / 2, d.getIntrinsicWidth(),
                    d.getIntrinsicHeight() / 2);
        }
        
        public void setText(String text) {
            // The label is upper-cased before measuring, so textWidth matches the string onDraw
            // draws with the same paint.
            this.text = text.toUpperCase();
            textWidth = (int)mTextPaint.measureText(this.text);
        }
    }
}
