package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the player controls, taken from the theme: the toolbar theme's text colour is the
 * active colour, dimmed by the theme's disabled alpha for the inactive one.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme refers to, 0 when it refers to none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // Also 0 when the attribute holds a plain value rather than a resource.
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The primary text colour of the themed context. */
    static int getPrimaryColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Opaque white when the theme sets no primary text colour.
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        return color;
    }

    /** activeColor with its alpha scaled by the themed context's disabled alpha. */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 when the theme sets no disabled alpha.
        float factor = a.getFloat(0, 0.5f);
        a.recycle();
        // The unsigned shift reads the alpha as 0..255: 0xFFFFFFFF with 0.5 gives 128, i.e.
        // 0x80FFFFFF.
        int alpha = Math.round((activeColor >>> 24) * factor);
        return (alpha << 24) | (activeColor & 0x00FFFFFF);
    }

    /** The colour an attribute of the context's theme holds. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Transparent when the attribute is unset.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
