/*
 * Strips ICY metadata out of a byte stream by counting audio bytes down from the interval. Reads
 * are capped so none crosses into a block, and once the count reaches zero the next read first
 * consumes the block, reports it and resets the count.
 */
package com.quavaren.media.exo;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast/Icecast (ICY) stream that interleaves a metadata block after every
 * metaInterval bytes of audio: one length byte (times 16 gives the block size), then text such as
 * "StreamTitle='Artist - Title';StreamUrl='';" padded with NULs. Only the audio is returned to
 * the reader; each non-empty block is reported to the listener, with its StreamTitle as the
 * metadata ("" when it has none) and every key/value pair in the map.
 */
public class IcyInputStream extends FilterInputStream {

    public interface IcyMetadataListener {
        void onMetadataReceived(String metadata, Map<String, String> metadataMap);
    }

    /**
     * A pair ends at "';" only when another key=' or the end follows, so
     * "StreamTitle='A';B';StreamUrl='';" gives StreamTitle A';B and an empty StreamUrl.
     */
    private static final Pattern PAIR = Pattern.compile("([A-Za-z0-9_]+)='(.*?)';(?=[A-Za-z0-9_]+='|$)", Pattern.DOTALL);

    private final int _metaInterval;
    private final IcyMetadataListener _listener;
    /**
     * Audio bytes left before the next metadata block; zero means the block comes next.
     */
    private int _bytesUntilMetadata;

    public IcyInputStream(InputStream in, int metaInterval, IcyMetadataListener listener) {
        super(in);
        _metaInterval = metaInterval;
        _bytesUntilMetadata = metaInterval;
        _listener = listener;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masking with 0xFF maps the byte to 0 through 255, which keeps -1 for end of stream.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (_bytesUntilMetadata == 0) {
            readMetadata();
        }
        // Capping at the count keeps metadata bytes out of the caller's buffer.
        int count = in.read(buffer, offset, Math.min(length, _bytesUntilMetadata));
        if (count > 0) {
            _bytesUntilMetadata -= count;
        }
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping by reading keeps the metadata out of the count, unlike skipping the wrapped
        // stream directly. Fewer than n bytes are skipped only at end of stream.
        long skipped = 0;
        byte[] buffer = new byte[4096];
        while (skipped < n) {
            int count = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (count == -1) {
                break;
            }
            skipped += count;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void readMetadata() throws IOException {
        int sizeByte = in.read();
        if (sizeByte == -1) {
            return;
        }
        // The length byte is 0 to 255, so a block holds at most 4080 bytes; a zero byte means no
        // metadata this time, and only the counter is reset.
        byte[] block = new byte[sizeByte * 16];
        int filled = 0;
        while (filled < block.length) {
            int count = in.read(block, filled, block.length - filled);
            if (count == -1) {
                throw new EOFException("Stream ended inside a metadata block");
            }
            filled += count;
        }
        _bytesUntilMetadata = _metaInterval;
        if (block.length > 0 && _listener != null) {
            Map<String, String> map = parseMetadata(new String(block, StandardCharsets.UTF_8));
            String title = map.get("StreamTitle");
            _listener.onMetadataReceived(title != null ? title : "", map);
        }
    }

    /**
     * Key/value pairs of a metadata block; a value may itself hold quotes and semicolons.
     */
    static Map<String, String> parseMetadata(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        // Trailing NULs and whitespace are cut first so the last pair can match at the end of the
        // text; a later duplicate key replaces an earlier one.
        Matcher matcher = PAIR.matcher(text.replaceAll("[\\x00\\s]+$", ""));
        while (matcher.find()) {
            map.put(matcher.group(1), matcher.group(2));
        }
        return map;
    }
}
