/*
 * Holds a CacheItem per URI in an access-ordered LinkedHashMap whose removeEldestEntry hook
 * enforces the capacity and deletes an evicted item's file. Setters create items on demand through
 * itemFor, while getters answer unknown URIs with CacheItem.empty(). setStatus reports to
 * statusCallback only on a real change. save and load move the whole map to and from one JSON
 * object keyed by URI in the app's private files.
 */
package com.zalvadex.koplopalapa;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URI, in a cache file of its own. It holds at most its capacity of items:
 * past it the item used longest ago is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String filepath, boolean success);
    }

    /**
     * With capacity 0, every put is followed by an eviction, since a size of 1 already exceeds 0,
     * so this map keeps no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile, and each use copies one into a local before the null check, so
     * another thread may replace or clear it at any time.
     */
    public volatile ActionController.StatusCallback statusCallback;
    public volatile FileDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true flag orders entries by access, so get and put move an entry to the end. With
        // capacity 2 holding A then B, a get of A makes B the eldest, and putting C evicts B.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().fileName;
                // An empty fileName or a file already gone skips the delete and the listener, but
                // returning true still drops the entry.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The app's cache folder: the runtime points java.io.tmpdir at it.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A new item for an unknown URI is a put, which can evict the eldest entry.
     */
    private synchronized CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = itemFor(uri);
        // Setting the same state again reports nothing. The callback runs outside the map's lock,
        // which only itemFor takes here.
        if (item.state != status) {
            item.state = status;
            ActionController.StatusCallback callback = statusCallback;
            if (callback != null) {
                callback.onStatusChanged(uri, status);
            }
        }
    }

    public void setValue(String uri, int value) {
        itemFor(uri).value = value;
    }

    public void setValueWithStatus(String uri, int value, CacheItem.CacheState status) {
        setValue(uri, value);
        setStatus(uri, status);
    }

    public void setFlag(String uri, boolean flag) {
        itemFor(uri).external = flag;
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).external;
    }

    /**
     * The file of uri's entry; a key that is no entry's URI is a file's own path, as the screens'
     * file checks pass it.
     */
    public synchronized String getPath(String uri) {
        return items.containsKey(uri) ? items.get(uri).fileName : uri;
    }

    public void setPath(String uri, String path) {
        itemFor(uri).fileName = path;
    }

    /**
     * The file a download of uri is written to: one name for each URI, keeping its extension.
     */
    public String allocateTempPath(String uri) {
        return getTempPath(uri);
    }

    public String getTempPath(String uri) {
        // Without a slash the whole URI is the name. For .../song.mp3 the extension is .mp3, and
        // for .../song.mp3?id=2 it is .mp3id2, because only dots, letters and digits are kept.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + extension).getAbsolutePath();
    }

    /**
     * Takes in the other map's items, over its own of the same URI.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // This map's lock is taken before the other's. Each put counts as a use, so merged items
        // become the newest entries and, past the capacity, evict this map's oldest ones.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    /**
     * Each item is stored with its state's enum name, fileName, external and value. MODE_PRIVATE
     * replaces a file of that name, and a JSONException leaves as an IOException.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("fileName", item.fileName).put("external", item.external)
                        .put("value", item.value));
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            finally {
                out.close();
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Throws FileNotFoundException when there is no such cache file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        FileInputStream in = context.openFileInput(filename);
        try {
            // The buffer is sized from the channel, and the loop repeats because one read may
            // return fewer bytes than asked.
            byte[] bytes = new byte[(int) in.getChannel().size()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // A loaded map gets the default capacity and no delete listener. Entries beyond that
            // capacity are evicted while loading, and their files are deleted as in any eviction.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = map.itemFor(uri);
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.fileName = entry.getString("fileName");
                item.external = entry.getBoolean("external");
                item.value = entry.getInt("value");
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        finally {
            in.close();
        }
    }
}
