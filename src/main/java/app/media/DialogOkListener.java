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
	public final void onClick(DialogInterface dialogInterface, int i) {
		BaseActivity baseActivity = this.activity;
		BaseActivity.MessageDialogFragment dialog = this.dialog;
		String tag = dialog.getTag();
		baseActivity.onMessageDismissed(tag);
	}
}
