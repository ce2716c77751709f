package app.media;

import android.content.DialogInterface;

public final /* synthetic */ class PositiveClickListener implements DialogInterface.OnClickListener {

    public final /* synthetic */ YesNoDialog owner;

    public PositiveClickListener(YesNoDialog yesNoDialog) {
        this.owner = yesNoDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Reports a yes answer to the dialog's observer; which button index was pressed is
        // ignored.
        owner.observer.onDialogResult(true);
    }
}
