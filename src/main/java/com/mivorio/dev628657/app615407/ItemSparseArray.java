/*
 * Fixed-capacity, position-indexed item store whose backing array is created on the first put.
 * size is one past the highest position that received a non-null item; get and toString look only
 * below it, while equals compares the whole arrays.
 */
package com.mivorio.dev628657.app615407;

import java.util.Arrays;

public final class ItemSparseArray implements ItemStore {
    private int capacity;
    int size;
    StoredItem[] items;

    public ItemSparseArray() {
        this(10);
    }

    public ItemSparseArray(int maxItems) {
        this.capacity = maxItems;
    }

    @Override
    public StoredItem get(int position) {
        if (position < 0 || position >= size || items == null)
            return null;
        return items[position];
    }

    @Override
    public void put(int position, StoredItem item) {
        // Positions outside 0 to capacity-1 are dropped without notice.
        if (position < 0 || position >= capacity) return;

        if (items == null) {
            items = new StoredItem[capacity];
        }

        items[position] = item;
        // Storing null never shrinks size: with size 3, put(2, null) leaves size 3 and get(2)
        // returns null.
        if (item != null && position >= size) {
            size = position + 1;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (other == null) return false;
        if (!getClass().equals(other.getClass())) return false;
        ItemSparseArray o = (ItemSparseArray) other;
        // Arrays.equals also compares slots at and beyond size, and an array that was never
        // allocated equals only another null array.
        return ObjectUtil.areEqual(size, o.size) && Arrays.equals(items, o.items);
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(size + 851, items);
    }

    @Override
    public String toString() {
        // Lists every position below size, for example 0:a, 1:null, 2:c.
        String str = getClass().getName() + "{";
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                str += ", ";
            }
            if (items[i] == null) {
                str += i + ":null";
            } else {
                str += i + ":" + items[i].toString();
            }
        }
        str += "}";
        return str;
    }

}
