/*
 * A non-cancelable dialog with cancel and save buttons, a pitch bar and a position seek bar, which
 * forwards user actions to the attaching activity. That activity must implement Observer. Pitch
 * changes are sent while the user drags. Position changes are only stored in seekProgress and are
 * reported once, when the touch on the seek bar ends, between onSeekStart and onSeekEnd. Either
 * button reports a result, true only for save, and then dismisses the dialog.
 */
package app.media;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.pridatix.facewarp.R;

public class AudioPlayerDialog extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	public interface Observer {
		void onResult(boolean confirmed);
		void onSeekStart();
		void onSeekEnd(int progress);
		void onPitchChanged(int progress);
	}

	public Observer observer;
	public Button cancelButton, saveButton;
	public SeekBar pitchBar, seekBar;
	public int seekProgress;
	public boolean tracking;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a context that lacks Observer fails at once, so observer is set before any
		// view callback can fire.
		if (context instanceof Observer) {
			observer = (Observer)context;
		} else {
			throw new ClassCastException("Activity must implement AudioPlayerDialog.Observer");
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setStyle(STYLE_NO_TITLE, R.style.AudioDialogStyle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dlg_audio, container);
	}

	@Override
	public void onDestroy() {
		observer = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		int width = Math.round(getResources().getDimension(R.dimen.audio_dialog_width));
		int height = Math.round(getResources().getDimension(R.dimen.audio_dialog_height));
		getDialog().getWindow().setLayout(width, height);
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		setCancelable(false);
		if (getDialog() != null) {
			getDialog().setCancelable(false);
		}
		cancelButton = view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		saveButton = view.findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		// The pitch bar starts at 500 and the seek bar at 0; both use this fragment as their
		// change listener.
		pitchBar = setupSeekBar(view, R.id.pitch, 500);
		seekBar = setupSeekBar(view, R.id.seek, 0);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		observer.onResult(false);
	}

	@Override
	public void onClick(View v) {
		observer.onResult(v == saveButton);
		dismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only changes made by the user are forwarded or stored.
		if (!fromUser) {
			return;
		}
		if (seekBar == pitchBar) {
			observer.onPitchChanged(progress);
		} else if (seekBar == this.seekBar) {
			seekProgress = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (seekBar == this.seekBar) {
			tracking = true;
			observer.onSeekStart();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar == this.seekBar) {
			tracking = false;
			observer.onSeekEnd(seekProgress);
		}
	}

	public final SeekBar setupSeekBar(View view, int id, int progress) {
		SeekBar bar = view.findViewById(id);
		int color = getContext().getColor(R.color.accent);
		// mutate gives this bar its own drawable state, so the MULTIPLY accent tint does not
		// spread to other views that share the same drawable.
		Drawable d = bar.getProgressDrawable().mutate();
		d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		bar.setProgressDrawable(d);
		bar.setProgress(progress);
		bar.setOnSeekBarChangeListener(this);
		return bar;
	}
}
