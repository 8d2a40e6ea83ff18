/*
 * Lets callers reach a binding's five views through one interface, whatever the binding's concrete
 * class; each implementation decides which lookup answers.
 */
package com.mivorio.dev628657.app615407;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Finds the five numbered views of a binding; a binding without them yields null.
 */
public interface ViewResolver {

    View findPrimaryView(ViewDataBinding binding);

    View findSecondaryView(ViewDataBinding binding);

    View findThirdView(ViewDataBinding binding);

    View findFourthView(ViewDataBinding binding);

    View findFifthView(ViewDataBinding binding);
}
