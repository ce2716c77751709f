package app.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class SettingsClickListener implements DialogInterface.OnClickListener {
	public final BaseActivity baseActivity;
	public final BaseActivity.MessageDialogFragment dialog;

	public SettingsClickListener(BaseActivity baseActivity, BaseActivity.MessageDialogFragment messageDialogFragment) {
		this.baseActivity = baseActivity;
		this.dialog = messageDialogFragment;
	}

	/**
	 * Opens this app's system details screen through a package URI, then reports the dialog's tag
	 * value as the OK button does.
	 */
	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", baseActivity.getPackageName(), null));
		baseActivity.startActivity(intent);
		baseActivity.onMessageDismissed(dialog.getTag());
	}
}
