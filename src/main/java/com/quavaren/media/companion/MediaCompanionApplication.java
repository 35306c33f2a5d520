/*
 * A single-method contract through which the application hands out the intent for binding its
 * companion service.
 */
package com.quavaren.media.companion;

import android.content.Intent;

/**
 * An application that has MediaService bind a companion service while it plays.
 */
public interface MediaCompanionApplication {

    Intent getMediaCompanionIntent();

}
