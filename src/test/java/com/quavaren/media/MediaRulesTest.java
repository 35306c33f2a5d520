/*
 * Robolectric unit tests for three pieces the media service relies on. The first checks that
 * IcyInputStream strips ICY metadata blocks out of audio and reports their fields. The second
 * checks that PlaylistHttpDataSourceFactory resolves PLS and M3U playlists to the first entry that
 * answers. The third checks PlaylistItem's JSON round trip and sort order. The playlist test
 * serves its files from a JDK HttpServer on a loopback port the OS picks.
 */
package com.quavaren.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.quavaren.media.exo.IcyHttpDataSourceFactory;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the media service rests on: ICY metadata, playlists, the play history's JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    /**
     * Builds one ICY metadata block: a length byte counting 16-byte units, then the UTF-8 text
     * zero-padded to that many units. For example, 40 bytes of text round up to 3 units, so the
     * block is 1 + 48 = 49 bytes and its first byte is 3.
     */
    private static byte[] block(String text) {
        byte[] meta = text.getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (meta.length + 15) / 16 * 16];
        block[0] = (byte) ((meta.length + 15) / 16);
        System.arraycopy(meta, 0, block, 1, meta.length);
        return block;
    }

    @Test
    public void icyStream_givesAudioOnly_reportsEachNonEmptyBlock() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // Three metadata points: a title whose quoted text holds an apostrophe, a hyphen and a
        // semicolon; an empty block; and a block holding only an empty StreamUrl.
        String[] blocks = {"StreamTitle='It's A - B; C';StreamUrl='http://x/';", "", "StreamUrl='';"};
        for (String text : blocks) {
            byte[] chunk = new byte[10];
            // Each 10-byte audio chunk is filled with the count of audio bytes written so far (0,
            // 10, 20), so a misplaced or dropped byte shows up in the comparison.
            java.util.Arrays.fill(chunk, (byte) audio.size());
            stream.write(chunk);
            audio.write(chunk);
            // An empty entry is written as a single zero byte, which is the length byte of a block
            // with no text.
            stream.write(text.isEmpty() ? new byte[1] : block(text));
        }
        // Trailing audio shorter than the 10-byte interval must still come through before the end
        // of the stream.
        stream.write(new byte[]{1, 2, 3});
        audio.write(new byte[]{1, 2, 3});
        List<String> titles = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        // Passes the interval of 10 that the data above was laid out with: after every 10 audio
        // bytes the stream expects a length byte.
        IcyInputStream icy = new IcyInputStream(new ByteArrayInputStream(stream.toByteArray()), 10, (metadata, map) -> {
            titles.add(metadata);
            urls.add(map.get("StreamUrl"));
        });
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // A 7-byte buffer does not divide 10, so reads straddle metadata boundaries and blocks
        // must be skipped in the middle of a read.
        byte[] buffer = new byte[7];
        for (int count; (count = icy.read(buffer, 0, buffer.length)) != -1; ) {
            read.write(buffer, 0, count);
        }
        assertArrayEquals(audio.toByteArray(), read.toByteArray());
        // Expects two callbacks, not three: the zero-length block reports nothing, and the
        // StreamUrl-only block reports an empty title.
        assertEquals(java.util.Arrays.asList("It's A - B; C", ""), titles);
        assertEquals(java.util.Arrays.asList("http://x/", ""), urls);
    }

    /** File1 answers 404, so the playlist goes on to File2; M3U skips its comment lines. */
    @Test
    public void playlists_openFirstItemThatAnswers() throws IOException {
        // Port 0 lets the OS choose a free port, which is then read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // /a.pls lists a missing file before b.mp3, /list is an M3U with an #EXTINF line
            // before c.mp3, b.mp3 and c.mp3 answer "audio", and any other path gets a 404.
            String body = path.equals("/a.pls") ? "[playlist]\nFile1=" + base + "/gone.mp3\nFile2=" + base + "/b.mp3\nTitle2=B\n"
                    : path.equals("/list") ? "#EXTM3U\n#EXTINF:-1,C\n" + base + "/c.mp3\n" : path.endsWith("b.mp3") || path.endsWith("c.mp3") ? "audio" : null;
            if (path.equals("/list")) {
                // Only /list sends a playlist Content-Type, and with a charset parameter; /a.pls
                // has to be handled without one.
                exchange.getResponseHeaders().set("Content-Type", "audio/x-mpegurl; charset=utf-8");
            }
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length());
                exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            }
            exchange.close();
        });
        server.start();
        try {
            OkHttpClient client = new OkHttpClient();
            // The playlist factory wraps an ICY data source factory built on the same OkHttp
            // client.
            PlaylistHttpDataSourceFactory factory = new PlaylistHttpDataSourceFactory(client, "test",
                    new IcyHttpDataSourceFactory(client, "test", null, null, null));
            HttpDataSource pls = factory.createDataSource();
            // open returns the length of the resolved item: "audio" is 5 bytes, which shows the
            // source is reading b.mp3 rather than the playlist.
            assertEquals(5, pls.open(new DataSpec(Uri.parse(base + "/a.pls"))));
            assertEquals(base + "/b.mp3", pls.getUri().toString());
            pls.close();
            HttpDataSource m3u = factory.createDataSource();
            m3u.open(new DataSpec(Uri.parse(base + "/list")));
            assertEquals(base + "/c.mp3", m3u.getUri().toString());
            m3u.close();
            // The request order shows each playlist is fetched once and gone.mp3 is tried before
            // b.mp3; c.mp3 is the only M3U entry requested, so the comment lines were never
            // fetched.
            assertEquals(java.util.Arrays.asList("/a.pls", "/gone.mp3", "/b.mp3", "/list", "/c.mp3"), requests);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void historyItems_surviveJsonRoundTrip() throws Exception {
        // With these arguments the text before the separator becomes the title and the text after
        // it the artist, as the assertions below check.
        Song song = Song.createFromMetadata("Title Part - Artist Part", 3, "KXYZ", " - ", false);
        song.setInfoLink("http://info/");
        // The ad feed has no setTargeting cart, so the parsed ad's cart stays null through the
        // round trip.
        DfpAd noCart = DfpAd.parseFeed("googletag.defineSlot('/1/unit', [320, 50], 'div')", "KXYZ", 3);
        Bundle cue = new Bundle();
        cue.putString("cue_type", "ad");
        cue.putString("ad_type", "preroll");
        TritonAd tritonAd = new TritonAd(cue, "KXYZ", 3);

        Song songBack = (Song) PlaylistItem.fromJson(song.toJsonWithType());
        assertEquals("Artist Part", songBack.getArtistName());
        assertEquals("Title Part", songBack.getTitle());
        assertEquals("http://info/", songBack.getInfoLink());
        assertEquals(song.getPlayedAt(), songBack.getPlayedAt());
        DfpAd adBack = (DfpAd) PlaylistItem.fromJson(noCart.toJsonWithType());
        assertEquals(noCart, adBack);
        assertNull(adBack.getCart());
        assertEquals(tritonAd.toJson().toString(), PlaylistItem.fromJson(tritonAd.toJsonWithType()).toJson().toString());
        // An item without a type is a song; an unknown type is dropped.
        assertTrue(PlaylistItem.fromJson(song.toJson()) instanceof Song);
        assertNull(PlaylistItem.fromJson(song.toJsonWithType().put("playlist_item_type", 9)));

        // The assertion shows the song, played just now, sorting ahead of an ad dated 1000 ms
        // after the epoch.
        List<PlaylistItem> items = new ArrayList<>(java.util.Arrays.asList(
                new DfpAd("u", "1, 1", null, new Date(1000), "s", 0), songBack));
        Collections.sort(items);
        assertEquals(songBack, items.get(0));
    }
}
