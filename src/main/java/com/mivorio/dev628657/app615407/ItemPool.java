/*
 * Supplies ItemSparseArray instances with capacity 10 to the pooling base class and empties each
 * one before it is reused.
 */
package com.mivorio.dev628657.app615407;

import android.support.v7.widget.RecyclerView;

public final class ItemPool extends ObjectPool {
  private int poolSize = 10;
  public RecyclerView.AdapterDataObserver observer;

  @Override
  protected Object createInstance() {
    return new ItemSparseArray(poolSize);
  }

  @Override
  protected void clearInstance(Object instance) {
    ItemSparseArray array = (ItemSparseArray) instance;
    if (array.items != null) {
      // Nulls slots from the top down while reducing size to 0, so a reused array holds no stale
      // references and reads as empty.
      while (array.size > 0) {
        array.items[--array.size] = null;
      }
    }
  }

  @Override
  protected Object[] newArray(int size) {
    return new ItemSparseArray[size];
  }

}
