// Stand-in for the Instreamatic Adman SDK: the voice-response module (listens for nothing here).
package com.instreamatic.adman.voice;

import android.content.Context;

import com.instreamatic.adman.AdmanModule;

public class AdmanVoice implements AdmanModule {
    public AdmanVoice(Context context) {
    }
}
