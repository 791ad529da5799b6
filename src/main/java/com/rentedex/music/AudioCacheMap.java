package com.rentedex.music;

import android.content.Context;

import com.rentedex.music.CacheItem.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by key (the track's address): status, local path, pinned flag and progress.
 * It is written to and read from an app-private file by {@link #save} and {@link #load}.
 */
final class AudioCacheMap {
    /**
     * Told when the map deletes a file that one of its items held.
     */
    interface Listener {
        void onDeleted(String key, String path, boolean deleted);
    }

    private static final int MAGIC = 0x41434D31;
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    Listener listener;
    /**
     * Hears every status change.
     */
    AudioCache.Listener callback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    private CacheItem item(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    CacheItem getItem(String key) {
        CacheItem item = (key == null) ? null : items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    boolean isCached(String key) {
        return (key != null) && items.containsKey(key);
    }

    boolean isReady(String key) {
        return isCached(key) && (getItem(key).status == Status.READY);
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    void setStatus(String key, Status status) {
        item(key).status = status;
        AudioCache.Listener statusCallback = callback;
        if (statusCallback != null) statusCallback.onStatusChanged(key, status);
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    /**
     * A new path replaces the item's old file, which the map deletes and reports to its listener.
     */
    void setPath(String key, String path) {
        CacheItem item = item(key);
        File old = new File(item.path);
        if (!item.path.isEmpty() && !item.path.equals(path) && old.exists()) {
            boolean deleted = old.delete();
            if (listener != null) listener.onDeleted(key, item.path, deleted);
        }
        item.path = path;
    }

    /**
     * Copies the statuses, paths and pinned flags of {@code other} into this map; its items win.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem from = entry.getValue();
            if (!from.path.isEmpty()) setPath(entry.getKey(), from.path);
            CacheItem to = item(entry.getKey());
            to.status = from.status;
            to.pinned = from.pinned;
            to.progress = from.progress;
        }
    }

    String getDirectory() {
        return new File(MusicApplication.context.getFilesDir(), "tracks").getPath();
    }

    /**
     * @return a path inside {@link #getDirectory()} named after the key
     */
    String allocatePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + name).getPath();
    }

    void save(Context context, String fileName) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(MAGIC);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeUTF(item.path);
                out.writeBoolean(item.pinned);
            }
        }
    }

    /**
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file is short or not a cache map
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            if (in.readInt() != MAGIC) throw new IOException("Not an audio cache file: " + fileName);
            AudioCacheMap map = new AudioCacheMap(null);
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                try {
                    item.status = Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.path = in.readUTF();
                item.pinned = in.readBoolean();
            }
            return map;
        }
    }
}
