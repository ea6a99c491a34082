/*
 * Caches Typeface objects by font name so each font asset under fonts/ is loaded once per
 * instance; getInstance hands out one static shared instance, which setInstance can replace.
 */
package tv.zalvetra.console.widgets.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class Typefaces
{
    private static Typefaces instance = new Typefaces();

    private Map<String,Typeface> typefaceForName = new HashMap<String, Typeface>();

    @Deprecated
    public Typefaces()
    {
    }

    public static Typefaces getInstance()
    {
        return instance;
    }

    @Deprecated
    public static void setInstance(Typefaces instance)
    {
        Typefaces.instance = instance;
    }

    public Typeface getFont(Context context, String name)
    {
        Typeface result = typefaceForName.get(name);
        if (result == null) {
            try {
                // Name "Title" first tries fonts/Title.otf, then fonts/Title.ttf; if both fail,
                // the second exception propagates and nothing is cached.
                result = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".otf");
            } catch (RuntimeException e) {
                // No .otf font of that name, fall back to a .ttf font
                result = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            }
            typefaceForName.put(name, result);
        }
        return result;
    }
}
