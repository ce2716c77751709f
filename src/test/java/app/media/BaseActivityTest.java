/*
 * Checks how BaseActivity's message dialogs end. The positive button and cancelling both report
 * the dialog's tag to onMessageDismissed. showMessageDialog adds a neutral button that opens the
 * app's details page in system settings. Each test starts a fresh activity after NewProcess.start,
 * and shown() finds the dialog by its fragment tag.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.pridatix.facewarp.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Keeps the last tag passed to onMessageDismissed so tests can assert on it.
     */
    public static class DismissRecorder extends BaseActivity {
        String dismissed;

        @Override
        public void onMessageDismissed(String tag) {
            dismissed = tag;
        }
    }

    private DismissRecorder activity;

    @Before
    public void launch() {
        NewProcess.start();
        activity = Robolectric.setupActivity(DismissRecorder.class);
    }

    private AlertDialog shown(String tag) {
        // Idles the main looper so the fragment transaction that shows the dialog has run before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        BaseActivity.MessageDialogFragment fragment =
                (BaseActivity.MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void plainMessageHasNoSettingsAndReportsItsTag() {
        activity.showMessageWithTag("plain", R.string.msg_delete);
        AlertDialog dialog = shown("plain");
        Button settings = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button may be absent or hidden; either case passes.
        assertTrue(settings == null || settings.getVisibility() != View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("plain", activity.dismissed);
    }

    @Test
    public void settingsMessageOpensAppDetails() {
        activity.showMessageDialog("perm", R.string.msg_delete);
        AlertDialog dialog = shown("perm");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings intent points at this app as a package: URI.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        assertEquals("perm", activity.dismissed);
    }

    @Test
    public void cancelReportsItsTag() {
        activity.showMessage(R.string.msg_delete);
        // showMessage takes no tag. Its fragment is found under "", and cancelling reports that
        // same tag.
        shown("").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", activity.dismissed);
    }
}
