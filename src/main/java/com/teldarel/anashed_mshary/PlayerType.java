/*
 * A single-constant enum of playback types; its one constant is also the stored default of the
 * player_type preference.
 */
package com.teldarel.anashed_mshary;

/**
 * How tracks reach the player. STREAM plays each track from where it is: the bundled asset, the
 * downloaded copy, or its URL.
 */
public enum PlayerType {
    STREAM
}
