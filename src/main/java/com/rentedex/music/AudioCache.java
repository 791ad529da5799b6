package com.rentedex.music;

/**
 * The audio cache as the screen uses it: downloads and deletes tracks by their address.
 */
interface AudioCache {
    /**
     * Hears every status change of a cache item.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean downloadOverwriteless(String key);

    boolean deleteItem(String key);

    /**
     * @return the local path of the item, or an empty string when it has none
     */
    String getItemPath(String key);
}
