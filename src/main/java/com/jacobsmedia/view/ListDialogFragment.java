/*
 * Shows a string array as a tappable list. newInstance stores the title id, the items and the
 * cancel flag in the arguments, and onCreateDialog reads them back. A tap passes the entry's
 * position to the listener field, which is not kept in the arguments.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A list to pick one entry from, with an optional title (0 = none) and a Cancel button.
 */
public class ListDialogFragment extends DialogFragment {
    private static final String TITLE_RES = "com.jacobsmedia.view.TITLE_RES";
    private static final String ITEMS = "com.jacobsmedia.view.ITEMS";
    private static final String CANCELABLE = "com.jacobsmedia.view.CANCELABLE";

    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment dialog, int index);
    }

    private ListDialogFragmentListener _listener;

    /**
     * The items are stored as given and shown in array order.
     */
    public static ListDialogFragment newInstance(int titleRes, String[] items, boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt(TITLE_RES, titleRes);
        args.putStringArray(ITEMS, items);
        args.putBoolean(CANCELABLE, cancelable);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // A 0 title id leaves the dialog without a title.
        if (args.getInt(TITLE_RES) != 0) {
            builder.setTitle(args.getInt(TITLE_RES));
        }
        // which is the tapped entry's position in items, for example 2 for the third entry. The
        // dialog closes after a tap.
        builder.setItems(args.getStringArray(ITEMS), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (_listener != null) {
                    _listener.onListItemSelected(ListDialogFragment.this, which);
                }
            }
        });
        if (args.getBoolean(CANCELABLE)) {
            // The Cancel button has no handler: it only closes the dialog, and, as with back, the
            // listener hears nothing.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }
}
