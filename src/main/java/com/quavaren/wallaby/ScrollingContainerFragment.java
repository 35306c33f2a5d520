/*
 * Shows a group of content features in one vertical scroller. Banner features get FrameLayout
 * containers in the outer layout. List features run as fragments with no view of their own, and
 * this class inflates their adapter rows straight into the scrolling LinearLayout. Any other
 * feature is added as a child fragment into that same layout. After the first layout pass,
 * addContentFeatures sorts the argument features and commits one child transaction; list fragments
 * later report back through onListFeatureReady. Rows run as top-feature rows, then one merged date
 * block, then position and bottom rows, and every offset is rebuilt from FeatureWrapper.size and
 * _dateItemSize.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ScrollingContainer;
import com.jacobsmedia.util.ViewUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ScrollingContainerFragment extends FeatureContainerFragment implements ListFeatureInterface.OnListFeatureReadyListener {

	/**
	 * Read lazily from the arguments in onCreateView and used there for the background colour and
	 * log name.
	 */
	private ScrollingContainer _feature;

	/**
	 * Bound by inject and cleared by reset in onDestroyView, so callbacks that run after the view
	 * is gone find null here.
	 */
	ScrollView _scroller;
	LinearLayout _scrollContents;
	private LinearLayout _mainContents;

	/**
	 * Holds top, then position, then bottom wrappers, in the same order as their rows in
	 * _scrollContents; the date block sits before index _mainScrollWrapperIndex.
	 */
	private List<FeatureWrapper> _scrollingFeatures;

	/**
	 * Date wrappers and their observers are matched by wrapper identity; the merge waits until the
	 * two lists have equal sizes.
	 */
	private List<FeatureWrapper> _dateFeatures;
	private List<ListFeatureObserver> _dateObservers;

	/**
	 * Insertion index in _mainContents for the next top banner, so top banners stack in the order
	 * they are added while bottom banners are appended.
	 */
	private int _bannerIndex = 0;
	/**
	 * Equals the number of top features, which is where the date block starts in the scroll order.
	 */
	private int _mainScrollWrapperIndex = 0;
	/**
	 * Number of views the merged date block holds right now; it is used both as an offset and as
	 * the count to remove before a re-merge.
	 */
	private int _dateItemSize = 0;
	/**
	 * Maps a feature id to its banner container id. The map outlives the view, and its insertion
	 * order lets onCreateView rebuild the placeholders in the same order with the same ids.
	 */
	private LinkedHashMap<Integer, BannerViewTracker> _bannerContainerViews;

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * fragment; it is used to collapse several ready calls into one merge.
	 */
	private final Handler _handler = new Handler();

	/**
	 * The two argument keys are read back by onCreateView and addContentFeatures.
	 */
	public static ScrollingContainerFragment newInstance(ScrollingContainer feature, ArrayList<Feature> contents) {
		ScrollingContainerFragment fragment = new ScrollingContainerFragment();

		// Supply the feature and its contents as arguments.
		Bundle args = new Bundle(2);
		args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", contents);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (_feature == null) {
			_feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
		}

		String msg = "onCreateView ";
		msg += savedInstanceState == null ? "no state" : "yes state";
		msg += " - " + _feature.getName();
		Log.d(ScrollingContainerFragment.class.getSimpleName(), msg);

		View v = inflater.inflate(
				R.layout.fragment_scrolling_container, container, false);
		v.setBackgroundColor(_feature.getColors().getBackground());

		_mainContents = v.findViewById(R.id.scrollingContainerItems);
		// Returning true stops here any touch that no child handles, so it does not pass on to
		// views behind this layout.
		_mainContents.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// consume all unhandled click events
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					view.performClick();
				}
				return true;
			}
		});

		inject(this, v);
		// The listener removes itself on its first call, so content is added at most once per
		// view, and it posts so the work runs after the layout pass ends; isResumed skips the add
		// if the fragment has left the resumed state by then.
		_scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (_scroller == null) {
					return;
				}
				_scroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// add the content features once the layout has been done
				_scroller.post(new Runnable() {
					@Override
					public void run() {
						if (isResumed()) {
							addContentFeatures();
						}
					}
				});
			}
		});

		// make sure the banner placeholder views are visible before the feature has loaded
		if (_bannerContainerViews != null) {
			// The new _mainContents holds no banners yet, so the top index starts over;
			// addBannerFeature later finds these ids in the map and adds into these containers
			// instead of making new ones.
			_bannerIndex = 0;
			ViewGroup.LayoutParams params;
			for (BannerViewTracker info : _bannerContainerViews.values()) {
				params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				FrameLayout bannerContainer = new FrameLayout(getActivity());
				bannerContainer.setId(info.viewId);
				if (info.isTopBanner) {
					_mainContents.addView(bannerContainer, _bannerIndex++, params);
				} else {
					_mainContents.addView(bannerContainer, params);
				}
			}
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.d(ScrollingContainerFragment.class.getSimpleName(), "onSaveInstanceState");
	}

	@Override
	public void onDestroyView() {
		Log.d(ScrollingContainerFragment.class.getSimpleName(), "onDestroyView " + (_feature != null ? _feature.getName() : "no name"));

		super.onDestroyView();
		// Clears the bound view fields before the cleanup below.
		reset(this);
		// The content features go with this view, and addContentFeatures adds them to the next
		// one: their adapters no longer reach it, a pending merge is dropped and they are removed.
		_handler.removeCallbacks(loadFromDateAdaptersRunnable);
		if (_scrollingFeatures != null) {
			for (FeatureWrapper wrapper : _scrollingFeatures) {
				if (wrapper.observer != null) {
					wrapper.observer._adapter.unregisterDataSetObserver(wrapper.observer);
				}
			}
			for (ListFeatureObserver obs : _dateObservers) {
				obs._adapter.unregisterDataSetObserver(obs);
			}
		}
		// Removes every child fragment at once, even after state is saved, so the next
		// addContentFeatures starts with no children.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			transaction.remove(fragment);
		}
		transaction.commitNowAllowingStateLoss();
	}

	/**
	 * Hands the launch to the parent fragment when there is one; onActivityResult below passes
	 * results on to every child fragment.
	 */
	@Override
	public void startActivityForResult(Intent intent, int code) {
		Fragment parent = getParentFragment();
		if (parent != null) {
			parent.startActivityForResult(intent, code);
		} else {
			super.startActivityForResult(intent, code);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null) {
			for(Fragment fragment : fragments) {
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	@Override
	public void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType type) {
		// Once full-screen, stays full-screen: if either the current display type or the requested
		// one is FULLSCREEN, the detail goes into the full-screen container, and the pushed type
		// is what the next peekDisplayType returns.
		int id = R.id.scrollingContainerMain;
		Feature.DetailDisplayType parentType = peekDisplayType();
		if (parentType == Feature.DetailDisplayType.FULLSCREEN ||
				type == Feature.DetailDisplayType.FULLSCREEN) {
			pushDisplayType(Feature.DetailDisplayType.FULLSCREEN);
			id = R.id.scrollingContainerFull;
		} else {
			pushDisplayType(Feature.DetailDisplayType.NORMAL);
		}
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.replace(id, fragment);
		transaction.commit();
		// Back pops this back stack first, through each host fragment above this one.
		for (Fragment host = this; host != null; host = host.getParentFragment()) {
			host.getFragmentManager().beginTransaction().setPrimaryNavigationFragment(host).commit();
		}
	}

	@Override
	public int getContentAreaHeight() {
		// Returns 0 before the view exists or after it is destroyed.
		return _scroller == null ? 0 : _scroller.getHeight();
	}

	@Override
	public void onListFeatureWillReload(ListFeatureInterface fragment, Feature feature, Adapter adapter) {
		// if the feature was a date item, we may need to remove its dataset observer
		if (feature.getDisplayType() != Feature.DisplayType.INLINE_BY_DATE ||
				!(adapter instanceof DateAdapterInterface)) return;

		FeatureWrapper wrapper = null;
		for (FeatureWrapper dateFeature : _dateFeatures) {
			if (feature.getId() == dateFeature.feature.getId()) {
				wrapper = dateFeature;
				break;
			}
		}

		if (wrapper == null) {
			return;
		}

		Log.d("ScrollingContainer", "onListFeatureWillReload: " + feature.getName());

		Iterator<ListFeatureObserver> iter = _dateObservers.iterator();
		while (iter.hasNext()) {
			ListFeatureObserver obs = iter.next();
			if (obs.getFeatureWrapper() == wrapper) {
				iter.remove();
				adapter.unregisterDataSetObserver(obs);
				return;
			}
		}
	}

	@Override
	public void onListFeatureReady(final ListFeatureInterface fragment, final Feature feature, final Adapter adapter) {
		if (feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE &&
				adapter instanceof DateAdapterInterface) {
			FeatureWrapper wrapper = null;
			for (FeatureWrapper dateFeature : _dateFeatures) {
				if (feature.getId() == dateFeature.feature.getId()) {
					wrapper = dateFeature;
					break;
				}
			}

			if (wrapper == null) {
				return;
			}

			// Replaces any earlier observer of this wrapper, so each date feature keeps one
			// observer and the size check in the runnable stays exact.
			Iterator<ListFeatureObserver> iter = _dateObservers.iterator();
			while (iter.hasNext()) {
				ListFeatureObserver obs = iter.next();
				if (obs.getFeatureWrapper() == wrapper) {
					iter.remove();
					adapter.unregisterDataSetObserver(obs);
					break;
				}
			}

			_dateObservers.add(new ListFeatureObserver(adapter, wrapper, fragment));

			Log.d("ScrollingContainer", "onListFeatureReady posting load runnable");

			// Removing before posting means several readies in one loop pass produce a single
			// merge.
			_handler.removeCallbacks(loadFromDateAdaptersRunnable);
			_handler.post(loadFromDateAdaptersRunnable);

			return;
		}

		int start = 0;
		int size = adapter.getCount();
		FeatureWrapper wrapper = null;

		for (int i = 0; i < _scrollingFeatures.size(); ++i) {
			if (i == _mainScrollWrapperIndex) {
				// this is the position of the date height on the main scroll item
				// add to the offset position
				start += _dateItemSize;
			}
			FeatureWrapper scrollWrapper = _scrollingFeatures.get(i);
			if (feature.getId() == scrollWrapper.feature.getId()) {
				wrapper = scrollWrapper;
				// A second ready replaces the views and the observer of the first.
				if (wrapper.observer != null) {
					wrapper.observer._adapter.unregisterDataSetObserver(wrapper.observer);
					_scrollContents.removeViews(start, wrapper.size);
				}
				wrapper.size = size;
				break;
			}
			start += scrollWrapper.size;
		}

		if (wrapper == null) {
			return;
		}

		// Uses white when the feature's background colour is not set.
		int color = FeatureColors.getColorOrDefault(feature.getColors().getBackground(), Color.WHITE);

		// Add the new adapter items
		for (int pos = 0; pos < size; ++pos) {
			final View view = adapter.getView(pos, null, _scrollContents);
			view.setBackgroundColor(color);
			final int thisPosition = pos;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.onListItemClick(null, v, thisPosition, adapter.getItemId(thisPosition));
				}
			});
			_scrollContents.addView(view, start + pos);
		}

		// The observer registers itself with the adapter; it is kept for a second ready and onDestroyView.
		wrapper.observer = new ListFeatureObserver(adapter, wrapper, fragment);
	}

	private void addContentFeatures() {
		// Splits the argument features by display type, and features of any other type are
		// ignored. Each group is sorted by Feature's natural order.
		Bundle bundle = getArguments();
		ArrayList<Feature> contentFeatures = bundle.getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
		if (contentFeatures == null) {
			return;
		}

		final int size = contentFeatures.size();
		List<Feature> banners = new ArrayList<>(size);
		List<FeatureWrapper> topFeatures = new ArrayList<>(size);
		List<FeatureWrapper> bottomFeatures = new ArrayList<>(size);
		List<FeatureWrapper> positionFeatures = new ArrayList<>(size);
		_dateFeatures = new ArrayList<>(size);

		for (Feature feature : contentFeatures) {
			switch (feature.getDisplayType()) {
				case TOP_BANNER:
				case BOTTOM_BANNER:
					banners.add(feature);
					break;
				case TOP_CONTENT:
					topFeatures.add(new FeatureWrapper(feature));
					break;
				case BOTTOM_CONTENT:
					bottomFeatures.add(new FeatureWrapper(feature));
					break;
				case INLINE_BY_DATE:
					_dateFeatures.add(new FeatureWrapper(feature));
					break;
				case INLINE_BY_POSITION:
					positionFeatures.add(new FeatureWrapper(feature));
					break;
			}
		}

		Collections.sort(banners);
		Collections.sort(topFeatures);
		Collections.sort(bottomFeatures);
		Collections.sort(positionFeatures);

		// The date block is placed right after the top features, so its offset index is the top
		// count.
		_mainScrollWrapperIndex = topFeatures.size();
		_scrollingFeatures = new ArrayList<>(
				_mainScrollWrapperIndex + bottomFeatures.size() + positionFeatures.size()
		);

		_scrollingFeatures.addAll(topFeatures);
		_scrollingFeatures.addAll(positionFeatures);
		_scrollingFeatures.addAll(bottomFeatures);

		_dateObservers = new ArrayList<>(_dateFeatures.size());
		_dateItemSize = 0;

		// True only when this fragment instance has no banner map yet; on later views the
		// placeholders that onCreateView rebuilt are reused.
		boolean replaceBanner = false;

		if (_bannerContainerViews == null) {
			_bannerContainerViews = new LinkedHashMap<>(banners.size());
			replaceBanner = true;
		}

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		for (Feature feature : banners) {
			addBannerFeature(transaction, feature, replaceBanner);
		}

		// if the scroll container consists of a single fragment, just have that fragment take over entirely.
		if (_scrollingFeatures.size() == 1 && _dateFeatures.size() == 0) {
			addScrollingFeature(transaction, _scrollingFeatures.get(0), true);
		} else {
			for (FeatureWrapper wrapper : _scrollingFeatures) {
				addScrollingFeature(transaction, wrapper, false);
			}
			for (FeatureWrapper wrapper : _dateFeatures) {
				addDateFeature(transaction, wrapper);
			}
		}

		// One commit for all children; list fragments report their adapters later through
		// onListFeatureReady.
		transaction.commit();
	}

	/**
	 * Makes a container when replace is set or the feature id is not yet tracked. Top banners go
	 * in after earlier top banners, bottom ones at the end. In every case the banner fragment is
	 * added into the chosen container id.
	 */
	private void addBannerFeature(FragmentTransaction transaction, Feature feature, boolean replace) {
		int viewId;
		Integer featureId = feature.getId();
		if (replace || !_bannerContainerViews.containsKey(featureId)) {
			viewId = ViewUtils.generateViewId();
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);
			FrameLayout container = new FrameLayout(getActivity());
			container.setId(viewId);
			if (feature.getDisplayType() == Feature.DisplayType.TOP_BANNER) {
				_mainContents.addView(container, _bannerIndex++, params);
				_bannerContainerViews.put(featureId, new BannerViewTracker(viewId, true));
			} else {
				_mainContents.addView(container, params);
				_bannerContainerViews.put(featureId, new BannerViewTracker(viewId, false));
			}
		} else {
			viewId = _bannerContainerViews.get(featureId).viewId;
		}
		Fragment frag = feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false);
		transaction.add(viewId, frag);
	}

	/**
	 * List fragments are added with no container and a size of 0 until onListFeatureReady inserts
	 * their rows. Other fragments go into _scrollContents and keep the size of 1 from the
	 * constructor, counting as one row.
	 */
	private void addScrollingFeature(FragmentTransaction transaction, FeatureWrapper wrapper, boolean fillEntirety) {
		if (fillEntirety) {
			transaction.add(
					R.id.scrollingContainerMain,
					wrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false)
			);
		} else {
			Fragment frag = wrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
			if (frag instanceof ListFeatureInterface) {
				wrapper.size = 0;
				((ListFeatureInterface) frag).setOnListFeatureReadyListener(this);
				transaction.add(frag, null);
			} else {
				transaction.add(R.id.scrollingContainerScrollContainer, frag);
			}
		}
	}

	/**
	 * A date feature whose fragment is not a list feature is not added.
	 */
	private void addDateFeature(FragmentTransaction transaction, FeatureWrapper wrapper) {
		Fragment frag = wrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
		if (frag instanceof ListFeatureInterface) {
			wrapper.size = 0;
			((ListFeatureInterface) frag).setOnListFeatureReadyListener(this);
			transaction.add(frag, null);
		}
	}

	/**
	 * Runs the merge only once every date feature has an observer; for example, with three date
	 * features and two ready, it returns without changes.
	 */
	private final Runnable loadFromDateAdaptersRunnable = new Runnable() {
		@Override
		public void run() {
			if (_dateObservers.size() != _dateFeatures.size()) {
				return;
			}
			Log.d("ScrollingContainer", "all observers added");
			loadFromDateAdapters();
		}
	};

	/**
	 * Merges all date adapters into one block, newest first. The block replaces the previous one,
	 * which holds oldSize views, at the offset just after the top features. For example, counts of
	 * 2 and 3 give a 5-item block.
	 */
	private void loadFromDateAdapters() {
		final int oldSize;
		final HashMap<ListFeatureObserver, Integer> positions;

		oldSize = _dateItemSize;
		positions = new HashMap<>(_dateObservers.size());

		int newSize = 0;
		for (ListFeatureObserver obs : _dateObservers) {
			newSize += obs._adapter.getCount();
			positions.put(obs, 0);
		}

		Log.d("ScrollingContainer", "loadFromDateAdapters oldSize = " + oldSize +
				", newSize = " + newSize + ", num adapters = " + positions.size());

		// The date block begins after all top-feature rows.
		int start = 0;
		for (int i = 0; i < _mainScrollWrapperIndex; ++i) {
			start += _scrollingFeatures.get(i).size;
		}

		_dateItemSize = newSize;

		// With no children yet there is nothing to remove.
		if (_scrollContents.getChildCount() > 0) {
			_scrollContents.removeViews(start, oldSize);
		}

		Date max;
		ListFeatureObserver obs;

		// A k-way merge. Each pass drops exhausted adapters and takes the adapter whose current
		// item has the latest date. A null date held by the first candidate loses to any later
		// non-null date, and a null never displaces a chosen item. Ties keep the first candidate
		// in HashMap order. For example, dates A[10,5] and B[8] give the order 10, 8, 5.
		while (positions.size() > 0) {
			Iterator<ListFeatureObserver> iter = positions.keySet().iterator();
			obs = null;
			max = null;
			while (iter.hasNext()) {
				ListFeatureObserver candidate = iter.next();
				int current = positions.get(candidate);
				if (current >= candidate._adapter.getCount()) {
					iter.remove();
					continue;
				}
				if (obs == null) {
					max = ((DateAdapterInterface)candidate._adapter).getDateForItem(current);
					obs = candidate;
					continue;
				}
				Date newMax = ((DateAdapterInterface)candidate._adapter).getDateForItem(current);
				if (newMax != null && (max == null || newMax.after(max))) {
					max = newMax;
					obs = candidate;
				}
			}

			// Every adapter is exhausted, so the block is complete.
			if (obs == null) {
				break;
			}

			// The position and id are captured per item, so a click reports the position in its
			// own adapter, not the merged index.
			final int pos = positions.get(obs);
			final long id = obs._adapter.getItemId(pos);
			final ListFeatureInterface fragment = obs._fragment;
			positions.put(obs, pos + 1);
			int color = FeatureColors.getColorOrDefault(obs._wrapper.feature.getColors().getBackground(), Color.WHITE);
			View view = obs._adapter.getView(pos, null, _scrollContents);
			view.setBackgroundColor(color);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.onListItemClick(null, v, pos, id);
				}
			});
			_scrollContents.addView(view, start++);

			// move to the next adapter
		}

	}

	/**
	 * Registers itself with the adapter in the constructor. It keeps detached rows per view type,
	 * plus a map from position to the view type last placed there, so rows can be reused as
	 * convert views.
	 */
	private class ListFeatureObserver extends DataSetObserver {

		private FeatureWrapper _wrapper;
		private Adapter _adapter;
		private ListFeatureInterface _fragment;
		private SparseArray<Deque<View>> _viewCaches;
		private SparseIntArray _viewTypeMap;

		ListFeatureObserver(Adapter adapter, FeatureWrapper wrapper, ListFeatureInterface fragment) {
			_wrapper = wrapper;
			_adapter = adapter;
			_fragment = fragment;
			adapter.registerDataSetObserver(this);
			_viewCaches = new SparseArray<>(adapter.getViewTypeCount());
			_viewTypeMap = new SparseIntArray();
		}

		FeatureWrapper getFeatureWrapper() {
			return _wrapper;
		}

		@Override
		public void onChanged() {
			// Non-date features recompute their offset the same way onListFeatureReady does and
			// rebind their rows in place; date features re-merge the whole block.
			if (_wrapper.feature.getDisplayType() != Feature.DisplayType.INLINE_BY_DATE) {
				int oldSize = _wrapper.size;
				int newSize = _adapter.getCount();
				int color = FeatureColors.getColorOrDefault(_wrapper.feature.getColors().getBackground(), Color.WHITE);

				int start = 0;
				for (int i = 0; i < _scrollingFeatures.size(); ++i) {
					if (i == _mainScrollWrapperIndex) {
						// this is the position of the date height on the main scroll item
						// add to the offset position
						start += _dateItemSize;
					}
					FeatureWrapper scrollWrapper = _scrollingFeatures.get(i);
					if (_wrapper == scrollWrapper) {
						_wrapper.size = newSize;
						break;
					}
					start += scrollWrapper.size;
				}

				// Shrinking: trailing rows past newSize are removed and cached by their old type.
				// For example, a size of 3 going to 2 removes one row and rebinds two.
				if (newSize < oldSize) {

					View view;
					for (int pos = newSize; pos < oldSize; ++pos) {
						// the remaining views shift down after each removal
						view = _scrollContents.getChildAt(start + newSize);
						_scrollContents.removeViewAt(start + newSize);
						int thisType = _viewTypeMap.get(pos, Integer.MIN_VALUE);
						if (thisType > Integer.MIN_VALUE) {
							Deque<View> cache = _viewCaches.get(thisType);
							if (cache == null) {
								cache = new ArrayDeque<>();
								_viewCaches.put(thisType, cache);
							}
							Log.d("ScrollingContainer", "view added to cache for type " + thisType);
							cache.add(view);
						}
					}
				}

				View cacheView;
				// Each position's old row is detached. It is reused as the convert view if its
				// type did not change, and otherwise parked in the cache. Positions past oldSize,
				// or rows whose type changed, take a cached view of the new type if one exists.
				for (int pos = 0; pos < newSize; ++pos) {
					View view = null;
					cacheView = null;
					int thisType = _viewTypeMap.get(pos, Integer.MIN_VALUE);
					int newType = _adapter.getItemViewType(pos);
					_viewTypeMap.put(pos, newType);
					if (pos < oldSize) {
						view = _scrollContents.getChildAt(start + pos);
						_scrollContents.removeViewAt(start + pos);
					}
					if (view != null && thisType != newType) {
						// throw the view into the cache
						if (thisType > Integer.MIN_VALUE) {
							Deque<View> cache = _viewCaches.get(thisType);
							if (cache == null) {
								cache = new ArrayDeque<>();
								_viewCaches.put(thisType, cache);
							}
							Log.d("ScrollingContainer", "view added to cache for type " + thisType);
							cache.add(view);
						}
						cacheView = null;
					} else {
						cacheView = view;
					}

					if (cacheView == null) {
						Deque<View> cache = _viewCaches.get(newType);
						if (cache != null) {
							cacheView = cache.poll();
						}
						Log.d("ScrollingContainer", (cacheView != null ? "view retrieved from cache for type " : "no view in cache for type ") + newType);
					}

					// The bound view is put back at the same index, so row order stays that of the
					// adapter.
					view = _adapter.getView(pos, cacheView, _scrollContents);
					view.setBackgroundColor(color);
					final int thisPosition = pos;
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_fragment.onListItemClick(null, v, thisPosition, _adapter.getItemId(thisPosition));
						}
					});
					_scrollContents.addView(view, start + pos);
				}
			} else {
				Log.d("ScrollingContainer", "onChanged from " + _wrapper.feature.getName());
				loadFromDateAdapters();
			}
		}
	}

	/**
	 * size is the number of rows this feature holds in _scrollContents: 1 for a plain fragment
	 * view, 0 for a list feature before it is ready, and then its adapter count. Ordering
	 * delegates to Feature.
	 */
	private static class FeatureWrapper implements Comparable<FeatureWrapper> {
		public final Feature feature;
		public int size;
		/** Set for a list feature placed by onListFeatureReady. */
		ListFeatureObserver observer;

		FeatureWrapper(Feature feature) {
			this.feature = feature;
			this.size = 1;
		}

		@Override
		public int compareTo(@NonNull FeatureWrapper o) {
			return feature.compareTo(o.feature);
		}
	}

	/**
	 * Keeps a banner's container id and its top or bottom placement, so onCreateView can rebuild
	 * the placeholder in the same spot.
	 */
	private static class BannerViewTracker {
		final int viewId;
		final boolean isTopBanner;

		BannerViewTracker(int viewId, boolean isTopBanner) {
			this.viewId = viewId;
			this.isTopBanner = isTopBanner;
		}
	}

	/**
	 * Binds the scroller and its content layout from the inflated root; findRequiredView fails
	 * when either view is missing. It must run before _scroller is used in onCreateView.
	 */
	@SuppressWarnings("UnusedDeclaration") public static void inject(ScrollingContainerFragment target, Object source) {
		ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
		target._scroller = (ScrollView) finder.findRequiredView(source, R.id.scrollingContainerScroller,
				"field '_scroller'");
		target._scrollContents = (LinearLayout) finder.findRequiredView(source, R.id.scrollingContainerScrollContainer,
				"field '_scrollContents'");
	}

	/**
	 * Called from onDestroyView, so later callbacks see null views.
	 */
	@SuppressWarnings("UnusedDeclaration") public static void reset(ScrollingContainerFragment target) {
		target._scroller = null;
		target._scrollContents = null;
	}
}
