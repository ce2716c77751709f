/*
 * Shows a fixed-size progress dialog with no title. It has a message taken from the "text"
 * argument, a progress bar tinted with the accent color, and a cancel button. The host must
 * implement SavingListener or onAttach throws, and the listener is cleared in onDestroy. Back
 * presses and outside touches do not cancel the dialog, so the button is how the user reaches
 * onCancelRequested.
 */
package app.media;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pridatix.facewarp.R;

public class SavingDialog extends DialogFragment implements View.OnClickListener {
    public SavingListener listener;
    public ProgressBar progressBar;

    public interface SavingListener {
        void onCancelRequested();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SavingListener) {
            this.listener = (SavingListener) context;
            return;
        }
        throw new ClassCastException("Activity must implement SaveProgressDialog.Observer");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog's theme comes from SavingDialogStyle.
        setStyle(STYLE_NO_TITLE, R.style.SavingDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dlg_saving, container);
    }

    @Override
    public void onDestroy() {
        this.listener = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        int width;
        int height;

        super.onResume();
        // getDimension returns pixels as a float; rounding gives setLayout whole pixels, so 250.6
        // px becomes 251. This runs on every resume, so the window keeps this size.
        width = Math.round(getResources().getDimension(R.dimen.saving_dialog_width));
        height = Math.round(getResources().getDimension(R.dimen.saving_dialog_height));
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Dialog dialog;
        Bundle arguments;
        String text;
        TextView messageView;
        Button cancelButton;
        Context context;
        int accentColor;
        Drawable drawable;

        // Both the fragment and its dialog are made non-cancellable.
        setCancelable(false);
        dialog = getDialog();
        if (dialog != null) {
            dialog.setCancelable(false);
        }

        arguments = getArguments();

        // The fragment must be created with an arguments bundle; without one getArguments returns
        // null and this line throws.
        text = arguments.getString("text");
        messageView = view.findViewById(R.id.message);
        messageView.setText(text);

        cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        this.progressBar = view.findViewById(R.id.progress);

        context = getContext();

        accentColor = context.getColor(R.color.accent);

        // mutate gives this bar its own drawable state, so the color filter does not tint other
        // bars that share the same drawable.
        drawable = this.progressBar.getProgressDrawable().mutate();
        // MULTIPLY scales the drawable's colors by the accent color.
        drawable.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
        this.progressBar.setProgressDrawable(drawable);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.listener.onCancelRequested();
    }

    /**
     * Notifies the listener before calling dismiss().
     */
    @Override
    public void onClick(View v) {
        this.listener.onCancelRequested();
        dismiss();
    }
}
