/*
 * Shows a web page in a WebView under a navigation bar whose back, forward and share buttons are
 * tinted from the arguments Bundle that the createArguments helpers build. onCreateView binds the
 * views through inject, applies settings and colors, installs the clients and then loads the URL.
 * Its WebViewClient sends capture-prefix, mailto, tel, intent, video and audio URLs to activities
 * instead of loading them. When a page finishes, a native_command in its URL fragment can pause or
 * resume MediaService playback, binding to the service on demand and remembering what was
 * interrupted. onDestroyView clears the bound views through reset, and the chrome client places
 * fullscreen video over the activity's decor view.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.SimpleShareable;
import com.jacobsmedia.activity.VideoPlayerActivity;

import java.net.URISyntaxException;

/**
 * The hosting activity must implement ShareProvider, because onAttach casts its context to that
 * type.
 */
public class WebLinkFragment extends Fragment {

    private static final String TAG = WebLinkFragment.class.getSimpleName();

    /* package */ static final String URL_KEY = "com.quavaren.wallaby.webLinkUrl";
    /* package */ static final String BACKGROUND_KEY = "com.quavaren.wallaby.webLinkBackground";
    /* package */ static final String FOREGROUND_KEY = "com.quavaren.wallaby.webLinkForeground";
    /* package */ static final String WEB_SETTINGS_KEY = "com.quavaren.wallaby.webSettings";
    /* package */ static final String CAPTURE_URL_KEY = "com.quavaren.wallaby.webLinkCaptureUrl";
    /* package */ static final String RETURN_VALUE_KEY = "com.quavaren.wallaby.webLinkReturnValueKey";

    /**
     * Takes colors as hex strings without a leading '#'. The Bundle is built by the matching
     * createArguments overload.
     */
    public static WebLinkFragment newInstance(String url, String backgroundColor, String foregroundColor) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(url, backgroundColor, foregroundColor));
        return fragment;
    }

    public static WebLinkFragment newInstance(String url, int backgroundColor, int foregroundColor) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(url, backgroundColor, foregroundColor));
        return fragment;
    }

    /**
     * A '#' is prepended before parsing, so "FF0000" becomes "#FF0000", which parses to opaque
     * red. An unparseable string is logged and its key is left out of the Bundle. onCreateView
     * then falls back to white icons or a black bar.
     */
    public static Bundle createArguments(String url, String backgroundColor, String foregroundColor) {
        Bundle args = new Bundle(3);
        args.putString(URL_KEY, url);
        try {
            args.putInt(BACKGROUND_KEY, Color.parseColor("#" + backgroundColor));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid background color: " + backgroundColor);
        }
        try {
            args.putInt(FOREGROUND_KEY, Color.parseColor("#" + foregroundColor));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid foreground color: " + foregroundColor);
        }
        return args;
    }

    public static Bundle createArguments(String url, int backgroundColor, int foregroundColor) {
        Bundle args = new Bundle(3);
        args.putString(URL_KEY, url);
        args.putInt(BACKGROUND_KEY, backgroundColor);
        args.putInt(FOREGROUND_KEY, foregroundColor);
        return args;
    }

    /**
     * When the WebView is asked to navigate to any URL that starts with captureUrl, the hosting
     * activity finishes with RESULT_OK. The full URL is returned in the result under
     * returnValueKey.
     */
    public static Bundle createArguments(
            String url,
            int backgroundColor,
            int foregroundColor,
            String captureUrl,
            String returnValueKey
    ) {
        final Bundle args = new Bundle(5);
        args.putString(URL_KEY, url);
        args.putInt(BACKGROUND_KEY, backgroundColor);
        args.putInt(FOREGROUND_KEY, foregroundColor);
        args.putString(CAPTURE_URL_KEY, captureUrl);
        args.putString(RETURN_VALUE_KEY, returnValueKey);
        return args;
    }

    /**
     * View fields are filled by inject in onCreateView and set back to null by reset in
     * onDestroyView. Any WebView callback that arrives after the view is gone must therefore
     * null-check them.
     */
    View _navigationBackground;

    ImageButton _shareButton;

    WebView _webView;

    ImageButton _forwardButton;

    ImageButton _backButton;

    ProgressBar _progressBar;

    /**
     * Host activity, cast in onAttach; doShare hands it the current page.
     */
    private ShareProvider _shareProvider;
    private String _captureUrl;
    private String _returnValueKey;

    /**
     * Non-null only between onServiceConnected and onStop, or until the service disconnects.
     */
    private MediaService _mediaService;
    /**
     * Set when pauseStream has to wait for the binding. It is cleared when the connection performs
     * the pause, or when resumeStream cancels the pending pause.
     */
    private boolean _pauseOnBind;
    /**
     * Records which kind of playback pauseStream interrupted, so resumeStream knows whether to
     * resume a podcast or restart a stream. Each flag is cleared once it has been acted on.
     */
    private boolean _wasPlayingStream;
    private boolean _wasPlayingPodcast;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement ShareProvider.
        _shareProvider = (ShareProvider) context;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_link, container, false);
        // Must run before any view field is touched below.
        inject(this, view);
        Bundle args = getArguments();

        // URLs that match the capture URL are returned to the calling activity instead of
        // being loaded in this WebView.
        _captureUrl = args.getString(CAPTURE_URL_KEY);
        _returnValueKey = args.getString(RETURN_VALUE_KEY);

        WebSettings webSettings = _webView.getSettings();

        // JavaScript and DOM storage are enabled whether or not a settings bundle is supplied.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // A supplied settings bundle replaces the wide-viewport and overview defaults entirely.
        // Only the keys it contains are applied, so a bundle without them leaves WebView's own
        // defaults in place.
        if (args.containsKey(WEB_SETTINGS_KEY)) {
            applyWebSettingsBundle(webSettings, args.getBundle(WEB_SETTINGS_KEY));
        } else {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }

        // The WebView's default user agent is passed as the format argument of a string resource,
        // so the final agent is whatever that format builds around it.
        webSettings.setUserAgentString(
                getString(R.string.settings_user_agent_format, webSettings.getUserAgentString())
        );
        _webView.setWebChromeClient(new MyWebChromeClient());
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (getActivity() == null || _progressBar == null) {
                    // Fragment or its view has been destroyed, ignore
                    return;
                }
                _progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (getActivity() == null) {
                    return;
                }
                // reset() nulls the progress bar and navigation buttons in onDestroyView, so a late
                // page-finished event skips them.
                if (_progressBar != null) {
                    _progressBar.clearAnimation();
                    _progressBar.setVisibility(View.GONE);
                }
                if (_backButton != null) {
                    // The forward button is not checked separately because reset nulls both
                    // buttons together.
                    _backButton.setEnabled(view.canGoBack());
                    _forwardButton.setEnabled(view.canGoForward());
                }

                // Runs for every finished page, including pages reached by following links.
                checkNativeCommand(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (_captureUrl != null && url.startsWith(_captureUrl)) {
                    Intent result = new Intent();
                    result.putExtra(_returnValueKey, url);
                    getActivity().setResult(Activity.RESULT_OK, result);
                    getActivity().finish();
                    return true;
                }

                // Returning true even when no mail app resolves stops the WebView from trying to
                // load the mailto URL itself.
                if (MailTo.isMailTo(url)) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent mail = new Intent(Intent.ACTION_SEND);
                    String to = mailTo.getTo();
                    if (to != null) {
                        // The raw To string is wrapped in a one-element array because EXTRA_EMAIL
                        // and EXTRA_CC take String arrays.
                        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    }
                    mail.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                    mail.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    String cc = mailTo.getCc();
                    if (cc != null) {
                        mail.putExtra(Intent.EXTRA_CC, new String[]{cc});
                    }
                    // The message/rfc822 type limits the chooser to apps that handle email.
                    mail.setType("message/rfc822");
                    if (mail.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(mail);
                    }
                    return true;
                }

                if (url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    if (tel.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(tel);
                    }
                    return true;
                }

                // Handles intent: URIs, which web pages use to launch installed apps. The URL is
                // consumed even when parsing fails or nothing handles it.
                if (url.startsWith("intent:")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            view.stopLoading();

                            // Clearing the component and selector stops the page from aiming the
                            // intent at a specific component. The browsable category limits
                            // resolution to activities that accept links from browsers.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);

                            PackageManager packageManager = getContext().getPackageManager();
                            // MATCH_DEFAULT_ONLY matches only activities with the DEFAULT
                            // category, which startActivity needs for an implicit intent.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                startActivity(intent);
                            } else if (intent.hasExtra("browser_fallback_url")) {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                view.loadUrl(fallbackUrl);
                            }
                        }
                    } catch (URISyntaxException e) {
                        Log.w(TAG, "Failed to resolve " + url, e);
                    }
                    return true;
                }

                // The MIME type is guessed from the URL's extension. For example, ".../clip.mp4"
                // gives "mp4", which maps to "video/mp4" and opens VideoPlayerActivity. An unknown
                // extension gives a null type, and the URL falls through to normal loading.
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                if (mimeType != null) {
                    if (mimeType.startsWith("video/")) {
                        // Video goes to an in-app activity named explicitly, so no resolve check
                        // is needed.
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (mimeType.startsWith("audio/")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The normalized type is lowercased with any parameters removed, which
                        // gives intent filters a better chance to match.
                        intent.setDataAndType(Uri.parse(url), normalizeMimeType(mimeType));
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                }

                // The default WebViewClient returns false here, so the WebView loads the URL
                // itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

        });

        // The defaults apply when a color key is absent, for example after a bad hex string.
        int iconColor = args.getInt(FOREGROUND_KEY, Color.WHITE);
        // MULTIPLY scales the icon pixels by the tint, so white icons take on the foreground
        // color. SRC_IN recolors the spinner while keeping its alpha shape.
        PorterDuffColorFilter iconTint = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);

        _backButton.getDrawable().setColorFilter(iconTint);
        _forwardButton.getDrawable().setColorFilter(iconTint);
        _shareButton.getDrawable().setColorFilter(iconTint);
        _navigationBackground.setBackgroundColor(args.getInt(BACKGROUND_KEY, Color.BLACK));
        _progressBar.getIndeterminateDrawable().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        // Loads last, after both clients are installed, so the first page's callbacks are handled.
        _webView.loadUrl(args.getString(URL_KEY));
        Log.d(TAG, "Loading URL " + args.getString(URL_KEY));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the WebView's own pause and resume in step with the fragment's.
        _webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        _webView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds only if the connection has completed. Clearing _mediaService makes a later
        // pauseStream bind again.
        if (_mediaService != null) {
            getContext().unbindService(_mediaServiceConnection);
            _mediaService = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so that late WebView callbacks see null fields.
        reset(this);
    }

    /**
     * Wired to the back button by inject; does nothing when there is no history.
     */
    public void goBack() {
        if (_webView.canGoBack()) {
            _webView.goBack();
        }
    }

    /**
     * Wired to the forward button by inject; does nothing when there is no forward history.
     */
    public void goForward() {
        if (_webView.canGoForward()) {
            _webView.goForward();
        }
    }

    /**
     * Shares the title and URL of the page currently shown, through the host activity.
     */
    public void doShare() {
        _shareProvider.shareItem(new SimpleShareable(_webView.getTitle(), _webView.getUrl()));
    }

    private void checkNativeCommand(String url) {
        String nativeCommandMarker = "#native_command=";
        // If the URL contains a native command in its fragment, parse the fragment as a
        // query string and act on the command.
        if (url.contains(nativeCommandMarker)) {
            String command = Uri.parse(
                    "?" + url.substring(url.indexOf(nativeCommandMarker) + 1)
            ).getQueryParameter("native_command");

            // Any other command value, or a missing one, is ignored.
            if ("pause_stream".equals(command)) {
                pauseStream();
            } else if ("resume_stream".equals(command)) {
                resumeStream();
            }
        }
    }

    /**
     * If the service is not bound yet, this only starts a binding. onServiceConnected calls back
     * in once _mediaService is set, which takes the else branch.
     */
    private void pauseStream() {
        Context context = getContext();
        if (_mediaService == null) {
            // Bind to the service and pause on connection.
            _pauseOnBind = true;
            context.bindService(
                    new Intent(context, MediaService.class),
                    _mediaServiceConnection,
                    Context.BIND_AUTO_CREATE
            );
        } else {
            // When nothing is playing, no flag is recorded, so a later resume_stream does nothing.
            if (!_mediaService.isPlaying()) {
                return;
            }
            MediaService.StreamType streamType = _mediaService.getStreamType();
            // A podcast is paused so it can continue from the same point. Any other stream type is
            // stopped and later restarted.
            if (streamType == MediaService.StreamType.PODCAST) {
                // Pause current podcast episode.
                _wasPlayingPodcast = true;
                MediaService.pause(context);
            } else { // stop any other stream
                _wasPlayingStream = true;
                MediaService.stop(context);
            }
        }
    }

    /**
     * Clearing _pauseOnBind means that a resume arriving before the binding completes cancels the
     * pending pause. The podcast flag wins if both flags were somehow set.
     */
    private void resumeStream() {
        _pauseOnBind = false;
        if (_wasPlayingPodcast) {
            _wasPlayingPodcast = false;
            MediaService.resume(getContext());
        } else if (_wasPlayingStream) {
            _wasPlayingStream = false;
            MediaService.restart(getContext());
        }
    }

    /**
     * Delegates to Intent.normalizeMimeType.
     */
    private static String normalizeMimeType(String type) {
        return Intent.normalizeMimeType(type);
    }

    /**
     * Binds each view by id and wires the share, forward and back buttons to doShare, goForward
     * and goBack. findRequiredView fails with the given description if the layout lacks one of
     * these ids.
     */
    public static void inject(final WebLinkFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        target._navigationBackground = finder.findRequiredView(source, R.id.webLinkNavigationBackground,
                "field '_navigationBackground'");
        View shareButton = finder.findRequiredView(source, R.id.webLinkShareButton,
                "field '_shareButton' and method 'doShare'");
        target._shareButton = (ImageButton) shareButton;
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.doShare();
            }
        });
        target._webView = (WebView) finder.findRequiredView(source, R.id.webLinkWebView, "field '_webView'");
        View forwardButton = finder.findRequiredView(source, R.id.webLinkForwardButton,
                "field '_forwardButton' and method 'goForward'");
        target._forwardButton = (ImageButton) forwardButton;
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.goForward();
            }
        });
        View backButton = finder.findRequiredView(source, R.id.webLinkBackButton,
                "field '_backButton' and method 'goBack'");
        target._backButton = (ImageButton) backButton;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.goBack();
            }
        });
        target._progressBar = (ProgressBar) finder.findRequiredView(source, R.id.webLinkProgress,
                "field '_progressBar'");
    }

    /**
     * Nulls only the fields. The click listeners stay on the detached views and still refer to the
     * fragment.
     */
    public static void reset(WebLinkFragment target) {
        target._navigationBackground = null;
        target._shareButton = null;
        target._webView = null;
        target._forwardButton = null;
        target._backButton = null;
        target._progressBar = null;
    }

    /**
     * Each setting is applied only when its key is present, so an empty bundle changes nothing.
     */
    private static void applyWebSettingsBundle(
            WebSettings settings,
            Bundle bundle
    ) {
        if (bundle.containsKey(WebSettingsBundleBuilder.BUILT_IN_ZOOM_CONTROLS)) {
            settings.setBuiltInZoomControls(
                    bundle.getBoolean(WebSettingsBundleBuilder.BUILT_IN_ZOOM_CONTROLS)
            );
        }
        if (bundle.containsKey(WebSettingsBundleBuilder.DISPLAY_ZOOM_CONTROLS)) {
            settings.setDisplayZoomControls(
                    bundle.getBoolean(WebSettingsBundleBuilder.DISPLAY_ZOOM_CONTROLS)
            );
        }
        if (bundle.containsKey(WebSettingsBundleBuilder.LOAD_WITH_OVERVIEW_MODE)) {
            settings.setLoadWithOverviewMode(
                    bundle.getBoolean(WebSettingsBundleBuilder.LOAD_WITH_OVERVIEW_MODE)
            );
        }
        if (bundle.containsKey(WebSettingsBundleBuilder.USE_WIDE_VIEW_PORT)) {
            settings.setUseWideViewPort(
                    bundle.getBoolean(WebSettingsBundleBuilder.USE_WIDE_VIEW_PORT)
            );
        }
        if (bundle.containsKey(WebSettingsBundleBuilder.LAYOUT_ALGORITHM)) {
            WebSettings.LayoutAlgorithm layoutAlgorithm = null;
            try {
                // valueOf matches the exact enum constant name, such as "NORMAL" or
                // "SINGLE_COLUMN". Any other string is logged and skipped.
                layoutAlgorithm = WebSettings.LayoutAlgorithm.valueOf(
                        bundle.getString(WebSettingsBundleBuilder.LAYOUT_ALGORITHM)
                );
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unknown layout algorithm specified in web settings bundle: "
                        + bundle.getString(WebSettingsBundleBuilder.LAYOUT_ALGORITHM));
            }
            if (layoutAlgorithm != null) {
                settings.setLayoutAlgorithm(layoutAlgorithm);
            }
        }
    }

    // +++ ServiceConnection +++

    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MediaService.LocalBinder, so this connection expects that
            // binder type.
            _mediaService = ((MediaService.LocalBinder) service).getService();
            // Completes the pause that pauseStream deferred while the binding was pending.
            if (_pauseOnBind) {
                _pauseOnBind = false;
                pauseStream();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection leaves the playback flags untouched, so a later resume_stream
            // still acts on them.
            _mediaService = null;
        }
    };

    // +++ Classes +++

    private class MyWebChromeClient extends WebChromeClient {
        /**
         * Together these hold the state of the single fullscreen view the WebView may show at a
         * time.
         */
        private FullscreenLayout _fullscreenContainer;
        private View _customView;
        private CustomViewCallback _customViewCallback;
        private int _originalOrientation;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (_customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            Activity activity = getActivity();

            // Records the activity's orientation so onHideCustomView can restore it.
            _originalOrientation = activity.getRequestedOrientation();

            // The container is added to the decor view, so it covers the whole window, including
            // the fragment.
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            _fullscreenContainer = new FullscreenLayout(activity);
            _fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            decor.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _customView = view;
            _customViewCallback = callback;

            // Reapplies the orientation recorded above.
            activity.setRequestedOrientation(_originalOrientation);

        }

        @Override
        public void onHideCustomView() {
            // Ignores a hide request when no custom view is showing.
            if (_customView == null)
                return;

            Activity activity = getActivity();
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            decor.removeView(_fullscreenContainer);
            _customView = null;
            // Tells the WebView the fullscreen view is gone so it can resume inline display.
            _customViewCallback.onCustomViewHidden();

            activity.setRequestedOrientation(_originalOrientation);
        }
    }

    // Container that holds the video in a fullscreen view.
    private static class FullscreenLayout extends FrameLayout {
        public FullscreenLayout(Context ctx) {
            super(ctx);
            // Black fills any area the video does not cover.
            setBackgroundColor(Color.BLACK);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // consume all touches
            return true;
        }
    }

    // +++ Bundle Builder Classes +++

    public static class WebSettingsBundleBuilder {
        /**
         * These key names are read by applyWebSettingsBundle. Each value is a boolean, except the
         * layout algorithm, which is stored as an enum constant name.
         */
        private static final String BUILT_IN_ZOOM_CONTROLS = "builtInZoomControls";
        private static final String DISPLAY_ZOOM_CONTROLS = "displayZoomControls";
        private static final String LOAD_WITH_OVERVIEW_MODE = "loadWithOverviewMode";
        private static final String USE_WIDE_VIEW_PORT = "useWideViewPort";
        private static final String LAYOUT_ALGORITHM = "layoutAlgorithm";

        /**
         * Sized for the five keys above.
         */
        private Bundle mBundle;

        public WebSettingsBundleBuilder() {
            mBundle = new Bundle(5);
        }

    }

}
