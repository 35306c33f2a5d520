/*
 * Creates playlist data sources, each with a fresh item data source from the ICY factory and that
 * factory's default request properties, so all of them see the same live defaults.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.OkHttpClient;

/**
 * Makes PlaylistHttpDataSources that fetch .pls/.m3u playlists with the given client and open
 * their items through ICY-aware data sources.
 */
public class PlaylistHttpDataSourceFactory implements DataSource.Factory {

    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final IcyHttpDataSourceFactory _itemDataSourceFactory;

    public PlaylistHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent, IcyHttpDataSourceFactory itemDataSourceFactory) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _itemDataSourceFactory = itemDataSourceFactory;
    }

    @Override
    public PlaylistHttpDataSource createDataSource() {
        // A new item source per playlist source keeps their connection state apart.
        return new PlaylistHttpDataSource(_okHttpClient, _userAgent, null, _itemDataSourceFactory.createDataSource(),
                _itemDataSourceFactory.getDefaultRequestProperties());
    }
}
