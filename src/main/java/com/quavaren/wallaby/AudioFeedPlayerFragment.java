/*
 * Plays one audio item at a time from a list of feed items, and shows its title, remaining and
 * elapsed time, a seek bar, and buttons for play, previous, next, autoplay, download, favorite and
 * share. The items and the selected index live in a view model that survives configuration
 * changes. selectItem is the central step: it picks the item, chooses between a finished download
 * and the remote media link, refreshes the views, sends a now-playing broadcast and, if the media
 * service is bound, starts playback. MediaService is bound from onStart to onStop and reports its
 * state through local broadcasts, which only count when their stream URL matches the current link.
 * DownloadService is bound only for features with downloads and reports through the listener
 * callbacks, while an optional InstreamaticUtil preroll runs before a fresh start and calls back
 * onInstreamaticComplete to continue.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.InstreamaticSettings;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.InstreamaticUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.jacobsmedia.util.Formats;
import com.jacobsmedia.view.AlertDialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Implements the seek bar, download service, progress ring and preroll listener interfaces so that
 * each of those callbacks lands in this class. onAttach requires the host context to provide
 * sharing, Volley and event tracking.
 */
public class AudioFeedPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, DownloadService.DownloadServiceListener, ProgressRingController.OnClickListener, InstreamaticUtil.InstreamaticListener {
	private static final String TAG = AudioFeedPlayerFragment.class.getSimpleName();

	/**
	 * KEY_FEATURE and KEY_FULLSCREEN are written both to the arguments and to the saved state.
	 * KEY_ITEMS and KEY_INDEX are written only to the arguments.
	 */
	private static final String KEY_FEATURE = "com.quavaren.wallaby.Feature";
	private static final String KEY_ITEMS = "com.quavaren.wallaby.Items";
	private static final String KEY_INDEX = "com.quavaren.wallaby.SelectedIndex";
	private static final String KEY_FULLSCREEN = "com.quavaren.wallaby.FullScreen";
	
	private VolleyProvider _volleyProvider;
	private ShareProvider _shareProvider;
	private EventTrackerInterface _eventTracker;
	private AudioFeedScrollerFragment _scrollerFragment;

	private AudioRssFeed _feature;

	private SharedPreferences _sharedPreferences;
	private boolean _isFullScreen;
	private boolean _autoplay;
	/**
	 * Set when selectItem runs while the media service is not yet connected, so that
	 * checkMediaStatus starts playback once it connects. It is cleared whenever playback is
	 * started or resumed from there.
	 */
	private boolean _autostart = false;
	private SimpleDateFormat _dateFormat;
	private FavoriteManager _favoriteManager;

	/**
	 * Position to seek to on the next matching PLAYING broadcast; 0 means no seek. _lastPosition
	 * holds the last position read by updateTime and is copied into _restartPosition when
	 * onPlayClick starts the same item again.
	 */
	private int _restartPosition = 0;
	private int _lastPosition = 0;

	private FeedItem _item;
	private DownloadManager.Download _download;
	/**
	 * Either the absolute path of a finished download, recognised by a leading File.separator, or
	 * the item's media link. _linkUri is the same target as a URI string (a file URI for
	 * downloads), and it is what broadcasts and checkMediaStatus compare against.
	 */
	private String _link;
	private String _linkUri;
	/**
	 * True once a play request has gone out for the current link, or once the service reports it
	 * buffering, playing or paused. It decides between a new play request and resume in
	 * onPlayClick, and it gates seeking in onProgressChanged.
	 */
	private boolean _isMediaInitialized = false;
	/**
	 * File names still being downloaded. The set is seeded from the service on connection and kept
	 * current by the start, complete and cancel callbacks, so that selectItem never plays a
	 * partial file.
	 */
	private HashSet<String> _activeDownloads = new HashSet<>(0);

	private FeedItemsViewModel _feedItemsViewModel;

	/**
	 * Holds the item list and the selected index across configuration changes. items stays null
	 * until onCreate copies it from the arguments or setItems replaces it.
	 */
	public static class FeedItemsViewModel extends ViewModel {
		ArrayList<FeedItem> items;
		int selectedIndex;
	}

	/**
	 * View fields are filled by inject and cleared by reset. The subtitle, overlay, author, date,
	 * elapsed time, previous and next buttons, feature title, image and dividers are optional, so
	 * they may be null depending on which layout was inflated.
	 */
	TextView _time;
	TextView _subtitle;
	ImageView _overlay;
	TextView _author;
	TextView _title;
	ColorableImageButton _previousButton;
	ColorableImageButton _shareButton;
	TextView _date;
	View _progress;
	TextView _elapsedTime;
	ColorableImageButton _nextButton;
	Button _downloadButton;
	TextView _featureTitle;
	ColorableImageButton _favoriteButton;
	View _downloadProgressContainer;
	private ProgressRingController _downloadProgressController;
	NetworkImageView _image;
	View _playerTop;
	ColorableImageButton _playButton;
	SeekBar _seekBar;
	View _playerBottom;
	Button _autoplayButton;

	private DownloadService _downloadService;
	private MediaService _mediaService;
	private DownloadManager _downloadManager;

	/**
	 * Non-null only when the feature carries preroll settings, and its presence routes every fresh
	 * start through doPreRoll. instreamaticLastPlayed holds the wall-clock milliseconds at which
	 * the last preroll started, and stays 0 until the first one.
	 */
	private InstreamaticUtil instreamaticUtil;
	private InstreamaticSettings instreamaticSettings;
    private long instreamaticLastPlayed;

    /**
     * Uses the compact layout; the four-argument form chooses between the compact and full-screen
     * layouts.
     */
    public static AudioFeedPlayerFragment newInstance(AudioRssFeed feature, ArrayList<FeedItem> items, int selectedIndex) {
		return newInstance(feature, items, selectedIndex, false);
	}

	public static AudioFeedPlayerFragment newInstance(AudioRssFeed feature, ArrayList<FeedItem> items, int selectedIndex, boolean fullScreen) {
		AudioFeedPlayerFragment f = new AudioFeedPlayerFragment();
		Bundle args = makeArguments(feature, items, selectedIndex, fullScreen);
		f.setArguments(args);
		return f;
	}

	/**
	 * selectItem also uses this bundle in the now-playing broadcast so that the full-screen player
	 * can be rebuilt with the same list and index.
	 */
	private static Bundle makeArguments(AudioRssFeed feature, ArrayList<FeedItem> items, int selectedIndex, boolean fullScreen) {
		Bundle args = new Bundle(4);
		args.putParcelable(KEY_FEATURE, feature);
		args.putParcelableArrayList(KEY_ITEMS, items);
		args.putInt(KEY_INDEX, selectedIndex);
		args.putBoolean(KEY_FULLSCREEN, fullScreen);

		return args;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			_shareProvider = (ShareProvider) context;
			_volleyProvider = (VolleyProvider) context;
			_eventTracker = (EventTrackerInterface) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement "
					+ ShareProvider.class.getSimpleName() + ", "
					+ VolleyProvider.class.getSimpleName() + ", and "
					+ EventTrackerInterface.class.getSimpleName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Scoped to this fragment, so the same instance comes back after a rotation together with
		// the selection made by previous and next.
		_feedItemsViewModel = ViewModelProviders.of(this).get(FeedItemsViewModel.class);

		Bundle args;
		// KEY_FEATURE is present only in state written by onSaveInstanceState. Items and the
		// selected index are not in that state. A new view model (first creation, or a process
		// killed since the state was saved) reads them from the arguments; after that they come
		// from the view model.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_FEATURE)) {
			args = savedInstanceState;
		} else {
			args = getArguments();
		}
		// The view model is filled only while it is empty, so the arguments never overwrite a
		// selection that was changed after creation.
		if (getArguments() != null && _feedItemsViewModel.items == null) {
			_feedItemsViewModel.items = getArguments().getParcelableArrayList(KEY_ITEMS);
			_feedItemsViewModel.selectedIndex = getArguments().getInt(KEY_INDEX);
		}

		// _feature, the layout choice, the favorites store and the download manager are all set
		// here, and later lifecycle methods use them directly.
		final Context context = getActivity();
		if (args != null && context != null) {
			_feature = args.getParcelable(KEY_FEATURE);
			_isFullScreen = args.getBoolean(KEY_FULLSCREEN);
			_favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
			_downloadManager = DownloadManager.getInstance(context);

			_sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			// The same preference key is written by setAutoplay, so the choice persists across
			// screens and launches.
			_autoplay = _sharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);

            instreamaticSettings = _feature.getInstreamaticSettings();
            // Preroll support is created only for features with settings. Passing this registers
            // onInstreamaticComplete as the callback once an ad ends.
            if (instreamaticSettings != null && getContext() != null) {
                    instreamaticUtil = new InstreamaticUtil(getContext(), true, this);
                    instreamaticUtil.setSettings(instreamaticSettings);
			}
		}

		// A scroller set before onCreate got nothing from setScrollerFragment, because the view
		// model was still null then; it receives the items and selection here.
		if (_scrollerFragment != null) {
			_scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
			_scrollerFragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The full-screen layout carries the optional views that the compact one lacks, which is
		// why those fields can be null.
		int layout = _isFullScreen ? R.layout.audio_rss_feed_full_player : R.layout.audio_rss_feed_player;
		View view = inflater.inflate(layout, container, false);
		// Consumes every touch so it cannot reach views behind this fragment. A release is still
		// turned into performClick so that click handling and accessibility see it.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Eat click events from this screen
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return true;
			}
		});

		inject(this, view);

		FeatureColors colors = _feature.getColors();
		// Falls back to black text on white when the feature's colors are unset.
		int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
		int background = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);

		view.setBackgroundColor(background);

		_title.setTextColor(foreground);
		_time.setTextColor(foreground);

		_playButton.setColors(colors);
		if (_feature.hasFavorite()) {
			_favoriteButton.setColors(colors);
		} else {
			_favoriteButton.setVisibility(View.INVISIBLE);
		}
		if (_feature.hasShare()) {
			_shareButton.setColors(colors);
		} else {
			_shareButton.setVisibility(View.INVISIBLE);
		}

		_seekBar.setOnSeekBarChangeListener(this);
		// The seek bar runs from 0 to 1000, so its progress is thousandths of the duration:
		// progress 250 on a 200000 duration maps to position 50000.
		_seekBar.setMax(1000);
		_seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
		_seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

		_autoplayButton.setTextColor(colors.getButtonText());
		_autoplayButton.setBackground(colors.getButtonBackgroundDrawable());
		setAutoplay(_autoplay);
		if (_feature.hasDownload()) {
			_downloadButton.setTextColor(colors.getButtonText());
			_downloadButton.setBackground(colors.getButtonBackgroundDrawable());
		} else {
			((ViewGroup)_autoplayButton.getParent()).getChildAt(1).setVisibility(View.GONE);
		}

		// The ring shows 0 to 100 percent of the download, and tapping it asks to cancel through
		// onClick.
		_downloadProgressController = new ProgressRingController(_downloadProgressContainer, R.id.audioFeedPlayerDownloadProgress, R.id.audioFeedPlayerDownloadProgressLabel, true);
		_downloadProgressController.setMax(100);
		_downloadProgressController.setTextColor(foreground);
		_downloadProgressController.setProgressColors(colors.getButtonText().getDefaultColor(), colors.getButtonDisabled());
		_downloadProgressController.setOnClickListener(this);

		// The compact layout only tints its dividers. The full-screen layout shows the feature
		// name and, for each tag, shows the matching view only when the tag exists and is marked
		// isInContent.
		if (!_isFullScreen) {
			int colorNormal = FeatureColors.getColorOrDefault(colors.getButtonNormal(), Color.BLACK);
			_playerTop.setBackgroundColor(colorNormal);
			_playerBottom.setBackgroundColor(colorNormal);
		} else {
			_featureTitle.setTextColor(foreground);
			_featureTitle.setText(_feature.getName());

			XmlTagSettings titleTag = _feature.getTitleTag();
			if (titleTag == null || !titleTag.isInContent) {
				_title.setVisibility(View.GONE);
			}

			XmlTagSettings subtitleTag = _feature.getSubtitleTag();
			if (subtitleTag == null || !subtitleTag.isInContent) {
				_subtitle.setVisibility(View.GONE);
			} else {
				_subtitle.setTextColor(foreground);
			}

			XmlTagSettings dateTag = _feature.getDateTag();
			if (dateTag == null || !dateTag.isInContent) {
				_date.setVisibility(View.GONE);
			} else {
				// A date format exists only when the date tag is shown, and selectItem sets the
				// date text only when this format is non-null.
				_dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
				_date.setTextColor(foreground);
			}

			XmlTagSettings authorTag = _feature.getAuthorTag();
			if (authorTag == null || !authorTag.isInContent) {
				_author.setVisibility(View.GONE);
			} else {
				_author.setTextColor(foreground);
			}

			_image.setScaleType(_feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
			_overlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
			_previousButton.setColors(colors);
			_nextButton.setColors(colors);
			_elapsedTime.setTextColor(foreground);
		}

		return view;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		// The first selection waits until the view exists, because selectItem writes to the views.
		// At this point the media service is not yet bound, so the selection sets _autostart.
		selectItem(_feedItemsViewModel.selectedIndex);
    }

    @Override
	public void onStart() {
		super.onStart();

		final Context context = getActivity();
		if (context != null) {
			// Bound only for features with downloads; onStop makes the same check before
			// unbinding.
			if (_feature.hasDownload()) {
				final Intent intent = new Intent(context, DownloadService.class);
				context.bindService(intent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);
			}

			final Intent mediaServiceIntent = new Intent(context, MediaService.class);
			// The media service is started as well as bound. On connection,
			// _mediaServiceConnection calls checkMediaStatus.
			MediaService.safeStart(context);
			context.bindService(mediaServiceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

			IntentFilter changeFilter = new IntentFilter();
			// Listens for favorite changes for this feature's id and for deleted downloads. The
			// receiver is registered only if at least one action applies.
			if (_feature.hasFavorite()) {
				changeFilter.addAction(FavoriteManager.getIntentActionForId(_feature.getId()));
			}
			if (_feature.hasDownload()) {
				changeFilter.addAction(DownloadManager.ACTION_DOWNLOAD_DELETED);
			}
			if (changeFilter.countActions() > 0) {
				LocalBroadcastManager.getInstance(context).registerReceiver(_changeReceiver, changeFilter);
			}
			AppSettings.registerSettingChangeReceiverForSetting(context, AppSettings.SettingType.AUTOPLAY_AUDIO, _settingChangedReceiver);

			// Player state broadcasts go to _playerReceiver, which acts only on the broadcasts for
			// the current stream URL.
			IntentFilter playerFilter = new IntentFilter();
			playerFilter.addAction("com.quavaren.media.BUFFERING");
			playerFilter.addAction("com.quavaren.media.PLAYING");
			playerFilter.addAction("com.quavaren.media.PAUSED");
			playerFilter.addAction("com.quavaren.media.STOPPED");
			LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, playerFilter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		final Context context = getActivity();
		if (context != null) {
			// The listener is removed before unbinding so that the download service stops calling
			// into a stopped fragment.
			if (_downloadService != null) {
				_downloadService.removeDownloadServiceListener(this);
			}
			// Both services are bound in onStart, even if their connections have not come yet.
			if (_feature.hasDownload()) {
				context.unbindService(_downloadServiceConnection);
				_downloadService = null;
			}

			context.unbindService(_mediaServiceConnection);
			_mediaService = null;
			// checkMediaStatus posts the updater again once the service connects after onStart.
			_handler.removeCallbacks(_playerUpdater);

			final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
			manager.unregisterReceiver(_changeReceiver);
			manager.unregisterReceiver(_settingChangedReceiver);
			manager.unregisterReceiver(_playerReceiver);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the feature and the layout mode are saved. The items and the index come from the
		// view model, or from the arguments when the view model is new.
		outState.putParcelable(KEY_FEATURE, _feature);
		outState.putBoolean(KEY_FULLSCREEN, _isFullScreen);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Dropping the view references stops the destroyed view from being held. Code that can run
		// later, such as showStopped, updateTime and the change receiver, checks those views for
		// null.
		reset(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the manager obtained through getInstance in onCreate.
		_downloadManager.close();
        if(instreamaticUtil != null) instreamaticUtil.onDestroy();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek, and only after a play request exists. The position is computed in
		// long arithmetic, so a duration of 180000 with progress 500 seeks to 90000.
		if (fromUser && _mediaService != null && _isMediaInitialized) {
			long length = _mediaService.getDuration();
			long position = (length * progress) / 1000;
			_mediaService.seekTo((int)position);
			updateTime();
		}
	}

	@Override
	public void onClick(ProgressRingController controller) {
		// Tapping the progress ring goes through the same confirmation dialog as cancelDownload.
		cancelDownload();
	}

	@Override
	public void onInstreamaticComplete(boolean success) {
		Log.d(TAG, "onInstreamaticComplete success 2 = " + success);
		onPlayClick(false);
	}

	/**
	 * The play button always allows a preroll. The internal call with false skips it.
	 */
	public void onPlayClick() {
		onPlayClick(true);
	}

	/**
	 * Does nothing without a link. The play button's selected state, set by showPlaying and
	 * showStopped, means playing, so a press pauses. A press on an uninitialized item starts it
	 * fresh, through the preroll when one is configured, and any other press resumes.
	 */
	private void onPlayClick(boolean doPreRoll) {
		Log.d(TAG, "onPlayClick 1");
		if (_linkUri == null) {
			return;
		}

		Log.d(TAG, "onPlayClick 2");
		if (_playButton.isSelected()) {
			MediaService.pause(getActivity());
		} else {
			if (!_isMediaInitialized) {
                Log.d(TAG, "onPlayClick 3");
                if(doPreRoll && instreamaticUtil != null) {
                    doPreRoll();
                } else {
                    _isMediaInitialized = true;
                    // A stopped item restarts where updateTime last saw it. The PLAYING broadcast
                    // performs the seek, and it is 0 after a completed track or a new selection.
                    _restartPosition = _lastPosition;
                    // A local file is played with playFile, which is also given the remote media
                    // link. Anything else streams from _linkUri.
                    if (_link.startsWith(File.separator)) {
                        MediaService.playFile(getActivity(), Uri.fromFile(new File(_link)), _item.getMediaLink(), _feature.getTitleTag().isHtml ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle(), TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
                    } else {
                        MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), _feature.getTitleTag().isHtml ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle(), TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
                    }
                    Log.d(TAG, "onPlayClick 4");
                }
			} else {
                Log.d(TAG, "onPlayClick 5");
                MediaService.resume(getActivity());
			}
		}
	}
	
	/**
	 * selectItem resets any out-of-range index to 0, so Previous on the first item or Next on the
	 * last jumps to the first item. The full-screen buttons are disabled at both ends.
	 */
	public void onPreviousClick() {
		selectItem(_feedItemsViewModel.selectedIndex - 1);
	}
	
	public void onNextClick() {
		selectItem(_feedItemsViewModel.selectedIndex + 1);
	}
	
	/**
	 * Toggles and saves the setting, then broadcasts it. The echo through _settingChangedReceiver
	 * carries the value that was just set, so setAutoplay writes nothing again.
	 */
	public void onAutoplayClick() {
		setAutoplay(!_autoplay);
		AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.AUTOPLAY_AUDIO, _autoplay);
	}
	
	/**
	 * The button is disabled while a download runs, so a non-null _download when it is pressed is
	 * a finished download, and the press deletes it.
	 */
	public void onDownloadClick() {
		if (_download == null) {
			doDownload();
		} else {
			deleteDownload();
		}
	}
	
	/**
	 * The view's selected state, kept in step by selectItem and _changeReceiver, tells whether the
	 * item is currently a favorite.
	 */
	public void onFavoriteClick(View v) {
		if (v.isSelected()) {
			_favoriteManager.removeFavorite(_item);
			v.setSelected(false);
		} else {
			_favoriteManager.addFavorite(_item);
			v.setSelected(true);
		}
	}
	
	public void onShareClick() {
		_shareProvider.shareItem(_item);
	}
	
	/**
	 * Replaces the list, tells the scroller, then selects. With the media service bound, this
	 * starts the new item playing.
	 */
	public void setItems(ArrayList<FeedItem> items, int selectedIndex) {
		_feedItemsViewModel.items = items;
		if (_scrollerFragment != null) {
			_scrollerFragment.onItemsChanged(items);
		}
		selectItem(selectedIndex);
	}

	public void setSelectedItem(int selectedIndex) {
		selectItem(selectedIndex);
	}

	/**
	 * A scroller set after onCreate is brought up to date at once; one set earlier is updated by
	 * onCreate.
	 */
	public void setScrollerFragment(AudioFeedScrollerFragment scrollerFragment) {
		_scrollerFragment = scrollerFragment;
		if (_scrollerFragment != null && _feedItemsViewModel != null) {
			_scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
			_scrollerFragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
		}
	}

	@Override
	public void onFileProgressUpdate(String fileName, int percent) {
		Log.d(TAG, "onFileProgressUpdate: " + fileName + " " + percent + "%");
		
		if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
			_download.percent = percent;
			_downloadProgressController.setProgress(percent);
		}
	}

	@Override
	public void onFileDownloadStarted(String fileName) {
		Log.d(TAG, "onFileDownloadStarted: " + fileName);
		_activeDownloads.add(fileName);
		if (_download == null) {
			_download = _downloadManager.getDownload(_item);
		}

		if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
			updatePlayerDownloadProgress(_download, true);
		}
	}

	@Override
	public void onFileDownloadComplete(String fileName) {
		Log.d(TAG, "onFileDownloadComplete: " + fileName);
		_activeDownloads.remove(fileName);
		if (_download == null) {
			_download = _downloadManager.getDownload(_item);
		}

		if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
			updatePlayerDownloadProgress(_download, false);
		}
	}

	@Override
	public void onFileDownloadCanceled(String fileName) {
		Log.d(TAG, "onFileDownloadCanceled: " + fileName);
		_activeDownloads.remove(fileName);
		if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
			_download = null;
			updatePlayerDownloadProgress(null, false);
		}
	}

	/**
	 * Reflects the value on the button if the view exists. The preference is written only on an
	 * actual change, so echoed broadcasts cause no writes.
	 */
	private void setAutoplay(boolean autoplay) {
		if (_autoplayButton != null) {
			_autoplayButton.setSelected(autoplay);
		}
		
		if (autoplay != _autoplay) {
			_autoplay = autoplay;
			if (_sharedPreferences != null) {
				_sharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", autoplay).apply();
			}
		}
	}
	
	/**
	 * Checks the network, then storage, then asks the manager to start; the first failure shows a
	 * single alert. Progress appears later, through onFileDownloadStarted.
	 */
	private void doDownload() {
		DialogFragment error = null;
		if (!_downloadManager.isNetworkConnected()) {
			error = AlertDialogFragment.newInstance(R.string.audio_download_no_network, false);
		} else if (!_downloadManager.isStorageAvailable()) {
			error = AlertDialogFragment.newInstance(R.string.audio_download_storage_unavailable, false);
		} else {
			_download = _downloadManager.newDownload(_feature, _item, _eventTracker);
			if (_download == null) {
				error = AlertDialogFragment.newInstance(R.string.audio_could_not_start_download, false);
			}
		}

		if (error != null) {
			error.show(getChildFragmentManager(), "alert");
		}
	}

	/**
	 * After confirmation: if the download's file is what is playing now, playback switches to the
	 * remote link and resumes at the current position through _restartPosition. Otherwise the
	 * media service is stopped. Either way the file is deleted and the item falls back to its
	 * remote link.
	 */
	private void deleteDownload() {
		if (_download == null) {
			return;
		}

		AlertDialogFragment alert = AlertDialogFragment.newInstance(_download.episodeName, getString(R.string.audio_download_delete_confirmation), true);
		alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
			@Override
			public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
				if (_mediaService != null) {
					if (_isMediaInitialized && _download.filePath.equals(_link) && _linkUri.equals(_mediaService.getStreamUrl()) && _mediaService.isPlaying()) {
						_restartPosition = _mediaService.getCurrentPosition();
						_linkUri = _link = _item.getMediaLink();
						MediaService.playPodcast(getActivity(), Uri.parse(_link), _feature.getTitleTag().isHtml ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle(), TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
					} else {
						_isMediaInitialized = false;
						MediaService.stop(getActivity());
					}
				}
				_downloadManager.deleteDownload(_download.fileName);
				_download = null;
				_linkUri = _link = _item.getMediaLink();
				updatePlayerDownloadProgress(null, false);
			}

			@Override
			public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
				// no-op
			}

		});
		alert.show(getChildFragmentManager(), "alert");
	}

	/**
	 * After confirmation, cancels the transfer if the service is bound, then deletes the partial
	 * file and the record and restores the download button.
	 */
	private void cancelDownload() {
		if (_download == null) {
			return;
		}

		AlertDialogFragment alert = AlertDialogFragment.newInstance(_download.episodeName, getString(R.string.audio_download_cancel_confirmation), true);
		alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
			@Override
			public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
				if (_downloadService != null) {
					_downloadService.cancelDownload(_download.fileName);
				}
				_downloadManager.deleteDownload(_download.fileName);
				_download = null;
				updatePlayerDownloadProgress(null, false);
			}

			@Override
			public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
				// no-op
			}

		});
		alert.show(getChildFragmentManager(), "alert");
	}

    /**
     * Decides whether to play an ad before the item. With no settings, or when the limit says no,
     * it goes straight to a no-preroll start.
     */
    private void doPreRoll() {
        if(instreamaticSettings != null && instreamaticUtil != null) {

            Log.d(TAG, "doPreRoll");

            int mins = instreamaticSettings.limit;

            // 0 plays a preroll every time, -1 only the first time,
            // a positive value at most once per that many minutes
            boolean doPreRoll;
            if(mins == 0) {
                doPreRoll = true;
            } else if(mins == -1) {
                doPreRoll = instreamaticLastPlayed == 0;
            } else {
                // Any negative limit other than -1 never plays. With a limit of 30 and the last ad
                // 40 minutes ago, 2,400,000 ms exceeds 1,800,000, so an ad plays; the long
                // multiplier keeps large limits from overflowing int.
                doPreRoll = mins > 0 && (System.currentTimeMillis() - instreamaticLastPlayed) > mins * 60000L;
            }

            if(doPreRoll) {
                // The time is recorded when the ad starts, so the limit counts from ad start. The
                // ad's end reaches onInstreamaticComplete, which starts the item.
                instreamaticLastPlayed = System.currentTimeMillis();
                instreamaticUtil.playAd();
            } else {
                onPlayClick(false);
            }
        } else {
            onPlayClick(false);
        }
    }

	/**
	 * Selecting an item always resets the time display and the seek bar, and starts playback at
	 * once if the service is bound. Otherwise it defers the start to checkMediaStatus through
	 * _autostart. An empty list leaves everything unchanged.
	 */
	private void selectItem(int selectedIndex) {
		final int size = _feedItemsViewModel.items.size();
		if (size == 0) {
			return;
		}
		
		// For example, index 5 in a list of 5 becomes 0, and so does -1.
		if (selectedIndex >= size || selectedIndex < 0) {
			selectedIndex = 0;
		}

		if (_scrollerFragment != null) {
			_scrollerFragment.onSelectedItemChanged(selectedIndex);
		}

		_feedItemsViewModel.selectedIndex = selectedIndex;
		_item = _feedItemsViewModel.items.get(selectedIndex);
		_download = _downloadManager.getDownload(_item);
		// A download still in progress is not played from its file; the remote link is used until
		// it completes and the item is selected again.
		final boolean inProgress = _download != null && _activeDownloads.contains(_download.fileName);
		if (_download != null && !inProgress) {
			_link = _download.filePath;
			_linkUri = Uri.fromFile(new File(_link)).toString();
		} else {
			_linkUri = _link = _item.getMediaLink();
		}
		Log.d(TAG, "playing: " + _linkUri);

		// The plain-text title goes to the now-playing broadcast and the media service, while the
		// title view gets the formatted HTML when the tag says the title is HTML.
		final String title = _feature.getTitleTag().isHtml ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle();
		_title.setText(_feature.getTitleTag().isHtml ? Html.fromHtml(_item.getTitle()) : title);
		_time.setText(R.string.video_default_time);
		_seekBar.setProgress(0);
		_lastPosition = 0;

		_favoriteButton.setSelected(_favoriteManager.isFavorite(_item));

		updatePlayerDownloadProgress(_download, inProgress);
		Bundle fragmentArguments;

		if (_isFullScreen) {
			_subtitle.setText(_feature.getSubtitleTag().isHtml ? Html.fromHtml(_item.getSubtitle()) : _item.getSubtitle());
			if (_dateFormat != null) {
				_date.setText(_item.getDateString(_dateFormat));
			}
			_author.setText(_feature.getAuthorTag().isHtml ? Html.fromHtml(_item.getAuthor()) : _item.getAuthor());
			_elapsedTime.setText(R.string.video_default_time);
			_image.setImageUrl(_item.getImageLink(), _volleyProvider.getImageLoader());
			// With 3 items and index 2, Previous stays enabled and Next is disabled.
			_previousButton.setEnabled(selectedIndex > 0);
			_nextButton.setEnabled(selectedIndex < size - 1);

			// The now-playing broadcast carries the arguments needed to rebuild this screen.
			// Full-screen mode rebuilds this fragment, and compact mode rebuilds
			// AudioRssFeedFragment at the same index.
			fragmentArguments = makeArguments(_feature, _feedItemsViewModel.items, selectedIndex, true);
			NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
					AudioFeedPlayerFragment.class.getName(), fragmentArguments, title, title, null);
		} else {
			fragmentArguments = AudioRssFeedFragment.makeFragmentArguments(_feature, selectedIndex);
			NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioRssFeedFragment.class.getName(),
					fragmentArguments, title, title, null);
		}

		// With a preroll configured, the item stays uninitialized until the ad or the skip starts
		// it through onPlayClick(false).
		if (_mediaService != null) {
			_autostart = false;
            if(instreamaticUtil != null) {
                _isMediaInitialized = false;
                doPreRoll();
            } else {
                _isMediaInitialized = true;
                if (_link.startsWith(File.separator)) {
                    MediaService.playFile(getActivity(), Uri.fromFile(new File(_link)), _item.getMediaLink(),
						title, TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
                } else {
                    MediaService.playPodcast(getActivity(), Uri.parse(_link), title,
						TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
                }
            }
		} else {
			_isMediaInitialized = false;
			_autostart = true;
		}
	}

	/**
	 * Callers pass a non-null download whenever inProgress is true. The percent is clamped at 0 so
	 * that a download that has reported nothing yet shows an empty ring.
	 */
	private void updatePlayerDownloadProgress(DownloadManager.Download download, boolean inProgress) {
		if (inProgress) {
			_downloadButton.setEnabled(false);
			_downloadButton.setText("");
			_downloadProgressController.show();
			_downloadProgressController.setProgress(Math.max(0, download.percent));
		} else {
			_downloadButton.setEnabled(true);
			_downloadButton.setText(download == null ? R.string.audio_download : R.string.audio_downloaded);
			_downloadProgressController.hide();
		}
	}

	/**
	 * Runs when the media service connects and brings the screen in line with it. If the service
	 * holds this item, the screen shows playing or paused; a paused item resumes and a stopped one
	 * starts fresh, but only when _autostart is set. If the service holds a different stream, this
	 * item starts fresh only when _autostart is set.
	 */
	private void checkMediaStatus() {
		if (_mediaService != null && _linkUri != null) {
			String streamUrl = _mediaService.getOriginalStreamUrl();
			if (_linkUri.equals(streamUrl)) {
				if (_mediaService.isPlaying()) {
					_autostart = false;
					_isMediaInitialized = true;
					showPlaying(_mediaService.isBuffering());
				} else {
					// Only a paused stream can be resumed; a stopped one needs a new play request.
					_isMediaInitialized = _mediaService.isPaused();
					showStopped();
					if (_isMediaInitialized) {
						updateTime();
						if (_autostart) {
							_autostart = false;
							MediaService.resume(getActivity());
						}
					} else {
						if (_autostart) {
							_autostart = false;
                            if(instreamaticUtil != null) {
                                _isMediaInitialized = false;
                                doPreRoll();
                            } else {
                                _isMediaInitialized = true;
                                if (_link.startsWith(File.separator)) {
                                    MediaService.playFile(getActivity(), Uri.fromFile(new File(_link)), _item.getMediaLink(),
                                            _feature.getTitleTag().isHtml ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle(),
                                            TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
                                } else {
                                    MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), _feature.getTitleTag().isHtml
                                                    ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle(),
                                            TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
                                }
                            }
						}
					}
				}
			} else {
				if (_autostart) {
					_autostart = false;
                    if(instreamaticUtil != null) {
                        _isMediaInitialized = false;
                        doPreRoll();
                    } else {
                        _isMediaInitialized = true;
                        if (_link.startsWith(File.separator)) {
                            MediaService.playFile(getActivity(), Uri.fromFile(new File(_link)), _item.getMediaLink(),
                                    _feature.getTitleTag().isHtml ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle(),
                                    TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
                        } else {
                            MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), _feature.getTitleTag().isHtml ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle(),
                                    TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
                        }
                    }
				}
			}
		}
	}

	/**
	 * While buffering, only the spinner shows. Once playing, the one-second updater is restarted;
	 * removing it first keeps a single copy queued.
	 */
	private void showPlaying(boolean buffering) {
		_playButton.setSelected(true);
		if (buffering) {
			_progress.setVisibility(View.VISIBLE);
		} else {
			_handler.removeCallbacks(_playerUpdater);
			_handler.post(_playerUpdater);
			_progress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Can run after onDestroyView through a broadcast, so the view references are checked before
	 * use.
	 */
	private void showStopped() {
		_handler.removeCallbacks(_playerUpdater);
		if (_playButton != null) {
			_playButton.setSelected(false);
			_progress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The seek bar shows thousandths of the duration, _time shows the remaining time and
	 * _elapsedTime the elapsed time: position 45000 of 180000 gives progress 250 and 135000
	 * remaining. 1000L keeps the product long, since as an int it would overflow past about
	 * 2,147,483 ms. A duration of 0 or less leaves the bar and the remaining time as they were.
	 */
	private void updateTime() {
		if (_mediaService != null && _seekBar != null) {
			int position = _mediaService.getCurrentPosition();
			_lastPosition = position;
			int duration = _mediaService.getDuration();
			if (duration > 0) {
				long progress = position * 1000L / duration;
				_seekBar.setProgress((int)progress);
				_time.setText(Formats.formatTime(Math.max(duration - position, 0)));
			}
			if (_elapsedTime != null) {
				_elapsedTime.setText(Formats.formatTime(position));
			}
		}
	}
	
	/**
	 * A deleted download that belongs to the current item is handled like the delete dialog:
	 * playback falls back to the remote link and the button resets. Every other action is a
	 * favorite change and only refreshes the favorite button.
	 */
	private final BroadcastReceiver _changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DownloadManager.ACTION_DOWNLOAD_DELETED.equals(intent.getAction())) {
				if (_download != null && _download.fileName.equals(intent.getStringExtra(DownloadManager.EXTRA_DOWNLOAD_FILENAME))) {
					if (_mediaService != null) {
						// Restart from the media link if the playing download got deleted
						if (_isMediaInitialized && _download.filePath.equals(_link) && _linkUri.equals(_mediaService.getStreamUrl()) && _mediaService.isPlaying()) {
							_restartPosition = _mediaService.getCurrentPosition();
							_linkUri = _link = _item.getMediaLink();
							MediaService.playPodcast(getActivity(), Uri.parse(_link), _feature.getTitleTag().isHtml ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle(), TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
						} else {
							_isMediaInitialized = false;
							MediaService.stop(getActivity());
						}
					}
					_download = null;
					_linkUri = _link = _item.getMediaLink();
					updatePlayerDownloadProgress(null, false);
				}
			} else if (_item != null && _favoriteButton != null && _favoriteManager != null) {
				_favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
			}
		}
	};
	
	/**
	 * Only broadcasts whose stream URL equals _linkUri change this item's state. A broadcast for
	 * any other stream marks this item uninitialized and shows it stopped, so its next play starts
	 * it fresh.
	 */
	private final BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (_mediaService != null && _linkUri != null && _linkUri.equals(intent.getStringExtra("com.quavaren.media.STREAM_URL"))) {
				final String action = intent.getAction();
				Log.d(TAG, action + " restart = " + _restartPosition);

				if ("com.quavaren.media.BUFFERING".equals(action)) {
					_isMediaInitialized = true;
					showPlaying(true);
				} else if ("com.quavaren.media.PLAYING".equals(action)) {
					_isMediaInitialized = true;
					// The pending restart position is applied once, then cleared so that later
					// PLAYING broadcasts do not seek again.
					if (_restartPosition > 0) {
						_mediaService.seekTo(_restartPosition);
						_restartPosition = 0;
					}
					showPlaying(false);
				} else if ("com.quavaren.media.PAUSED".equals(action)) {
					showStopped();
				} else if ("com.quavaren.media.STOPPED".equals(action)) {
					// Autoplay advances only after a natural completion and never wraps: with 3
					// items, finishing index 1 selects index 2, and finishing index 2 stops.
					if (intent.getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false) && _autoplay && _feedItemsViewModel.selectedIndex < _feedItemsViewModel.items.size() - 1) {
						_isMediaInitialized = false;
						selectItem(_feedItemsViewModel.selectedIndex + 1);
					} else {
						_isMediaInitialized = false;
						// A finished track plays again from its start.
						if (intent.getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false)) {
							_lastPosition = 0;
						}
						showStopped();
					}
				}
			} else {
                Log.d(TAG, "Player Broadcast NO MATCH " + intent.getAction()
                        + " got " + intent.getStringExtra("com.quavaren.media.STREAM_URL")
                        + " instead of " + _linkUri);
                _isMediaInitialized = false;
				showStopped();
			}
		}

	};
	
	private final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null value means the broadcast carried no usable value for the setting, so the
			// current setting is kept.
			final Boolean value = AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.AUTOPLAY_AUDIO, intent);
			if (value != null) {
				setAutoplay(value);
			}
		}
	};

	private ServiceConnection _downloadServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to the service, cast the IBinder to get the service instance
			_downloadService = ((DownloadService.LocalBinder)service).getService();
			// The service's list of active downloads replaces the local set, so downloads begun
			// while unbound are still known. The listener added here is removed in onStop.
			_activeDownloads = new HashSet<>(_downloadService.getActiveDownloads());
			_downloadService.addDownloadServiceListener(AudioFeedPlayerFragment.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_downloadService = null;
		}
	};

	private ServiceConnection _mediaServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to the service, cast the IBinder to get the service instance
			_mediaService = ((MediaService.LocalBinder) service).getService();
			// Bringing the screen in line here also performs any start deferred by _autostart
			// while the service was unbound.
			checkMediaStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_mediaService = null;
		}
	};

	/**
	 * Created with the fragment on the looper of the constructing thread. It carries only the
	 * player updater.
	 */
	private final Handler _handler = new Handler();
	/**
	 * Each run removes any other queued copy of itself before reposting, so a post from
	 * showPlaying while one is pending cannot leave two loops running.
	 */
	private final Runnable _playerUpdater =
			new Runnable() {
				@Override
				public void run() {
					// The updater reposts itself every second until showStopped or onStop removes it.
					_handler.removeCallbacks(this);
					updateTime();
					_handler.postDelayed(this, 1000);
				}
			};

	/**
	 * Nulls every view field that inject assigns; _downloadProgressController is kept.
	 */
	public static void reset(AudioFeedPlayerFragment target) {
		target._time = null;
		target._subtitle = null;
		target._overlay = null;
		target._author = null;
		target._title = null;
		target._previousButton = null;
		target._shareButton = null;
		target._date = null;
		target._progress = null;
		target._elapsedTime = null;
		target._nextButton = null;
		target._downloadButton = null;
		target._featureTitle = null;
		target._favoriteButton = null;
		target._downloadProgressContainer = null;
		target._image = null;
		target._playerTop = null;
		target._playButton = null;
		target._seekBar = null;
		target._playerBottom = null;
		target._autoplayButton = null;
	}

	/**
	 * Finds the views in the inflated layout and wires their clicks to the public click methods. A
	 * required view reports the quoted field when it is missing. An optional one may be null, and
	 * it gets a listener only when present, so the compact layout works without the full-screen
	 * views.
	 */
	public static void inject(final AudioFeedPlayerFragment target, Object source) {
		ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
		target._time = (TextView) finder.findRequiredView(source, R.id.audioFeedPlayerTime, "field '_time'");
		target._subtitle = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerSubtitle);
		target._overlay = (ImageView) finder.findOptionalView(source, R.id.audioFeedPlayerOverlay);
		target._author = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerAuthor);
		target._title = (TextView) finder.findRequiredView(source, R.id.audioFeedPlayerTitle, "field '_title'");
		View view = finder.findOptionalView(source, R.id.audioFeedPlayerPrevButton);
		target._previousButton = (ColorableImageButton) view;
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					target.onPreviousClick();
				}
			});
		}
		view = finder.findRequiredView(source, R.id.audioFeedPlayerShareButton, "field '_shareButton' and method 'onShareClick'");
		target._shareButton = (ColorableImageButton) view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				target.onShareClick();
			}
		});
		target._date = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerDate);
		target._progress = finder.findRequiredView(source, R.id.audioFeedPlayerProgress, "field '_progress'");
		target._elapsedTime = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerTimeElapsed);
		view = finder.findOptionalView(source, R.id.audioFeedPlayerNextButton);
		target._nextButton = (ColorableImageButton) view;
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					target.onNextClick();
				}
			});
		}
		view = finder.findRequiredView(source, R.id.audioFeedPlayerDownloadButton, "field '_downloadButton' and method 'onDownloadClick'");
		target._downloadButton = (Button) view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				target.onDownloadClick();
			}
		});
		target._featureTitle = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerFeatureTitle);
		view = finder.findRequiredView(source, R.id.audioFeedPlayerFavoriteButton, "field '_favoriteButton' and method 'onFavoriteClick'");
		target._favoriteButton = (ColorableImageButton) view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				target.onFavoriteClick(v);
			}
		});
		target._downloadProgressContainer = finder.findRequiredView(source, R.id.audioFeedPlayerDownloadProgressContainer, "field '_downloadProgressContainer'");
		target._image = (NetworkImageView) finder.findOptionalView(source, R.id.audioFeedPlayerImage);
		target._playerTop = finder.findOptionalView(source, R.id.audioFeedPlayerDividerTop);
		view = finder.findRequiredView(source, R.id.audioFeedPlayerPlayButton, "field '_playButton' and method 'onPlayClick'");
		target._playButton = (ColorableImageButton) view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				target.onPlayClick();
			}
		});
		target._seekBar = (SeekBar) finder.findRequiredView(source, R.id.audioFeedPlayerSeekBar, "field '_seekBar'");
		target._playerBottom = finder.findOptionalView(source, R.id.audioFeedPlayerDividerBottom);
		view = finder.findRequiredView(source, R.id.audioFeedPlayerAutoplayButton, "field '_autoplayButton' and method 'onAutoplayClick'");
		target._autoplayButton = (Button) view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				target.onAutoplayClick();
			}
		});
	}
}
