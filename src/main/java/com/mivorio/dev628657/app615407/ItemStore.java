/*
 * Position-indexed store of StoredItem values: get reads a slot and put writes one.
 */
package com.mivorio.dev628657.app615407;

public interface ItemStore {

    public StoredItem get(int position);

    public void put(int index, StoredItem item);

}
