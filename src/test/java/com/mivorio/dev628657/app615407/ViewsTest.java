/*
 * Covers four view helpers. ViewBindingResolver must find the five views of the item binding, and
 * ColumnGridLayoutManager derives a span count from the measured width. ViewUtils sets a
 * constraint dimension ratio and trims a TextView's font padding.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Paint;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivorio.dev628657.app615407.databinding.ItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void resolverFindsTheInflatedBindingsViews() {
        // The layout is inflated without a parent, so the ids are looked up only within the
        // binding's own root.
        ItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.item, null, false);
        View root = binding.getRoot();
        ViewBindingResolver resolver = new ViewBindingResolver();
        assertSame(root.findViewById(R.id.primaryView), resolver.findPrimaryView(binding));
        assertSame(root.findViewById(R.id.secondaryView), resolver.findSecondaryView(binding));
        assertSame(root.findViewById(R.id.thirdView), resolver.findThirdView(binding));
        assertSame(root.findViewById(R.id.fourthView), resolver.findFourthView(binding));
        assertSame(root.findViewById(R.id.fifthView), resolver.findFifthView(binding));
        // A null binding yields null instead of throwing.
        assertNull(resolver.findPrimaryView(null));
        assertNull(resolver.findFifthView(null));
    }

    @Test
    public void gridChoosesTheSpanClosestToTheReferenceColumn() {
        // A started activity gives the RecyclerView a real layout pass, so the manager sees the
        // 720 px width.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // Reference 360 px for 2 columns is 180 px a column; 720 px fit 4 of those.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(720, 400));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(720, recyclerView.getWidth());
        assertEquals(4, manager.getSpanCount());
        // Attached again, it starts from the requested 2 columns, not from the 4 it chose.
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(720, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
        // Called directly on an unattached manager requesting 3 columns, computeSpanCount(3)
        // returns 3.
        assertEquals(3, new ColumnGridLayoutManager(activity, 3).computeSpanCount(3));
    }

    @Test
    public void dimensionRatioReachesTheConstraintParams() {
        ConstraintLayout layout = new ConstraintLayout(context);
        View container = new View(context);
        container.setId(View.generateViewId());
        View sibling = new View(context);
        sibling.setId(View.generateViewId());
        layout.addView(container);
        layout.addView(sibling);
        // A null ratio leaves dimensionRatio null on the constraint params.
        ViewUtils.setConstraintReference(container, null);
        assertNull(((ConstraintLayout.LayoutParams) container.getLayoutParams()).dimensionRatio);
        ViewUtils.setConstraintReference(container, "16:9");
        assertEquals("16:9", ((ConstraintLayout.LayoutParams) container.getLayoutParams()).dimensionRatio);
        // Removing the sibling's id makes the next call throw. The 16:9 ratio is still present
        // afterwards, so the failure happens before the params change.
        sibling.setId(View.NO_ID);
        try {
            ViewUtils.setConstraintReference(container, "4:3");
            throw new AssertionError("a child without an id was accepted");
        } catch (RuntimeException expected) {
            assertEquals("16:9", ((ConstraintLayout.LayoutParams) container.getLayoutParams()).dimensionRatio);
        }
    }

    @Test
    public void bottomPaddingComesFromFontMetrics() {
        TextView text = new TextView(context);
        text.setPadding(1, 2, 3, 4);
        Paint.FontMetricsInt metrics = text.getPaint().getFontMetricsInt();
        // A size of descent + bottom + 9.6 is expected to give a bottom padding of bottom + 10,
        // and to turn off includeFontPadding.
        ViewUtils.trimFontPaddingDp(text, metrics.descent + metrics.bottom + 9.6f);
        assertEquals(metrics.bottom + 10, text.getPaddingBottom());
        assertEquals(false, text.getIncludeFontPadding());
        // The other paddings are left as set, shown here by the right padding.
        assertEquals(3, text.getPaddingRight());
        // A size of 0 through the pixel variant is expected to leave the bottom padding at exactly
        // metrics.bottom.
        ViewUtils.trimFontPadding(text, 0);
        assertEquals(metrics.bottom, text.getPaddingBottom());
    }
}
