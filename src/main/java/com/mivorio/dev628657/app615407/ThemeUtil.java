/*
 * Static helpers that read values from a context's theme, including a disabled colour derived from
 * the theme's disabledAlpha. Each styled-attribute read recycles its TypedArray right after use.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from a context's theme.
 */
public final class ThemeUtil {

    private ThemeUtil() {
    }

    /** The resource id the attribute points to in the context's theme, or 0 when it does not resolve. */
    public static int resolveResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resolveAttribute follows attribute references down to the final
        // resource id.
        return context.getTheme().resolveAttribute(attrId, value, true) ? value.resourceId : 0;
    }

    /** The context wrapped in the given theme. */
    public static Context withTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's colour for controls and their text (android:textColorPrimary). */
    public static int getControlColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed by the theme's android:disabledAlpha. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used when the theme defines no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Scales the colour's own alpha and keeps RGB, e.g. opaque 255 with 0.5 gives round(127.5)
        // = 128.
        return ColorUtils.setAlphaComponent(activeColor, Math.round(Color.alpha(activeColor) * alpha));
    }

    /** The colour of a theme attribute (a colour state list gives its default colour), or 0. */
    public static int resolveColor(Context context, int attrId) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrId});
        int color = a.getColor(0, 0);
        // recycle returns the TypedArray to the framework's pool, so the array must not be read
        // after this.
        a.recycle();
        return color;
    }
}
