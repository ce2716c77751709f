/*
 * Handles popup menu choices for MainActivity. about shows an AboutDialog, ad_settings shows the
 * consent form, and privacy opens the url_privacy string in an ACTION_VIEW intent. about and
 * privacy are also logged as button clicks, and any other item does nothing.
 */
package app.media;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pridatix.camera.MainActivity;
import com.pridatix.facewarp.R;

public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public MenuItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                new AboutDialog().show(activity.getFragmentManager(), "dlgAbout");
                activity.logButtonClick("about");
                break;
            case R.id.ad_settings:
                activity.consentManager.showConsentForm(activity, null);
                break;
            case R.id.privacy:
                String uri;
                Intent intent;

                uri = activity.getResources().getString(R.string.url_privacy);

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                activity.startActivity(intent);

                activity.logButtonClick("privacy");
        }
        // Returns true for every item, unrecognised ones included, so the popup treats each click
        // as handled.
        return true;
    }
}
