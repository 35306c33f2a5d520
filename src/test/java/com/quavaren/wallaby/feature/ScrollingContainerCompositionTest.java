/*
 * Checks how ScrollingContainerFragment lays out child features by display type, and that list
 * rows appear once after a reload or after the view is rebuilt. The children are stubs. feature
 * gives a WEATHER feature showing only its name through FeatureUnavailableFragment. DatedFeature
 * gives a list feature whose DatedListFragment, on each start, builds an adapter of "name+day"
 * strings and hands it to the container's listener. The container then merges rows from
 * date-ordered lists newest first using getDateForItem. Row clicks go back to the owning fragment
 * with its own row index and are recorded in clicks.
 */
package com.quavaren.wallaby.feature;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.quavaren.wallaby.FragmentContainerActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.ScrollingContainerFragment;
import com.quavaren.wallaby.TestViews;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.quavaren.wallaby.TestViews.texts;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrollingContainerCompositionTest {
    /**
     * Holds "name:position" entries from DatedListFragment.onListItemClick; static because the
     * fragments hold no reference to the test.
     */
    static final List<String> clicks = new ArrayList<>();

    /** Banners outside the scroller; top, merged date lists (newest first), by position, bottom. */
    @Test
    public void childrenAreLaidOutByDisplayType() throws Exception {
        // Expected rows: TOP_CONTENT by position (B at 1 before A at 2), then X's days 30 and 10
        // merged with Y's 20 newest first, then P, then BOTTOM_CONTENT Z, while the banner sits
        // outside the scroller.
        ArrayList<Feature> contents = new ArrayList<>(Arrays.asList(
                feature(8, "Z", 0, "BOTTOM_CONTENT"),
                new DatedFeature(5, "X", 30, 10),
                feature(3, "A", 2, "TOP_CONTENT"),
                feature(7, "P", 0, "INLINE_BY_POSITION"),
                new DatedFeature(6, "Y", 20),
                feature(4, "B", 1, "TOP_CONTENT"),
                feature(2, "Banner", 0, "BOTTOM_BANNER")));
        FragmentActivity host = show(contents);
        ViewGroup scroll = host.findViewById(R.id.scrollingContainerScrollContainer);
        // Seven rows: B, A, X30, Y20, X10, P and Z.
        TestViews.idleUntil(() -> scroll.getChildCount() == 7);

        assertEquals("[B, A, X30, Y20, X10, P, Z]", texts(scroll).toString());
        List<String> outside = texts(host.findViewById(R.id.scrollingContainerItems));
        assertEquals("Banner", outside.get(outside.size() - 1));
        // Row 4 is X10, the second row of X's own adapter, so the click reports X's index 1 rather
        // than the merged index 4.
        scroll.getChildAt(4).performClick();
        assertEquals("[X:1]", clicks.toString());
    }

    /** A list reloading, and a view made again, show each item once; adapters no longer reach a view that is gone. */
    @Test
    public void reloadsAndNewViewsShowEachItemOnce() throws Exception {
        // P is a list laid out by position, with rows P5 and P4 kept in adapter order.
        FragmentActivity host = show(new ArrayList<>(Arrays.asList(feature(3, "A", 0, "TOP_CONTENT"),
                new DatedFeature(5, "X", 30, 10), new DatedFeature("INLINE_BY_POSITION", 7, "P", 5, 4),
                feature(2, "Banner", 0, "BOTTOM_BANNER"))));
        TestViews.idleUntil(() -> texts(host.findViewById(R.id.scrollingContainerScrollContainer)).size() == 5);
        Fragment container = host.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerContainer);
        List<DatedListFragment> lists = new ArrayList<>();
        for (Fragment child : container.getChildFragmentManager().getFragments()) {
            if (child instanceof DatedListFragment) lists.add((DatedListFragment) child);
        }
        // The child fragment order is not fixed, so P is picked by its id 7.
        DatedListFragment p = lists.get(0).feature.getId() == 7 ? lists.get(0) : lists.get(1);
        // P reloads as RssFeedContainerFragment does: its adapter changes, then it is ready again
        p.adapter.remove("P4");
        ((ScrollingContainerFragment) container).onListFeatureReady(p, p.feature, p.adapter);
        assertEquals("[A, X30, X10, P5]", texts(host.findViewById(R.id.scrollingContainerScrollContainer)).toString());

        // the view goes, as under a back stack entry, while the adapters change; then a new view comes
        host.getSupportFragmentManager().beginTransaction().detach(container).commitNow();
        for (DatedListFragment list : lists) {
            list.adapter.notifyDataSetChanged();
        }
        // Runs any work the change notices posted while no view exists.
        shadowOf(getMainLooper()).idle();
        host.getSupportFragmentManager().beginTransaction().attach(container).commitNow();
        TestViews.idleUntil(() -> texts(host.findViewById(R.id.scrollingContainerScrollContainer)).size() >= 5);
        shadowOf(getMainLooper()).idle();
        // P4 is back because P's onStart runs again on attach and builds a fresh adapter from all
        // its days, and each row still appears once.
        assertEquals("[A, X30, X10, P5, P4]", texts(host.findViewById(R.id.scrollingContainerScrollContainer)).toString());
        ViewGroup items = host.findViewById(R.id.scrollingContainerItems);
        assertEquals("[A, Banner]", texts(items).toString());
        // The rebuilt view holds a single banner, not one per view creation.
        assertEquals("one banner", 1, ((ViewGroup) items.getChildAt(1)).getChildCount());
    }

    private static FragmentActivity show(ArrayList<Feature> contents) throws JSONException {
        // The home container has a white background; the children are passed separately to
        // newInstance.
        ScrollingContainer home = new ScrollingContainer(new JSONObject("{\"id\": 1, \"type\": \"SCROLLING_CONTAINER\", \"colors\": {\"background\": \"#FFFFFF\"}}"));
        Intent intent = FragmentContainerActivity.createIntent(RuntimeEnvironment.getApplication(),
                ScrollingContainerFragment.class.getName(), ScrollingContainerFragment.newInstance(home, contents).getArguments());
        // Has to run before the activity is built.
        TestViews.serveMediaService();
        return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
    }

    private static Feature feature(int id, String name, int position, String displayType) throws JSONException {
        // a feature showing just its name (WEATHER gives its own fragment)
        return new Feature(new JSONObject().put("id", id).put("type", "WEATHER").put("name", name)
                .put("position", position).put("displayType", displayType)) {
            // Overrides the fragment so the child shows only its name, with no weather loading.
            @Override
            public Fragment fragmentForContainer(FragmentActivity activity, FeatureSupportInterface support, boolean inScrollingContainer) {
                return FeatureUnavailableFragment.newInstance(this);
            }
        };
    }

    /** A list feature whose items are dated, newest first. */
    static class DatedFeature extends Feature {
        /**
         * Day numbers since the epoch, given newest first; each adds one row named name plus day.
         */
        final long[] days;

        DatedFeature(int id, String name, long... days) throws JSONException {
            this("INLINE_BY_DATE", id, name, days);
        }

        /**
         * Typed RSS_FEED only to pass Feature's JSON parsing; fragmentForContainer below supplies
         * a stub fragment instead.
         */
        DatedFeature(String displayType, int id, String name, long... days) throws JSONException {
            super(new JSONObject().put("id", id).put("type", "RSS_FEED").put("name", name).put("displayType", displayType));
            this.days = days;
        }

        @Override
        public Fragment fragmentForContainer(FragmentActivity activity, FeatureSupportInterface support, boolean inScrollingContainer) {
            DatedListFragment fragment = new DatedListFragment();
            fragment.feature = this;
            return fragment;
        }
    }

    public static class DatedListFragment extends Fragment implements ListFeatureInterface {
        DatedFeature feature;
        private OnListFeatureReadyListener _listener;
        DatedAdapter adapter;

        @Override
        public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
            _listener = listener;
        }

        /**
         * Builds a new adapter on every start, so a detach and attach brings every day back.
         * setOnListFeatureReadyListener must have run first, or _listener is null.
         */
        @Override
        public void onStart() {
            super.onStart();
            List<String> names = new ArrayList<>();
            for (long day : feature.days) {
                names.add(feature.getName() + day);
            }
            _listener.onListFeatureReady(this, feature, adapter = new DatedAdapter(names));
        }

        @Override
        public void onListItemClick(ListView listView, android.view.View view, int position, long id) {
            clicks.add(feature.getName() + ":" + position);
        }

        class DatedAdapter extends ArrayAdapter<String> implements DateAdapterInterface {
            DatedAdapter(List<String> names) {
                super(requireContext(), android.R.layout.simple_list_item_1, names);
            }

            @Override
            public Date getDateForItem(int position) {
                // Day 30 gives 30 × 86400000 = 2592000000 ms, 31 January 1970 UTC, so larger days
                // are newer.
                return new Date(feature.days[position] * 86400000L);
            }
        }
    }
}
