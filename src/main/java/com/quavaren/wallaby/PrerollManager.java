/*
 * Static helpers around a preroll server: doPreroll checks the Preroll and, when needed, fetches
 * its link with Volley, then dispatch maps the JSON answer to one listener call. confirm sends a
 * request to a confirmation link and ignores the answer, and cancelAll drops pending fetches by
 * their shared tag. Neither request is cached, so each doPreroll asks the server again.
 */
package com.quavaren.wallaby;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.data.Preroll;

import org.json.JSONObject;

/**
 * Finds out what plays before a stream. An Instreamatic preroll goes straight to the listener;
 * otherwise the preroll's link answers with a JSON object whose "type" names the listener method
 * to call (audio, video, videoWithLink, xapp, dfp, triton, instreamatic). Every doPreroll ends in
 * exactly one listener call: no link, a failed request or an unknown type give playNoPreroll.
 */
public class PrerollManager {
    private static final String TAG = PrerollManager.class.getSimpleName();

    public interface PrerollListener {
        void playNoPreroll();
        void playAudioPreroll(String link, String text, String confirmationLink, boolean showSkip);
        void playVideoPreroll(String link, String confirmationLink);
        void playVideoWithLinkPreroll(String videoLink, String buttonLink, String buttonText, boolean isExternalLink);
        void playXappPreroll(String apiKey);
        void playDfpVideoPreroll(String adTag);
        void playTritonInterstitial();
        void playInstreamatic();
    }

    public static void doPreroll(Preroll preroll, RequestQueue requestQueue, final PrerollListener listener) {
        // The Instreamatic check comes before the link check, so such a preroll plays even without
        // a link.
        if (preroll.isInstreamatic()) {
            listener.playInstreamatic();
            return;
        }
        if (TextUtils.isEmpty(preroll.getLink())) {
            listener.playNoPreroll();
            return;
        }
        // A null request body makes this a GET.
        JsonObjectRequest request = new JsonObjectRequest(preroll.getLink(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dispatch(response, listener);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "preroll request failed: " + error);
                        listener.playNoPreroll();
                    }
                });
        // Caching is off, so every stream start gets a fresh answer from the server rather than a
        // stored one.
        request.setShouldCache(false);
        // The class itself is the tag, so cancelAll drops every pending preroll question at once,
        // whichever caller queued it.
        request.setTag(PrerollManager.class);
        requestQueue.add(request);
    }

    static void dispatch(JSONObject answer, PrerollListener listener) {
        // Missing fields come through as null; the link and the confirmation link are read for
        // every type, even where the chosen method takes neither.
        String link = answer.optString("link", null);
        String confirmation = answer.optString("confirmationLink", null);
        // A missing type reads as an empty string and falls to default. Example:
        // {"type":"video","link":"v"} calls playVideoPreroll("v", null), while "Video" matches no
        // case because the compare is case-sensitive, and gives playNoPreroll.
        switch (answer.optString("type")) {
            case "audio":
                // showSkip defaults to false, so a skip option is offered only when the answer
                // asks for it.
                listener.playAudioPreroll(link, answer.optString("text", null), confirmation,
                        answer.optBoolean("showSkip", false));
                break;
            case "video":
                listener.playVideoPreroll(link, confirmation);
                break;
            case "videoWithLink":
                listener.playVideoWithLinkPreroll(link, answer.optString("buttonLink", null),
                        answer.optString("buttonText", null), answer.optBoolean("externalLink", false));
                break;
            case "xapp":
                listener.playXappPreroll(answer.optString("apiKey", null));
                break;
            case "dfp":
                listener.playDfpVideoPreroll(answer.optString("adTag", null));
                break;
            case "triton":
                listener.playTritonInterstitial();
                break;
            case "instreamatic":
                listener.playInstreamatic();
                break;
            default:
                listener.playNoPreroll();
                break;
        }
    }

    /** Tells the preroll's server that it played; nothing to do without a link. */
    public static void confirm(String confirmationLink, RequestQueue requestQueue) {
        if (TextUtils.isEmpty(confirmationLink)) {
            return;
        }
        // The response body is ignored; failures are only logged, and nothing retries.
        StringRequest request = new StringRequest(confirmationLink, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "preroll confirmation failed: " + error);
            }
        });
        // This request has no tag, so cancelAll leaves confirmations running.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /** Drops the preroll questions still waiting; their listeners hear nothing. */
    public static void cancelAll(RequestQueue requestQueue) {
        requestQueue.cancelAll(PrerollManager.class);
    }
}
