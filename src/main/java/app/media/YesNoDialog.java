/*
 * Builds an AlertDialog with the stored message and yes/no buttons whose listeners get this
 * fragment, so the answer can reach observer.
 */
package app.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.pridatix.facewarp.R;

/**
 * Asks a yes/no question with the text messageResId and reports the answer to the activity,
 * which must implement YesNoObserver.
 */
public class YesNoDialog extends DialogFragment {

    public interface YesNoObserver {
        void onDialogResult(boolean result);
    }

    /**
     * Must be set before the dialog is created; onCreateDialog reads it.
     */
    public int messageResId;
    public YesNoObserver observer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement
        // YesNoObserver.
        observer = (YesNoObserver) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(messageResId)
                .setPositiveButton(R.string.yes, new PositiveClickListener(this))
                .setNegativeButton(R.string.no, new NegativeClickListener(this))
                .create();
    }
}
