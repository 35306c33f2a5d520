/*
 * Wraps the platform ProgressDialog in a fragment, keeping its message id and indeterminate flag
 * in the arguments so they survive recreation. setIndeterminate edits those arguments, so it must
 * run after newInstance and before the dialog is built.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A progress dialog with a message, e.g. while a request runs.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String MESSAGE_RES = "com.jacobsmedia.view.MESSAGE_RES";
    private static final String INDETERMINATE = "com.jacobsmedia.view.INDETERMINATE";

    public static ProgressDialogFragment newInstance(int messageRes) {
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES, messageRes);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setIndeterminate(boolean indeterminate) {
        // When this is never called the flag reads as false, because getBoolean gives false for a
        // missing key.
        getArguments().putBoolean(INDETERMINATE, indeterminate);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireActivity());
        // The id is resolved with getString, so it must name a real string; unlike the other
        // dialogs there is no 0 = none case.
        dialog.setMessage(getString(getArguments().getInt(MESSAGE_RES)));
        dialog.setIndeterminate(getArguments().getBoolean(INDETERMINATE));
        return dialog;
    }
}
