/*
 * OK-button handler for a MessageDialogFragment that reports the fragment's tag to its
 * BaseActivity through onMessageDismissed.
 */
package app.media;

import android.content.DialogInterface;

public final class DialogOkListener implements DialogInterface.OnClickListener {
	public final BaseActivity activity;
	public final BaseActivity.MessageDialogFragment dialog;

	public DialogOkListener(BaseActivity baseActivity, BaseActivity.MessageDialogFragment messageDialogFragment) {
		super();
		this.activity = baseActivity;
		this.dialog = messageDialogFragment;
	}

	/**
	 * Passes the dialog's tag to onMessageDismissed. The button index is ignored.
	 */
	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		activity.onMessageDismissed(dialog.getTag());
	}
}
