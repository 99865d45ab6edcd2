/*
 * Has one constant, so every switch over it sees STREAM.
 */
package com.mivorio.dev546104.app987706;

/** How the player plays its tracks; streaming is the only kind. */
enum PlayerType {
    STREAM
}
