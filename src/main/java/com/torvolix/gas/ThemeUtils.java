/*
 * Small helpers over the theme of a context. Two of them read a single attribute through
 * obtainStyledAttributes and recycle the TypedArray each time. getThemedContext wraps a context in
 * a given theme, and getContextColor and blendColor build on getThemeColor for such a wrapped
 * context.
 */
package com.torvolix.gas;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
final class ThemeUtils {

    /**
     * Colour value of a theme attribute, e.g. R.attr.colorPrimary; 0 when the theme has none.
     */
    static int getThemeColor(Context c, int attrRes) {
        // A one-element attribute array, so index 0 is the requested attribute.
        TypedArray a = c.obtainStyledAttributes(new int[]{attrRes});
        int color = a.getColor(0, 0);
        // Recycled before returning; the TypedArray must not be read after this.
        a.recycle();
        return color;
    }

    /**
     * Resource id an attribute points to, e.g. the style in R.attr.toolbar_theme; 0 when unset.
     */
    static int resolveAttr(Context c, int attrRes) {
        TypedArray a = c.obtainStyledAttributes(new int[]{attrRes});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * Wraps c so attributes resolve against themeRes; the result is what getContextColor and
     * blendColor expect.
     */
    static Context getThemedContext(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    /**
     * Foreground colour of a themed context: its primary text colour.
     */
    static int getContextColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * Dimmed variant of color: half way to the themed context's primary (bar) colour.
     */
    static int blendColor(Context themed, int color) {
        // Ratio 0.5 weights both colours equally per channel, e.g. opaque black and opaque white
        // give 0xFF7F7F7F.
        return ColorUtils.blendARGB(color, getThemeColor(themed, R.attr.colorPrimary), 0.5f);
    }
}
