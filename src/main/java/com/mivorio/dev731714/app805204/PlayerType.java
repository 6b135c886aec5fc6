package com.mivorio.dev731714.app805204;

/**
 * How the screens play their tracks. STREAM (ordinal 0) is the PLAYER_TYPE value they send.
 */
public enum PlayerType {
    /**
     * Read back with valueOf by name, so renaming this constant breaks stored values.
     */
    STREAM
}
