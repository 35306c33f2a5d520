/*
 * Helpers that let Robolectric tests drive the app: they bind the app's own media services by
 * hand, register a fake MP3 decoder, pump the main looper until a condition holds, and read the
 * visible text of a container's rows. serveMediaService must run before any activity or service
 * tries to bind MediaService. idleUntil is how tests wait for results that other threads post back
 * to the main looper.
 */
package com.quavaren.wallaby;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavaren.media.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waiting for and reading what the app shows under Robolectric. */
public class TestViews {

    /** Lets the feature hosts bind MediaService (and it its companion), as Robolectric binds no service by itself. */
    public static ServiceController<MediaService> serveMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        // The companion's binder is registered before MediaService is created, so a bind to the
        // companion from MediaService already finds a binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WallabyMediaCompanionService.class),
                Robolectric.setupService(WallabyMediaCompanionService.class).onBind(new Intent()));
        // create() runs onCreate only; the controller is returned so callers can hand MediaService
        // start commands or destroy it.
        ServiceController<MediaService> service = Robolectric.buildService(MediaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.get().onBind(new Intent(app, MediaService.class)));
        return service;
    }

    /** Robolectric has no MP3 decoder: this one turns each frame into outputBytes of silence. */
    public static void addSilentMp3Decoder(int outputBytes) {
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).setIsEncoder(false).build()).build());
        // Input buffers hold 4096 bytes and the output buffer is the larger of 4096 and
        // outputBytes, so writing outputBytes zeros always fits; for example, 8192 gives an
        // 8192-byte output buffer.
        ShadowMediaCodec.addDecoder("mp3", new ShadowMediaCodec.CodecConfig(4096, Math.max(4096, outputBytes), (in, out) -> {
            // Moving the position to the limit marks the whole frame as consumed; the new
            // zero-filled array is the silence written out.
            in.position(in.limit());
            out.put(new byte[outputBytes]);
        }));
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns without
        // idling; on timeout, the last check is what gets asserted.
        long end = System.currentTimeMillis() + 30000;
        boolean done;
        while (!(done = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            // idle runs only the tasks due now; the sleep gives worker threads time to post
            // results for the next round.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done);
    }

    /** The texts of a container's children, looking into each child's first text. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // The cast throws ClassCastException if the view is not a container.
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only first children are followed, so a row whose first leaf is an ImageView reports
            // "ImageView" even if a later child has text; an empty ViewGroup reports its own class
            // name.
            while (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                child = ((ViewGroup) child).getChildAt(0);
            }
            texts.add(child instanceof TextView ? ((TextView) child).getText().toString() : child.getClass().getSimpleName());
        }
        return texts;
    }
}
