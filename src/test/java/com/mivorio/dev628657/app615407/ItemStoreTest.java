/*
 * Checks the small storage helpers. FlagUtil tests one bit. ItemSparseArray stores items by
 * position within a fixed capacity, with equals and hashCode based on contents. ItemPool hands
 * arrays out, and a released array comes back empty before it is reused. Item gives the arrays
 * values that compare by name.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemStoreTest {

    /**
     * Two Items are equal when their names are equal. That lets arrays filled with separate but
     * same-named Items compare equal.
     */
    private static final class Item implements StoredItem {
        final String name;

        Item(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && ((Item) o).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    @Test
    public void flagIsBitThree() {
        // 12 is binary 1100, so bit 3 (value 8) is set. 7 is binary 0111, so it is clear.
        assertTrue(FlagUtil.isFlagSet(12));
        assertFalse(FlagUtil.isFlagSet(7));
    }

    @Test
    public void storesByPositionWithinCapacity() {
        ItemSparseArray array = new ItemSparseArray(4);
        Item item = new Item("a");
        array.put(2, item);
        // Nulls and indexes outside 0 to 3 are ignored. size is one past the highest filled
        // position: an item at 2 gives 3, and the null at 3 leaves it there.
        array.put(3, null);
        array.put(4, new Item("ignored"));
        array.put(-1, new Item("ignored"));
        assertSame(item, array.get(2));
        assertNull(array.get(0));
        assertNull(array.get(3));
        assertEquals(3, array.size);
    }

    @Test
    public void equalContentsAreEqualAndHashAlike() {
        ItemSparseArray first = new ItemSparseArray(300);
        ItemSparseArray second = new ItemSparseArray(300);
        first.put(199, new Item("a"));
        second.put(199, new Item("a"));
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        assertEquals(new ItemSparseArray().hashCode(), new ItemSparseArray().hashCode());
        second.put(5, new Item("b"));
        // An item that only one array holds breaks equality.
        assertNotEquals(first, second);
    }

    @Test
    public void poolHandsBackReleasedArraysCleared() {
        ItemPool pool = new ItemPool();
        // The pool starts empty, so the first acquire makes a new array. put(1, ...) then gives a
        // size of 2.
        ItemSparseArray array = (ItemSparseArray) pool.acquire();
        array.put(1, new Item("a"));
        assertEquals(2, array.size);
        // Release empties the array. The next acquire returns that same instance, and the one
        // after makes a fresh array.
        pool.release(array);
        assertEquals(0, array.size);
        assertNull(array.items[1]);
        assertSame(array, pool.acquire());
        assertTrue(pool.acquire() != array);
    }
}
