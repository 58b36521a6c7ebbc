/*
 * Keeps items in an insertion-ordered map guarded by the instance lock. Setters make an item on
 * first use, naming its file after an MD5 of the key. Marking an item downloaded, or merging, runs
 * dropOldest, which removes entries past the cap and deletes their files in the background,
 * telling deleteListener. save and load use one binary layout: a count, then each item's key,
 * status name, flag, paths, progress and timestamp.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.util.AtomicFile;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem per key (the track's URL). Downloaded files live under
 * getDirectory(). Past maxItems downloaded items the one changed longest ago is dropped and its
 * file deleted. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater keep it in a file of the
 * app's files folder (save, load). Calls may come from several threads.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With maxItems 0, any item marked downloaded here is dropped at once, since a count of 1
     * already exceeds the cap.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Static, so every map, EMPTY_CACHE included, builds paths in whatever folder was set last.
     */
    private static String sDirectory = "";

    public FileDeleteListener deleteListener;
    public AudioCacheManager.StatusListener statusListener;

    /**
     * Counts only downloaded items; items that are not downloaded are never dropped.
     */
    private final int maxItems;
    /**
     * Insertion order fixes the order in which save writes items, and it decides ties in
     * dropOldest, where the first item found wins.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxItems, FileDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /** Set by AudioCacheService with the app's cache folder. */
    static void setDirectory(File cacheDir) {
        sDirectory = new File(cacheDir, "audio").getAbsolutePath();
    }

    public String getDirectory() {
        return sDirectory;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The item, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        // For a known key this returns the stored object itself, so a caller reads its fields
        // outside the lock.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Unlike the setters, these getters never create an item.
     */
    public CacheItem.DownloadState getStatus(String key) {
        return getItem(key).status;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /** Where a download of key is written until it is complete (see HttpDownloader). */
    public String newTempPath(String key) {
        // For a key ending in "song.mp3" this gives "<directory>/<32 hex digits>.mp3.part".
        return filePathFor(key) + ".part";
    }

    public void setStatus(String key, CacheItem.DownloadState status) {
        setStatusAt(key, System.currentTimeMillis(), status);
    }

    /** Sets the status as of timestamp; statusListener hears of a change. */
    public synchronized void setStatusAt(String key, long timestamp, CacheItem.DownloadState status) {
        // The timestamp moves even when the status stays the same, which changes both merge
        // precedence and eviction order.
        CacheItem item = item(key);
        if (item != null) {
            item.timestamp = timestamp;
            if (item.status != status) {
                item.status = status;
                if (statusListener != null)
                    statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        if (item != null) {
            item.downloaded = downloaded;
            // Setting the flag to true also makes the item the newest, so dropOldest evicts older
            // downloads first; setting it to false removes the item from the cap count.
            item.timestamp = System.currentTimeMillis();
            if (downloaded)
                dropOldest();
        }
    }

    synchronized void setFilePath(String key, String path) {
        // Replaces the path that item(key) derived; AudioCacheUpdater uses this to record where a
        // download really landed.
        CacheItem item = item(key);
        if (item != null)
            item.filePath = path;
    }

    public synchronized void setTempPath(String key, String path) {
        CacheItem item = item(key);
        if (item != null)
            item.tempPath = path;
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        if (item != null)
            item.progress = progress;
    }

    /** Takes each item of other that this map lacks or holds in an older state. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        Map<String, CacheItem> theirs;
        // The snapshot is taken under other's lock, which is released before this map's lock is
        // taken, so the two locks are never held together even when two maps merge into each
        // other.
        synchronized (other) {
            theirs = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // On equal timestamps this map's item is kept. An item that is taken is the same
                // object other holds, not a copy.
                if (mine == null || entry.getValue().timestamp > mine.timestamp)
                    items.put(entry.getKey(), entry.getValue());
            }
            dropOldest();
        }
    }

    /** Writes the whole map to file, or leaves the file as it was. */
    synchronized void save(AtomicFile file) throws IOException {
        // Until finishWrite, the bytes go to a new file, so failWrite leaves the previous contents
        // in place.
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.filePath);
                out.writeUTF(item.tempPath);
                out.writeInt(item.progress);
                out.writeLong(item.timestamp);
            }
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }

    /** Adds the items saved in file; FileNotFoundException when there is none. */
    synchronized void load(AtomicFile file) throws IOException {
        // Entries go into the existing map, replacing items with the same keys. A short file
        // throws EOFException, and items already read stay in the map. Load does not run
        // dropOldest, so it can leave more downloaded items than maxItems.
        DataInputStream in = new DataInputStream(file.openRead());
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.DownloadState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.filePath = in.readUTF();
                item.tempPath = in.readUTF();
                item.progress = in.readInt();
                item.timestamp = in.readLong();
                items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            // valueOf throws for an unknown status name; wrapping it lets callers handle every bad
            // file as an IOException.
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /** The item for key, made on first use with its file path; null for an empty key. */
    private CacheItem item(String key) {
        // Returning null makes every setter skip an empty or null key without error.
        if (key == null || key.length() == 0)
            return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filePath = filePathFor(key);
            items.put(key, item);
        }
        return item;
    }

    /** A name unique to the key, with the URL's extension. */
    private String filePathFor(String key) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // %032x keeps leading zeros, so a digest whose first byte is 0x0a still gives 32 hex
            // digits.
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            name = Integer.toHexString(key.hashCode());
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // When the URL has no extension, the file name has none either.
        return new File(getDirectory(), extension.length() > 0 ? name + "." + extension : name).getAbsolutePath();
    }

    /**
     * Callers hold the lock. Example: with maxItems 2 and downloaded items at timestamps 10, 20
     * and 30, the first pass counts 3 and removes 10; the rescan counts 2 and returns.
     */
    private void dropOldest() {
        while (true) {
            int count = 0;
            String oldestKey = null;
            CacheItem oldest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                if (item.downloaded) {
                    count++;
                    if (oldest == null || item.timestamp < oldest.timestamp) {
                        oldest = item;
                        oldestKey = entry.getKey();
                    }
                }
            }
            if (count <= maxItems)
                return;
            items.remove(oldestKey);
            // Final copies for the anonymous listener; the entry is already gone from the map by
            // the time the file deletion reports back.
            final String key = oldestKey;
            final String path = oldest.filePath;
            new FileDeleter(new FileDeleter.DeleteListener() {
                @Override
                public void onDeleted(boolean deleted) {
                    if (deleteListener != null)
                        deleteListener.onFileDeleted(key, path, deleted);
                }
            }).execute(path);
        }
    }
}
