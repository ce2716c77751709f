/*
 * Every click reports false to the owning dialog's observer; which button was pressed is not
 * checked.
 */
package app.media;

import android.content.DialogInterface;

public final class NegativeClickListener implements DialogInterface.OnClickListener {

    public final YesNoDialog owner;

    public NegativeClickListener(YesNoDialog yesNoDialog) {
        this.owner = yesNoDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        owner.observer.onDialogResult(false);
    }
}
