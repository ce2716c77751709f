/*
 * Orders album keys, given as Strings, by the name of each key's MediaCache entry, ignoring case.
 * For example, a key whose entry is named "beach" sorts before one named "Zoo".
 */
package app.media;

import java.util.Comparator;

public final class AlbumNameComparator implements Comparator {
    public final MediaCache albums;

    public AlbumNameComparator(MediaCache albums) {
        this.albums = albums;
    }

    @Override
    public final int compare(Object a, Object b) {
        String o1 = (String) a;
        String o2 = (String) b;

        MediaCache.CacheEntry entry1 = albums.entries.get(o1);
        MediaCache.CacheEntry entry2 = albums.entries.get(o2);
        return entry1.name.compareToIgnoreCase(entry2.name);
    }
}
