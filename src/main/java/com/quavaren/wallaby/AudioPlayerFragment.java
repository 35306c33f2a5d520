/*
 * Shows a live-stream audio player for one AudioPlayer feature and keeps its screen in step with a
 * bound MediaService. onAttach reads the feature and the saved stream choice, onCreateView picks a
 * layout by player size and fills it with buttons and embedded ad views, and onStart binds the
 * service and registers local broadcast receivers. Once the service connects, checkMedia either
 * adopts the stream the service is already playing or calls selectStream, which may start
 * playback. Starting goes through playStream, which plays the stream directly or hands a Preroll
 * to PrerollManager. Each preroll path ends, through this fragment's listener callbacks, in
 * playStream(false) or playNoPreroll, sharing _currentStream, _isInPreroll, _confirmationLink and
 * _lastSong along the way.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavaren.media.MediaService;
import com.quavaren.media.Song;
import com.quavaren.media.SongManager;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.util.InstreamaticUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.tritondigital.ads.AdRequestBuilder;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.Interstitial;
import com.tritondigital.ads.SyncBannerView;

import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for the stream list dialog, the album art request, every preroll
 * callback, the triton interstitial and banners, and the InstreamaticUtil ad. The hosting context
 * must implement four provider interfaces, which onAttach checks by casting.
 */
public class AudioPlayerFragment extends Fragment
        implements ListDialogFragment.ListDialogFragmentListener, Response.Listener<String>, Response.ErrorListener,
                   PrerollManager.PrerollListener, PrerollDialogFragment.PrerollDialogListener,
                   Interstitial.InterstitialListener, BannerView.BannerListener, InstreamaticUtil.InstreamaticListener {

    private static final String TAG = AudioPlayerFragment.class.getSimpleName();

    /**
     * View fields set by inject from whichever layout was inflated; a field stays null when that
     * layout lacks the view, and reset nulls all of them in onDestroyView, so later code tests
     * _image, _favoriteButton and _playButton for null before use.
     */
    View _bottomOverlay;
    FrameLayout _button1Container;
    FrameLayout _button2Container;
    FrameLayout _button3Container;
    FrameLayout _button4Container;
    FrameLayout _button5Container;
    TextView _displayTextView;
    ColorableImageButton _favoriteButton;
    NetworkImageView _image;
    ColorableImageButton _playButton;
    View _progress;
    ColorableImageButton _selectStreamButton;
    ColorableImageButton _shareButton;
    View _topOverlay;

    private AudioPlayer _feature;
    private int _buttonSize;
    /**
     * Position in _feature.getStreams(); onAttach may move it to the saved stream, and
     * selectStream and checkMedia update it.
     */
    private int _currentStreamIndex = 0;
    /**
     * Null until selectStream or checkMedia sets it, so broadcast handlers and logging test it
     * before reading stream data.
     */
    private Stream _currentStream;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private ConnectivityManager _connectivityManager;
    private MediaService _mediaService;
    private AlbumArtLinkRequest _artworkLinkRequest;
    private SongManager _songManager;
    private EventTrackerInterface _eventTracker;
    private FeatureSupportInterface _featureSupportInterface;
    private SharedPreferences _sharedPreferences;
    private AudioManager _audioManager;

    /**
     * True only when onCreateView found at least one embedded ad view; onStart and onStop use it
     * to register and unregister _adReceiver in matching pairs.
     */
    private boolean _embedAds;
    private SyncBannerView _bannerEmbedAdView;
    private SyncBannerView _rectangleEmbedAdView;
    private Interstitial _tritonInterstitial;
    /**
     * Set when playStream(false) runs before the service is bound. The next playStream() then
     * passes checkPreroll as false, so a stream already cleared of its preroll is not sent through
     * another one; the direct-play branch clears the flag again.
     */
    private boolean _backFromPreroll;
    /**
     * Records whether the last triton preroll request asked for video; onInterstitialError uses it
     * to make exactly one retry as audio.
     */
    private boolean _tritonPrerollWasVideo;

    /**
     * When true, selectStream starts playback instead of showing the stopped state; playStream
     * clears it after starting or handing off to a preroll.
     */
    private boolean _shouldAutoStart = false;
    /**
     * Set when the splash ad finishes while this fragment is not resumed; onResume then restarts
     * playback.
     */
    private boolean _playOnResume;
    /**
     * Only the first onListItemSelected call leaves _shouldAutoStart untouched; every later pick
     * sets it so the chosen stream starts.
     */
    private boolean _firstLoad = true;
    /**
     * Read once in onActivityCreated; while null, createStreamUri adds no query parameter.
     */
    private String _advertisingId;

    /**
     * Built on the first click on a stream select button and reused by every later click.
     */
    private String[] _streamNames;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    private final Handler _handler = new Handler();
    private PrerollDialogFragment _prerollDialogFragment;
    /**
     * This closes a text-only preroll dialog. playAudioPreroll posts it with a 15-second delay,
     * and onPrerollDialogClosed and onDestroy remove it. It may run after the screen has stopped,
     * so state loss is allowed.
     */
    private final Runnable _prerollRunnable = new Runnable() {

        @Override
        public void run() {
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismissAllowingStateLoss();
                _prerollDialogFragment = null;
            }
        }

    };
    /**
     * Link of the audio preroll now playing as a podcast; _playerReceiver lets podcast broadcasts
     * through only when their URL equals this value, and playStream clears it.
     */
    private String _prerollAudioLink;
    /**
     * Sent through PrerollManager.confirm once a preroll finishes and then set to null, so each
     * confirmation goes out at most once per preroll.
     */
    private String _confirmationLink;
    /**
     * Target of the preroll video's button, used by openPrerollLink after the video returns
     * RESULT_BUTTON.
     */
    private String _prerollButtonLink;
    private boolean _isPrerollButtonLinkExternal;
    /**
     * While true, showStopped does nothing, so stop and buffer broadcasts caused by the preroll do
     * not reset the player's screen.
     */
    private boolean _isInPreroll;

    /**
     * The song shown now; null whenever the player is stopped, and the favorite, share and info
     * actions do nothing while it is null or the play button is not selected.
     */
    private Song _lastSong;

    private InstreamaticUtil instreamaticUtil;
    private PublisherAdView _dfpAdView;
    private FrameLayout _dfpAdViewContainer;

    /**
     * Stores the feature under the same key that onAttach reads back, so the fragment has to be
     * created here for onAttach to find its feature.
     */
    public static AudioPlayerFragment newInstance(AudioPlayer feature) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * Casts the context to the four provider interfaces and fails at once with a message naming
	 * all of them if any cast fails. It then loads services, the feature and the button size,
	 * works out auto start, and restores the saved stream. Example: a saved id of 42 that matches
	 * the stream at position 2 sets _currentStreamIndex to 2; a saved id of 0, a missing value or
	 * an id no stream has leaves index 0.
	 */
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface)context;
            _featureSupportInterface = (FeatureSupportInterface)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                             + ShareProvider.class.getSimpleName() + ", "
                             + VolleyProvider.class.getSimpleName() + ", "
                             + FeatureSupportInterface.class.getSimpleName() + ", and "
                             + EventTrackerInterface.class.getSimpleName());
        }
        _songManager = SongManager.getInstance(context);
        _connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        _audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        _feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
        _buttonSize = getResources().getDimensionPixelSize(R.dimen.feature_audio_player_button_size);

        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Auto start needs both the feature's autoplay flag and the user's setting, which counts
        // as allowed when it was never saved.
        _shouldAutoStart = _feature.isAutoplay()
                            && _sharedPreferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true);

        if (_sharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true)) {
            int lastStream = _sharedPreferences.getInt("com.quavaren.wallaby.LAST_STREAM_" + _feature.getId(), 0);
            // Only positive ids are looked up, so a stream whose id is zero or negative is never
            // restored from the setting.
            if (lastStream > 0) {
                List<Stream> streams = _feature.getStreams();
                for (int i = 0; i < streams.size(); i++) {
                    if (lastStream == streams.get(i).getId()) {
                        _currentStreamIndex = i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps each player size to its own layout, and any size not listed falls back to the basic
     * layout. It then applies colors, sets up embedded ads for the album art sizes and places the
     * adjustable buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        int layoutId;
        switch (_feature.getPlayerSize()) {
            case SMALL_WITH_BUTTONS:
                layoutId = R.layout.fragment_audio_player_1;
                break;
            case SMALL_WITH_ALBUM_ART:
                layoutId = R.layout.fragment_audio_player_2;
                break;
            case MEDIUM_WITH_ALBUM_ART:
                layoutId = R.layout.fragment_audio_player_3;
                break;
            case LARGE_WITH_ALBUM_ART:
                layoutId = R.layout.fragment_audio_player_4;
                break;
            case MEDIUM_WITH_ALBUM_ART_ON_TOP:
                layoutId = R.layout.fragment_audio_player_5;
                break;
            case LARGE_WITH_ALBUM_ART_ON_TOP:
                layoutId = R.layout.fragment_audio_player_6;
                break;
            case MEDIUM_NO_ALBUM_ART:
                layoutId = R.layout.fragment_audio_player_7;
                break;
            case LARGE_NO_ALBUM_ART:
                layoutId = R.layout.fragment_audio_player_8;
                break;
            default:
                layoutId = R.layout.fragment_audio_player_0;
                break;
        }
        root = inflater.inflate(layoutId, container, false);
        // Returning true consumes every touch on the root so views under the player never receive
        // it; calling performClick on ACTION_UP keeps a click event for accessibility.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Don't pass touch events to the fragment below
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        // Must run before the view fields below are read, because it is the only place they are
        // assigned.
        inject(this, root);

        FeatureColors colors = _feature.getColors();
        // Colors the feature leaves unset fall back to black text on a white background.
        int fg = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int bg = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);
        root.setBackgroundColor(bg);
        _displayTextView.setTextColor(fg);
        _playButton.setColors(colors);

        AudioPlayer.PlayerSize size = _feature.getPlayerSize();
        if (_image != null
                && (size == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART_ON_TOP || size == AudioPlayer.PlayerSize.MEDIUM_WITH_ALBUM_ART_ON_TOP)) {
            //Setting default colored background when no album art is found.
            _image.setBackgroundColor(_feature.getAlbumArtBackgroundColor());
        }

        // The large sizes have no break, so they set up the rectangle view and then fall into the
        // medium cases, which also set up the banner view and the DFP container. Sizes not listed
        // never embed ads and leave _embedAds false.
        if (_feature.embedAds()) {
            switch (size) {
                case LARGE_WITH_ALBUM_ART:
                case LARGE_WITH_ALBUM_ART_ON_TOP:
                    _rectangleEmbedAdView = root.findViewById(R.id.audioPlayerRectangleEmbededAd);
                    if (_rectangleEmbedAdView != null) {
                        _rectangleEmbedAdView.setListener(this);
                        _rectangleEmbedAdView.setBannerSize(300, 250, 320, 250);
                    }
                case MEDIUM_WITH_ALBUM_ART:
                case MEDIUM_WITH_ALBUM_ART_ON_TOP:
                    _bannerEmbedAdView = root.findViewById(R.id.audioPlayerBannerEmbededAd);
                    if (_bannerEmbedAdView != null) {
                        _bannerEmbedAdView.setListener(this);
                        _bannerEmbedAdView.setBannerSize(320, 50, 300, 50);
                    }
                    _dfpAdViewContainer = root.findViewById(R.id.audioPlayerDfpAdContainer);
                    if (_dfpAdViewContainer != null) {
                        _dfpAdView = new PublisherAdView(_dfpAdViewContainer.getContext());
                        _dfpAdViewContainer.addView(_dfpAdView);
                        // The DFP view is built in code and added to the layout's container;
                        // _adListener reveals the container only once an ad loads.
                        _dfpAdView.setAdListener(_adListener);
                    }

                    _embedAds = _bannerEmbedAdView != null || _rectangleEmbedAdView != null || _dfpAdView != null;
                    break;
            }
        }

        // The two sizes with album art and overlays fall through into the shared button setup
        // after tinting; sizes not named take the default branch, which only sets up the single
        // stream select button.
        List<AudioPlayer.AudioPlayerButton> adjustableButtons;
        int buttonCount;

        switch (size) {
            case LARGE_WITH_ALBUM_ART:
            case MEDIUM_WITH_ALBUM_ART:
                //Set the background color for the album art overlay
                _topOverlay.getBackground().setColorFilter(bg, PorterDuff.Mode.MULTIPLY);
                _bottomOverlay.getBackground().setColorFilter(bg, PorterDuff.Mode.MULTIPLY);

            case SMALL_WITH_ALBUM_ART:
            case SMALL_WITH_BUTTONS:
            case MEDIUM_WITH_ALBUM_ART_ON_TOP:
            case LARGE_WITH_ALBUM_ART_ON_TOP:
            case MEDIUM_NO_ALBUM_ART:
            case LARGE_NO_ALBUM_ART:

                // INVISIBLE keeps the hidden button's space so the other one stays in its place;
                // GONE drops both when the feature has neither.
                if (_feature.hasFavorite()) {
                    _favoriteButton.setColors(colors);
                    if (_feature.hasShare()) {
                        _shareButton.setColors(colors);
                    } else {
                        _shareButton.setVisibility(View.INVISIBLE);
                    }
                } else if (_feature.hasShare()) {
                    _favoriteButton.setVisibility(View.INVISIBLE);
                    _shareButton.setColors(colors);
                } else {
                    _favoriteButton.setVisibility(View.GONE);
                    _shareButton.setVisibility(View.GONE);
                }

                adjustableButtons = _feature.getButtons();
                buttonCount = adjustableButtons.size();
                // With the play button centered in container 3, up to four adjustable buttons fill
                // containers 2, 4, 5 and 1 in that order; a fifth or later button is never shown.
                if (_feature.isPlayButtonCentered()) {
                    if (buttonCount > 0) {
                        addButton(adjustableButtons.get(0), _button2Container, colors);
                    }
                    if (buttonCount > 1) {
                        addButton(adjustableButtons.get(1), _button4Container, colors);
                    }
                    if (buttonCount > 2) {
                        addButton(adjustableButtons.get(2), _button5Container, colors);
                    }
                    if (buttonCount > 3) {
                        addButton(adjustableButtons.get(3), _button1Container, colors);
                    }
                } else {
                    // The containers for the play button has a different width than the adjustable
                    // buttons, so we need to swap the widths so the buttons remain in the correct
                    // positions.
                    ViewGroup.LayoutParams btn3Params = _button3Container.getLayoutParams();
                    ViewGroup.LayoutParams btn1Params = _button1Container.getLayoutParams();
                    // removeViewAt(0) takes the play button out of container 3, so the layout must
                    // keep it as that container's first child. The play button then goes into
                    // container 1 and the containers trade layout params, leaving containers 2 to
                    // 5 for the adjustable buttons in order.
                    _button3Container.removeViewAt(0);
                    _button3Container.setLayoutParams(btn1Params);
                    _button1Container.addView(_playButton);
                    _button1Container.setLayoutParams(btn3Params);
                    if (buttonCount > 0) {
                        addButton(adjustableButtons.get(0), _button2Container, colors);
                    }
                    if (buttonCount > 1) {
                        addButton(adjustableButtons.get(1), _button3Container, colors);
                    }
                    if (buttonCount > 2) {
                        addButton(adjustableButtons.get(2), _button4Container, colors);
                    }
                    if (buttonCount > 3) {
                        addButton(adjustableButtons.get(3), _button5Container, colors);
                    }
                }
                break;

            // The select stream button appears only when the feature has more than one stream. Its
            // icon comes from the first button of type 1, and icon values other than 2 to 5 use
            // the default drawable.
            default:
                if (_selectStreamButton != null) {
                    if (_feature.getStreams().size() > 1) {
                        List<AudioPlayer.AudioPlayerButton> buttons = _feature.getButtons();
                        for (AudioPlayer.AudioPlayerButton button : buttons) {
                            if (button.type != 1) {
                                continue;
                            }
                            switch (button.icon) {
                                case 2:
                                    _selectStreamButton.setImageResource(R.drawable.btn_select_stream_2);
                                    break;
                                case 3:
                                    _selectStreamButton.setImageResource(R.drawable.btn_select_stream_3);
                                    break;
                                case 4:
                                    _selectStreamButton.setImageResource(R.drawable.btn_select_stream_4);
                                    break;
                                case 5:
                                    _selectStreamButton.setImageResource(R.drawable.btn_select_stream_5);
                                    break;
                                default:
                                    _selectStreamButton.setImageResource(R.drawable.btn_select_stream);
                                    break;
                            }
                            break;
                        }
                        _selectStreamButton.setColors(colors);
                        _selectStreamButton.setOnClickListener(_selectStreamClickListener);
                    } else {
                        _selectStreamButton.setVisibility(View.GONE);
                    }
                }
                break;
        }

        return root;
    }

    /**
     * Fetches the advertising id once the activity exists; createStreamUri adds it to stream URLs
     * from then on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _advertisingId = _featureSupportInterface.getAdvertisingId(true);
    }

	/**
	 * Binds MediaService when not yet bound; the connection callback then runs checkMedia. When
	 * already bound, it runs checkMedia at once. Receivers registered here are unregistered under
	 * the same conditions in onStop.
	 */
	@Override
    public void onStart() {
		super.onStart();
        Context context = getContext();
        if (context == null) return;
        if (_mediaService == null) {
            Intent intent = new Intent(context, MediaService.class);
            MediaService.safeStart(context);
            context.bindService(intent, _mediaServiceConnect, Context.BIND_AUTO_CREATE);
        } else {
            checkMedia();
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quavaren.media.BUFFERING");
        intentFilter.addAction("com.quavaren.media.PLAYING");
        intentFilter.addAction("com.quavaren.media.PAUSED");
        intentFilter.addAction("com.quavaren.media.STOPPED");
        intentFilter.addAction("com.quavaren.media.NEW_SONG");
        broadcastManager.registerReceiver(_playerReceiver, intentFilter);

        if (_embedAds) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.quavaren.media.DFP_AD");
            intentFilter.addAction("com.quavaren.media.TRITON_AD");
            broadcastManager.registerReceiver(_adReceiver, intentFilter);
        }
	}

    /**
     * Passes resume to the embedded ad views. When the splash ad finished while the fragment was
     * paused, it sets _shouldAutoStart and reaches selectStream through checkMedia, either at once
     * or after binding, so playback starts now.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.onResume();
        }
        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.onResume();
        }
        if (_dfpAdView != null) {
            _dfpAdView.resume();
        }
        if (_playOnResume) {
            Log.d(TAG, "playOnResume true");
            _playOnResume = false;
            Context context = getContext();
            if (context == null) {
                return;
            }
            _shouldAutoStart = true;
            if (_mediaService == null) {
                Intent intent = new Intent(context, MediaService.class);
                MediaService.safeStart(context);
                context.bindService(intent, _mediaServiceConnect, Context.BIND_AUTO_CREATE);
            } else {
                checkMedia();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.onPause();
        }
        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.onPause();
        }
        if (_dfpAdView != null) {
            _dfpAdView.pause();
        }
    }

	/**
	 * Clears the play button's selection and cancels pending preroll requests, so a preroll answer
	 * that arrives later cannot start playback while stopped; the service itself is not stopped
	 * here.
	 */
	@Override
    public void onStop() {
        super.onStop();
        _playButton.setSelected(false);
        PrerollManager.cancelAll(_volleyProvider.getRequestQueue());
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.unregisterReceiver(_playerReceiver);
        if (_embedAds) {
            broadcastManager.unregisterReceiver(_adReceiver);
        }
	}

    /**
     * After reset every view field is null, which is why showPlaying and checkMedia test
     * _playButton before touching the screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        reset(this);
    }

	/**
	 * Unbinds only while _mediaService is set; after onServiceDisconnected it is already null and
	 * no unbind happens. The timeout runnable is removed first so it cannot run on a destroyed
	 * fragment.
	 */
	@Override
    public void onDestroy() {
        _handler.removeCallbacks(_prerollRunnable);
		if (_mediaService != null) {
            getContext().unbindService(_mediaServiceConnect);
            _mediaService = null;
        }
        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }
        if (_tritonInterstitial != null) {
            _tritonInterstitial.release();
        }
        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.release();
        }
        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.release();
        }
        if (_dfpAdView != null) {
            _dfpAdView.destroy();
        }
        if (instreamaticUtil != null) {
            instreamaticUtil.onDestroy();
        }
		super.onDestroy();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2115 is the request code of every video preroll started here. RESULT_BUTTON means the
        // preroll's button was tapped, so its link opens and no confirmation is sent; any other
        // result confirms the preroll. Either way the stream then plays without another preroll
        // check.
        if (requestCode == 2115) {
            Log.d(TAG, "back from video preroll with result " + resultCode);
            if (resultCode == VideoPlayerActivity.RESULT_BUTTON) {
                openPrerollLink();
                _prerollButtonLink = null;
            } else {
                PrerollManager.confirm(_confirmationLink, _volleyProvider.getRequestQueue());
                _confirmationLink = null;
            }
            // Passes false so the stream starts without another preroll check; if the service is
            // not bound yet, playStream records this in _backFromPreroll.
            playStream(false);
        }
    }

    /**
     * Connecting stores the service and runs checkMedia, which chooses or adopts the stream; a
     * disconnect only clears the reference, so onPlayClick ignores taps until the next connection.
     */
    private ServiceConnection _mediaServiceConnect = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _mediaService = ((MediaService.LocalBinder)service).getService();
            checkMedia();
        }

    };

    /**
     * Broadcasts with no stream URL, or arriving before any stream is chosen, or a podcast that is
     * not this fragment's audio preroll, show the stopped state. A URL that matches the current
     * stream drives the screen; any other URL counts as the preroll. Example: playAudioPreroll
     * stored link X, so a podcast STOPPED for X while _isInPreroll is set confirms the preroll and
     * starts the real stream.
     */
    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String streamUrl = intent.getStringExtra("com.quavaren.media.STREAM_URL");
            if (_currentStream == null || streamUrl == null
                    || (MediaService.StreamType.PODCAST.name().equals(intent.getStringExtra("com.quavaren.media.STREAM_TYPE"))
                        && !streamUrl.equals(_prerollAudioLink))) {
                showStopped();
                return;
            }

            String action = intent.getAction();

            if (isCurrentStream(streamUrl)) {
                if ("com.quavaren.media.BUFFERING".equals(action)) {
                    showPlaying(true);
                } else if ("com.quavaren.media.PLAYING".equals(action)) {
                    Log.d(TAG, "PLAYING");
                    showPlaying(false);
                } else if ("com.quavaren.media.NEW_SONG".equals(action)) {
                    Song song = intent.getParcelableExtra("com.quavaren.media.SONG");
                    onNewSong(song);
                } else if ("com.quavaren.media.STOPPED".equals(action)) {
                    showStopped();
                }

            } else { // preroll
                if ("com.quavaren.media.STOPPED".equals(action)
                        && _isInPreroll) {
                    PrerollManager.confirm(_confirmationLink, _volleyProvider.getRequestQueue());
                    _confirmationLink = null;
                    if (_prerollDialogFragment != null) {
                        _prerollDialogFragment.dismiss();
                        _prerollDialogFragment = null;
                    }
                    // playStream(false) clears _isInPreroll before anything else, and
                    // showPlaying(true) shows buffering until the stream's PLAYING broadcast
                    // arrives.
                    playStream(false);
                    showPlaying(true);
                } else {
                    showStopped();
                }
            }
        }

    };

    /**
     * Loads ads when the service reports an ad break. A DFP message needs both unit and size; the
     * size string picks medium rectangle, fluid or banner, and a cart value is added as custom
     * targeting. A triton cue point goes to each embedded view whose size the current stream's
     * triton values allow.
     */
    private BroadcastReceiver _adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.quavaren.media.DFP_AD".equals(intent.getAction())) {
                if (_dfpAdView != null) {
                    String adUnit = intent.getStringExtra("com.quavaren.media.DFP_AD_UNIT");
                    String size = intent.getStringExtra("com.quavaren.media.DFP_SIZE");
                    String cart = intent.getStringExtra("com.quavaren.media.DFP_CART");
                    if (adUnit != null && size != null) {
                        if (BannerAd.AD_SIZE_300_250.equals(size)) {
                            _dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                        } else if (BannerAd.AD_SIZE_320_320.equals(size)) {
                            _dfpAdView.setAdSizes(AdSize.FLUID);
                        } else {
                            _dfpAdView.setAdSizes(AdSize.BANNER);
                        }
                        _dfpAdView.setAdUnitId(adUnit);
                        PublisherAdRequest.Builder adBuilder = new PublisherAdRequest.Builder();
                        if (!TextUtils.isEmpty(cart)) {
                            adBuilder.addCustomTargeting("cart", cart);
                        }
                        _dfpAdView.loadAd(adBuilder.build());
                    }
                }
            } else if ("com.quavaren.media.TRITON_AD".equals(intent.getAction())) {
                Bundle cuePoint = intent.getBundleExtra("com.quavaren.media.TRITON_CUE_POINT");
                if (cuePoint != null && _currentStream != null) {
                    Stream.TritonValues tritonValues = _currentStream.getTritonValues();
                    if (_bannerEmbedAdView != null && tritonValues.isBannerSize()) {
                        _bannerEmbedAdView.loadCuePoint(cuePoint);
                    }
                    if (_rectangleEmbedAdView != null && tritonValues.isRectangleSize()) {
                        _rectangleEmbedAdView.loadCuePoint(cuePoint);
                    }
                }
            }
        }
    };

    private final AdListener _adListener = new AdListener() {
        // Indexed by DFP error code; codes past the end of this array are logged as plain numbers.
        // Example: code 3 logs "no fill", code 7 logs "7".
        private final String[] _errors = {"internal error", "invalid request", "network error", "no fill"};

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d(TAG, "onDfpAdFailedToLoad: " + (errorCode < _errors.length ? _errors[errorCode] : String.valueOf(errorCode)));
        }

        @Override
        public void onAdLoaded() {
            Log.d(TAG, "onDfpAdLoaded");
            // A loaded DFP ad takes the album art's place until hideEmbededAds brings the art
            // back.
            _dfpAdViewContainer.setVisibility(View.VISIBLE);
            if (_image != null) {
                _image.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Builds the name list from the feature's streams once, then shows it in a dialog whose choice
     * comes back through onListItemSelected.
     */
    private View.OnClickListener _selectStreamClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (_streamNames == null) {
                List<Stream> streams = _feature.getStreams();
                _streamNames = new String[streams.size()];
                for (int i = 0; i < _streamNames.length; i++) {
                    _streamNames[i] = streams.get(i).getName();
                }
            }
            ListDialogFragment dialog = ListDialogFragment.newInstance(
                    R.string.feature_audio_player_select_stream, _streamNames, true);
            dialog.setListDialogFragmentListener(AudioPlayerFragment.this);
            dialog.show(getChildFragmentManager(), "list");
        }

    };

    private View.OnClickListener _buySongClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    /**
     * The button's selected state records mute; addButton sets its first value from the system on
     * API 23 and later.
     */
    private View.OnClickListener _muteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                setStreamMute(false);
                v.setSelected(false);
            } else {
                setStreamMute(true);
                v.setSelected(true);
            }
        }
    };

    /**
     * Works only while a song is shown and the player is playing. The event is logged only for
     * streams that have a TuneGenie link, and the info page opens only when the song has an info
     * link.
     */
    private View.OnClickListener _infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_lastSong == null || !_playButton.isSelected()) {
                return;
            }
            if (_currentStream != null && !TextUtils.isEmpty(_currentStream.getTuneGenieLink())) {
                _eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_INFO_BUTTON);
            }
            if (!TextUtils.isEmpty(_lastSong.getInfoLink())) {
                FeatureColors colors = _feature.getColors();
                Bundle args = WebLinkFragment.createArguments(_lastSong.getInfoLink(),
                        colors.getBackground(), colors.getForeground());
                startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args));
            }
        }
    };

    /**
     * A stream picked here starts playing unless this is the first call, in which case it plays
     * only if auto start or playback was already on.
     */
    @Override
    public void onListItemSelected(ListDialogFragment dialog, int selectedIndex) {
        if (_firstLoad) {
            _firstLoad = false;
        } else {
            _shouldAutoStart = true;
        }
        selectStream(selectedIndex);
    }

    /**
     * Handles a failed album art lookup the same way as an empty answer, so the stream's own image
     * is used.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    /**
     * An empty link falls back to the stream image. The link is stored on the song held by
     * _artworkLinkRequest, which is the request that produced this answer, and then the screen and
     * the now playing broadcast are updated.
     */
    @Override
    public void onResponse(String albumArtLink) {
        if (TextUtils.isEmpty(albumArtLink)) {
            albumArtLink = _currentStream.getImageLink();
        }
        if (_image != null) {
            _image.setImageUrl(albumArtLink, _volleyProvider.getImageLoader());
        }
        Song song = _artworkLinkRequest.getSong();
        song.setImageLink(albumArtLink);
        updateLastSong(song);
        sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), albumArtLink);
    }

    /**
     * Leaves preroll mode and starts the service with a ready-made play intent; nothing starts
     * when getPlayStreamIntent returns null because the service is unbound, no stream is chosen or
     * no activity is attached.
     */
    @Override
    public void playNoPreroll() {
        _isInPreroll = false;
        Intent intent = getPlayStreamIntent();
        if (intent != null && getContext() != null) {
            MediaService.safeStart(getContext(), intent);
        }
    }

    /**
     * An empty link means no audio, so the stream plays at once; otherwise the link plays as a
     * podcast and _playerReceiver waits for its STOPPED broadcast. Any text is shown in a dialog,
     * replacing an earlier one, but only while resumed. The timeout is posted only when no audio
     * preroll plays, because the audio's own end closes the dialog.
     */
    @Override
    public void playAudioPreroll(String link, String text, String confirmation, boolean showSkip) {
        if (TextUtils.isEmpty(link)) {
            playNoPreroll();
        } else {
            _isInPreroll = true;
            _prerollAudioLink = link;
            MediaService.playPodcast(getContext(), Uri.parse(link), "Audio Pre-roll", _currentStream.getImageLink());
        }
        _confirmationLink = confirmation;
        if (!TextUtils.isEmpty(text)) {
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismissAllowingStateLoss();
            }
            if (isResumed()) {
                FeatureColors colors = _feature.getColors();
                _prerollDialogFragment = PrerollDialogFragment.newInstance(text,
                        showSkip,
                        FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE),
                        FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));
                _prerollDialogFragment.setListener(this);
                _prerollDialogFragment.show(getChildFragmentManager(), "preroll");
            } else {
                _prerollDialogFragment = null;
            }
            if (!_isInPreroll) {
                _handler.postDelayed(_prerollRunnable, 15000L);
            }
        }
    }

    /**
     * Stops current playback before the video; onActivityResult confirms the preroll and starts
     * the stream afterwards.
     */
    @Override
    public void playVideoPreroll(String link, String confirmation) {
        MediaService.stop(getContext());
        _confirmationLink = confirmation;
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), getContext(), VideoPlayerActivity.class);
        startActivityForResult(videoIntent, 2115);
    }

    /**
     * This kind has no confirmation link; the button link and its external flag are kept for
     * openPrerollLink.
     */
    @Override
    public void playVideoWithLinkPreroll(String link, String buttonLink, String buttonText, boolean isExternalLink) {
        MediaService.stop(getContext());
        _confirmationLink = null;
        _prerollButtonLink = buttonLink;
        _isPrerollButtonLinkExternal = isExternalLink;
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), getContext(), VideoPlayerActivity.class);
        videoIntent.putExtra(VideoPlayerActivity.EXTRA_BUTTON_TEXT, buttonText);
        startActivityForResult(videoIntent, 2115);
    }

    /**
     * The argument is not used and the stream plays with no preroll.
     */
    @Override
    public void playXappPreroll(String ignored) {
        playNoPreroll();
    }

    /**
     * Shares the request code with the other video prerolls, and no confirmation is sent when it
     * returns.
     */
    @Override
    public void playDfpVideoPreroll(String adTag) {
        MediaService.stop(getContext());
        _confirmationLink = null;
        Intent videoIntent = VideoPlayerActivity.createDfpVideoIntent(getContext(), adTag);
        startActivityForResult(videoIntent, 2115);
    }

    /**
     * Falls back to no preroll when the stream is not a triton stream or no context is attached.
     * One interstitial is created on first use and reused; the first request asks for video.
     */
    @Override
    public void playTritonInterstitial() {
        if (_currentStream == null || !_currentStream.isTritonStream() || getContext() == null) {
            playNoPreroll();
            return;
        }
        AdRequestBuilder builder = buildTritonAdRequestBuilder(true);
        if (builder != null) {
            if (_tritonInterstitial == null) {
                _tritonInterstitial = new Interstitial(getContext());
                _tritonInterstitial.setListener(this);
            }
            _tritonInterstitial.showAd(builder);

        } else {
            playNoPreroll();
        }
    }

    /**
     * The helper exists only after selectStream has met a stream whose preroll uses it; otherwise
     * the stream plays straight away.
     */
    @Override
    public void playInstreamatic() {
        if (instreamaticUtil != null) {
            instreamaticUtil.playAd();
        } else {
            playNoPreroll();
        }
    }

    /**
     * Removes the pending timeout and marks preroll mode, then posts the rest so it runs after
     * this dialog callback returns. The posted block confirms and starts the stream unless
     * something cleared _isInPreroll first, such as playNoPreroll or playStream; the dialog
     * reference is dropped without dismissing, since the dialog has already closed itself.
     */
    @Override
    public void onPrerollDialogClosed() {
        _handler.removeCallbacks(_prerollRunnable);
        _isInPreroll = true;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_isInPreroll) {
                    PrerollManager.confirm(_confirmationLink, _volleyProvider.getRequestQueue());
                    _confirmationLink = null;
                    if (_prerollDialogFragment != null) {
                        _prerollDialogFragment = null;
                    }
                    playStream(false);
                    showPlaying(true);
                } else {
                    showStopped();
                }
            }
        });
    }

    /**
     * Closing the interstitial plays the stream with no further preroll check.
     */
    @Override
    public void onInterstitialClosed(Interstitial interstitial) {
        Log.d(TAG, "onInterstitialClosed");
        playStream(false);
    }

    /**
     * A failed video request is retried once as audio, and that retry sets _tritonPrerollWasVideo
     * to false. Example: video fails, the audio request goes out, and if audio also fails the flag
     * is false and the stream plays.
     */
    @Override
    public void onInterstitialError(Interstitial interstitial, int error) {
        Log.d(TAG, "onInterstitialError: " + Interstitial.debugErrorToStr(error));
        if (_tritonPrerollWasVideo) {
            AdRequestBuilder builder = buildTritonAdRequestBuilder(false);
            if (builder != null) {
                interstitial.showAd(builder);
            } else {
                playStream(false);
            }
        } else {
            playStream(false);
        }
    }

    @Override
    public void onInterstitialStarted(Interstitial interstitial) {
        Log.d(TAG, "onInterstitialStarted");
    }

    /**
     * A loaded banner covers the album art until hideEmbededAds restores it.
     */
    @Override
    public void onBannerLoaded(BannerView bannerView) {
        Log.d(TAG, "onBannerLoaded: " + (bannerView == _bannerEmbedAdView ? "banner" : "rectangle"));
        bannerView.setVisibility(View.VISIBLE);
        if (_image != null) {
            _image.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBannerCleared(BannerView bannerView) {
        Log.d(TAG, "onBannerCleared: " + (bannerView == _bannerEmbedAdView ? "banner" : "rectangle"));
        hideEmbededAds();
    }

    @Override
    public void onBannerError(BannerView bannerView, int error) {
        Log.d(TAG, "onBannerError: " + (bannerView == _bannerEmbedAdView ? "banner" : "rectangle") + " - " + BannerView.debugErrorToStr(error));
    }

    @Override
    public void onInstreamaticComplete(boolean success) {
        Log.d(TAG, "onInstreamaticComplete success = " + success);
        playStream(false);
    }

    /**
     * Taps do nothing until the service is bound. A selected play button means playing, so the tap
     * stops the service and logs a stop; otherwise playStream runs, which may show a preroll
     * first.
     */
    public void onPlayClick() {
        if (_mediaService == null) {
            return;
        }

        if (_playButton.isSelected()) {
            MediaService.stop(getActivity());
            logStreamEvent(false , null);
            showStopped();
        } else {
            playStream();
        }
    }

    /**
     * The button's selected state mirrors whether the song is a favorite; updateLastSong resets it
     * for each new song.
     */
    public void onFavoriteClick(View v) {
        if (_lastSong == null || !_playButton.isSelected()) {
            return;
        }
        if (v.isSelected()) {
            _songManager.removeFavorite(_lastSong);
            v.setSelected(false);
        } else {
            _songManager.addFavorite(_lastSong);
            v.setSelected(true);
        }
    }

    /**
     * Shares the stream's alternate link when it has one, else the store URL, with text built from
     * the song's by-line and the stream name.
     */
    public void onShareClick() {
        if (_lastSong == null || !_playButton.isSelected()) {
            return;
        }
        String link = _currentStream.getAlternateShareLink();
        if (TextUtils.isEmpty(link)) {
            link = _shareProvider.getStoreUrl();
        }
        String text = getString(R.string.feature_audio_player_share_song_format,
                                _lastSong.getByLine(Locale.getDefault(), getString(R.string.feature_audio_player_song_name_format)),
                                _currentStream.getName());
        _shareProvider.shareItem(new SimpleShareable(text, link, false));
    }

    /**
     * API 23 and later mute through adjustStreamVolume; older systems use setStreamMute on the
     * music stream.
     */
    private void setStreamMute(boolean mute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        }else {
            _audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
    }

    /**
     * Picks a handler by link form in this order: mailto links become an email send intent, tel
     * links open the dialer, video file extensions open the in-app player, and audio extensions
     * open an external viewer. Anything else goes to a web view. Example: a link ending in .mp4
     * resolves to a video MIME type and opens VideoPlayerActivity. Send, dial and audio intents
     * start only when some app can handle them.
     */
    private void openPrerollLink() {
        if (TextUtils.isEmpty(_prerollButtonLink)) return;
        if (MailTo.isMailTo(_prerollButtonLink)) {
            MailTo mt = MailTo.parse(_prerollButtonLink);
            Intent i = new Intent(Intent.ACTION_SEND);
            if (mt.getTo() != null) {
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            }
            i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            if (mt.getCc() != null) {
                i.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
            }
            i.setType("message/rfc822");
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(i);
            }
        } else if (_prerollButtonLink.startsWith("tel:")) {
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(_prerollButtonLink));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String extension = MimeTypeMap.getFileExtensionFromUrl(_prerollButtonLink);
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                if (mimeType.startsWith("video/")) {
                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    intent.setData(Uri.parse(_prerollButtonLink));
                    startActivity(intent);
                    return;
                } else if (mimeType.startsWith("audio/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(_prerollButtonLink), normalizeMimeType(mimeType));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return;
                }
            }

            // External links, and any scheme that does not start with "http", go to the system;
            // since "https" also starts with "http", internal https links open in the fragment's
            // web view.
            if (_isPrerollButtonLinkExternal || !_prerollButtonLink.toLowerCase(Locale.US).startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_prerollButtonLink));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false);
                    dialog.show(getChildFragmentManager(), "alert");
                }
            } else {
                FeatureColors colors = _feature.getColors();
                try {
                    ((FeatureSupportInterface)getActivity()).showFeatureContentFragment(_feature,
                            Feature.DetailDisplayType.FULLSCREEN,
                            WebLinkFragment.newInstance(_prerollButtonLink, colors.getBackground(), colors.getForeground()));
                } catch (ClassCastException e) {
                    throw new ClassCastException(getActivity().toString() + " must implement "
                            + FeatureSupportInterface.class.getSimpleName());
                }
            }
        }
    }

    /**
     * Returns null and clears _tritonPrerollWasVideo when no request can be made. Otherwise the
     * host comes from a string resource formatted with the stream's cmodDomain, and the query asks
     * for a preroll of the given ad type at the stream's tap id. Location tracking is turned on
     * only when either location permission has been granted.
     */
    private AdRequestBuilder buildTritonAdRequestBuilder(boolean video) {
        Context context = getContext();
        if (_currentStream == null || !_currentStream.isTritonStream() || context == null) {
            _tritonPrerollWasVideo = false;
            return null;
        }
        _tritonPrerollWasVideo = video;
        Stream.TritonValues tritonValues = _currentStream.getTritonValues();
        AdRequestBuilder builder = new AdRequestBuilder(context);
        builder.setHost(getString(R.string.feature_audio_player_triton_preroll_host_format, tritonValues.cmodDomain));
        builder.addQueryParameter("type", "preroll");
        builder.addQueryParameter("at", (video ? "video" : "audio"));
        builder.addQueryParameter("stid", tritonValues.tapId);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            builder.enableLocationTracking(true);
        }
        return builder;
    }

    /**
     * Hides every embedded ad view and shows the album art again; called on stop, on every new
     * song and when a banner clears.
     */
    private void hideEmbededAds() {
        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.setVisibility(View.GONE);
        }
        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.setVisibility(View.GONE);
        }
        if (_dfpAdViewContainer != null) {
            _dfpAdViewContainer.setVisibility(View.GONE);
        }
        if (_image != null) {
            _image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing once the activity is gone or the views were reset. Buffering shows the progress
     * view and text; otherwise it shows the song's by-line or the stream's playing text. With no
     * current stream it only selects the play button.
     */
    private void showPlaying(boolean buffering) {
        if (getActivity() == null || _playButton == null) {
            Log.d(TAG, "showPlaying: not running");
            return;
        } else {
            Log.d(TAG, "showPlaying: running");
        }

        _playButton.setSelected(true);
        if (buffering) {
            _displayTextView.setText(R.string.feature_audio_player_buffering);
            _progress.setVisibility(View.VISIBLE);
        } else if (_currentStream != null) {
            _displayTextView.setText((_lastSong == null ? _currentStream.getPlayingDisplayText() : _lastSong.getByLine(
                    Locale.getDefault(), getString(R.string.feature_audio_player_song_name_format))));
            _progress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns early in preroll mode so the preroll's own stop broadcasts leave the screen alone.
     * Otherwise it cancels any album art lookup, restores the stream image and stopped text, and
     * forgets the song.
     */
    private void showStopped() {
        if (_isInPreroll) {
            return;
        }
        hideEmbededAds();

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        _playButton.setSelected(false);
        if (_image != null && _currentStream != null && !TextUtils.isEmpty(_currentStream.getImageLink())) {
            _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
        }
        _displayTextView.setText(_currentStream == null ? null : _currentStream.getStoppedDisplayText());
        _progress.setVisibility(View.GONE);
        _lastSong = null;
        if (_favoriteButton != null) {
        	_favoriteButton.setSelected(false);
        }
    }

    /**
     * A null song just shows the playing text. With album art on, a song lacking an image link
     * starts a lookup that ends in onResponse or onErrorResponse, and one with a link shows it at
     * once. With album art off the stream image is used. Any older lookup is cancelled first so a
     * late answer cannot overwrite the new song.
     */
    private void onNewSong(Song song) {
        hideEmbededAds();
        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }
        if (song == null) {
            showPlaying(false);
        } else if (_currentStream.isHasAlbumArt()) {
            if (TextUtils.isEmpty(song.getImageLink())) {
                _artworkLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _volleyProvider.getRequestQueue().add(_artworkLinkRequest);
            } else {
                if (_image != null) {
                    _image.setImageUrl(song.getImageLink(), _volleyProvider.getImageLoader());
                }
                updateLastSong(song);
                sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), song.getImageLink());
            }
        } else {
            if (TextUtils.isEmpty(song.getImageLink())) {
                song.setImageLink(_currentStream.getImageLink());
            }
            updateLastSong(song);
            sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), _currentStream.getImageLink());
        }
    }

    private void updateLastSong(Song song) {
        _lastSong = song;
        // Sets the favorite button from the song manager so its state fits each new song.
        _displayTextView.setText(buildSongString(song));
        if (_favoriteButton != null) {
        	_favoriteButton.setSelected(_songManager.isFavorite(song));
        }
    }

    /**
     * An empty artist returns the title and an empty title returns the artist. Example: artist
     * "A", title "T", delimiter "-", artist first, any size but small with album art gives "A -
     * T"; that small size uses a line break instead, and title-first streams give "T - A".
     */
    private String buildSongString(Song song) {
        String by = song.getArtistName();
        String title = song.getTitle();

        if (TextUtils.isEmpty(by)) {
            return title;
        }

        if (TextUtils.isEmpty(title)) {
            return by;
        }

        // Triton streams ignore the stream's delimiter and order and always put the artist first.
        if (_currentStream.isTritonStream()) {
            return by + (_feature.getPlayerSize() != AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? " - " : "\n") + title;
        }

        String delimiter = (_feature.getPlayerSize() != AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? " " + _currentStream.getMetadataDelimiter() + " " : "\n");

        return _currentStream.isArtistFirst() ? by + delimiter + title : title + delimiter + by;
	}

    /**
     * Saves the chosen stream id per feature so onAttach can restore it, clears the shown song and
     * sets the stream image and scaling. Playback starts when auto start is set or the player is
     * already playing, so switching streams mid-play keeps playing.
     */
    private void selectStream(int index) {
        _currentStreamIndex = index;
        _currentStream = _feature.getStreams().get(index);

        _sharedPreferences
                .edit()
                .putInt("com.quavaren.wallaby.LAST_STREAM_" + _feature.getId(), _currentStream.getId())
                .apply();

        _lastSong = null;
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }
        if (_image != null && !TextUtils.isEmpty(_currentStream.getImageLink())) {
            _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
            _image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP :
                    ImageView.ScaleType.FIT_CENTER);
        }
        
        // The helper is created once and then only gets new settings for each stream whose preroll
        // needs it.
        if (_currentStream.getPreroll() != null && _currentStream.getPreroll().isInstreamatic()) {
            if (instreamaticUtil == null && getContext() != null) {
                instreamaticUtil = new InstreamaticUtil(getContext(), true, this);
            }
            if (instreamaticUtil != null) {
                instreamaticUtil.setSettings(_currentStream.getPreroll().getInstreamaticSettings());
            }
        }

        if (_shouldAutoStart || _playButton.isSelected()) {
            playStream();
        } else {
            showStopped();
        }
    }

    /**
     * When the splash ad is already done, the check returns true and the stream plays now;
     * otherwise the runnable plays it once the ad finishes. In both cases checkPreroll is the
     * opposite of _backFromPreroll.
     */
    private void playStream() {
        // If the splash ad is still running, schedule the stream to play when the splash ad has completed.
        if (_featureSupportInterface.isSplashAdComplete(new Runnable() {
            @Override
            public void run() {
                // Make sure we're still resumed when the splash ad completes
                Log.d(TAG, "playStream after splash ad: " + AudioPlayerFragment.this.isResumed());
                if (isResumed()) {
                    playStream(!_backFromPreroll);
                } else {
                    _playOnResume = true;
                }
            }
        })) {
            // Splash ad not running
            playStream(!_backFromPreroll);
        }
    }

    /**
     * Leaves preroll mode and clears the now playing text first. With no bound service it shows
     * buffering and sets _shouldAutoStart and _backFromPreroll, so checkMedia and selectStream
     * restart it after binding. The preroll is skipped when coming back from one, when told not to
     * check, when the stream has none, or when it is wifi-only and the network is not fast.
     */
    private void playStream(boolean checkPreroll) {
        _isInPreroll = false;

        _prerollAudioLink = null;
        sendNowPlayingBroadcast(null, null, null);
        // Play the stream in the service
        if (_mediaService == null) {
            showPlaying(true);
            _shouldAutoStart = true;
            _backFromPreroll = !checkPreroll;
            return;
        }

        boolean isMobile = isNetworkMetered();
        // The speed check runs only on unmetered networks, so any metered connection counts as
        // slow.
        boolean isFast = !isMobile && isNetworkFast();
        Preroll preroll = _currentStream.getPreroll();

        if (_backFromPreroll
                || !checkPreroll
                || preroll == null
                || (preroll.isWifiOnly() && !isFast)) {
            _backFromPreroll = false;
            if (_currentStream.isTritonStream()) {
                Stream.TritonValues tritonValues = _currentStream.getTritonValues();
                MediaService.playTritonStream(getActivity(), tritonValues.broadcasterId, tritonValues.appId, tritonValues.stationId,
                        tritonValues.callSign, _currentStream.getId(), _currentStream.getName(), _currentStream.getImageLink(), null);
            } else {
                AudioPlayer.StreamQuality streamQuality = AudioPlayer.getStreamQuality(_sharedPreferences);
                String url;
                String adtsUrl;
                // HIGH quality always uses the full URLs, any setting but LOW uses them on a fast
                // network, and otherwise the low-bandwidth URLs are used, falling back to the full
                // ones when empty. Example: a setting other than HIGH or LOW on mobile data picks
                // the low-bandwidth URL.
                if (streamQuality == AudioPlayer.StreamQuality.HIGH || (isFast && streamQuality != AudioPlayer.StreamQuality.LOW)) {
                    url = _currentStream.getUrl();
                    adtsUrl = _currentStream.getAacUrl();
                } else {
                    url = TextUtils.isEmpty(_currentStream.getUrlLowBandwidth()) ? _currentStream.getUrl() : _currentStream.getUrlLowBandwidth();
                    adtsUrl = TextUtils.isEmpty(_currentStream.getAacUrlLowBandwidth()) ? _currentStream.getAacUrl() : _currentStream.getAacUrlLowBandwidth();
                }

                MediaService.PlayStreamCommandBuilder builder = new MediaService.PlayStreamCommandBuilder(getActivity(),
                        createStreamUri(url), _currentStream.getName());
                builder.setStreamId(_currentStream.getId());
                builder.setImageLink(_currentStream.getImageLink());
                builder.setMetadataDelimiter(_currentStream.getMetadataDelimiter(), _currentStream.isArtistFirst());
                builder.setLoadAlbumArt(_currentStream.isHasAlbumArt());
                builder.setTuneGenieLink(_currentStream.getTuneGenieLink());
                if (!TextUtils.isEmpty(adtsUrl)) {
                    builder.setAdtsStream(createStreamUri(adtsUrl).toString());
                }
                // This delimiter value turns off metadata capture for the stream.
                if ("*NOMETADATA*".equals(_currentStream.getMetadataDelimiter())) {
                    builder.setCaptureMetadata(false);
                }
                builder.execute();
            }
            logStreamEvent(true , isMobile);
        } else {
            // Shows the playing state while PrerollManager fetches the preroll; its answer comes
            // back through one of the play callbacks above.
            showPlaying(false);

            PrerollManager.doPreroll(preroll, _volleyProvider.getRequestQueue(), this);
        }

        // Cleared after starting or handing off to a preroll, so a later selectStream does not
        // restart playback unless something sets it again; the early return above leaves it set on
        // purpose.
        _shouldAutoStart = false;
    }

    /**
     * Returns null until the service, a stream and an activity are all there. It picks URLs by the
     * same quality rules as playStream, builds an intent instead of running the command, and logs
     * the start event itself.
     */
    private Intent getPlayStreamIntent() {
    	Intent intent = null;
    	if (_mediaService == null || _currentStream == null || getActivity() == null) {
    		return null;
    	}
    	boolean isMobile = isNetworkMetered();
    	boolean isFast = !isMobile && isNetworkFast();
        if (_currentStream.isTritonStream()) {
            Stream.TritonValues tritonValues = _currentStream.getTritonValues();
            intent = MediaService.createTritonPlayIntent(getActivity(), tritonValues.broadcasterId, tritonValues.appId, tritonValues.stationId,
                    tritonValues.callSign, _currentStream.getId(), _currentStream.getName(), _currentStream.getImageLink(), null);
        } else {
            AudioPlayer.StreamQuality streamQuality = AudioPlayer.getStreamQuality(_sharedPreferences);
            String url;
            String adtsUrl;
            if (streamQuality == AudioPlayer.StreamQuality.HIGH || (isFast && streamQuality != AudioPlayer.StreamQuality.LOW)) {
                url = _currentStream.getUrl();
                adtsUrl = _currentStream.getAacUrl();
            } else {
                url = TextUtils.isEmpty(_currentStream.getUrlLowBandwidth()) ? _currentStream.getUrl() : _currentStream.getUrlLowBandwidth();
                adtsUrl = TextUtils.isEmpty(_currentStream.getAacUrlLowBandwidth()) ? _currentStream.getAacUrl() : _currentStream.getAacUrlLowBandwidth();
            }

            MediaService.PlayStreamCommandBuilder builder = new MediaService.PlayStreamCommandBuilder(getActivity(),
                    createStreamUri(url), _currentStream.getName());
            builder.setStreamId(_currentStream.getId());
            builder.setImageLink(_currentStream.getImageLink());
            builder.setMetadataDelimiter(_currentStream.getMetadataDelimiter(), _currentStream.isArtistFirst());
            builder.setTuneGenieLink(_currentStream.getTuneGenieLink());
            if (!TextUtils.isEmpty(adtsUrl)) {
                builder.setAdtsStream(createStreamUri(adtsUrl).toString());
            }

            intent = builder.build();
        }

        logStreamEvent(true , isMobile);
        return intent;
    }

    /**
     * The text is artist and title on two lines, or whichever one is present, or the stream's
     * playing text when both are empty. The image falls back to the stream image, and
     * _currentStream must be set.
     */
    private void sendNowPlayingBroadcast(String artist, String title, String imageUrl) {
        String nowPlaying;
        if (!TextUtils.isEmpty(artist)) {
            if (!TextUtils.isEmpty(title)) {
                nowPlaying = artist + "\n" + title;
            } else {
                nowPlaying = artist;
            }
        } else if (!TextUtils.isEmpty(title)) {
            nowPlaying = title;
        } else {
            nowPlaying = _currentStream.getPlayingDisplayText();
        }
        NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
                AudioPlayerFragment.class.getName(), getArguments(), nowPlaying,
                _currentStream.getStoppedDisplayText(),
                TextUtils.isEmpty(imageUrl) ? _currentStream.getImageLink() :imageUrl);
    }

    /**
     * When the service is playing, it looks for the feature stream whose URL variants include the
     * service's original URL and takes over its state, buffering and current song. It selects the
     * saved stream when nothing is playing, or when nothing matched and no stream is chosen yet; a
     * miss while a stream is already chosen changes nothing.
     */
    private void checkMedia() {
        if (_mediaService == null || _playButton == null) {
            return;
        }
        if (_mediaService.isPlaying()) {
            // Find the stream that the service is already playing
            String originalStreamUrl = _mediaService.getOriginalStreamUrl();
            List<Stream> streams = _feature.getStreams();
            for (int i = 0; i < streams.size(); i++) {
                Stream stream = streams.get(i);
                if (!isMatchingStream(stream, originalStreamUrl)) {
                    continue;
                }
                _currentStreamIndex = i;
                _currentStream = stream;
                _shouldAutoStart = false;
                showPlaying(_mediaService.isBuffering());
                if (_image != null && !TextUtils.isEmpty(_currentStream.getImageLink())) {
                    _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
                    _image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP :
                            ImageView.ScaleType.FIT_CENTER);
                }
                Song song = _mediaService.getSong();
                if (song != null) {
                    onNewSong(song);
                }
                break;
            }
            if (_currentStream == null) {
                selectStream(_currentStreamIndex);
            }
        } else {
            selectStream(_currentStreamIndex);
        }
    }

    /**
     * Button type 2 gets the buy song action, 4 the info action, 3 the mute toggle and 1 the
     * stream select action, with the icon chosen as in onCreateView. Any other type adds nothing.
     * Each button is a square of _buttonSize centered in its container.
     */
    private void addButton(AudioPlayer.AudioPlayerButton button, FrameLayout container, FeatureColors colors) {
        ColorableImageButton buttonView = new ColorableImageButton(getActivity());
        switch (button.type) {
            case 2:
                buttonView.setImageResource(R.drawable.btn_buy_song);
                buttonView.setOnClickListener(_buySongClickListener);
                buttonView.setContentDescription(getString(R.string.feature_audio_player_buy));
                break;

            case 4:
                buttonView.setImageResource(R.drawable.btn_song_info);
                buttonView.setOnClickListener(_infoClickListener);
                buttonView.setContentDescription(getString(R.string.feature_audio_player_info));
                break;

            case 3:
                buttonView.setImageResource(R.drawable.btn_mute);
                buttonView.setOnClickListener(_muteClickListener);
                buttonView.setContentDescription(getString(R.string.feature_audio_player_mute));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    buttonView.setSelected(_audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
                }
                break;

            case 1:
                switch (button.icon) {
                    case 2:
                        buttonView.setImageResource(R.drawable.btn_select_stream_2);
                        break;
                    case 3:
                        buttonView.setImageResource(R.drawable.btn_select_stream_3);
                        break;
                    case 4:
                        buttonView.setImageResource(R.drawable.btn_select_stream_4);
                        break;
                    case 5:
                        buttonView.setImageResource(R.drawable.btn_select_stream_5);
                        break;

                    default:
                        buttonView.setImageResource(R.drawable.btn_select_stream);
                        break;

                }

                buttonView.setOnClickListener(_selectStreamClickListener);
                buttonView.setContentDescription(getString(R.string.feature_audio_player_select_stream));
                break;

            default:
                return;
        }

        buttonView.setBackground(null);
        buttonView.setColors(colors);
        container.addView(buttonView, new FrameLayout.LayoutParams(_buttonSize, _buttonSize, Gravity.CENTER));
    }

    /**
     * Returns null for an empty URL. For hosts containing the domain checked here, once the
     * advertising id is known, it appends it as the L_ID parameter; isMatchingStream calls this
     * too, so its comparisons see the same URLs the service was given.
     */
    private Uri createStreamUri(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) return null;
        Uri uri = Uri.parse(streamUrl);
        if (_advertisingId != null && uri.getHost() != null && uri.getHost().contains("abacast.net")) {
            uri =  uri.buildUpon().appendQueryParameter("L_ID", "GAID:" + _advertisingId).build();
        }
        return uri;
    }

    private boolean isCurrentStream(String streamUrl) {
        return _currentStream != null && isMatchingStream(_currentStream, streamUrl);
    }

    /**
     * Triton streams match on the URI rebuilt from their triton values. Other streams match when
     * any of the four URL variants, passed through createStreamUri, equals the given URL; empty
     * variants are skipped because they yield null.
     */
    private boolean isMatchingStream(Stream stream, String streamUrl) {
        if (stream.isTritonStream()) {
            Stream.TritonValues tritonValues = stream.getTritonValues();
            Uri uri = MediaService.buildTritonUri(tritonValues.broadcasterId, tritonValues.appId,
                    tritonValues.stationId, tritonValues.callSign, null);
            return uri.toString().equals(streamUrl);
        } else {
            Uri uri = createStreamUri(stream.getUrl());
            if (uri != null && uri.toString().equals(streamUrl)) return true;
            uri = createStreamUri(stream.getUrlLowBandwidth());
            if (uri != null && uri.toString().equals(streamUrl)) return true;
            uri = createStreamUri(stream.getAacUrl());
            if (uri != null && uri.toString().equals(streamUrl)) return true;
            uri = createStreamUri(stream.getAacUrlLowBandwidth());
            return uri != null && uri.toString().equals(streamUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String normalizeMimeType(String type) {
        // Intent.normalizeMimeType lowercases the type and drops its parameters before it goes on
        // the view intent.
        return Intent.normalizeMimeType(type);
    }

    private boolean isNetworkMetered() {
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

    /**
     * When the caller gives no network kind it is measured now; metered networks are labeled
     * "Mobile Data" and all others "WiFi". No event is logged before a stream is chosen.
     */
    private void logStreamEvent(boolean isStart , Boolean isMobile) {
        if (_currentStream == null) return;
        if (isMobile == null) {
            isMobile = isNetworkMetered();
        }
        _eventTracker.logEvent(isStart ? EventTrackerInterface.EventType.STREAM_START : EventTrackerInterface.EventType.STREAM_STOP,
                _currentStream.getName(), isMobile ? "Mobile Data" : "WiFi");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private boolean isNetworkFast() {
        // Wi-Fi, WiMAX and Ethernet count as fast; mobile counts only for the listed EV-DO, HSPA
        // family, UMTS, eHRPD and LTE subtypes. Any other subtype, no active network, or a network
        // that is not connected counts as slow.
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            final int type = info.getType();
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    return true;

                case ConnectivityManager.TYPE_MOBILE:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return true;
                    }
                    break;
            }
        }
        return false;
    }

    // Binds the layout's views and click handlers to the fragment.
    public static void inject(final AudioPlayerFragment target, Object source) {
        // Optional views return null when the layout lacks them and get click handlers only when
        // present. The text view, progress view and play button use findRequiredView, which fails
        // when they are missing, since every layout must have them.
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        target._button2Container = (FrameLayout) finder.findOptionalView(source, R.id.audioPlayerButton2);
        target._bottomOverlay = finder.findOptionalView(source, R.id.audioPlayer34BottomContainer);
        View view = finder.findOptionalView(source, R.id.audioPlayerFavoriteButton);
        target._favoriteButton = (ColorableImageButton) view;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.onFavoriteClick(v);
                }
            });
        }
        target._button3Container = (FrameLayout) finder.findOptionalView(source, R.id.audioPlayerButton3);
        target._image = (NetworkImageView) finder.findOptionalView(source, R.id.audioPlayerImage);
        target._button5Container = (FrameLayout) finder.findOptionalView(source, R.id.audioPlayerButton5);
        target._displayTextView = (TextView) finder.findRequiredView(source, R.id.audioPlayerTextView,
                "field '_displayTextView'");
        target._progress = finder.findRequiredView(source, R.id.audioPlayerProgress, "field '_progress'");
        view = finder.findRequiredView(source, R.id.audioPlayerPlayButton,
                "field '_playButton' and method 'onPlayClick'");
        target._playButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onPlayClick();
            }
        });
        view = finder.findOptionalView(source, R.id.audioPlayerShareButton);
        target._shareButton = (ColorableImageButton) view;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.onShareClick();
                }
            });
        }
        target._button1Container = (FrameLayout) finder.findOptionalView(source, R.id.audioPlayerButton1);
        target._selectStreamButton = (ColorableImageButton) finder.findOptionalView(source,
                R.id.audioPlayerSelectStreamButton);
        target._button4Container = (FrameLayout) finder.findOptionalView(source, R.id.audioPlayerButton4);
        target._topOverlay = finder.findOptionalView(source, R.id.audioPlayer34TopContainer);
    }

    /**
     * Nulls exactly the fields inject sets, so code running after onDestroyView sees null views
     * instead of views that are no longer shown.
     */
    public static void reset(AudioPlayerFragment target) {
        target._button2Container = null;
        target._bottomOverlay = null;
        target._favoriteButton = null;
        target._button3Container = null;
        target._image = null;
        target._button5Container = null;
        target._displayTextView = null;
        target._progress = null;
        target._playButton = null;
        target._shareButton = null;
        target._button1Container = null;
        target._selectStreamButton = null;
        target._button4Container = null;
        target._topOverlay = null;
    }

}
