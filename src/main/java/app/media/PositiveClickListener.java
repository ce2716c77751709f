/*
 * Every click reports true to the owning dialog's observer; which button was pressed is not
 * checked.
 */
package app.media;

import android.content.DialogInterface;

public final class PositiveClickListener implements DialogInterface.OnClickListener {

    public final YesNoDialog owner;

    public PositiveClickListener(YesNoDialog yesNoDialog) {
        this.owner = yesNoDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        owner.observer.onDialogResult(true);
    }
}
