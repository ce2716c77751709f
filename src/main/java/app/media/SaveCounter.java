package app.media;

import android.content.SharedPreferences;

/**
 * Tracks the number of times the user has saved media.
 */
public class SaveCounter {
	public SharedPreferences prefs;

	public static SaveCounter instance = null;

	public void incrementSaves() {
		final SharedPreferences.Editor ed = prefs.edit();
		// A missing key counts as 0, so the first save stores 1; apply writes asynchronously.
		ed.putInt("saves", prefs.getInt("saves", 0) + 1);
		ed.apply();
	}
}
