// Stand-in for the Instreamatic Adman SDK (com.instreamatic.adman): the kind of ad asked for.
package com.instreamatic.adman;

public enum Type {
    AUDIO, VOICE
}
