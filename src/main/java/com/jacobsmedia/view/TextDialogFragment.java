/*
 * Builds a one-field input dialog from four resource ids stored in the arguments. onCreateDialog
 * creates a fresh EditText and lets the optional configurator adjust it. It then wires the
 * positive button to report the trimmed text and the negative button to the same path as a cancel.
 * The configurator and the listener are plain fields, so they must be set before the dialog is
 * created and again after the fragment is recreated.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A title, a message and one text field; the listener hears the text on the positive button, or
 * that the dialog was cancelled. A configurator may set up the field before it shows.
 */
public class TextDialogFragment extends DialogFragment {
    private static final String TITLE_RES = "com.jacobsmedia.view.TITLE_RES";
    private static final String MESSAGE_RES = "com.jacobsmedia.view.MESSAGE_RES";
    private static final String POSITIVE_RES = "com.jacobsmedia.view.POSITIVE_RES";
    private static final String NEGATIVE_RES = "com.jacobsmedia.view.NEGATIVE_RES";

    public interface TextDialogConfigurator {
        void onConfigureTextDialog(TextDialogFragment dialog, EditText input);
    }

    public interface TextDialogFragmentListener {
        void onTextDialogComplete(TextDialogFragment dialog, String text);
        void onTextDialogCancelled(TextDialogFragment dialog);
    }

    private TextDialogConfigurator _configurator;
    private TextDialogFragmentListener _listener;

    /**
     * All four ids are handed to the builder unchanged, with no 0 = none case, so each must name a
     * string resource.
     */
    public static TextDialogFragment newInstance(int titleRes, int messageRes, int positiveRes, int negativeRes) {
        Bundle args = new Bundle();
        args.putInt(TITLE_RES, titleRes);
        args.putInt(MESSAGE_RES, messageRes);
        args.putInt(POSITIVE_RES, positiveRes);
        args.putInt(NEGATIVE_RES, negativeRes);
        TextDialogFragment fragment = new TextDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setConfigurator(TextDialogConfigurator configurator) {
        _configurator = configurator;
    }

    public void setListener(TextDialogFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A new field is made each time the dialog is built. The positive handler captures this
        // instance, which is why it is final.
        final EditText input = new EditText(requireActivity());
        // Runs before the field joins the dialog, so a hint, input type or starting text set here
        // is already in place when the dialog shows.
        if (_configurator != null) {
            _configurator.onConfigureTextDialog(this, input);
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getInt(TITLE_RES))
                .setMessage(args.getInt(MESSAGE_RES))
                .setView(input)
                .setPositiveButton(args.getInt(POSITIVE_RES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (_listener != null) {
                            // Surrounding whitespace is dropped: "  hello " arrives as "hello",
                            // and a field holding only spaces arrives as an empty string.
                            _listener.onTextDialogComplete(TextDialogFragment.this, input.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(args.getInt(NEGATIVE_RES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Routing through onCancel gives the listener the same call for a Cancel
                        // tap as for a back press.
                        onCancel(dialog);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super runs first, so the DialogFragment's own cancel handling is done before the
        // listener is told.
        super.onCancel(dialog);
        if (_listener != null) {
            _listener.onTextDialogCancelled(this);
        }
    }
}
