// Stand-in for the Instreamatic Adman SDK: the type of what Adman.bindModule takes.
package com.instreamatic.adman;

public interface AdmanModule {
}
