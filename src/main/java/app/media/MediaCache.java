/*
 * Keeps one lazily created shared instance holding an ordered key list, a map from key to a named
 * count, a current key and a total. Nothing in this class keeps these fields in step.
 */
package app.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaCache {
    public static class CacheEntry {
        public CacheEntry(String name, int count) {
            this.count = count;
            this.name = name;
        }

        public String name;
        public int count;
    }

    public String currentKey;

    public static MediaCache instance = null;

    public static MediaCache getInstance() {
        if (instance == null) {
            instance = new MediaCache();
        }
        return instance;
    }

    public List<String> keys = new ArrayList<>();
    public HashMap<String, CacheEntry> entries = new HashMap<>();

    public int totalCount;
}
