/*
 * Click listener that only logs a "not implemented" warning under the owning activity's logTag;
 * the click has no other effect.
 */
package app.media;

import android.util.Log;
import android.view.View;

public final class MenuClickListener implements View.OnClickListener {
    public final BaseActivity owner;

    public MenuClickListener(BaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        Log.w(owner.logTag, "menuClicked: Not implemented");
    }
}
