/*
 * A plain ViewPager subclass with no behaviour of its own. Both constructors pass straight through
 * to ViewPager; the two-argument one is the one layout inflation uses with XML attributes.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo viewer's pager, declared under the app's own package for the layout.
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
