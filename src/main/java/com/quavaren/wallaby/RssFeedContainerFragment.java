/*
 * Keeps its items in an adapter that outlives its views: onAttach fills it from the feature's
 * cache or starts one feed request, and every fill is reported to the list-feature listener so a
 * container can bind to it. When not headless, onCreateView shows the list with a status text as
 * its empty view; the error and empty-feed texts are written only while that view exists. Item
 * taps go either to a child RssFeedItemFragment through showFeedItem or, through onListItemClick,
 * to the hosting container or activity. The feed request runs from attach until destroy, where it
 * is cancelled.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The RssFeed feature's screen: lists the feed's items and shows one in an RssFeedItemFragment on
 * top of the list. In a scrolling container it has no view and hands its adapter to the container.
 */
public class RssFeedContainerFragment extends Fragment implements ListFeatureInterface,
        AdapterView.OnItemClickListener {
    private static final String FEATURE_KEY = "com.quavaren.wallaby.FEATURE";
    private static final String HEADLESS_KEY = "com.quavaren.wallaby.HEADLESS";

    private RssFeed _feature;
    private boolean _headless;
    /**
     * Created with the fragment, not with its view, so items loaded while headless or between
     * views are kept.
     */
    private final ItemAdapter _adapter = new ItemAdapter();
    private OnListFeatureReadyListener _listener;
    private TextView _status;
    /**
     * At most one feed request per fragment instance; it stays non-null once started, even after
     * it finishes.
     */
    private Request<?> _request;

    public static RssFeedContainerFragment newInstance(RssFeed feature, boolean headless) {
        RssFeedContainerFragment fragment = new RssFeedContainerFragment();
        Bundle args = new Bundle(2);
        args.putParcelable(FEATURE_KEY, feature);
        args.putBoolean(HEADLESS_KEY, headless);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _feature = getArguments().getParcelable(FEATURE_KEY);
        _headless = getArguments().getBoolean(HEADLESS_KEY);
        // A cached list fills the adapter at once, and no request is made.
        List<FeedItem> cached = _feature.getCachedList(true);
        if (cached != null) {
            _adapter.setItems(cached);
        } else if (_request == null) {
            _request = _feature.getFeedRequest(_feature.getLimit(), new Response.Listener<List<FeedItem>>() {
                @Override
                public void onResponse(List<FeedItem> response) {
                    // This may run before onCreateView or after onDestroyView; setItems copes by
                    // checking the listener and _status for null.
                    _adapter.setItems(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // a failed reload keeps the stale list; without one, the feed has no items
                    //noinspection unchecked
                    _adapter.setItems(error instanceof VolleyErrorWithCachedResponse
                            ? (List<FeedItem>) ((VolleyErrorWithCachedResponse) error).response : new ArrayList<FeedItem>());
                    // _status is null while there is no view, so a headless fragment, or one whose
                    // view is gone, gets the items but no error text.
                    if (_status != null) {
                        _status.setText(R.string.rss_feed_load_error);
                    }
                }
            });
            ((VolleyProvider) context).getRequestQueue().add(_request);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Headless: the container shows the adapter it receives through
        // setOnListFeatureReadyListener, so there is no view and _status stays null.
        if (_headless) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_rss_feed_container, container, false);
        FeatureColors colors = _feature.getColors();
        // Missing feature colours fall back to a white background and black text.
        view.setBackgroundColor(FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE));
        ListView list = view.findViewById(R.id.rssFeedList);
        _status = view.findViewById(R.id.rssFeedStatus);
        _status.setTextColor(FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));
        // The status view shows only while the adapter has no items, so the empty and error texts
        // appear in place of the list.
        list.setEmptyView(_status);
        list.setAdapter(_adapter);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so later callbacks do not write into a view that no longer exists.
        _status = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still running at destroy is cancelled, so its listeners do not fire on a dead
        // fragment.
        if (_request != null) {
            _request.cancel();
        }
    }

    /** Shows the item at index over the list; Back returns to what was shown before. */
    public void showFeedItem(int index) {
        // The item goes in through this fragment's child manager; putting the transaction on the
        // back stack lets Back remove it.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.rssFeedItem, RssFeedItemFragment.newInstance(_feature, index, false))
                .addToBackStack(null)
                .commit();
        // Back pops this fragment's own back stack first, through each host fragment above it.
        for (Fragment fragment = this; fragment != null; fragment = fragment.getParentFragment()) {
            // Each step makes one fragment primary in its own manager, so the chain reaches from
            // the activity's manager down to this fragment.
            fragment.getFragmentManager().beginTransaction().setPrimaryNavigationFragment(fragment).commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showFeedItem(position);
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _listener = listener;
        // A listener that arrives after items were loaded is told at once; one that arrives
        // earlier waits for setItems. An empty adapter gives no call here.
        if (listener != null && _adapter.getCount() > 0) {
            listener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Unlike showFeedItem, this lets the host place the item: the parent container when there
        // is one, otherwise the activity, which must implement FeatureSupportInterface.
        Fragment item = RssFeedItemFragment.newInstance(_feature, position, false);
        if (getParentFragment() instanceof FeatureContainerFragment) {
            ((FeatureContainerFragment) getParentFragment()).showFeatureContentFragment(item, Feature.DetailDisplayType.NORMAL);
        } else {
            ((FeatureSupportInterface) getActivity()).showFeatureContentFragment(_feature, Feature.DetailDisplayType.NORMAL, item);
        }
    }

    private class ItemAdapter extends BaseAdapter implements DateAdapterInterface {
        /**
         * Replaced as a whole by setItems, never edited in place.
         */
        private List<FeedItem> _items = new ArrayList<>();

        void setItems(List<FeedItem> items) {
            // Listeners hear onListFeatureWillReload only when items were already shown, so the
            // first load gives only onListFeatureReady.
            if (_listener != null && !_items.isEmpty()) {
                _listener.onListFeatureWillReload(RssFeedContainerFragment.this, _feature, this);
            }
            // The given list is kept as it is, not copied.
            _items = items;
            notifyDataSetChanged();
            if (_listener != null) {
                _listener.onListFeatureReady(RssFeedContainerFragment.this, _feature, this);
            }
            // An empty result sets the empty text; after a failed load without a cached response,
            // the error listener then overwrites it with the error text, because setItems runs
            // first.
            if (_status != null && items.isEmpty()) {
                _status.setText(R.string.rss_feed_empty);
            }
        }

        @Override
        public int getCount() {
            return _items.size();
        }

        @Override
        public FeedItem getItem(int position) {
            return _items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change when the list is reloaded.
            return position;
        }

        @Override
        public Date getDateForItem(int position) {
            return _items.get(position).getDate();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so every field, including the subtitle's visibility, is set
                // on each call.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_feed_list_item, parent, false);
            }
            FeedItem item = _items.get(position);
            int color = FeatureColors.getColorOrDefault(_feature.getColors().getForeground(), Color.BLACK);
            XmlTagSettings tag = _feature.getTitleTag();
            TextView title = convertView.findViewById(R.id.rssFeedListItemTitle);
            // Titles are parsed as HTML only when the feature's title tag says so; otherwise the
            // raw text is shown as it is.
            title.setText(tag != null && tag.isHtml ? Html.fromHtml(item.getTitle()) : item.getTitle());
            title.setTextColor(color);
            tag = _feature.getSubtitleTag();
            TextView subtitle = convertView.findViewById(R.id.rssFeedListItemSubtitle);
            // The subtitle shows only when its tag exists, is marked for the list, and the item
            // has a subtitle.
            boolean showSubtitle = tag != null && tag.isInList && item.getSubtitle() != null;
            subtitle.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
            if (showSubtitle) {
                subtitle.setText(tag.isHtml ? Html.fromHtml(item.getSubtitle()) : item.getSubtitle());
                subtitle.setTextColor(color);
            }
            return convertView;
        }
    }
}
