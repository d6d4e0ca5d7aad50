/*
 * Static helpers that resolve theme attributes for a context or a given theme. createTheme builds
 * a layered theme that getForegroundColor and getDimmedColor can then read. Each TypedArray is
 * recycled in finally, so it is returned even when the lookup throws.
 */
package com.teldarel.anashed_mshary;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the context's theme gives the attribute, or 0 when it gives none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // The default 0 is fully transparent black, which callers can test for as "not set".
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource id that the context's theme gives the attribute, or 0 when it gives none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so the value may be a reference to another resource rather than
        // the resource itself.
        if (!context.getTheme().resolveAttribute(attr, value, false))
            return 0;
        // For a reference, data holds the referenced id; otherwise resourceId names the resource
        // the value came from.
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /**
     * The context's theme with the theme themeId applied over it.
     */
    public static Resources.Theme createTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context's theme first, so attributes that themeId doesn't set keep the
        // context's values.
        theme.setTo(context.getTheme());
        // force is true, so themeId's values replace ones the base theme already set.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour: the colour drawn on its background.
     */
    public static int getForegroundColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // White is used when the theme defines no primary text colour.
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour with the theme's disabled alpha applied, for controls that are switched off.
     */
    public static int getDimmedColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            float alpha = a.getFloat(0, 0.5f);
            // Only alpha changes. With the default 0.5, an opaque colour's alpha 255 gives 127.5,
            // which rounds to 128; the red, green and blue parts are kept.
            return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
        } finally {
            a.recycle();
        }
    }
}
