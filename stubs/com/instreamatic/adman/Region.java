// Stand-in for the Instreamatic Adman SDK (com.instreamatic.adman): the ad server's region.
package com.instreamatic.adman;

public enum Region {
    GLOBAL, EUROPE, INDIA
}
