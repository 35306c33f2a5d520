/*
 * Builds an alert with one or two buttons whose title, message and negative-button flag all travel
 * in the fragment's arguments, so the dialog can be rebuilt from them. The four newInstance
 * overloads differ only in taking resource ids or strings, and all of them funnel into create.
 * onCreateDialog reads the arguments back. The button handlers forward to a listener held in a
 * plain field, which is not kept in the arguments and so must be set again on a recreated
 * fragment.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button and, where a negative choice is expected, a Cancel button; the
 * listener hears which one closed it.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * Resource ids and strings use separate keys, so a bundle from either kind of factory holds
     * only its own form of each field.
     */
    private static final String TITLE = "com.jacobsmedia.view.TITLE";
    private static final String MESSAGE = "com.jacobsmedia.view.MESSAGE";
    private static final String TITLE_RES = "com.jacobsmedia.view.TITLE_RES";
    private static final String MESSAGE_RES = "com.jacobsmedia.view.MESSAGE_RES";
    private static final String NEGATIVE = "com.jacobsmedia.view.NEGATIVE";

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment fragment);
        void onAlertDialogNegativeButton(AlertDialogFragment fragment);
    }

    private AlertDialogFragmentListener _listener;

    public static AlertDialogFragment newInstance(int messageRes, boolean hasNegativeButton) {
        // A 0 title id means the dialog has no title.
        return newInstance(0, messageRes, hasNegativeButton);
    }

    public static AlertDialogFragment newInstance(int titleRes, int messageRes, boolean hasNegativeButton) {
        Bundle args = new Bundle();
        args.putInt(TITLE_RES, titleRes);
        args.putInt(MESSAGE_RES, messageRes);
        return create(args, hasNegativeButton);
    }

    public static AlertDialogFragment newInstance(String message, boolean hasNegativeButton) {
        // A null title means the dialog has no title.
        return newInstance(null, message, hasNegativeButton);
    }

    public static AlertDialogFragment newInstance(String title, String message, boolean hasNegativeButton) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        return create(args, hasNegativeButton);
    }

    private static AlertDialogFragment create(Bundle args, boolean hasNegativeButton) {
        // Shared tail of every factory: adds the Cancel flag and attaches the bundle.
        args.putBoolean(NEGATIVE, hasNegativeButton);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // A resource id wins over a string. A bundle from the string factories has no TITLE_RES,
        // so getInt gives 0 and the string branch is tried instead. With neither, no title is set.
        if (args.getInt(TITLE_RES) != 0) {
            builder.setTitle(args.getInt(TITLE_RES));
        } else if (args.getString(TITLE) != null) {
            builder.setTitle(args.getString(TITLE));
        }
        // The message follows the same precedence, but the string branch is the fallback with no
        // null check.
        if (args.getInt(MESSAGE_RES) != 0) {
            builder.setMessage(args.getInt(MESSAGE_RES));
        } else {
            builder.setMessage(args.getString(MESSAGE));
        }
        // OK is always present. A button click reaches the listener only while one is set, and
        // closing by back or by an outside touch calls neither listener method.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (_listener != null) {
                    _listener.onAlertDialogPositiveButton(AlertDialogFragment.this);
                }
            }
        });
        // Without the flag there is no negative button, so onAlertDialogNegativeButton can never
        // be called.
        if (args.getBoolean(NEGATIVE)) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        _listener.onAlertDialogNegativeButton(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
