/*
 * Shows a feed's episodes as one row each in a plain vertical LinearLayout and highlights the
 * selected row. Items and selection may arrive before or after the view exists, so both are kept
 * in fields. showItems rebuilds the rows whenever both the view and the items are present, then
 * applies the selection again. A tap only reports the row's index to the parent
 * AudioRssFeedFragment; the highlight moves when onSelectedItemChanged is called back.
 */
package com.quavaren.wallaby;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.XmlTagSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The list of a podcast's episodes, the selected one marked. AudioFeedPlayerFragment (or, before
 * there is a player, AudioRssFeedFragment) gives it the items and the selection; a tap on an
 * episode asks the AudioRssFeedFragment it sits in to play it.
 */
public class AudioFeedScrollerFragment extends Fragment {
    private static final String KEY_FEATURE = "com.quavaren.wallaby.FEATURE";

    private AudioRssFeed _feature;
    private ArrayList<FeedItem> _items;
    /**
     * -1 highlights no row, and so does an index at or past the row count.
     */
    private int _selectedIndex = -1;
    private LinearLayout _list;

    public static AudioFeedScrollerFragment newInstance(AudioRssFeed feature) {
        AudioFeedScrollerFragment fragment = new AudioFeedScrollerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(KEY_FEATURE, feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, together with _list, so _feature is always set whenever _list is; showItems
        // relies on that.
        _feature = getArguments().getParcelable(KEY_FEATURE);
        _list = new LinearLayout(inflater.getContext());
        _list.setOrientation(LinearLayout.VERTICAL);
        showItems();
        return _list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the view gone, later onItemsChanged and onSelectedItemChanged calls only store
        // their values until a new view is made.
        _list = null;
    }

    /**
     * Replaces all rows; the list is kept by reference, not copied.
     */
    public void onItemsChanged(ArrayList<FeedItem> items) {
        _items = items;
        showItems();
    }

    public void onSelectedItemChanged(int selectedIndex) {
        _selectedIndex = selectedIndex;
        if (_list != null) {
            for (int i = 0; i < _list.getChildCount(); i++) {
                _list.getChildAt(i).setBackgroundColor(i == selectedIndex ? 0x40808080 : Color.TRANSPARENT);
            }
        }
    }

    private void showItems() {
        if (_list == null || _items == null) {
            return;
        }
        _list.removeAllViews();
        int textColor = FeatureColors.getColorOrDefault(_feature.getColors().getForeground(), Color.BLACK);
        XmlTagSettings subtitleTag = _feature.getSubtitleTag();
        XmlTagSettings dateTag = _feature.getDateTag();
        SimpleDateFormat dateFormat = null;
        try {
            // A bad outputFormat pattern makes SimpleDateFormat throw IllegalArgumentException;
            // dateFormat then stays null and rows show no date.
            dateFormat = dateTag.isInList ? new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault()) : null;
        } catch (IllegalArgumentException e) {
            // no dates then
        }
        LayoutInflater inflater = LayoutInflater.from(_list.getContext());
        for (int i = 0; i < _items.size(); i++) {
            FeedItem item = _items.get(i);
            View row = inflater.inflate(R.layout.audio_rss_feed_item, _list, false);
            TextView title = row.findViewById(R.id.audioRssFeedItemTitle);
            title.setText(_feature.getTitleTag().isHtml && item.getTitle() != null ? Html.fromHtml(item.getTitle()) : item.getTitle());
            title.setTextColor(textColor);
            TextView subtitle = row.findViewById(R.id.audioRssFeedItemSubtitle);
            subtitle.setTextColor(textColor);
            // The subtitle takes precedence: a present subtitle shows when subtitleTag.isInList,
            // otherwise the formatted date shows if dates are listed, and otherwise the line is
            // removed so the title stands alone.
            if (subtitleTag.isInList && item.getSubtitle() != null) {
                subtitle.setText(subtitleTag.isHtml ? Html.fromHtml(item.getSubtitle()) : item.getSubtitle());
            } else if (dateFormat != null) {
                subtitle.setText(item.getDateString(dateFormat));
            } else {
                subtitle.setVisibility(View.GONE);
            }
            // Copied into a final local so each row's listener keeps its own index.
            final int index = i;
            // The parent must be an AudioRssFeedFragment, or the cast fails on tap.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AudioRssFeedFragment) getParentFragment()).selectEpisode(index);
                }
            });
            _list.addView(row);
        }
        // New rows start without a highlight, so the stored selection is applied to them again.
        onSelectedItemChanged(_selectedIndex);
    }
}
