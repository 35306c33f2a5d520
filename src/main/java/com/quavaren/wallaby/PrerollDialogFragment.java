/*
 * newInstance packs the text, skip flag and colours into the fragment's arguments, and
 * onCreateView reads them back each time the view is built, so they survive recreation. Skip and
 * Back both go through closed(), which calls the listener at most once and then forgets it. The
 * listener is a plain field and is not stored in the arguments, so a recreated fragment has none
 * until setListener is called again.
 */
package com.quavaren.wallaby;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a preroll's text while it plays, with a Skip button when the preroll allows skipping.
 * The listener hears only of closes the user makes (Skip or back), not of dismiss() calls.
 */
public class PrerollDialogFragment extends DialogFragment {
    private static final String TEXT = "com.quavaren.wallaby.PREROLL_TEXT";
    private static final String SHOW_SKIP = "com.quavaren.wallaby.PREROLL_SHOW_SKIP";
    private static final String BACKGROUND = "com.quavaren.wallaby.PREROLL_BACKGROUND";
    private static final String FOREGROUND = "com.quavaren.wallaby.PREROLL_FOREGROUND";

    public interface PrerollDialogListener {
        void onPrerollDialogClosed();
    }

    private PrerollDialogListener _listener;

    public static PrerollDialogFragment newInstance(String text, boolean showSkip, int bgColor, int fgColor) {
        Bundle args = new Bundle();
        args.putString(TEXT, text);
        args.putBoolean(SHOW_SKIP, showSkip);
        args.putInt(BACKGROUND, bgColor);
        args.putInt(FOREGROUND, fgColor);
        PrerollDialogFragment fragment = new PrerollDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PrerollDialogListener listener) {
        _listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View root = inflater.inflate(R.layout.dialog_preroll, container, false);
        root.setBackgroundColor(args.getInt(BACKGROUND));
        TextView text = root.findViewById(R.id.prerollText);
        text.setText(args.getString(TEXT));
        text.setTextColor(args.getInt(FOREGROUND));
        Button skip = root.findViewById(R.id.prerollSkipButton);
        // GONE rather than INVISIBLE, so a hidden button takes up no room.
        skip.setVisibility(args.getBoolean(SHOW_SKIP) ? View.VISIBLE : View.GONE);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss keeps a tap made after the host saved its state from
                // throwing; the listener is told after the dialog is dismissed.
                dismissAllowingStateLoss();
                closed();
            }
        });
        return root;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the user cancels the dialog, such as with Back.
        super.onCancel(dialog);
        closed();
    }

    private void closed() {
        // Clearing the listener after the first call means a Skip followed by a cancel still
        // reports one close.
        if (_listener != null) {
            _listener.onPrerollDialogClosed();
            _listener = null;
        }
    }
}
