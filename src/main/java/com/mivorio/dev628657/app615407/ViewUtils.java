package com.mivorio.dev628657.app615407;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

public final class ViewUtils {

    /**
     * setBackground needs API 16 (JELLY_BEAN); older versions fall back to setBackgroundDrawable.
     */
    public static void setBackgroundCompat(View view, Drawable drawable) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    // Captures the current constraints of all children of the parent
    // ConstraintLayout, sets the given value on the view's constraint and
    // applies the set back to the layout.
    public static void setConstraintReference(View container, String to) {

        // A null value, or a container whose parent is not a ConstraintLayout, leaves the layout
        // unchanged.
        if (to == null) {
            return;
        }

        final ViewParent parent = container.getParent();
        if (parent instanceof ConstraintLayout) {
            ConstraintLayout layout = (ConstraintLayout) parent;
            ConstraintSet set = new ConstraintSet();
            // Every child is captured first, so the set applied at the end carries each child's
            // current params, visibility and transforms, not only the container's.
            // The clone requires every child to carry ConstraintLayout.LayoutParams, and any child
            // without an id makes the whole call throw before anything is applied.
            set.clone(layout);
            set.setDimensionRatio(container.getId(), to);
            set.applyTo(layout);
        }
    }

    public static void trimFontPaddingDp(TextView text, float sizePx) {
        // Rounds half up: 12.4 gives 12 and 12.5 gives 13.
        final int size = (int) (sizePx + 0.5);
        trimFontPadding(text, size);
    }

    public static void trimFontPadding(TextView text, int sizePx) {
        // Font padding is turned off so that the bottom padding set below is the only space under
        // the text.
        text.setIncludeFontPadding(false);

        // Get the font metrics
        Paint p = text.getPaint();
        Paint.FontMetricsInt fontMetrics = p.getFontMetricsInt();

        // Bottom padding is the requested size minus the descent, but no less than the font's bottom
        int offset = sizePx - fontMetrics.descent;

        // With size 20, descent 5 and bottom 6, the padding is 15; size 8 gives 3, which is raised
        // to 6.
        if (offset < fontMetrics.bottom) {
            offset = fontMetrics.bottom;
        }

        // Only the bottom padding changes; the other three are kept.
        text.setPadding(text.getPaddingLeft(), text.getPaddingTop(), text.getPaddingRight(), offset);
    }
}
