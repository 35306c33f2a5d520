// Stand-in for the Instreamatic Adman SDK: the module that would show an ad's banner (shows none here).
package com.instreamatic.adman.view.generic;

import android.app.Activity;

import com.instreamatic.adman.AdmanModule;

public class DefaultAdmanView implements AdmanModule {
    public DefaultAdmanView(Activity activity) {
    }

    public void close() {
    }
}
