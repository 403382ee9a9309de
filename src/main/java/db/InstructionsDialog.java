/*
 * A DialogFragment that builds its AlertDialog in onCreateDialog, so the dialog is recreated along
 * with the fragment, for example after rotation. Its one action starts the developer options for a
 * result on the host activity, not on this fragment. The answer therefore reaches the activity's
 * onActivityResult under REQUEST_DEVELOPER_OPTIONS. The fallback to the general settings starts no
 * result request, so no answer comes back in that case.
 */
package db;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

/**
 * Explains how to pick this app as the mock-location app in the developer options, and offers to
 * open them. The host activity receives request 4066 when the user comes back, and MainActivity
 * checks the setting again then.
 */
public class InstructionsDialog extends DialogFragment {

    /** Request code under which the developer options are opened. */
    public static final int REQUEST_DEVELOPER_OPTIONS = 4066;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.mock_app_instructions_title)
                .setMessage(R.string.mock_app_instructions)
                .setPositiveButton(R.string.open_developer_options, (dialog, which) -> openDeveloperOptions())
                .setNegativeButton(R.string.close, null)
                .create();
    }

    private void openDeveloperOptions() {
        try {
            // requireActivity throws if the fragment is no longer attached to an activity.
            requireActivity().startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), REQUEST_DEVELOPER_OPTIONS);
        } catch (ActivityNotFoundException e) {
            // Developer options are not enabled yet: the general settings screen leads to them.
            requireActivity().startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /** True while the dialog is on screen. */
    public boolean isShowing() {
        // getDialog is null before onCreateDialog has run, and that case counts as not showing.
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }
}
