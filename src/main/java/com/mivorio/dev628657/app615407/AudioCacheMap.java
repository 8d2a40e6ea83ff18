/*
 * Keeps per-URI download state: a cached flag, a file name inside getDirectory(), a CacheStatus
 * and a progress number. Writers go through obtain, which creates missing entries and, through
 * add, trims the oldest inserted ones beyond capacity, deleting their files. snapshot hands out
 * copies, so save and merge work without holding the lock. load fills a separate map and swaps it
 * in at the end, so readers see either all old entries or all new ones.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: URI to CacheItem, oldest entry first. Past its capacity the oldest entry is
 * dropped and its file deleted, which deleteListener hears of; statusListener hears of every
 * status set. It is saved to and loaded from a private file of the app. All access is
 * synchronized, since AudioCacheSaver reads it on a worker thread.
 */
public class AudioCacheMap {

    /**
     * Told the result of a file deletion that the map itself started.
     */
    public interface DeleteListener {
        public void onDeleted(String fromUri, String path, boolean result);
    }

    /**
     * A shared placeholder that stands for "no cache yet".
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Called with the key and new status on every setStatus, while this map's lock is held.
     */
    ResultCallbackHolder.Callback statusListener;
    /**
     * Null means evictions delete files without telling anyone.
     */
    DeleteListener deleteListener;

    /**
     * Fixed at construction. load does not apply it, so a loaded file longer than capacity keeps
     * all its entries until the next add trims them.
     */
    private final int capacity;
    /**
     * Insertion order, not access order: reading or updating an entry does not move it, so
     * eviction removes the entry added longest ago.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener listener) {
        this.capacity = capacity;
        this.deleteListener = listener;
    }

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    /**
     * The entry for key, added when absent.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : add(key, new CacheItem());
    }

    /**
     * Adds an entry, then evicts the oldest entries past capacity.
     */
    private CacheItem add(String key, CacheItem item) {
        // The new entry is put before trimming, so on a full map it stays and the oldest goes:
        // with capacity 2 and A, B present, adding C evicts A.
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            evicted(entry.getKey(), entry.getValue());
        }
        return item;
    }

    private void evicted(String key, CacheItem item) {
        // An entry without a file name is dropped without touching disk, and a listed file that no
        // longer exists is not reported.
        if (item.fileName != null && item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                // result is false when the delete fails; the entry is gone from the map either
                // way.
                boolean result = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, file.getAbsolutePath(), result);
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.cached = item.cached;
        result.fileName = item.fileName;
        result.status = item.status;
        result.progress = item.progress;
        return result;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        obtain(key).progress = progress;
        setStatus(key, status);
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onLoaded(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The item's file: its name inside getDirectory(), or "" when there is none.
     */
    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * Records the item's file by its name; the file is in getDirectory().
     */
    public synchronized void setPath(String key, String path) {
        // Only the last name component is kept: "/x/Music/a.mp3" is stored as "a.mp3", and the
        // directory part of path is not kept.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * The app's own music folder on external storage, or one in its private files when there is
     * no external storage.
     */
    public String getDirectory() {
        Context context = MivorioApplication.getInstance();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        }
        return dir.getAbsolutePath();
    }

    /**
     * A file name that is the same for the same URI and keeps the URI's extension.
     */
    public String generateFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        // Only a dot and 1 to 8 letters or digits count, so ".mp3" is kept, while ".tar-gz" or a
        // nine-character tail is dropped.
        if (!extension.matches("\\.[A-Za-z0-9]{1,8}")) {
            extension = "";
        }
        // A name-based UUID of the key's UTF-8 bytes: the same URI always maps to the same file
        // name, and different URIs to different names except on a hash collision.
        return UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))) + extension;
    }

    /**
     * Takes in other's entries: those this map lacks are copied; for shared keys a cached file,
     * a file name and a download in flight are kept from other when this map lacks them.
     */
    public void merge(AudioCacheMap other) {
        // Taken before locking this map, so the two maps' locks are never held together, and two
        // maps merging into each other cannot deadlock.
        List<Map.Entry<String, CacheItem>> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs) {
                CacheItem their = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    // their is already a private copy from snapshot, so it is stored as it is; add
                    // may evict older entries of this map.
                    add(entry.getKey(), their);
                    continue;
                }
                // If other has the file cached and this map does not, both the flag and other's
                // file name are taken; otherwise other's name only fills a missing one.
                if (their.cached && !mine.cached) {
                    mine.cached = true;
                    mine.fileName = their.fileName;
                } else if (mine.fileName == null) {
                    mine.fileName = their.fileName;
                }
                // A QUEUED or DOWNLOADING status from other always wins; any other status from
                // other replaces only a NONE here.
                if (their.status == CacheItem.CacheStatus.QUEUED || their.status == CacheItem.CacheStatus.DOWNLOADING
                        || mine.status == CacheItem.CacheStatus.NONE) {
                    mine.status = their.status;
                }
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> result = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            result.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
        }
        return result;
    }

    /**
     * Replaces the entries with those of the private file fileName; stops early when cancel is
     * raised. A missing file throws FileNotFoundException, an unreadable one IOException.
     */
    public void load(Context context, String fileName, CancelableTask cancel) throws IOException {
        // Entries go into a separate map and are swapped in at the end, so a cancelled or failed
        // load leaves the current entries untouched.
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        InputStream stream = context.openFileInput(fileName);
        try {
            DataInputStream in = new DataInputStream(stream);
            // The layout matches save: an int count, then for each entry the UTF key, the cached
            // flag, the UTF file name ("" for none), the UTF status name and the int progress. A
            // count of zero or less yields an empty map, and a truncated file throws EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                if (cancel != null && cancel.isActive()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                String name = in.readUTF();
                item.fileName = name.length() > 0 ? name : null;
                // valueOf throws IllegalArgumentException for a name no CacheStatus has, and the
                // catch below rewraps it as an IOException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                loaded.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache status in " + fileName, e);
        } finally {
            stream.close();
        }
        synchronized (this) {
            // Replaces every entry without evicting anything and without calling either listener.
            items.clear();
            items.putAll(loaded);
        }
    }

    /**
     * Writes the entries to the private file fileName; when cancel is raised first, the file is
     * left as it was.
     */
    public void save(Context context, String fileName, CancelableTask cancel) throws IOException {
        // Works on copies, so the lock is not held while serialising or writing.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Everything is serialised in memory first. openFileOutput truncates the file, so opening
        // it only after the loop means a cancel never leaves a half-written or empty file.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            if (cancel != null && cancel.isActive()) {
                return;
            }
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(stream);
        } finally {
            stream.close();
        }
    }
}
