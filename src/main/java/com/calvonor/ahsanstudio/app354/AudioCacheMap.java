package com.calvonor.ahsanstudio.app354;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records, one per URL, in least recently used order. All access is synchronized, because
 * the cache service, its sync task and the saver use a map from different threads. Listeners are
 * called after the lock is released.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public volatile StatusListener listener;
    public volatile DeleteListener deleteListener;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    /**
     * Holds at most maxItems records. Past that, the least recently used ones are dropped and their
     * downloaded files deleted.
     */
    public AudioCacheMap(int maxItems, DeleteListener l) {
        this.maxItems = maxItems;
        this.deleteListener = l;
    }

    /**
     * A copy of the record, or an empty record if there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Whether the record is flagged downloaded; its path and file are not checked.
     */
    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public String getParentDirectory(String key) {
        String path = getFilePath(key);
        String parent = path.length() > 0 ? new File(path).getParent() : null;
        return parent != null ? parent : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.calvonor.ahsanstudio.app354/files/audio").getAbsolutePath();
    }

    /**
     * The same path for the same URL; the hash keeps URLs that end in the same name apart.
     */
    public String createFilePath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setFilePath(String key, String path) {
        Map<String, String> evicted;
        synchronized (this) {
            evicted = addRecord(key);
            items.get(key).filePath = path != null ? path : "";
        }
        deleteFiles(evicted);
    }

    public void setDownloaded(String key, boolean downloaded) {
        Map<String, String> evicted;
        synchronized (this) {
            evicted = addRecord(key);
            items.get(key).downloaded = downloaded;
        }
        deleteFiles(evicted);
    }

    public void setSize(String key, int size) {
        Map<String, String> evicted;
        synchronized (this) {
            evicted = addRecord(key);
            items.get(key).size = size;
        }
        deleteFiles(evicted);
    }

    /**
     * The listener is told when the record is new or its state differs.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        Map<String, String> evicted;
        boolean changed;
        synchronized (this) {
            changed = !items.containsKey(key);
            evicted = addRecord(key);
            CacheItem item = items.get(key);
            changed |= item.state != status;
            item.state = status;
        }
        deleteFiles(evicted);
        StatusListener l = listener;
        if (changed && l != null) {
            l.onStatusChanged(key, status);
        }
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Not a state change, so the listener is not told.
     */
    public void setPosition(String key, int position) {
        Map<String, String> evicted;
        synchronized (this) {
            evicted = addRecord(key);
            items.get(key).position = position;
        }
        deleteFiles(evicted);
    }

    /**
     * Copies every record of other into this map. Other's records win on equal keys; records only
     * in this map stay.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Adds the records of the app-private file; a missing file throws FileNotFoundException.
     */
    public void load(Context context, String filename, Cancellable task) throws IOException {
        StringBuilder text = new StringBuilder();
        InputStream in = context.openFileInput(filename);
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONObject(text.toString()).optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filePath = object.optString("filePath", "");
                item.downloaded = object.optBoolean("downloaded", false);
                try {
                    item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                item.size = object.optInt("size", 0);
                item.position = object.optInt("position", 0);
                synchronized (this) {
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the records, least recently used first, to the app-private file. A cancelled save
     * leaves the file as it was.
     */
    public void save(Context context, String filename, Cancellable task) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (task != null && task.isCancelled()) {
                        return;
                    }
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("filePath", item.filePath)
                            .put("downloaded", item.downloaded)
                            .put("state", item.state.name())
                            .put("size", item.size)
                            .put("position", item.position));
                }
            }
            text = new JSONObject().put("version", 1).put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (task != null && task.isCancelled()) {
            return;
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Creates the record if it is missing. When that takes the map past maxItems, drops the least
     * recently used records other than key and those queued or downloading, and returns their
     * downloaded files (key to path), or null. The caller holds the lock.
     */
    private Map<String, String> addRecord(String key) {
        if (items.containsKey(key)) {
            return null;
        }
        items.put(key, new CacheItem());
        Map<String, String> evicted = null;
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxItems && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (entry.getKey().equals(key) || item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING) {
                continue;
            }
            iterator.remove();
            if (item.downloaded && item.filePath.length() > 0) {
                if (evicted == null) {
                    evicted = new LinkedHashMap<>();
                }
                evicted.put(entry.getKey(), item.filePath);
            }
        }
        return evicted;
    }

    private void deleteFiles(Map<String, String> evicted) {
        if (evicted == null) {
            return;
        }
        for (Map.Entry<String, String> entry : evicted.entrySet()) {
            File file = new File(entry.getValue());
            boolean result = !file.exists() || file.delete();
            DeleteListener l = deleteListener;
            if (l != null) {
                l.onDelete(entry.getKey(), entry.getValue(), result);
            }
        }
    }
}
