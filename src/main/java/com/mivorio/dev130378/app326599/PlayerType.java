package com.mivorio.dev130378.app326599;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
