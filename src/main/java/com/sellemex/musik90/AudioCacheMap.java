/*
 * Keeps per-key CacheItem state (downloaded flag, status, path, progress, suffix) in a HashMap
 * guarded by the map's own lock, and works out where a key's file lives. Setters create missing
 * items through obtain, while getters never add entries. save and load write and read the same
 * binary layout, and merge combines two maps and deletes downloaded files left without an owner.
 * statusListener and deleteListener are both called outside the lock.
 */
package com.sellemex.musik90;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The cache state of the tracks, one CacheItem per key (a track location). Saved to and loaded
 * from the app's private files by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fileName, String filePath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Written first by save; load rejects a file holding any other value.
     */
    private static final int VERSION = 1;

    public StatusObserver.Listener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the entries of other (other wins for keys both hold). A downloaded file that no
     * entry points at afterwards is deleted and reported through deleteListener.
     */
    public void merge(AudioCacheMap other) {
        if(other == null || other == this) {
            return;
        }
        Map<String, CacheItem> taken;
        // other is copied under its own lock and released before this map's lock is taken, so the
        // two locks are never held together.
        synchronized (other) {
            taken = new HashMap<>(other.items);
        }
        Map<String, String> orphans = new HashMap<>(); // path -> key
        synchronized (this) {
            for(Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                CacheItem old = items.put(entry.getKey(), entry.getValue());
                // Only a replaced item marked downloaded can leave a file behind, so its path is
                // noted. Example: key K downloaded at P1 is replaced by an item whose path is P2,
                // making P1 a candidate for deletion.
                if(old != null && old.pinned) {
                    orphans.put(pathOf(entry.getKey(), old), entry.getKey());
                }
            }
            // Any path still reached by some entry is kept, including a replacement that resolves
            // to the same default file.
            for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                orphans.remove(pathOf(entry.getKey(), entry.getValue()));
            }
        }
        for(Map.Entry<String, String> orphan : orphans.entrySet()) {
            final String path = orphan.getKey();
            final String key = orphan.getValue();
            // Deletion runs on a FileDeleteTask, and deleteListener is read only when the result
            // arrives, so a listener set in the meantime still receives it.
            if(new File(path).exists()) {
                new FileDeleteTask(deleted -> {
                    DeleteListener listener = deleteListener;
                    if(listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }).execute(path);
            }
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = find(key);
        // An item counts as cached only when marked downloaded; its status alone is not enough.
        return item != null && item.pinned;
    }

    /**
     * The item's own path, else the key itself when it is a local file path, else a file in
     * getDirectory() named after the key.
     */
    public synchronized String getPath(String key) {
        // Null or empty keys give "" without a lookup; an unknown key still gets the derived
        // default path.
        return key == null || key.isEmpty() ? "" : pathOf(key, find(key));
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "musik90").getAbsolutePath();
    }

    /** the lower-case extension of the key's last path segment (".wav"), "" when it has none */
    public String getSuffix(String key) {
        String segment = key == null ? null : Uri.parse(key).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String suffix = dot < 0 ? "" : segment.substring(dot).toLowerCase(Locale.ROOT);
        // Example: a last segment "Song.MP3" gives ".mp3"; "notes.backup123" has nine characters
        // after the dot and gives "", as does a segment with no dot.
        return suffix.matches("\\.[a-z0-9]{1,5}") ? suffix : "";
    }

    public synchronized void setSuffix(String key, String suffix) {
        CacheItem item = obtain(key);
        if(item != null) {
            item.suffix = suffix;
        }
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if(item != null) {
            item.path = path;
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // A repeated status is ignored, so the listener hears only real changes; null or empty
            // keys are ignored too.
            if(item == null || item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener is read into a local and called after the lock is released, so it may call
        // back into the map.
        StatusObserver.Listener listener = statusListener;
        if(listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** sets the downloaded flag; a downloaded item keeps the path of its file */
    public synchronized void setDownloaded(String key, boolean flag) {
        CacheItem item = obtain(key);
        if(item != null) {
            item.pinned = flag;
            // pathOf keeps a path set earlier (as AudioCacheUpdater does with setPath first), else
            // derives one; clearing the flag forgets the path.
            item.path = flag ? pathOf(key, item) : null;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if(item != null) {
            item.progress = progress;
        }
    }

    public synchronized boolean hasItem(String key) {
        return find(key) != null;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = find(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** writes the map to the app's private file fileName, through a temporary file */
    synchronized void save(Context context, String fileName) throws IOException {
        // Writing to a temporary file and renaming it leaves the previous file intact when writing
        // fails part way.
        String tempName = fileName + ".tmp";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
            out.writeInt(VERSION);
            out.writeInt(items.size());
            for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The field order here must match load exactly; writeUTF throws for a string
                // longer than 65535 encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.status.name());
                writeOptional(out, item.path);
                out.writeInt(item.progress);
                writeOptional(out, item.suffix);
            }
        }
        if(!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("unable to write " + fileName);
        }
    }

    /**
     * reads the map from the app's private file fileName
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            if(in.readInt() != VERSION) {
                throw new IOException("unknown format of " + fileName);
            }
            AudioCacheMap map = new AudioCacheMap(null);
            for(int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.pinned = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.path = readOptional(in);
                item.progress = in.readInt();
                item.suffix = readOptional(in);
                map.items.put(key, item);
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("unknown status in " + fileName, e);
        }
    }

    private static void writeOptional(DataOutputStream out, String value) throws IOException {
        // A presence flag precedes the value, so null survives the round trip as null, apart from
        // "".
        out.writeBoolean(value != null);
        if(value != null) {
            out.writeUTF(value);
        }
    }

    private static String readOptional(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    private CacheItem obtain(String key) {
        // Null and empty keys never get an item, so every setter silently does nothing for them.
        if(key == null || key.isEmpty()) {
            return null;
        }
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(String key, CacheItem item) {
        // Resolution order: the item's non-empty path, then an absolute key, then a name-based
        // UUID of the key's UTF-8 bytes plus a suffix in getDirectory(). The same key always maps
        // to the same name, e.g. a key ending in song.mp3 with no stored suffix becomes that UUID
        // followed by ".mp3".
        if(item != null && item.path != null && !item.path.isEmpty()) {
            return item.path;
        }
        if(new File(key).isAbsolute()) {
            return key;
        }
        // An item's stored suffix, even "", wins over the one derived from the key.
        String suffix = item != null && item.suffix != null ? item.suffix : getSuffix(key);
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name + suffix).getAbsolutePath();
    }
}
