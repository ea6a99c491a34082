/*
 * Resources wrapper that passes text lookups through mutateString. Depending on configuration read
 * once on first use, mutateString replaces every character with 'X', stretches the string by a
 * length multiplier, or both. Static helpers apply the same mutation to text already in a view
 * tree and to freshly inflated layouts. The fragment bases call these helpers after their views
 * are created.
 */
package tv.zalvetra.console.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import tv.zalvetra.console.util.OuyaConfiguration;

public class OuyaResources extends Resources {
    Context context;
    Resources resources;
    /**
     * A null value means the configuration has not been read yet, and ensureInited uses it as its
     * only init flag.
     */
    static Boolean xxxMode;
    static Float lengthAdjust;
    static boolean debugEnabled;

    public OuyaResources(Context context, Resources resources) {
        // Assets come from the context, while display metrics and configuration come from the
        // wrapped resources.
        super(context.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration());
        this.context = context;
        this.resources = resources;
    }

    @Override
    public String getString(int id) throws NotFoundException {
        // The platform's getString reads through the overridden getText, which already mutates.
        return super.getString(id);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        // The result is rebuilt from a plain String, so styled text loses its spans. A missing
        // text with a null default stays null.
        CharSequence value = super.getText(id, def);
        return value == null ? null : mutateString(value.toString());
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        String value = super.getText(id).toString();
        return mutateString(value);        
    }

    /**
     * The configuration is read only on the first call, because xxxMode stays non-null afterwards.
     */
    private static void ensureInited() {
        if (xxxMode == null) {
            xxxMode = OuyaConfiguration.loc_xxx();
            lengthAdjust = OuyaConfiguration.loc_multiplier();
            // Debugging is on if X mode is set or the multiplier is anything but exactly 1.0. For
            // example, 1.3 turns it on.
            debugEnabled = (xxxMode || lengthAdjust != 1.0f);
        }
    }

    public static boolean doLocalizationDebugging()
    {
        ensureInited();
        return debugEnabled;
    }

    public static String mutateString(String string)
    {
        ensureInited();
        // X replacement runs before padding, so with both modes on the result is all X's at the
        // stretched length.
        if (xxxMode)
        {
            string = changeToXXX(string);
        }
        if (lengthAdjust != 1.0f) {
            string = adjustLength(string);
        }
        return string;
    }

    private static String adjustLength(String string) {
        // The new length is truncated toward zero. Example: "Hello" at 1.5 gives 7 (from 7.5), so
        // 2 chars are added and the result is "HelloHe". "abc" at 2.5 gives 7, appending "abc"
        // then "a". Multipliers below 1 make charsToAdd negative, so the string is returned
        // unshortened. An empty string stays empty.
        int newLength = (int) (string.length() * lengthAdjust);
        int charsToAdd = newLength - string.length();
        StringBuilder newString = new StringBuilder(newLength);
        newString.append(string);
        while (charsToAdd > 0) {
            // Pad by repeating the start of the original string until the new length is reached
            int amountToInsert = Math.min(charsToAdd, string.length());
            newString.append(string.subSequence(0, amountToInsert));
            charsToAdd -= amountToInsert;
        }
        return newString.toString();
    }

    private static String changeToXXX(String string) {
        // Output length equals input length, and spaces and line breaks also become X.
        StringBuilder newString = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); ++i) {
            newString.append('X');
        }
        return newString.toString();
    }

    /**
     * EditText is checked before TextView because it is a subclass; otherwise its hint would be
     * skipped. Text goes through toString, so spans are lost. Running this twice on the same tree
     * mutates the strings twice.
     */
    public static void resetAllStrings(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); ++i) {
            View child = container.getChildAt(i);
            if (child instanceof ViewGroup) {
                resetAllStrings((ViewGroup) child);
            } else if (child instanceof EditText) {
                ((EditText) child).setText(mutateString(((EditText) child).getText().toString()));
                CharSequence hint = ((EditText) child).getHint();
                if (hint != null) {
                    ((EditText) child).setHint(mutateString(hint.toString()));
                }
            } else if (child instanceof TextView) {
                ((TextView) child).setText(mutateString(((TextView) child).getText().toString()));
            }
        }
    }

    public static View inflate (LayoutInflater inflater, int resource) {
        // Inflates without a parent and without attaching.
        return inflate(inflater, resource, null, false);
    }

    public static View inflate (LayoutInflater inflater, int resource, ViewGroup root, boolean attachToRoot) {
        View view = inflater.inflate(resource, root, attachToRoot);
        if (doLocalizationDebugging()) {
            // With debugging on, the inflated root must be a ViewGroup.
            resetAllStrings((ViewGroup) view);
        }
        return view;
    }

}
