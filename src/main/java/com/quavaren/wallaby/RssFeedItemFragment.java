/*
 * Shows one RSS feed item and, for audio items, a small podcast player. newInstance stores the
 * feature, index and favorites flag as arguments, and onAttach reads them back to pick the item
 * from either the favorites list or the feature's cached list. onCreateView then builds the header
 * views, the WebView body, an optional next-article link and a video or audio control block. For
 * audio, onStart binds to MediaService and registers the local broadcast receiver, and onStop
 * undoes both. The receiver, the service connection and a once-per-second Handler tick share the
 * player fields and keep the button, spinner, seek bar and remaining time in step with the
 * service.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.MailTo;
import android.net.Uri;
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
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.util.Formats;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RssFeedItemFragment extends Fragment implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Parcelable feature read from the arguments in onAttach; it supplies the colors, tag
	 * settings, media type and display type that every later step reads.
	 */
	private RssFeed _feature;
	private VolleyProvider _volleyProvider;
	private FeedItem _feedItem;
	/**
	 * Media URL of the item; it is compared with each broadcast's stream URL and with the
	 * service's current stream so that only this item's playback changes this player.
	 */
	private String _linkUri;
	private CharSequence _nextTitle;
	/**
	 * Position of the item in the list it came from; the next-article link asks the parent for
	 * index + 1.
	 */
	private int _index;

	// Player
	private boolean _isMediaInitialized = false;
	/**
	 * Set from _lastPosition when playback is started fresh, applied once on the first PLAYING
	 * broadcast, then cleared; e.g. stopped at 90000 ms, the next play seeks back to 90000.
	 */
	private int _restartPosition = 0;
	/**
	 * Last position read by updateTime, kept so that a fresh start can resume near where the user
	 * left off.
	 */
	private int _lastPosition = 0;
	private ColorableImageButton _playButton;
	private View _progress;
	private TextView _time;
	private SeekBar _seekBar;
	private MediaService _mediaService;
	private ServiceConnection _mediaServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_mediaService = ((MediaService.LocalBinder) service).getService();
			checkMediaStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_mediaService = null;
		}

	};

	private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast for another stream, or one arriving before the service is bound, resets
			// this player to stopped, because the service plays one stream at a time.
			if (_mediaService == null || _linkUri == null || !_linkUri.equals(intent.getStringExtra("com.quavaren.media.STREAM_URL"))) {
				_isMediaInitialized = false;
				showStopped();
				return;
			}
			String action = intent.getAction();
			if ("com.quavaren.media.BUFFERING".equals(action)) {
				_isMediaInitialized = true;
				showPlaying(true);
			} else if ("com.quavaren.media.PLAYING".equals(action)) {
				_isMediaInitialized = true;
				if (_restartPosition > 0) {
					_mediaService.seekTo(_restartPosition);
					_restartPosition = 0;
				}
				showPlaying(false);
			} else if ("com.quavaren.media.PAUSED".equals(action)) {
				showStopped();
			} else if ("com.quavaren.media.STOPPED".equals(action)) {
				_isMediaInitialized = false;
				showStopped();
			}
		}

	};

	private final Handler _handler = new Handler();
	private final Runnable _playerUpdater = new Runnable() {

		@Override
		public void run() {
			// Removing itself first keeps repeated showPlaying calls from stacking several timers
			// that would each tick every second.
			_handler.removeCallbacks(this);
			updateTime();
			_handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Builds the argument bundle; the three keys must match the ones onAttach reads.
	 */
	public static RssFeedItemFragment newInstance(RssFeed feature, int index, boolean fromFavorite) {
		RssFeedItemFragment detail = new RssFeedItemFragment();
		Bundle args = new Bundle(3);
		args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		args.putInt("com.quavaren.wallaby.INDEX", index);
		args.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", fromFavorite);
		detail.setArguments(args);
		return detail;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host context has to implement VolleyProvider; its image loader is used for the item
		// image.
		_volleyProvider = (VolleyProvider) context;
		Bundle args = getArguments();
		_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
		_index = args.getInt("com.quavaren.wallaby.INDEX");
		List<FeedItem> list;
		if (args.getBoolean("com.quavaren.wallaby.FROM_FAVORITES")) {
			list = FavoriteManager.getInstance(context, _feature.getId()).getFavorites();
		} else {
			list = _feature.getCachedList(false);
		}
		// An index past the end, or a missing list, leaves _feedItem null, and onCreateView then
		// returns no view at all.
		if (list != null && _index < list.size()) {
			_feedItem = list.get(_index);
			_linkUri = _feedItem.getMediaLink();

			// The next-article title is only prepared when a following item exists and the feature
			// defines a title tag; HTML titles are turned into styled text.
			if (_index+1 < list.size()) {
				XmlTagSettings titleTag = _feature.getTitleTag();
				if (titleTag != null) {
					_nextTitle = titleTag.isHtml ? Html.fromHtml(list.get(_index+1).getTitle()) : list.get(_index+1).getTitle();
				}
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No item was resolved in onAttach, so there is nothing to show.
		if (_feedItem == null) {
			return null;
		}
		View myFragmentView = inflater.inflate(R.layout.fragment_rss_feed_item,
				container, false);
		// Returning true consumes every touch that reaches the root view itself; ACTION_UP is
		// turned into performClick so the click still counts.
		myFragmentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return true;
			}
		});

		FeatureColors colors = _feature.getColors();
		myFragmentView.setBackgroundColor(colors.getBackground().intValue());
		int textColor = colors.getForeground().intValue();
		initializeTextView(myFragmentView.findViewById(R.id.feedItemDetailTitle),
				_feature.getTitleTag(), _feedItem.getTitle(), textColor);
		initializeTextView(myFragmentView
				.findViewById(R.id.feedItemDetailSubtitle), 
				_feature.getSubtitleTag(), 
				_feedItem.getSubtitle(),
				textColor);
		initializeTextView(myFragmentView.findViewById(R.id.feedItemDetailAuthor),
				_feature.getAuthorTag(), _feedItem.getAuthor(), textColor);

		XmlTagSettings dateTag = _feature.getDateTag();
		SimpleDateFormat dateFormat = null;
		// A date format is built only when the date tag is shown; otherwise an empty string is
		// passed, and initializeTextView hides the view anyway.
		if (dateTag != null && dateTag.isInContent) {
			dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
		}
		initializeTextView(myFragmentView.findViewById(R.id.feedItemDetailDate),
				dateTag, (dateFormat != null ? _feedItem.getDateString(dateFormat) : ""), 
				textColor);
		NetworkImageView image = myFragmentView
				.findViewById(R.id.feedItemDetailImage);
		XmlTagSettings imageTag = _feature.getImageTag();
		if (imageTag != null && imageTag.isInContent) {
			image.setImageUrl(_feedItem.getImageLink(),	_volleyProvider.getImageLoader());
		} else {
			image.setVisibility(View.GONE);
		}
		WebView text = myFragmentView
				.findViewById(R.id.feedItemDetailContent);
		WebSettings webSettings = text.getSettings();
		// JavaScript and DOM storage are switched on so embedded players and scripts in the item
		// HTML can run.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		text.setWebChromeClient(new MyWebChromeClient());
		text.setWebViewClient(new WebViewClient() {
			 	/**
		     * Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
		     * If WebViewClient is not provided, by default WebView will ask Activity Manager to choose proper handler for the url.
		     * If WebViewClient is provided, return true means the host application handles the url, while return false means the current WebView handles the url.
		     * @param view The WebView that is initiating the callback.
		     * @param url The url to be loaded.
		     * @return True if the host application wants to leave the current WebView and handle the url itself, otherwise return false.
		     *
		     */
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// Mail links become an ACTION_SEND chooser with the recipient, cc, subject and
		    	// body from the mailto URL, and true is returned even when no app can handle it,
		    	// so the WebView never tries to load the mailto itself.
		    	if (MailTo.isMailTo(url)) {
		    		MailTo mail = MailTo.parse(url);
			    	Intent intent = new Intent(Intent.ACTION_SEND);
			    	if (mail.getTo() != null) {
			    		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail.getTo()});
			    	}
			    	intent.putExtra(Intent.EXTRA_TEXT, mail.getBody());
			    	intent.putExtra(Intent.EXTRA_SUBJECT, mail.getSubject());
			    	if (mail.getCc() != null) {
			    		intent.putExtra(Intent.EXTRA_CC, new String[]{mail.getCc()});
			    	}
			    	intent.setType("message/rfc822");
			    	if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			    		startActivity(intent);
			    	}
		    		return true;
		    	}
		        // Phone links open the dialer rather than loading inside the WebView.
		        if (url.startsWith("tel:")) {
		        	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		        	if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
		        		startActivity(intent);
		        	}
		    		return true;
		        }
		        
		        // The MIME type is guessed only from the URL's file extension; video goes to the
		        // in-app player, audio to any external viewer, and anything unknown falls through
		        // to normal WebView loading.
		        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		        if (mime != null) {
			        if (mime.startsWith("video/")) {
			        	Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
			        	intent.setData(Uri.parse(url));
			        	startActivity(intent);
			        	return true;
			        }
			        if (mime.startsWith("audio/")) {
			        	Intent intent = new Intent(Intent.ACTION_VIEW);
			        	intent.setDataAndType(Uri.parse(url), normalizeMimeType(mime));
			        	if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			        		startActivity(intent);
			        	}
			    		return true;
			        }
		        }
		        
		        return super.shouldOverrideUrlLoading(view, url);
		    }
		});
		// The item HTML is wrapped in a page whose text and link colors come from the feature
		// foreground; e.g. 0xFF336699 masked to 0x336699 prints as #336699. Width attributes from
		// 400 to 699, such as width="480", become width="100%"; widths like "320" or "720" stay as
		// they are.
		String html = 
			String.format(Locale.US, "<html><head><style type=\"text/css\">A:link {color:#%1$06X} A:visited {color:#%1$06X} html {margin:0;padding:0;} body {background-color: transparent;color:#%1$06X;font-size:14px;line-height:22px; margin: 0; padding:0;}</style><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/></head><body>%2$s</body></html>",
			textColor & 0xFFFFFF, // strip out the color alpha
			_feedItem.getContent().replaceAll("width=\"(4\\d{2}|5\\d{2}|6\\d{2})\"", "width=\"100%\""));
		
		Log.d(RssFeedItemFragment.class.getSimpleName(), html);
		// The item link is used as the base URL, so relative links and images in the content
		// resolve against the article's address.
		text.loadDataWithBaseURL(_feedItem.getLink(), html, "text/html", "utf-8", null);
		// A transparent WebView lets the fragment's feature background show through, matching the
		// transparent body in the CSS.
		text.setBackgroundColor(Color.TRANSPARENT);
		
		Fragment parent = getParentFragment();
		// The next-article views are shown only when a next title exists and the parent can switch
		// items; otherwise all three views are removed from the layout.
		if (_nextTitle != null && parent instanceof RssFeedContainerFragment) {
			ImageView divider = myFragmentView.findViewById(R.id.feedItemDetailNextDivider);
			divider.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
			TextView nextArticle = myFragmentView.findViewById(R.id.feedItemDetailNextArticle);
			nextArticle.setTextColor(textColor);
			nextArticle.setOnClickListener(this);
			String nextName = _feature.getNextName();
			if (!TextUtils.isEmpty(nextName)) nextArticle.setText(nextName);
			TextView nextArticleTitle = myFragmentView.findViewById(R.id.feedItemDetailNextArticleTitle);
			nextArticleTitle.setTextColor(textColor);
			nextArticleTitle.setOnClickListener(this);
			nextArticleTitle.setText(_nextTitle);
		} else {
			myFragmentView.findViewById(R.id.feedItemDetailNextDivider).setVisibility(View.GONE);
			myFragmentView.findViewById(R.id.feedItemDetailNextArticle).setVisibility(View.GONE);
			myFragmentView.findViewById(R.id.feedItemDetailNextArticleTitle).setVisibility(View.GONE);
		}
		
		// Media controls are added only when the item carries a media link; other media type
		// values add nothing.
		if (_feedItem.hasMediaLink()) {
			int mediaType = _feature.getMediaType();
			// 1 and 2 are video types, 3 is audio
			if (mediaType == 1 || mediaType == 2) {
				addVideoView(inflater, (ViewGroup) myFragmentView, container);
			} else if (mediaType == 3) {
				addAudioView(inflater, (ViewGroup) myFragmentView, container);
			}
		}

		return myFragmentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only audio items bind to the service; the same condition in onStop guarantees the unbind
		// and unregister are paired with this bind and register.
		if (_feedItem != null && _feedItem.hasMediaLink() && _feature.getMediaType() == 3) {
			Context context = getActivity();
			if (context != null) {
				Intent serviceIntent = new Intent(context, MediaService.class);
				// The service is started as well as bound, so playback can outlive this fragment's
				// binding.
				MediaService.safeStart(context);
				context.bindService(serviceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
				IntentFilter filter = new IntentFilter();
		        filter.addAction("com.quavaren.media.BUFFERING");
		        filter.addAction("com.quavaren.media.PLAYING");
		        filter.addAction("com.quavaren.media.PAUSED");
		        filter.addAction("com.quavaren.media.STOPPED");
		        LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, filter);
			}
		}
	}
	
    @Override
    public void onStop() {
    	super.onStop();
    	if (_feedItem != null && _feedItem.hasMediaLink() && _feature.getMediaType() == 3) {
    		Context context = getActivity();
    		// Bound in onStart, even if the connection has not come yet.
    		context.unbindService(_mediaServiceConnection);
    		_mediaService = null;
    		// checkMediaStatus posts the updater again once the service connects after onStart.
    		_handler.removeCallbacks(_playerUpdater);
    		LocalBroadcastManager.getInstance(context).unregisterReceiver(_playerReceiver);
    	}
    }

	@Override
	public void onClick(View v) {
		((RssFeedContainerFragment) getParentFragment()).showFeedItem(_index+1);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek, and only once playback has been set up; the seek bar runs from 0
		// to 1000, so e.g. progress 250 on a 200000 ms track seeks to 50000 ms.
		if (fromUser && _mediaService != null && _isMediaInitialized) {
			long duration = _mediaService.getDuration();

	        // calculating the new position in time
			long newPosition = (duration * progress)/1000L;

	        // seeking the media player to found position
			_mediaService.seekTo((int) newPosition);

			updateTime();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * Opens the video in VideoActivity in media mode for this feature and item.
	 */
	private void showVideo() {
		startActivity(VideoActivity.createMediaModeIntent(getActivity(), _feature, _feedItem));
	}
	
	private void addVideoView(LayoutInflater inflater, ViewGroup root, ViewGroup container) {
		FeatureColors colors = _feature.getColors();
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showVideo();
			}
		};
		// Display type 1 only reveals the watch button already in the layout; any other value
		// inflates a separate video block placed according to the display type.
		if (_feature.getMediaDisplayType() == 1) {
			ColorableImageButton watchVideo = root
					.findViewById(R.id.feedItemDetailWatchVideoButton);
			watchVideo.setVisibility(View.VISIBLE);
			watchVideo.getBackground().setColorFilter(colors.getBackground(),
					PorterDuff.Mode.MULTIPLY);
			watchVideo.setColors(colors);
			watchVideo.setOnClickListener(listener);
		} else {
			int textColor = colors.getForeground();
			View videoPlayer = inflater.inflate(R.layout.rss_feed_media_video,
					container, false);
			ImageView divider = videoPlayer
					.findViewById(R.id.feedItemMediaVideoDivider1);
			divider.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
			divider = videoPlayer
					.findViewById(R.id.feedItemMediaVideoDivider2);
			divider.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
			
			ColorableImageButton playButton = videoPlayer
					.findViewById(R.id.feedItemMediaVideoPlayButton);
			playButton.setColors(colors);
			playButton.setOnClickListener(listener);
			
			TextView watchVideo = videoPlayer
					.findViewById(R.id.feedItemMediaVideoWatch);
			String text = _feature.getMediaWatchName();
			if (!TextUtils.isEmpty(text)) {
				watchVideo.setText(text);
			}
			ColorStateList watchColor = FeatureColors.createColorStateList(
					colors.getButtonNormal(),
					colors.getButtonDisabled(),
					colors.getButtonPressed(),
					colors.getButtonSelected());
			watchVideo.setTextColor(watchColor);
			watchVideo.setOnClickListener(listener);

			// 2 = above the item, 3 = at the end, 4 = before the content
			switch(_feature.getMediaDisplayType()) {
			case 2:
				root.addView(videoPlayer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				break;
			case 3:
				root.addView(videoPlayer, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				break;
			case 4: {
				ViewGroup detailContainer = 
						root.findViewById(R.id.feedItemDetailContainer);
				View content = 
						detailContainer.findViewById(R.id.feedItemDetailContent);
				detailContainer.addView(
						videoPlayer, 
						detailContainer.indexOfChild(content),
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				break;
				}
			}
		}
	}
	
	/**
	 * Inflates the audio block and keeps its time, spinner, play button and seek bar in fields,
	 * since the receiver, the updater and checkMediaStatus all update them.
	 */
	private void addAudioView(LayoutInflater inflater, ViewGroup root, ViewGroup container) {
		FeatureColors colors = _feature.getColors();
		int textColor = colors.getForeground();
		View audioPlayer = inflater.inflate(R.layout.rss_feed_media_player,
				container, false);
		ImageView divider = audioPlayer
				.findViewById(R.id.feedItemMediaPlayerDivider1);
		divider.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
		divider = audioPlayer
				.findViewById(R.id.feedItemMediaPlayerDivider2);
		divider.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
		
		_time = audioPlayer
				.findViewById(R.id.feedItemMediaPlayerTime);
		_time.setTextColor(textColor);

		_progress = audioPlayer.findViewById(R.id.feedItemMediaPlayerProgress);
		_playButton = audioPlayer
				.findViewById(R.id.feedItemMediaPlayerPlayButton);
		_playButton.setColors(colors);
		_playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPlayClick();
			}
		});
		_seekBar = audioPlayer
				.findViewById(R.id.feedItemMediaPlayerSeekBar);
		_seekBar.setOnSeekBarChangeListener(this);
		// A range of 1000 makes progress a per-mille fraction of the duration, which
		// onProgressChanged and updateTime both assume.
		_seekBar.setMax(1000);
		_seekBar.getThumb().setColorFilter(textColor,
				PorterDuff.Mode.MULTIPLY);
		_seekBar.getProgressDrawable().setColorFilter(textColor,
				PorterDuff.Mode.MULTIPLY);

		// Placement follows the same display type values as the video block.
		switch(_feature.getMediaDisplayType()) {
		case 2:
			root.addView(audioPlayer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			break;
		case 3:
			root.addView(audioPlayer, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			break;
		case 4: {
			ViewGroup detailContainer = 
					root.findViewById(R.id.feedItemDetailContainer);
			View content = 
					detailContainer.findViewById(R.id.feedItemDetailContent);
			detailContainer.addView(
					audioPlayer, 
					detailContainer.indexOfChild(content),
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			break;
			}
		}
	}
	
	/**
	 * Does nothing until the service is bound. A selected button means playing, so a click pauses;
	 * an item never started is played from the beginning with its title and image; a paused item
	 * is resumed.
	 */
	private void onPlayClick() {
		if (_mediaService != null && _linkUri != null) {
			if (_playButton.isSelected()) {
				MediaService.pause(getActivity());
			} else if (!_isMediaInitialized) {
				_isMediaInitialized = true;
				// The seek to this position waits until the PLAYING broadcast, when the receiver
				// can apply it.
				_restartPosition = _lastPosition;
				
				String title = _feature.getTitleTag().isHtml ? Html.fromHtml(_feedItem.getTitle()).toString() : _feedItem.getTitle();
				// Falls back to the feature's default image when the item has none.
				String image = TextUtils.isEmpty(_feedItem.getImageLink()) ? _feature.getDefaultImage() : _feedItem.getImageLink();
				MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), title, image);
				// Sends a now-playing broadcast carrying this fragment's class name and arguments,
				// together with the title and image.
				NowPlayingBroadcast.sendNowPlayingBroadcast(
						getActivity(), 
						_feature, 
						RssFeedItemFragment.class.getName(),
						getArguments(),
						title,
						title,
						image);
			} else {
				MediaService.resume(getActivity());
			}
		}
	}

	/**
	 * Runs when the service connects and brings the controls in line with a stream that may
	 * already be running; it changes nothing when the service is playing a different URL.
	 */
	private void checkMediaStatus() {
		if (_mediaService != null && _linkUri != null && _linkUri.equals(_mediaService.getOriginalStreamUrl())) {
			if (_mediaService.isPlaying()) {
				_isMediaInitialized = true;
				showPlaying(_mediaService.isBuffering());				
			} else {
				// A paused stream counts as initialized so the next click resumes it, and the seek
				// bar and time show where it stopped.
				_isMediaInitialized = _mediaService.isPaused();
				showStopped();
				if (_isMediaInitialized) updateTime();
			}
		}
	}
	
	/**
	 * While buffering only the spinner is shown and no timer runs; once playing, the
	 * once-per-second updater starts and the spinner is hidden.
	 */
	private void showPlaying(boolean buffering) {
		_playButton.setSelected(true);
		if (buffering) {
			_progress.setVisibility(View.VISIBLE);
		} else {
			_handler.post(_playerUpdater);
			_progress.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Stops the timer so that no updates arrive while playback is paused or stopped.
	 */
	private void showStopped() {
		_handler.removeCallbacks(_playerUpdater);
		_playButton.setSelected(false);
		_progress.setVisibility(View.INVISIBLE);
	}

	/**
	 * A duration of zero or less is skipped, which avoids dividing by zero. Position is widened to
	 * long before multiplying, because in int position * 1000 overflows beyond about 2147483 ms.
	 * E.g. 50000 of 200000 ms gives progress 250, and the label shows the remaining 150000 ms,
	 * never below zero.
	 */
	private void updateTime() {
		if (_mediaService != null && _seekBar != null) {
			int position = _mediaService.getCurrentPosition();
			_lastPosition = position;
			int duration = _mediaService.getDuration();

	        // Updating progress bar
	        if (duration > 0) {
	        	long progress = ((long)position*1000L)/duration;

	            // Setting progress in thousandths
	            _seekBar.setProgress((int) progress);
	            _time.setText(Formats.formatTime(Math.max(duration - position, 0)));
	        }
		}
	}

	/**
	 * A missing tag or one not shown in content hides the view; otherwise null text becomes empty,
	 * and HTML tags are rendered as styled text.
	 */
	private static void initializeTextView(TextView view, XmlTagSettings settings, String text, int color) {
		if (settings == null || !settings.isInContent) {
			view.setVisibility(View.GONE);
		} else {
			if (text == null) text = "";
			view.setText(settings.isHtml ? Html.fromHtml(text) : text);
			view.setTextColor(color);
		}
	}

	private static String normalizeMimeType(String type) {
		return Intent.normalizeMimeType(type);
	}
	
	/**
	 * Hosts the WebView's full-screen video in a black layer over the activity's decor view and
	 * records the requested orientation so that hiding the view can restore it.
	 */
	private class MyWebChromeClient extends WebChromeClient {
	    private CustomViewCallback _customViewCallback;
	    private FullscreenLayout _fullscreenContainer;
	    private View _customView;
	    private int _originalOrientation;

	    @Override
	    public void onShowCustomView(View view, CustomViewCallback callback) {
	        // Only one custom view is allowed at a time; a second request is closed at once
	        // through its own callback.
	        if (_customView != null) {
	            callback.onCustomViewHidden();
	            return;
	        }
	        Activity activity = RssFeedItemFragment.this.getActivity();
	        _originalOrientation = activity.getRequestedOrientation();

	        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
	        _fullscreenContainer = new FullscreenLayout(activity);
	        _fullscreenContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	        decor.addView(_fullscreenContainer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	        _customView = view;
	        _customViewCallback = callback;
	        activity.setRequestedOrientation(_originalOrientation);
	    }

	    @Override
	    public void onHideCustomView() {
	        // A hide without a matching show is ignored.
	        if (_customView == null) {
	        	return;
	        }

	        Activity activity = RssFeedItemFragment.this.getActivity();
	        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
	        decor.removeView(_fullscreenContainer);
	        _customView = null;
	        // The WebView is told the custom view is gone only after the layer has been removed
	        // from the decor.
	        _customViewCallback.onCustomViewHidden();

	        activity.setRequestedOrientation(_originalOrientation);
	    }
	}

	/**
	 * Black full-screen container for WebView video; it consumes every touch so nothing reaches
	 * the page underneath.
	 */
	private static class FullscreenLayout extends FrameLayout {

	    public FullscreenLayout(Context ctx) {
	        super(ctx);
	        setBackgroundColor(Color.BLACK);
	    }

	    @SuppressLint("ClickableViewAccessibility")
		@Override
	    public boolean onTouchEvent(MotionEvent evt) {
	        return true;
	    }
	}
}
