package com.renvolor.djvitaalviaakuramundur;

import com.renvolor.djvitaalviaakuramundur.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio files by url. Past its capacity the least recently used entry goes, and its
 * file with it if it was downloaded. All files live in one folder, set once for all maps.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * A map that holds nothing, for a service that has none.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static volatile String directory = "";

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final int capacity;
    /**
     * In access order: the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder that the cached files of every map are in.
     */
    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /**
     * The entry of the url, or an empty item if there is none.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : null;
    }

    /**
     * The path of the url's file, or "" if it has none.
     */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        if (item == null || item.fileName.isEmpty()) {
            return "";
        }
        return new File(directory, item.fileName).getPath();
    }

    /**
     * The path that a download of the url is written to until it is complete.
     */
    public String getTempPath(String url) {
        return tempPathOf(getFilePath(url));
    }

    static String tempPathOf(String path) {
        return path.isEmpty() ? "" : path + ".part";
    }

    /**
     * Sets the status, creating the entry if it is missing, and tells the status listener of a
     * change.
     */
    public void setStatus(String url, Status newStatus) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(url);
            changed = item.status != newStatus;
            item.status = newStatus;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, newStatus);
        }
    }

    public synchronized void setSize(String url, int size) {
        entry(url).size = size;
    }

    public void setSizeAndStatus(String url, int size, Status newStatus) {
        setSize(url, size);
        setStatus(url, newStatus);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        entry(url).downloaded = downloaded;
    }

    public synchronized void setFileName(String url, String fileName) {
        entry(url).fileName = fileName;
    }

    /**
     * A file name for the url that no file in the folder and no other entry has.
     */
    public synchronized String createFileName(String url) {
        String last = url.substring(url.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 && last.length() - dot <= 5 ? last.substring(dot) : "";
        String base = Integer.toHexString(url.hashCode());
        String name = base + extension;
        for (int i = 1; new File(directory, name).exists() || isFileNameUsed(name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    /**
     * Adds the entries of the other map that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.url)) {
                    CacheItem copy = entry(item.url);
                    copy.fileName = item.fileName;
                    copy.size = item.size;
                    copy.status = item.status;
                    copy.downloaded = item.downloaded;
                }
            }
        }
    }

    /**
     * Writes the entries, least recently used first, to the file as JSON.
     */
    public void writeFile(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject()
                            .put("url", item.url)
                            .put("file", item.fileName)
                            .put("size", item.size)
                            .put("status", item.status.name())
                            .put("downloaded", item.downloaded));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A map of the given capacity holding the entries that writeFile wrote. A missing file throws
     * FileNotFoundException, one that cannot be parsed IOException.
     */
    public static AudioCacheMap readFile(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            JSONArray array = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.entry(object.getString("url"));
                item.fileName = object.optString("file");
                item.size = object.optInt("size");
                item.status = Status.valueOf(object.optString("status", Status.READY.name()));
                item.downloaded = object.optBoolean("downloaded");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private boolean isFileNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The url's entry, made if missing; making one past the capacity drops the least recently
     * used entry and deletes its downloaded file.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > capacity && eldest.hasNext()) {
                CacheItem evicted = eldest.next().getValue();
                eldest.remove();
                if (evicted.downloaded && !evicted.fileName.isEmpty()) {
                    File file = new File(directory, evicted.fileName);
                    boolean deleted = file.delete() || !file.exists();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(evicted.url, file.getPath(), deleted);
                    }
                }
            }
        }
        return item;
    }
}
