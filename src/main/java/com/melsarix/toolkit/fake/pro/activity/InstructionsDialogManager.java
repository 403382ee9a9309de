/*
 * Keeps one lazily created shared manager that shows an InstructionsDialog on a given activity,
 * skipping the call while the previously shown dialog is still showing.
 */
package com.melsarix.toolkit.fake.pro.activity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import db.InstructionsDialog;

public class InstructionsDialogManager {

    private static InstructionsDialogManager instance;

    private InstructionsDialog dialog;

    public static InstructionsDialogManager getInstance() {
        if (instance == null) {
            instance = new InstructionsDialogManager();
        }
        return instance;
    }

    public void show(FragmentActivity activity) {

        if (dialog != null && dialog.isShowing()) {
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();

        dialog = new InstructionsDialog();

        // Any exception from show is swallowed, so the dialog just does not appear, while dialog
        // still points at the unshown instance.
        try {
            dialog.show(fm, "InstructionsDialog");
        } catch (Exception ignore) {

        }
    }
}
