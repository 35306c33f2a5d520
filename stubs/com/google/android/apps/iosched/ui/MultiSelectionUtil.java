package com.google.android.apps.iosched.ui;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

/**
 * Stand-in for the Google I/O app's MultiSelectionUtil, outside code that no registry serves.
 * Multi-selection over a ListView with an AppCompat action mode: a long press starts the mode and
 * checks the row, taps then toggle rows, and the mode ends when the last row is unchecked. Outside
 * the mode, taps go to the list's own item click listener.
 */
public class MultiSelectionUtil {

    private static final String KEY_CHECKED = "com.google.android.apps.iosched.ui.CHECKED_POSITIONS";

    public static Controller attachMultiSelectionController(ListView listView, AppCompatActivity activity,
                                                            MultiChoiceModeListener listener) {
        return new Controller(listView, activity, listener);
    }

    public interface MultiChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    public static class Controller implements ActionMode.Callback {
        private final ListView _listView;
        private final AppCompatActivity _activity;
        private final MultiChoiceModeListener _listener;
        private final AdapterView.OnItemClickListener _itemClickListener;
        private ActionMode _actionMode;

        private Controller(ListView listView, AppCompatActivity activity, MultiChoiceModeListener listener) {
            _listView = listView;
            _activity = activity;
            _listener = listener;
            _itemClickListener = listView.getOnItemClickListener();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (_actionMode == null) {
                        if (_itemClickListener != null) {
                            _itemClickListener.onItemClick(parent, view, position, id);
                        }
                    } else {
                        // The list has already toggled the row in multiple choice mode.
                        onChecked(position, id, _listView.isItemChecked(position));
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (_actionMode != null) {
                        return false;
                    }
                    startActionMode();
                    _listView.setItemChecked(position, true);
                    onChecked(position, id, true);
                    return true;
                }
            });
        }

        public void finish() {
            if (_actionMode != null) {
                _actionMode.finish();
            }
        }

        public void saveInstanceState(Bundle outState) {
            if (_actionMode == null) {
                return;
            }
            SparseBooleanArray checked = _listView.getCheckedItemPositions();
            int[] positions = new int[checked.size()];
            int count = 0;
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    positions[count++] = checked.keyAt(i);
                }
            }
            int[] kept = new int[count];
            System.arraycopy(positions, 0, kept, 0, count);
            outState.putIntArray(KEY_CHECKED, kept);
        }

        public boolean tryRestoreInstanceState(Bundle savedInstanceState) {
            int[] positions = savedInstanceState == null ? null : savedInstanceState.getIntArray(KEY_CHECKED);
            if (positions == null || positions.length == 0) {
                return false;
            }
            startActionMode();
            for (int position : positions) {
                _listView.setItemChecked(position, true);
                // Only positions are saved, so each restored row reports its position as its id;
                // the Google I/O app's MultiSelectionUtil saves each row's position with its item
                // id and, when the adapter has stable ids, finds the rows again by id.
                _listener.onItemCheckedStateChanged(_actionMode, position, position, true);
            }
            return true;
        }

        private void startActionMode() {
            _listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            _actionMode = _activity.startSupportActionMode(this);
        }

        private void onChecked(int position, long id, boolean checked) {
            _listener.onItemCheckedStateChanged(_actionMode, position, id, checked);
            if (_listView.getCheckedItemCount() == 0) {
                _actionMode.finish();
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            _actionMode = mode;
            return _listener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return _listener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return _listener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            _listener.onDestroyActionMode(mode);
            _actionMode = null;
            _listView.clearChoices();
            _listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            _listView.requestLayout();
        }
    }
}
