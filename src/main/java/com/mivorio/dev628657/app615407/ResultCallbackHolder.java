/*
 * Container for Callback, which reports the cache status loaded for an item key.
 */
package com.mivorio.dev628657.app615407;

public interface ResultCallbackHolder {
    public interface Callback {
        public void onLoaded(final String itemKey, final CacheItem.CacheStatus loadResult);
    }
}
