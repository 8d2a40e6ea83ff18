/*
 * Resolves a layout id to its binding: only R.layout.item gets one, an ItemBinding over the given
 * root view, while every other id, multi-view layout or BR id resolves to null.
 */
package android.databinding;

import android.view.View;

import com.mivorio.dev628657.app615407.R;
import com.mivorio.dev628657.app615407.databinding.ItemBinding;

/**
 * Maps layout ids to the app's bindings, as the data-binding compiler would generate it; the only
 * binding layout is item.xml.
 */
class DataBinderMapper {

    static final int TARGET_MIN_SDK = 16;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.item) {
            return new ItemBinding(view);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * No tag is recognised, so every tag gives 0.
     */
    int getLayoutId(String tag) {
        return 0;
    }

    String convertBrIdToString(int id) {
        return null;
    }
}
