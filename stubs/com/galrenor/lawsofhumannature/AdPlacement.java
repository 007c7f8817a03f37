/*
 * Stand-in for the ad service's placements (see AdLoader): the screens ask for a banner.
 */
package com.galrenor.lawsofhumannature;

public final class AdPlacement {

    private AdPlacement() {
    }

    public enum Type {
        BANNER
    }
}
