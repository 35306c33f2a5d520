/*
 * Drives one podcast screen: it loads the episode list from the feature's cache or over the
 * network, then hands it to the child list fragment and, once an episode is picked, to a child
 * player fragment. Both children live in the child fragment manager under fixed tags, so after the
 * view is rebuilt they are found again instead of being added twice. onResponse and
 * onErrorResponse are the Volley callbacks for the feed request, and a stale cached answer carried
 * by an error is treated as success.
 */
package com.quavaren.wallaby;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen of an AudioRssFeed: loads its episodes, lists them (AudioFeedScrollerFragment) and
 * plays the chosen one in an AudioFeedPlayerFragment above the list.
 */
public class AudioRssFeedFragment extends Fragment implements Response.Listener<List<FeedItem>>, Response.ErrorListener {
    private static final String KEY_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String KEY_INDEX = "com.quavaren.wallaby.INDEX";
    private static final String TAG_PLAYER = "player";
    private static final String TAG_EPISODES = "episodes";

    private AudioRssFeed _feature;
    private ArrayList<FeedItem> _items;
    private Request<?> _request;
    private TextView _status;

    public static AudioRssFeedFragment newInstance(AudioRssFeed feature) {
        AudioRssFeedFragment fragment = new AudioRssFeedFragment();
        fragment.setArguments(makeFragmentArguments(feature, -1));
        return fragment;
    }

    /** selectedIndex: the episode played when the feed has loaded; -1 for none. */
    public static Bundle makeFragmentArguments(AudioRssFeed feature, int selectedIndex) {
        Bundle args = new Bundle(2);
        args.putParcelable(KEY_FEATURE, feature);
        args.putInt(KEY_INDEX, selectedIndex);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _feature = getArguments().getParcelable(KEY_FEATURE);
        View view = inflater.inflate(R.layout.fragment_audio_rss_feed, container, false);
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE));
        _status = view.findViewById(R.id.audioRssFeedStatus);
        _status.setTextColor(FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));

        // The child manager restores the list after recreation; adding it only when absent avoids
        // a second copy, and commitNow makes it findable before onResponse below runs.
        if (getScroller() == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.audioRssFeedEpisodes, AudioFeedScrollerFragment.newInstance(_feature), TAG_EPISODES).commitNow();
        }
        List<FeedItem> cached = _feature.getCachedList(true);
        if (cached != null) {
            // A cached list is handled at once, before the view is returned, so no request is made
            // or kept.
            onResponse(cached);
        } else {
            // The activity must implement VolleyProvider. The request is kept so that
            // onDestroyView can cancel it.
            _request = _feature.getFeedRequest(Math.abs(_feature.getLimit()), this, this);
            ((VolleyProvider) getActivity()).getRequestQueue().add(_request);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_request != null) {
            // Cancelling stops Volley from delivering a late response after _status is gone.
            _request.cancel();
            _request = null;
        }
        _status = null;
    }

    @Override
    public void onResponse(List<FeedItem> response) {
        _request = null;
        // Copied, so the items shared with the application and the children form this fragment's
        // own list, apart from the caller's.
        _items = new ArrayList<>(response);
        if (getActivity().getApplication() instanceof WallabyApplication) {
            ((WallabyApplication) getActivity().getApplication()).setAudioRssFeedItems(_items);
        }
        // The text is reset to the empty message each time, replacing any error text, but it is
        // shown only for zero items.
        _status.setText(R.string.audio_rss_feed_empty);
        _status.setVisibility(_items.isEmpty() ? View.VISIBLE : View.GONE);

        AudioFeedPlayerFragment player = getPlayer();
        if (player != null) {
            // shown again: the player hands its items and selection to the list
            player.setScrollerFragment(getScroller());
        } else {
            getScroller().onItemsChanged(_items);
            // The argument index is used only while no player exists; with 3 loaded items, an
            // index of 3 or -1 selects nothing.
            int index = getArguments().getInt(KEY_INDEX, -1);
            if (index >= 0 && index < _items.size()) {
                selectEpisode(index);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error instanceof VolleyErrorWithCachedResponse) {
            //noinspection unchecked
            onResponse((List<FeedItem>) ((VolleyErrorWithCachedResponse) error).response);
            return;
        }
        // Only a failure with nothing cached reaches this point; the error text appears only if
        // the view still exists.
        _request = null;
        if (_status != null) {
            _status.setText(R.string.audio_rss_feed_load_error);
            _status.setVisibility(View.VISIBLE);
        }
    }

    /** Plays the episode in the player, adding the player at the first choice. */
    void selectEpisode(int index) {
        AudioFeedPlayerFragment player = getPlayer();
        if (player == null) {
            // A new player gets the whole list and the start index, and later choices only move
            // its selection; commit runs later, so the player is found by tag only after the
            // transaction executes.
            player = AudioFeedPlayerFragment.newInstance(_feature, _items, index);
            player.setScrollerFragment(getScroller());
            getChildFragmentManager().beginTransaction().add(R.id.audioRssFeedPlayer, player, TAG_PLAYER).commit();
        } else {
            player.setSelectedItem(index);
        }
    }

    private AudioFeedPlayerFragment getPlayer() {
        return (AudioFeedPlayerFragment) getChildFragmentManager().findFragmentByTag(TAG_PLAYER);
    }

    private AudioFeedScrollerFragment getScroller() {
        return (AudioFeedScrollerFragment) getChildFragmentManager().findFragmentByTag(TAG_EPISODES);
    }
}
