/*
 * Static helpers around theme attributes. obtainTheme layers an overlay on the context's theme,
 * and getPrimaryColor and getSecondaryColor derive an opaque text colour and a translucent one of
 * the same hue from the result. The resolve methods read a single attribute from the context's own
 * theme. Each TypedArray is recycled right after its one read.
 */
package com.valterio.alanwalker.offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and resources from themes. */
public class ThemeUtils {

    /** Alpha of Material's secondary text on dark bars (70%), used when a theme gives none. */
    private static final int SECONDARY_ALPHA = 0xb3;

    /** The resource id a theme attribute of the context points to, or 0 if none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value; an attribute holding a
        // literal rather than a resource leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the given theme (e.g. a toolbar overlay) applied on top. */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The copy is made first so the context's own theme is not changed; force true lets the
        // overlay replace values already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's android:textColorPrimary, made opaque. */
    public static int getPrimaryColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        // The OR forces full alpha, e.g. 0x8AFFFFFF becomes 0xFFFFFFFF, and white is used when the
        // attribute is absent.
        return color | 0xff000000;
    }

    /**
     * The primary colour dimmed by the alpha of the theme's android:textColorSecondary, so a
     * swatch text colour keeps its hue. An absent or opaque secondary colour gives 70%.
     */
    public static int getSecondaryColor(Resources.Theme theme, int primary) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int alpha = a.hasValue(0) ? Color.alpha(a.getColor(0, 0)) : 0xff;
        a.recycle();
        if (alpha == 0xff) alpha = SECONDARY_ALPHA;
        // For primary 0xFFFFFFFF and a secondary colour of 0x99000000, the alpha 0x99 gives
        // 0x99FFFFFF; an opaque or absent secondary gives 0xB3FFFFFF.
        return (primary & 0x00ffffff) | (alpha << 24);
    }

    /** A colour attribute resolved on the context's theme, 0 if absent. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
