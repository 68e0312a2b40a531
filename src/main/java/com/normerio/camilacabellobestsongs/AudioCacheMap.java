/*
 * Keeps per-uri download records in an access-ordered LinkedHashMap, guarded by the map's own
 * monitor. Every mutation goes through change or mergeFrom. These call store under the lock to
 * insert and evict, then release the lock before deleting evicted downloads and notifying
 * listeners. toJson and fromJson give AudioCacheSaver and AudioCacheLoader a JSON form that keeps
 * the recency order. proposePath picks a free file name for a new download.
 */
package com.normerio.camilacabellobestsongs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by the item's uri. It holds at most maxSize records:
 * storing one more drops the least recently used, and the kept download of a dropped record is
 * deleted and reported to deleteListener. Status changes are reported to statusListener. The
 * methods may be called from any thread; listeners are called outside the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told when the map deleted the downloaded file of a record it dropped.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that keeps no records. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * volatile, so a listener set on one thread is seen by the thread that next changes the map.
     * Each use reads the field once into a local.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.StatusListener statusListener;

    /**
     * A value of 0 or less makes change return early, which is how EMPTY stays empty. It also
     * bounds the records stored by mergeFrom and fromJson through store.
     */
    private final int maxSize;
    // Access order: the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not count as an access, so unlike getItem this leaves the recency order
        // unchanged.
        return key != null && items.containsKey(key);
    }

    /**
     * The item's record, or CacheItem.empty() for a key the map does not hold.
     */
    public synchronized CacheItem getItem(String key) {
        // items.get moves the key to the most recent end. Reads through find (getItem, getStatus,
        // isCached) therefore keep a record from being evicted.
        return find(key);
    }

    /**
     * The key of the record whose download path is path, "" if none.
     */
    public synchronized String getKey(String path) {
        // A linear scan over all records; iterating does not change their recency.
        if (path != null && path.length() > 0) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (path.equals(entry.getValue().path))
                    return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The download path of the item with this key. A name that is not a key but the filename of a
     * record (CacheItem.filename) gives that record's path. "" when neither matches.
     */
    public synchronized String getPath(String key) {
        // A key hit counts as an access, while the filename fallback scans the values without
        // reordering them.
        CacheItem item = (key != null ? items.get(key) : null);
        if (item != null)
            return item.path;
        if (key != null && key.length() > 0) {
            for (CacheItem other : items.values()) {
                if (key.equals(other.filename))
                    return other.path;
            }
        }
        return "";
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return find(key).status;
    }

    /**
     * True when a downloaded local file is kept for the item.
     */
    public synchronized boolean isCached(String key) {
        return find(key).flagged;
    }

    // Each setter adds a record for an unknown key.

    public void setPath(String key, String path) {
        // A null path is stored as "", because null already means "keep the old value" in change.
        change(key, (path != null ? path : ""), null, null, null);
    }

    public void setCached(String key, boolean cached) {
        change(key, null, cached, null, null);
    }

    public void setStatus(String key, CacheItem.Status status) {
        change(key, null, null, status, null);
    }

    public void setProgress(String key, int progress) {
        change(key, null, null, null, progress);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        change(key, null, null, status, progress);
    }

    /**
     * Merges other's records into this map. other is the more recent one: for a key both hold,
     * other's download (path and flag) replaces this one's when other has a path, and other's
     * status and progress replace this one's unless they are NONE and 0. Records only this map
     * holds are kept. No status listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself would change nothing, so it returns at once.
        if (other == null || other == this)
            return;
        Map<String, CacheItem> theirs;
        // Other's records are copied under its lock, and that lock is released before this one is
        // taken. The two monitors are never held together, so two maps merging into each other
        // cannot deadlock. The copy keeps other's recency order, so its most recent records end up
        // most recent here.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem their = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine != null) {
                    // Example: mine is ("/music/a.mp3", true, DOWNLOADED, 100) and theirs is ("",
                    // false, QUEUED, 0). The result is ("/music/a.mp3", true, QUEUED, 100).
                    boolean hasPath = their.path.length() > 0;
                    their = new CacheItem(hasPath ? their.path : mine.path,
                            hasPath ? their.flagged : mine.flagged,
                            their.status != CacheItem.Status.NONE ? their.status : mine.status,
                            their.progress != 0 ? their.progress : mine.progress);
                }
                dropped.addAll(store(entry.getKey(), their));
            }
        }
        // Deleting files is I/O, so it runs after the lock is released.
        deleteDropped(dropped);
    }

    /**
     * The directory downloads are saved in: the shared music folder on external storage.
     */
    public String getDirectory() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return (dir != null ? dir.getPath() : "");
    }

    /**
     * A path in getDirectory() to download the item to. An item that already has a path keeps it;
     * otherwise the name is the last segment of the uri, numbered ("song-1.mp3") while another
     * record or an existing file has that name.
     */
    public synchronized String proposePath(String key) {
        CacheItem item = find(key);
        if (item.path.length() > 0)
            return item.path;

        String name = (key != null ? Uri.parse(key).getLastPathSegment() : null);
        name = (name != null ? name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim() : "");
        while (name.startsWith("."))
            name = name.substring(1);
        // A uri with no usable last segment falls back to "download".
        if (name.length() == 0)
            name = "download";

        String directory = getDirectory();
        int dot = name.lastIndexOf('.');
        // Leading dots are already gone, so a dot at index 0 cannot occur. A name without a dot
        // has no extension, so "song" is tried as "song-1", "song-2" and so on.
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");
        String candidate = name;
        // Record filenames are checked as well as files on disk, so a name already proposed and
        // stored with setPath is not handed out again before its download exists.
        for (int n = 1; isNameTaken(directory, candidate); n++)
            candidate = base + "-" + n + extension;
        return new File(directory, candidate).getPath();
    }

    /**
     * The records, least recently used first, as {"items": [{"key", "path", "flagged", "status",
     * "progress"}, ...]}.
     */
    synchronized JSONObject toJson() throws JSONException {
        // Written least recently used first, so fromJson, which stores entries in array order,
        // rebuilds the same recency order.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("path", item.path);
            json.put("flagged", item.flagged);
            json.put("status", item.status.name());
            json.put("progress", item.progress);
            array.put(json);
        }
        return new JSONObject().put("items", array);
    }

    /**
     * Reads what toJson wrote. A download that was running when the map was saved no longer runs,
     * so its DOWNLOADING status is read as QUEUED, which the screens' cache sync restarts.
     */
    static AudioCacheMap fromJson(JSONObject json, int maxSize) throws JSONException {
        AudioCacheMap cache = new AudioCacheMap(maxSize, null);
        // A missing items array, or an entry without a key, throws JSONException. The other fields
        // default to "", false and 0.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject itemJson = array.getJSONObject(i);
            CacheItem.Status status;
            try {
                // A missing or unknown status name makes valueOf throw, and the record is read as
                // NONE.
                status = CacheItem.Status.valueOf(itemJson.optString("status"));
            } catch (IllegalArgumentException e) {
                status = CacheItem.Status.NONE;
            }
            if (status == CacheItem.Status.DOWNLOADING)
                status = CacheItem.Status.QUEUED;
            // The records that store drops here are not passed to deleteDropped, so reading a file
            // with more than maxSize records deletes no downloads.
            cache.store(itemJson.getString("key"), new CacheItem(itemJson.optString("path"),
                    itemJson.optBoolean("flagged"), status, itemJson.optInt("progress")));
        }
        return cache;
    }

    private CacheItem find(String key) {
        CacheItem item = (key != null ? items.get(key) : null);
        return (item != null ? item : CacheItem.empty());
    }

    /**
     * Replaces the given fields of the key's record; a null field keeps its value.
     */
    private void change(String key, String path, Boolean flagged, CacheItem.Status status, Integer progress) {
        if (key == null || key.length() == 0 || maxSize <= 0)
            return;
        CacheItem.Status oldStatus;
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            CacheItem old = find(key);
            // The old status is kept so the listener hears only of a real change: setting QUEUED
            // twice reports it once.
            oldStatus = old.status;
            dropped = store(key, new CacheItem(path != null ? path : old.path,
                    flagged != null ? flagged : old.flagged,
                    status != null ? status : old.status,
                    progress != null ? progress : old.progress));
        }
        deleteDropped(dropped);

        AudioCacheApi.StatusListener listener = statusListener;
        if (status != null && status != oldStatus && listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Stores the record, then drops least recently used records beyond maxSize and returns them.
     * Called with the lock held.
     */
    private List<Map.Entry<String, CacheItem>> store(String key, CacheItem item) {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        // put moves an existing key to the most recent end. Example with maxSize 2: a and b are
        // stored, getStatus(a) makes b the eldest, and storing c then drops b.
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            // The entry is copied before iterator.remove, so the returned list still holds its key
            // and record.
            dropped.add(new AbstractMap.SimpleImmutableEntry<>(eldest));
            iterator.remove();
        }
        return dropped;
    }

    /**
     * Deletes the kept downloads of dropped records and tells deleteListener of each file.
     */
    private void deleteDropped(List<Map.Entry<String, CacheItem>> dropped) {
        for (Map.Entry<String, CacheItem> entry : dropped) {
            CacheItem item = entry.getValue();
            // Only records with the downloaded flag and a path own a file. A file that no longer
            // exists is skipped without telling the listener.
            if (!item.flagged || item.path.length() == 0)
                continue;
            File file = new File(item.path);
            if (file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(entry.getKey(), item.path, success);
            }
        }
    }

    private boolean isNameTaken(String directory, String name) {
        // Called from proposePath with the lock held.
        for (CacheItem item : items.values()) {
            if (name.equals(item.filename))
                return true;
        }
        return new File(directory, name).exists();
    }
}
