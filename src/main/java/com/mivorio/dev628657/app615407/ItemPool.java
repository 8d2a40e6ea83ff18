package com.mivorio.dev628657.app615407;

import android.support.v7.widget.RecyclerView;

public final class ItemPool extends ObjectPool {
  private int poolSize = 10;
  public RecyclerView.AdapterDataObserver observer;

  @Override
  protected Object createInstance() {
    ItemSparseArray ss = new ItemSparseArray(poolSize);
    return ss;
  }

  @Override
  protected void clearInstance(Object instance) {
    ItemSparseArray ss = (ItemSparseArray) instance;
    if (ss.items != null) {
      // Nulls slots from the top down to index 0, leaving size 0 and keeping the array for reuse.
      while (ss.size > 0) {
        ss.items[--ss.size] = null;
      }
    }
  }

  @Override
  protected Object[] newArray(int size) {
    return new ItemSparseArray[size];
  }

}
