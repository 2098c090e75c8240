package com.zalvadex.koplopalapa;

/**
 * How the player plays a track. The screens send its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
