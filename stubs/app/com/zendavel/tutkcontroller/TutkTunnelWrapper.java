package com.zendavel.tutkcontroller;

/**
 * Stand-in for the vendor's P2P tunnel (not rebuilt). It maps a local port to a cloud device
 * through a native library that is not here, so no tunnel is ever open.
 */
public class TutkTunnelWrapper {
    /** Mode reported when no tunnel is open (0 P2P, 1 relay, 2 LAN otherwise). */
    public static final int CONNECTION_MODE_NONE = -1;

    private static final TutkTunnelWrapper sInstance = new TutkTunnelWrapper();

    public static TutkTunnelWrapper acquireSingletonObject() {
        return sInstance;
    }

    /** How the open tunnel reaches its device: none, as no tunnel opens here. */
    public int getTUTKConnectionMode() {
        return CONNECTION_MODE_NONE;
    }
}
