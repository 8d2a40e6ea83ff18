package com.mivorio.dev628657.app615407;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev628657.app615407.databinding.ItemBinding;

/**
 * Maps an ItemBinding to its five numbered views; every other binding type yields null from each
 * method.
 */
public final class ViewBindingResolver
    implements ViewResolver
{

    @Override
    public final View findPrimaryView(ViewDataBinding viewdatabinding)
    {
        // instanceof is false for null, so a null binding also returns null.
        if (viewdatabinding instanceof ItemBinding) {
            return ((ItemBinding)viewdatabinding).primaryView;
        }
        return null;
    }

    @Override
    public final View findSecondaryView(ViewDataBinding viewdatabinding) {
        if (viewdatabinding instanceof ItemBinding) {
            return ((ItemBinding)viewdatabinding).secondaryView;
        }
        return null;
    }

    @Override
    public final View findThirdView(ViewDataBinding viewdatabinding)
    {
        if (viewdatabinding instanceof ItemBinding) {
            return ((ItemBinding)viewdatabinding).thirdView;
        }
        return null;
    }

    @Override
    public final View findFourthView(ViewDataBinding viewdatabinding) {
        if (viewdatabinding instanceof ItemBinding) {
            return ((ItemBinding)viewdatabinding).fourthView;
        }
        return null;
    }

    @Override
    public final View findFifthView(ViewDataBinding viewdatabinding)
    {
        if (viewdatabinding instanceof ItemBinding) {
            return ((ItemBinding)viewdatabinding).fifthView;
        }
        return null;
    }
}
