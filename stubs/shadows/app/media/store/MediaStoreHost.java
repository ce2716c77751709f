/*
 * Registers the media store stand-in (MediaStoreProvider) for the authority "media", as the
 * device's host has it. Robolectric forgets registered providers after each test, so whatever starts
 * the app (the start runner, a test) calls register() first.
 */
package app.media.store;

import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

public final class MediaStoreHost {
    private MediaStoreHost() { }

    public static MediaStoreProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        info.name = MediaStoreProvider.class.getName();
        info.exported = true;
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
    }
}
