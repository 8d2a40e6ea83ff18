/*
 * Maps a data binding to up to five views by reading the matching field of an ItemBinding. Each
 * finder returns null for any other binding type, and also for a null binding, since instanceof is
 * false for null, so callers must handle a null view.
 */
package com.mivorio.dev628657.app615407;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev628657.app615407.databinding.ItemBinding;

public final class ViewBindingResolver
    implements ViewResolver
{

    @Override
    public final View findPrimaryView(ViewDataBinding binding)
    {
        if (binding instanceof ItemBinding) {
            return ((ItemBinding)binding).primaryView;
        }
        return null;
    }

    @Override
    public final View findSecondaryView(ViewDataBinding binding) {
        if (binding instanceof ItemBinding) {
            return ((ItemBinding)binding).secondaryView;
        }
        return null;
    }

    @Override
    public final View findThirdView(ViewDataBinding binding)
    {
        if (binding instanceof ItemBinding) {
            return ((ItemBinding)binding).thirdView;
        }
        return null;
    }

    @Override
    public final View findFourthView(ViewDataBinding binding) {
        if (binding instanceof ItemBinding) {
            return ((ItemBinding)binding).fourthView;
        }
        return null;
    }

    @Override
    public final View findFifthView(ViewDataBinding binding)
    {
        if (binding instanceof ItemBinding) {
            return ((ItemBinding)binding).fifthView;
        }
        return null;
    }
}
