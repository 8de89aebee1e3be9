/*
 * Holds per-uri cache entries for one cache file in a concurrent map and converts them to and from
 * JSON in an app-private file. Getters never add entries, so an unknown or null uri reads as
 * CacheItem.empty(). Setters create the entry on first use through item(), and only setStatus
 * notifies statusCallback.
 */
package com.mivorio.dev331365.app807481;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached items of one cache file, by uri. Downloads go to the app's external cache directory.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String uri, String file, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile DeleteListener deleteListener;
    public volatile CacheStatusListener.StatusCallback statusCallback;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /** The path a download of the uri goes to. */
    public String createPath(String uri) {
        // The prefix is the uri's hashCode in hex, so two uris ending in the same file name get
        // different paths unless their hashes match. A negative hash gives eight digits: for a
        // hash of -1 and a uri ending in /song.mp3 the name is ffffffff_song.mp3.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    /**
     * Every setter goes through this, so setting any field adds the uri to the map and therefore
     * to the saved JSON.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        item(uri).state = state;
        // Read once into a local, so a concurrent change to the volatile field between the null
        // check and the call cannot make the call fail.
        CacheStatusListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(uri, state);
        }
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public String getPath(String uri) {
        return getItem(uri).cachedPath;
    }

    public void setPath(String uri, String path) {
        item(uri).cachedPath = path;
    }

    public void setProgress(String uri, int percent) {
        item(uri).progress = percent;
    }

    /** Takes in the other map's items; where both hold a uri, the other's entry wins. */
    public void merge(AudioCacheMap other) {
        // Entries are copied by reference, so after a merge both maps share the same CacheItem
        // objects and a setter on one also changes the other.
        items.putAll(other.items);
    }

    /** Writes the map to the app's file of that name. */
    void save(Context context, String file) throws IOException, JSONException {
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads the map from the app's file of that name. */
    static AudioCacheMap load(Context context, String file) throws IOException, JSONException {
        try (FileInputStream in = context.openFileInput(file)) {
            return fromJson(new String(Playlist.readAll(in), StandardCharsets.UTF_8));
        }
    }

    private String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // org.json drops a key whose value is null, so an entry without a path is written with
            // no path key.
            array.put(new JSONObject().put("uri", e.getKey()).put("state", item.state.name())
                    .put("cached", item.cached).put("path", item.cachedPath).put("progress", item.progress));
        }
        return new JSONObject().put("items", array).toString();
    }

    private static AudioCacheMap fromJson(String json) throws JSONException {
        // The new map has no listeners and its fields are set directly, so loading fires no status
        // callback.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // A uri that appears twice resolves to the same entry, so the later object's values
            // win.
            CacheItem item = map.item(o.getString("uri"));
            // The state string must be an exact CacheState constant name, as written by name() in
            // toJson.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.cached = o.getBoolean("cached");
            // A missing path reads back as null, matching how toJson leaves it out.
            item.cachedPath = o.optString("path", null);
            item.progress = o.getInt("progress");
        }
        return map;
    }
}
