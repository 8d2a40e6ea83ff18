package com.mivorio.dev628657.app615407;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.a_2;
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
            a_2 set = new a_2();
            // Every child is captured first, so the set applied at the end carries each child's
            // current params, visibility and transforms, not only the container's.
            final int count = layout.getChildCount();
            set.a.clear();
            for (int j = 0; j < count; j++) {
                View view = layout.getChildAt(j);
                // The cast requires every child to carry ConstraintLayout.LayoutParams.
                ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                int id = view.getId();
                // -1 is View.NO_ID; any child without an id makes the whole call throw before
                // anything is applied.
                if (id == -1) {
                    throw new RuntimeException(
                            "All children of ConstraintLayout must have ids to use ConstraintSet");
                }
                if (!set.a.containsKey(id)) {
                    set.a.put(id, new a_2.a());
                }
                a_2.a constraint = set.a.get(id);

                constraint.a(id, param);

                constraint.J = view.getVisibility();

                // Transform values are read only on API 17 and up; translation Z and elevation
                // only on 21 and up.
                if (Build.VERSION.SDK_INT >= 17) {
                    constraint.U = view.getAlpha();
                    constraint.X = view.getRotation();
                    constraint.Y = view.getRotationX();
                    constraint.Z = view.getRotationY();
                    constraint.aa = view.getScaleX();
                    constraint.ab = view.getScaleY();
                    float pivotX = view.getPivotX();
                    float pivotY = view.getPivotY();
                    // A pivot of 0,0 is not copied, so the set keeps its own pivot value.
                    if ((pivotX != 0.0) || (pivotY != 0.0)) {
                        constraint.ac = pivotX;
                        constraint.ad = pivotY;
                    }
                    constraint.ae = view.getTranslationX();
                    constraint.af = view.getTranslationY();
                    if (Build.VERSION.SDK_INT >= 21) {
                        constraint.ag = view.getTranslationZ();
                        if (constraint.V) {
                            constraint.W = view.getElevation();
                        }
                    }
                }

            }

            int id = container.getId();
            if (!set.a.containsKey(id)) {
                set.a.put(id, new a_2.a());
            }
            a_2.a constraint = set.a.get(id);
            constraint.w = to;
            set.a(layout);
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
