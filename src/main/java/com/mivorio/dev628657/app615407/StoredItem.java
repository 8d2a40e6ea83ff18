package com.mivorio.dev628657.app615407;

/**
 * A value kept by an ItemStore; the store only compares items with equals and prints them.
 */
public interface StoredItem {
}
