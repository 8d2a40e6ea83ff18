/*
 * Looks up the five views of an inflated item layout once, in the constructor, and exposes them as
 * fields; an id missing from the layout leaves its field null.
 */
package com.mivorio.dev628657.app615407.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev628657.app615407.R;

/**
 * Binding of layout item.xml, written by hand in place of the data-binding compiler's output: it
 * holds the layout's five views and has no variables.
 */
public class ItemBinding extends ViewDataBinding {

    public final View primaryView;
    public final View secondaryView;
    public final View thirdView;
    public final View fourthView;
    public final View fifthView;

    public ItemBinding(View root) {
        // No binding component and 0 observable local fields, so onFieldChange below never has
        // anything to report.
        super(null, root, 0);
        primaryView = root.findViewById(R.id.primaryView);
        secondaryView = root.findViewById(R.id.secondaryView);
        thirdView = root.findViewById(R.id.thirdView);
        fourthView = root.findViewById(R.id.fourthView);
        fifthView = root.findViewById(R.id.fifthView);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returning false tells callers that this binding accepts no variable id.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // With nothing ever pending, executePendingBindings has nothing to run.
        return false;
    }
}
