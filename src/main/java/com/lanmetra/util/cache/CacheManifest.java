package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The items of one version of a tenant's cache, as read from its manifest, indexed by key.
 */
class CacheManifest {

    @Expose
    List<CacheItem> cacheItems;

    HashMap<String, CacheItem> indexedItems;

    void index() {
        // The index is rebuilt from scratch, so items no longer in cacheItems drop out of it.
        indexedItems = new HashMap<>();
        if (cacheItems != null) {
            for (CacheItem item : cacheItems) {
                // When items share a key, the later one replaces the earlier in the index.
                indexedItems.put(item.key, item);
            }
        }
    }

    /**
     * The paths of the items' files, which cleaning the cache folder keeps.
     */
    List<String> createFileList() {
        List<String> files = new ArrayList<>();
        if (cacheItems != null) {
            for (CacheItem item : cacheItems) {
                files.add(LocalCache.getFilePathForCacheItem(item));
            }
        }
        return files;
    }

    /**
     * Validates every item, telling the delegate of each one that fails.
     *
     * @return Whether all items are valid.
     */
    boolean validate(CacheItem.ValidateDelegate delegate) {
        boolean valid = true;
        if (cacheItems != null) {
            // The loop goes on after a failure, so the delegate hears of every invalid item.
            // Success is never reported to it.
            for (CacheItem item : cacheItems) {
                if (!item.validate()) {
                    valid = false;
                    delegate.onValidateComplete(false, String.format("Invalid cache item: %s", item.key));
                }
            }
        }
        return valid;
    }
}
