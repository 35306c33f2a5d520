/*
 * Reduces a voice search to one query string and an isAny flag, both fixed at construction.
 */
package com.quavaren.wallaby.auto;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * A voice search ("play ..."): the spoken query, or the title the assistant picked out into the
 * extras when the query is empty. No query at all means "play anything" (isAny).
 */
public class VoiceSearchParams {

    public final String query;
    public final boolean isAny;

    public VoiceSearchParams(String query, Bundle extras) {
        String title = extras == null ? null : extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
        // Example: query "" with a title "Jazz" in the extras gives query "Jazz" and isAny false.
        // With no extras or no title, query stays empty or null and isAny is true.
        this.query = TextUtils.isEmpty(query) ? title : query;
        isAny = TextUtils.isEmpty(this.query);
    }

    @Override
    public String toString() {
        return "query=" + query + " isAny=" + isAny;
    }
}
